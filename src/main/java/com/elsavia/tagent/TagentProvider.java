package com.elsavia.tagent;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's cipher, made by the caller with the secret key (16, 24 or 32 bytes) that it shares
 * with its collection server: AES-GCM, each text a random 12-byte IV then the cipher text, in
 * Base64.
 */
public class TagentProvider {
    private static final int IV_LENGTH = 12;
    private final SecretKeySpec key;

    public TagentProvider(String secretKey) {
        // The key is the string's UTF-8 bytes: "0123456789abcdef" gives 16 bytes, AES-128. Any
        // other length makes every encrypt return "" and every decrypt return null.
        this.key = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
    }

    /**
     * Returns "" when the text can't be encrypted.
     */
    public String encrypt(String str) {
        try {
            // A fresh IV for every text, since GCM must not reuse an IV under one key.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
            // sealed ends with the 16-byte tag, so a 10-byte text gives 12 + 26 = 38 bytes before
            // Base64.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when the text was not encrypted with this key.
     */
    public String decrypt(String str) {
        try {
            byte[] in = Base64.decode(str, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A wrong key, an altered text or an input too short for IV and tag throws, and null
            // is returned.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

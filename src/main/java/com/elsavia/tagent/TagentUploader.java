package com.elsavia.tagent;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends the saved events, after one line of params, encrypted to the collection server at config.
 * The files are deleted only once the server answers 200; otherwise they stay for the next upload.
 */
public class TagentUploader {
    public interface TagentUploaderListener {
        /**
         * Called when an upload was taken and its files deleted.
         */
        void onReady();
    }

    public interface UploadCallback {
        /**
         * Given the number of event lines that a taken upload carried.
         */
        void reportResult(int size);
    }

    /**
     * Every key that TagentParams.buildParam knows, in its order.
     */
    private static final String[] PARAM_KEYS = {"app_id", "app_name", "app_ch", "imei", "android_id",
            "ip_ua", "mac", "user_id", "prd_pkg", "prd_ver", "sdk_ver", "rom", "asdk", "ml", "bd", "fr",
            "tsdk", "cpu", "apn", "ap", "tmem", "utdid", "oaid"};

    /**
     * The server's URL. A malformed one makes upload throw MalformedURLException, an IOException.
     */
    String config;
    Context context;
    volatile boolean uploading = false;
    UploadCallback callback;
    private TagentUploaderListener listener;
    private TagentModel model;
    private final TagentProvider provider;

    public TagentUploader(TagentProvider provider) {
        this.provider = provider;
    }

    public void setListener(TagentUploaderListener listener) {
        this.listener = listener;
    }

    public void setModel(TagentModel model) {
        this.model = model;
    }

    /**
     * Each file's text must end in a newline, or its last line runs into the next file's first.
     */
    public String buildRequest(List<String> files) {
        StringBuilder sb = new StringBuilder();
        for (String key : PARAM_KEYS) {
            sb.append(TagentParams.buildParam(key));
        }
        // This ends the params line. With no files the body is this line alone, and 0 is reported.
        sb.append('\n');
        for (String file : files) {
            sb.append(file);
        }
        return sb.toString();
    }

    public void upload(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(config).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(provider.encrypt(body).getBytes(StandardCharsets.UTF_8));
            }
            // A connection failure throws here or earlier. That, or any answer other than 200,
            // leaves the read files in place.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
        } finally {
            connection.disconnect();
        }
        // listener and callback must be set, because they are called without a null check. split
        // drops trailing empty strings, so "P\nA\nB\n" gives 3 parts and 2 is reported.
        model.deleteReadFiles();
        listener.onReady();
        // Every line after the params line is one event line.
        callback.reportResult(body.split("\n").length - 1);
    }
}

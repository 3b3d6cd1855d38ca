/*
 * Reads device and network values for the upload params; most methods catch their own failures and
 * return a fallback instead of throwing. None of them caches a value except loadNetworkInfo, which
 * must run before networkInfo is read.
 */
package com.elsavia.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device values for the upload params: "" (or -1 for memory) where the device won't give them.
 */
public class DeviceUtil {
    /**
     * The active network, read by loadNetworkInfo; null when there is none or it is not read yet.
     */
    public static NetworkInfo networkInfo;

    public static void loadNetworkInfo(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // On failure the earlier value stays, so networkInfo can be stale rather than null.
            networkInfo = manager.getActiveNetworkInfo();
        } catch (Exception ignored) {
        }
    }

    /**
     * Android 10 and later give apps no IMEI.
     */
    public static String getImei(Context context) {
        try {
            // Any failure, such as a missing permission, ends in "".
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMac() {
        try {
            // With no wlan0 interface or no hardware address, a null is dereferenced here or in
            // the loop, and the catch turns that into "".
            byte[] mac = NetworkInterface.getByName("wlan0").getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // A colon goes only between bytes, and %02x prints each byte as two hex digits, a
                // negative byte as its unsigned value, so {0x0a, -1} gives "0a:ff".
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCpuInfo() {
        return Build.HARDWARE;
    }

    /**
     * Total memory in bytes, from /proc/meminfo.
     */
    public static long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // For a line such as "MemTotal: 3891256 kB", stripping non-digits leaves
                    // 3891256 KiB, and times 1024 that gives 3984646144 bytes.
                    return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
                }
            }
        } catch (Exception ignored) {
        }
        // Returns -1 when the file can't be read or has no MemTotal line.
        return -1;
    }

    /**
     * The first IPv4 address of this device that is not a loopback one.
     */
    public static String getIp(Context context) {
        try {
            // Interfaces and addresses are taken in the order the system lists them, so the first
            // match wins.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent", "");
    }
}

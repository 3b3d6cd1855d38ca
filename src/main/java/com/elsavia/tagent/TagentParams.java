/*
 * Holds the app and device values that go into upload requests as static state, and renders each
 * one as a key=value` field. init stores the context and warms the cached lookups.
 * TagentManager.applyConfig calls init and then the setters, and this must happen before
 * buildParam, which uses the stored context for several keys. CPU, memory, version name and the
 * ip/user-agent pair are cached for the life of the process. The two network fields are cached
 * only until reset, which the upload path calls before each request.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elsavia.tool.DeviceUtil;

public class TagentParams {
    private static String appChannel;
    private static String appId;
    private static String appName;
    private static Context appContext;
    private static String sdkVersion;
    private static PackageInfo packageInfo;
    /**
     * -2 means not yet read, so any value the lookup returns, including -1, is cached after the
     * first tmem request.
     */
    private static long totalMemory = -2;
    private static String cpuInfo;
    private static String userId;
    private static String apType;
    private static String apnType;
    /**
     * Stays -1 if the application info cannot be read, and the tsdk field then reports "-1".
     */
    private static int targetSdk = -1;
    private static String ipUa;

    /**
     * Reading ip_ua, utdid and oaid here fills their caches early, so later requests do not pay
     * for the first lookup.
     */
    public static void init(Context context) {
        appContext = context;
        try {
            targetSdk = context.getApplicationInfo().targetSdkVersion;
        } catch (Exception ignored) {
        }
        getIpUa();
        TagentUtil.getUtdid(appContext);
        TagentUtil.getOaid(appContext);
    }

    /**
     * Returns key=value followed by a backtick; for example, buildParam("fr") gives "fr=android`".
     * A null or empty value, or a key not listed here, gives an empty value, as in "xyz=`".
     */
    public static String buildParam(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append("=");
        String str2 = null;
        if (str.equals("app_id")) {
            str2 = appId;
        } else if (str.equals("app_name")) {
            str2 = appName;
        } else if (str.equals("app_ch")) {
            str2 = appChannel;
        } else if (str.equals("imei")) {
            str2 = DeviceUtil.getImei(appContext);
        } else if (str.equals("android_id")) {
            str2 = DeviceUtil.getAndroidId(appContext);
        } else if (str.equals("ip_ua")) {
            str2 = getIpUa();
        } else if (str.equals("mac")) {
            str2 = DeviceUtil.getMac();
        } else if (str.equals("user_id")) {
            str2 = userId;
        } else if (str.equals("prd_pkg")) {
            str2 = appContext.getPackageName();
        } else if (str.equals("prd_ver")) {
            str2 = getVersionName();
        } else if (str.equals("sdk_ver")) {
            str2 = sdkVersion;
        } else if (str.equals("rom")) {
            if (Build.VERSION.RELEASE != null) {
                str2 = Build.VERSION.RELEASE;
            } else {
                str2 = "";
            }
        } else if (str.equals("asdk")) {
            str2 = String.valueOf(Build.VERSION.SDK_INT);
        } else if (str.equals("ml")) {
            str2 = Build.MODEL;
        } else if (str.equals("bd")) {
            str2 = Build.BRAND;
        } else if (str.equals("fr")) {
            str2 = "android";
        } else if (str.equals("tsdk")) {
            str2 = String.valueOf(targetSdk);
        } else if (str.equals("cpu")) {
            // Only a non-empty result is cached, so a failed CPU read is tried again on the next
            // request.
            if (!TextUtils.isEmpty(cpuInfo)) {
                str2 = cpuInfo;
            } else {
                str2 = DeviceUtil.getCpuInfo();
                cpuInfo = str2;
            }
        } else if (str.equals("apn")) {
            // Computed once and reused until reset. Without network info the field is "unknown".
            // Wi-Fi gives "wifi". A mobile connection gives the lowercased extra info, or
            // "unknown" when there is none, narrowed to a known token when one is contained. Any
            // other connection type gives "wifi".
            if (TextUtils.isEmpty(apnType)) {
                String str3 = "unknown";
                if (DeviceUtil.networkInfo == null) {
                    DeviceUtil.loadNetworkInfo(appContext);
                }
                if (DeviceUtil.networkInfo == null) {
                    apnType = str3;
                } else {
                    int type = DeviceUtil.networkInfo.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        str3 = "wifi";
                    } else {
                        if (DeviceUtil.networkInfo.getExtraInfo() != null) {
                            str3 = DeviceUtil.networkInfo.getExtraInfo().toLowerCase();
                        }
                        if (type == ConnectivityManager.TYPE_MOBILE) {
                            // The tokens are tested in this order, so extra info containing both
                            // cmwap and cmnet maps to cmwap.
                            if (str3.contains("cmwap")) {
                                str3 = "cmwap";
                            } else if (str3.contains("cmnet")) {
                                str3 = "cmnet";
                            } else if (str3.contains("uniwap")) {
                                str3 = "uniwap";
                            } else if (str3.contains("uninet")) {
                                str3 = "uninet";
                            } else if (str3.contains("3gwap")) {
                                str3 = "3gwap";
                            } else if (str3.contains("3gnet")) {
                                str3 = "3gnet";
                            } else if (str3.contains("ctwap")) {
                                str3 = "ctwap";
                            } else if (str3.contains("ctnet")) {
                                str3 = "ctnet";
                            }
                        } else {
                            str3 = "wifi";
                        }
                    }
                    apnType = str3;
                }
            }
            str2 = apnType;
        } else if (str.equals("ap")) {
            if (TextUtils.isEmpty(apType)) {
                // Computed once and reused until reset. Without network info the field is "-1",
                // and Wi-Fi gives "5". Otherwise the cellular subtype is grouped into "1", "2",
                // "3", "4" or "6", and any subtype not listed gives "0".
                String str4 = "-1";
                if (DeviceUtil.networkInfo == null) {
                    DeviceUtil.loadNetworkInfo(appContext);
                }
                if (DeviceUtil.networkInfo == null) {
                    apType = str4;
                } else if (DeviceUtil.networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    apType = "5";
                } else {
                    switch (DeviceUtil.networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            str4 = "2";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            str4 = "3";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            str4 = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            str4 = "1";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19:
                            str4 = "6";
                            break;
                        default:
                            str4 = "0";
                            break;
                    }
                    apType = str4;
                }
            }
            str2 = apType;
        } else if (str.equals("tmem")) {
            if (totalMemory == -2) {
                totalMemory = DeviceUtil.getTotalMemory();
            }
            str2 = String.valueOf(totalMemory);
        } else if (str.equals("utdid")) {
            str2 = TagentUtil.getUtdid(appContext);
        } else if (str.equals("oaid")) {
            str2 = TagentUtil.getOaid(appContext);
        }
        if (TextUtils.isEmpty(str2)) {
            str2 = "";
        }
        sb.append(str2);
        sb.append("`");
        return sb.toString();
    }

    /**
     * Clears only the network fields and the shared NetworkInfo, so the next apn or ap request
     * reloads them. CPU, memory, version and ip_ua stay cached.
     */
    public static void reset() {
        apType = "";
        apnType = "";
        DeviceUtil.networkInfo = null;
    }

    /**
     * The PackageInfo is cached only after a successful lookup. A failure returns "" and is
     * retried on the next call.
     */
    private static String getVersionName() {
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        PackageManager packageManager = appContext.getPackageManager();
        String packageName = appContext.getPackageName();
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The result always contains "+", so it is never empty after the first call; it is built once
     * per process, and reset does not clear it.
     */
    private static String getIpUa() {
        if (TextUtils.isEmpty(ipUa)) {
            StringBuilder sb = new StringBuilder();
            sb.append(DeviceUtil.getIp(appContext));
            sb.append("+");
            sb.append(DeviceUtil.getUserAgent(appContext));
            ipUa = sb.toString();
        }
        return ipUa;
    }

    public static void setAppId(String str) {
        appId = str;
    }

    public static void setAppName(String str) {
        appName = str;
    }

    public static void setAppChannel(String str) {
        appChannel = str;
    }

    public static void setUserId(String str) {
        userId = str;
    }

    public static void setSdkVersion(String str) {
        sdkVersion = str;
    }
}

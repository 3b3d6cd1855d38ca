package com.elsavia.tagent;

import android.content.Context;
import android.text.TextUtils;

import com.elsavia.tool.PrefsUtil;

import java.util.UUID;

public class TagentUtil {
    private static final String UTDID_KEY = "utdid";
    /**
     * Held after the first read, so later calls skip prefs until refresh.
     */
    private static String utdid;

    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * A random id of this install, made on first use and kept in prefs.
     */
    public static String getUtdid(Context context) {
        if (TextUtils.isEmpty(utdid)) {
            utdid = PrefsUtil.getPrefs(context).getString(UTDID_KEY, null);
            if (TextUtils.isEmpty(utdid)) {
                utdid = UUID.randomUUID().toString();
                // apply writes in the background. The id is already held in memory for this
                // process.
                PrefsUtil.getPrefs(context).edit().putString(UTDID_KEY, utdid).apply();
            }
        }
        return utdid;
    }

    /**
     * The OAID comes only from a phone maker's id service, and no such service is bundled, so it
     * is "".
     */
    public static String getOaid(Context context) {
        return "";
    }

    /**
     * Reads the kept id again from prefs.
     */
    public static void refresh(Context context) {
        // If the key is gone from prefs this sets null, and the next getUtdid makes a new id.
        utdid = PrefsUtil.getPrefs(context).getString(UTDID_KEY, null);
    }
}

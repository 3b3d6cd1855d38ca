/*
 * All callers share one private preferences file, where TagentUtil keeps the install id.
 */
package com.elsavia.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("tagent_prefs", Context.MODE_PRIVATE);
    }
}

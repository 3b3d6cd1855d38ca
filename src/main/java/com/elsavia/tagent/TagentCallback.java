package com.elsavia.tagent;

import android.content.Context;

import java.util.HashMap;

/**
 * What the library's caller calls: configure once, then record events.
 */
public interface TagentCallback {
    /**
     * In TagentManager only the first call takes effect, as its test shows.
     */
    void applyConfig(Context context, TagentConfig tagentConfig);

    void onEvent(String category, HashMap<String, String> params);
}

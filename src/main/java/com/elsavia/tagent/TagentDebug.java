package com.elsavia.tagent;

public class TagentDebug {
    /**
     * Turns on debug logs and the monitor counts.
     */
    public static boolean enabled = false;
}

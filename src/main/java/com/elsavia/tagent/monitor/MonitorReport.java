package com.elsavia.tagent.monitor;

import java.util.HashMap;
import java.util.List;

public class MonitorReport {
    /**
     * Adds the events that a flush saved, identical ones each counted.
     */
    public static void reportSaved(HashMap<String, Integer> events) {
        // {a=2, b=1} adds 3, the same total that TagentCache.getCount gives.
        MonitorStats.addCount("save_file.log", events.values().stream().mapToInt(Integer::intValue).sum());
    }

    /**
     * Adds the event lines read back from the saved files for upload.
     */
    public static void reportUploaded(List<String> files) {
        // split drops trailing empty strings, so "A\nB\n" counts 2.
        MonitorStats.addCount("get_file.log", files.stream().mapToInt(file -> file.split("\n").length).sum());
    }
}

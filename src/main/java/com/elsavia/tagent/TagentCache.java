package com.elsavia.tagent;

import java.util.HashMap;

/**
 * Events waiting to be saved: each distinct event key with the number of times it was recorded.
 */
public class TagentCache {
    /**
     * Callers get this live map and merge into it directly.
     */
    final HashMap<String, Integer> events = new HashMap<>();

    public HashMap<String, Integer> getEvents() {
        return events;
    }

    /**
     * The number of events in the cache, identical ones each counted.
     */
    public int getCount() {
        // Sums the per-key counts: {a=2, b=1} gives 3, and an empty cache gives 0.
        return events.values().stream().mapToInt(Integer::intValue).sum();
    }
}

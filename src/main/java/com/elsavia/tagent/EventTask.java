package com.elsavia.tagent;

import com.elsavia.tagent.monitor.MonitorStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Records one event in the manager's cache on its work thread. Identical events share one key,
 * e.g. "ev_ct=login`from=menu`". A full cache is flushed at once; otherwise the flush is put off
 * until uploadInterval ms after the last event.
 */
class EventTask implements Runnable {
    private final TagentManager manager;
    private final HashMap<String, String> params;
    private final String category;

    EventTask(TagentManager manager, HashMap<String, String> params, String category) {
        this.manager = manager;
        this.params = params;
        this.category = category;
    }

    @Override
    public void run() {
        // With no params the key is only the category, e.g. "ev_ct=late`". Each param adds
        // "name=value`" in the map's iteration order.
        StringBuilder key = new StringBuilder("ev_ct=").append(category).append('`');
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                key.append(entry.getKey()).append('=').append(entry.getValue()).append('`');
            }
        }
        // merge starts a new key at 1 and adds 1 to an existing one, so three identical events
        // hold 3.
        manager.cache.getEvents().merge(key.toString(), 1, Integer::sum);
        if (TagentDebug.enabled) {
            MonitorStats.addCount("on_event.log", 1);
        }
        // Cancelling first keeps at most one flush pending, and none is left after a full-cache
        // flush.
        manager.workHandler.removeCallbacks(manager.flushTask);
        // Repeats count toward the limit. A limit of 0 or less flushes on every event.
        if (manager.cache.getCount() >= manager.cacheLimit) {
            manager.runAction(1);
        } else {
            manager.workHandler.postDelayed(manager.flushTask, manager.uploadInterval);
        }
    }
}

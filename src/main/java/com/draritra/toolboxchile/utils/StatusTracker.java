package com.draritra.toolboxchile.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide record of the last lifecycle status each screen wrote under its own key, so one
 * screen can see the state of another. An unknown key reads as "".
 */
public class StatusTracker {

    private static final StatusTracker instance = new StatusTracker();
    private final Map<String, String> statuses = new HashMap<>();

    private StatusTracker() {
    }

    public static StatusTracker getInstance() {
        return instance;
    }

    public synchronized String getStatus(String key) {
        String status = statuses.get(key);
        return status != null ? status : "";
    }

    public synchronized void setStatus(String key, String status) {
        statuses.put(key, status);
    }

    public synchronized void clear() {
        statuses.clear();
    }
}

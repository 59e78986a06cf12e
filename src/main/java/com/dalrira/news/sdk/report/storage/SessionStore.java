package com.dalrira.news.sdk.report.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept while the process lives.
 */
public class SessionStore {

    private static final SessionStore instance = new SessionStore();
    private final Map<String, Object> values = new HashMap<>();

    public static SessionStore getInstance() {
        return instance;
    }

    public synchronized String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public synchronized Long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : null;
    }

    /** A null value removes the key. */
    public synchronized void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}

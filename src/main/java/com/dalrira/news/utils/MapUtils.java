/*
 * Null-tolerant map helpers: a null value or null source map leaves the target untouched, and a
 * null map yields null from getValue.
 */
package com.dalrira.news.utils;

import android.support.annotation.NonNull;

import java.util.Map;

public class MapUtils {
    public static <K, V> void putIfNotNull(@NonNull Map<K, V> map, K key, V value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static <K, V> void putAllIfNotNull(@NonNull Map<K, V> map, Map<K, V> sourceMap) {
        if (sourceMap != null) {
            map.putAll(sourceMap);
        }
    }

    public static <T> T getValue(Map<String, T> map, String key) {
        return map != null ? map.get(key) : null;
    }
}

package com.dalrira.news.sdk.report.util;

import android.content.Context;

/**
 * Small values kept between uploads (the last server address, the last failure), stored as text.
 */
public class KeyValueCache {

    public static void put(Context context, String key, Object value) {
        PrefsStore.prefs(context).edit().putString("kv_" + key, String.valueOf(value)).apply();
    }

    public static String getString(Context context, String key, String def) {
        return PrefsStore.prefs(context).getString("kv_" + key, def);
    }

    public static long getLong(Context context, String key, long def) {
        try {
            return Long.parseLong(getString(context, key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void remove(Context context, String key) {
        PrefsStore.prefs(context).edit().remove("kv_" + key).apply();
    }
}

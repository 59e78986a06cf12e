/*
 * Keeps parsed configuration objects in memory, grouped first by ConfigGroup key and then by item
 * name, and holds one listener for change notices. put2 and getOrCreateGroup create groups on
 * demand, and get reads items back with a type and default the caller chooses. clearAll empties
 * the groups. Storing does not notify anyone; notifyListener has to be called separately.
 */
package com.dalrira.news.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class ConfigStore {
    /**
     * The outer key is ConfigGroup.getKey(); the inner key is an item name or the group's store
     * name.
     */
    private Map<String, Map<String, Object>> cache = new HashMap<>();
    Context context;
    private ConfigListener listener;

    ConfigStore(Context context) {
        this.context = context;
    }

    void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    private static final String[] groupNames = new String[] {
            "parameters",
            "channels",
            "factories",
    };

    enum ConfigGroup {
        /**
         * The store name is null here, so an unnamed parameters item lives under the null key,
         * which HashMap allows.
         */
        PARAMETERS("parameters", null),
        CHANNELS("channels", "channels"),
        FACTORIES("factories", "factories");

        private final String key;

        private final String storeName;

        ConfigGroup(final String key, final String storeName) {
            this.key = key;
            this.storeName = storeName;
        }

        static String[] getGroupNames() {
            return groupNames;
        }

        String getKey() {
            return this.key;
        }

        String getStoreName() {
            return this.storeName;
        }
    }

    <T> T get(@NonNull ConfigGroup group, @Nullable String name, @NonNull Class<T> clazz) {
        return get(group, name, clazz, null);
    }

    <T> T get(@NonNull ConfigGroup group, @Nullable String name, @NonNull Class<T> clazz, T defaultValue) {

        // Returns defaultValue when the group or the item is absent. A null or empty name selects
        // the group's store name. The cast is unchecked: clazz only fixes T, so a stored value of
        // another type throws ClassCastException where the caller uses the result.
        Map<String, Object> groupItems = cache.get(group.getKey());
        if (groupItems != null) {
            String n = TextUtils.isEmpty(name) ? group.getStoreName() : name;
            Object item = groupItems.get(n);
            if (item != null) {
                return (item != null) ? (T) item : defaultValue;
            }
        }

        return defaultValue;
    }

    void put2(ConfigGroup group, String name, @NonNull Object value) {
        Map<String, Object> groupItems = getOrCreateGroup(group.getKey());
        // Only null selects the store name here; an empty string is kept as the key.
        String n = name == null ? group.getStoreName() : name;
        groupItems.put(n, value);
    }

    Map<String, Object> getOrCreateGroup(String groupName) {
        Map<String, Object> groupItems = cache.get(groupName);
        if (groupItems == null) {
            groupItems = new HashMap<>();
            cache.put(groupName, groupItems);
        }
        return groupItems;
    }

    /**
     * Empties every group but keeps the group maps themselves, and returns false in every case.
     */
    boolean clearAll() {
        for (Map<String, Object> map : cache.values()) {
            map.clear();
        }
        return false;
    }

    void notifyListener() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    interface ConfigListener {
        void onChanged();
    }
}

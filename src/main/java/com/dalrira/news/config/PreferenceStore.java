/*
 * Backs each config group with its own private SharedPreferences file, named by the given prefix
 * plus the group name. put2 and importBundle write both to the inherited in-memory group maps and
 * to these files. put2 stores one typed value. importBundle replaces a whole group with the
 * contents of a Bundle. clearAll rebuilds the in-memory groups from what the files hold.
 */
package com.dalrira.news.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * 基于SharedPreferences的配置存储.
 */
class PreferenceStore extends ConfigStore {
    /**
     * Filled once in the constructor from ConfigGroup.getGroupNames, so a name outside that list
     * gets null here.
     */
    private Map<String, SharedPreferences> prefsMap = new HashMap<>();

    PreferenceStore(Context context, @NonNull String prefsName) {
        super(context);
        for (String type : ConfigGroup.getGroupNames()) {
            String name = prefsName + type;
            prefsMap.put(type, context.getSharedPreferences(name, Context.MODE_PRIVATE));
        }
    }

    SharedPreferences getPreferences(ConfigGroup group) {
        return getPreferencesByName(group.getKey());
    }

    private SharedPreferences getPreferencesByName(String name) {
        return prefsMap.get(name);
    }

    /**
     * 导入Bundle数据.
     */
    void importBundle(String name, @Nullable Bundle bundle) {
        // Passing a null key makes restoreFromBundle wipe the whole group and its file first. A
        // null bundle therefore just empties the group.
        restoreFromBundle(getPreferencesByName(name), getOrCreateGroup(name), null, bundle);
    }

    @Override
    void put2(ConfigGroup group, String key, @NonNull Object value) {
        // The parent update runs first, and then the same value goes to disk. apply writes
        // asynchronously.
        super.put2(group, key, value);
        SharedPreferences sp = getPreferences(group);
        SharedPreferences.Editor editor = sp.edit();
        // A null key falls back to the group's store name as the preference key.
        String targetKey = key == null ? group.getStoreName() : key;
        putTyped(editor, targetKey, value);
        editor.apply();
    }

    /**
     * Values of other types, such as Double or a Bundle, are not written to disk, although the
     * in-memory group may already hold them. A String[] is stored as JSON array text; for example,
     * the elements a and b become ["a","b"].
     */
    private static void putTyped(@NonNull SharedPreferences.Editor editor, @NonNull String key, @NonNull Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else if (value instanceof String[]) {
            JSONArray array = new JSONArray();
            for (String item : (String[]) value) {
                array.put(item);
            }

            editor.putString(key, array.toString());
        }
    }

    private static void putFromBundle(SharedPreferences.Editor editor, Map<String, Object> group,
                                      String key, Bundle bundle) {
        // Null values are skipped, so a key cleared just before stays absent both in memory and on
        // disk.
        Object value = bundle.get(key);
        if (value == null) {
            return;
        }

        group.put(key, value);
        putTyped(editor, key, value);
    }

    private static void restoreFromBundle(SharedPreferences preferences, Map<String, Object> group, String key, Bundle bundle) {
        SharedPreferences.Editor editor = preferences.edit();
        // An empty or null key resets the whole group and its file. Otherwise only that single key
        // is removed.
        if (TextUtils.isEmpty(key)) {
            group.clear();
            // The clear is applied at once. The same editor then collects the Bundle entries and
            // is applied again in finally, so entries copied before an exception are still saved.
            editor.clear().apply();
        } else {
            group.remove(key);
            editor.remove(key).apply();
        }

        if (bundle == null) {
            return;
        }

        try {
            if (TextUtils.isEmpty(key)) {
                for (String entryKey : bundle.keySet()) {
                    putFromBundle(editor, group, entryKey, bundle);
                }
            } else {
                putFromBundle(editor, group, key, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            editor.apply();
        }
    }

    @Override
    boolean clearAll() {
        super.clearAll();

        for (Map.Entry<String, SharedPreferences> entry : prefsMap.entrySet()) {
            String type = entry.getKey();
            // Copies every stored key into the group map after the parent reset. The keys are
            // merged into whatever getOrCreateGroup returns rather than replacing it.
            Map<String, Object> all = (Map<String, Object>) getPreferencesByName(type).getAll();
            Map<String, Object> group = getOrCreateGroup(type);
            group.putAll(all);
        }

        return true;
    }
}

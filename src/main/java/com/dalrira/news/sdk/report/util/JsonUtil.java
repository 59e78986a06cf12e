package com.dalrira.news.sdk.report.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static long getLong(JSONObject object, String key, long def) {
        return object.optLong(key, def);
    }

    public static String getString(JSONObject object, String key, String def) {
        return object.optString(key, def);
    }

    public static String readString(JSONObject object, String key, String def) {
        return getString(object, key, def);
    }

    /** Puts the value; a null value removes the key. Failures are ignored. */
    public static void putValue(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /** Puts the value into the object under parentKey, which is created when missing. */
    public static void putNested(JSONObject object, String parentKey, String key, Object value) {
        JSONObject parent = object.optJSONObject(parentKey);
        if (parent == null) {
            parent = new JSONObject();
            putValue(object, parentKey, parent);
        }
        putValue(parent, key, value);
    }

    /** Adds the value to the array under key, which is created when missing. */
    public static void append(JSONObject object, String key, Object value) {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            putValue(object, key, array);
        }
        array.put(value);
    }
}

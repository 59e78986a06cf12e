/*
 * Converts org.json trees into Android Bundles and extracts the mobile country code from the SIM
 * operator string. toBundle walks an object's keys, recursing into nested objects and passing
 * arrays to putJsonArray. putJsonArray builds one typed array per key and calls toBundle again for
 * arrays of objects. getMcc is separate and uses only telephony.
 */
package com.dalrira.news.configcenter.util;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigUtil {

    /**
     * Null input gives a null Bundle. Example: {"a":1,"b":{"c":true}} gives int a and a nested
     * Bundle b holding boolean c. Values of any type not listed below are skipped without an
     * entry.
     */
    public static Bundle toBundle(JSONObject object) {
        Bundle extras = null;
        if (object != null) {
            extras = new Bundle();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // JSON null is handled before opt, because opt returns the JSONObject.NULL
                // sentinel, which matches none of the type branches below.
                if (object.isNull(key)) {
                    extras.putString(key, null);
                    continue;
                }

                Object obj = object.opt(key);
                if (obj instanceof JSONObject) {
                    extras.putBundle(key, toBundle((JSONObject) obj));
                } else if (obj instanceof JSONArray) {
                    putJsonArray(extras, key, (JSONArray) obj);
                } else if (obj instanceof Boolean) {
                    extras.putBoolean(key, (Boolean) obj);
                } else if (obj instanceof String) {
                    extras.putString(key, (String) obj);
                } else if (obj instanceof Integer) {
                    extras.putInt(key, (Integer) obj);
                } else if (obj instanceof Long) {
                    extras.putLong(key, (Long) obj);
                } else if (obj instanceof Double) {
                    extras.putDouble(key, (Double) obj);
                } else if (obj instanceof Float) {
                    extras.putFloat(key, (Float) obj);
                }
            }
        }

        return extras;
    }

    /**
     * Every element must have the same type as the last one; the casts below throw otherwise.
     * Example: ["x","y"] becomes a String[] of two entries. An array whose last element is an
     * array, JSON null or an unlisted type adds no key.
     */
    public static void putJsonArray(Bundle extras, String key, JSONArray array) {
        if (array.length() != 0) {
            Object obj = null;

            // the array type is taken from its last element
            for (int i = 0; i < array.length(); i++) {
                obj = array.opt(i);
            }

            if (obj != null) {
                if (obj instanceof JSONObject) {
                    // Each element becomes its own Bundle, stored together as a Parcelable array.
                    Bundle[] bundles = new Bundle[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        bundles[i] = toBundle((JSONObject) array.opt(i));
                    }
                    extras.putParcelableArray(key, bundles);
                } else if (obj instanceof JSONArray) {
                    // nested arrays are not supported
                } else if (obj instanceof Boolean) {
                    boolean[] booleans = new boolean[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        booleans[i] = (boolean) array.opt(i);
                    }
                    extras.putBooleanArray(key, booleans);
                } else if (obj instanceof String) {
                    String[] strings = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        strings[i] = (String) array.opt(i);
                    }
                    extras.putStringArray(key, strings);
                } else if (obj instanceof Integer) {
                    int[] integers = new int[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        integers[i] = (int) array.opt(i);
                    }
                    extras.putIntArray(key, integers);
                } else if (obj instanceof Long) {
                    long[] longs = new long[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        longs[i] = (long) array.opt(i);
                    }
                    extras.putLongArray(key, longs);
                } else if (obj instanceof Double) {
                    double[] doubles = new double[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        doubles[i] = (double) array.opt(i);
                    }
                    extras.putDoubleArray(key, doubles);
                } else if (obj instanceof Float) {
                    float[] floats = new float[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        floats[i] = (float) array.opt(i);
                    }
                    extras.putFloatArray(key, floats);
                }
            }
        } else {
            // An empty array has no element to take a type from, so it is always stored as an
            // empty Bundle array.
            extras.putParcelableArray(key, new Bundle[]{});
        }
    }

    /**
     * Returns the first three characters of the SIM operator string, for example "12345" gives
     * "123". Returns null when the string is empty or has three or fewer characters, or when any
     * exception is thrown on the way.
     */
    public static String getMcc(Context context) {
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telManager.getSimOperator();
            if (!TextUtils.isEmpty(operator) && operator.length() > 3) {
                return operator.substring(0, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

package com.dalrira.news.sdk.report.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The report SDK's stored values, in one preferences file.
 */
public class PrefsStore {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("news_report_sdk", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        SdkConfig.init(context);
    }

    public static String loadString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void store(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** Notes the level of the last upload that was asked for. */
    public static void saveLevel(Context context, String level) {
        store(context, "UploadLevel", level);
    }

    public static void setFlag(Context context, String name) {
        prefs(context).edit().putBoolean("Flag_" + name, true).apply();
    }
}

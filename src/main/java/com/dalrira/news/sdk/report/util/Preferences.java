package com.dalrira.news.sdk.report.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stored times and days. A time key holds the moment something last happened; a date key holds
 * the day it was last done, which clear() stamps and isToday()/isSet() compare with today.
 */
public class Preferences {

    public enum PrefKey {
        ControlUpdateTime, LastSendDate, LastSendTime, SurvivalSaveDate, SurvivalSendDate, SurvivalSendTime
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static void saveTime(Context context, String key) {
        PrefsStore.prefs(context).edit().putLong("time_" + key, System.currentTimeMillis()).apply();
    }

    public static void updateTime(Context context, String key) {
        saveTime(context, key);
    }

    public static void record(Context context, String key) {
        saveTime(context, key);
    }

    /** True when the time of key lies seconds or more in the past, or was never saved. */
    public static boolean isExpired(Context context, String key, long seconds) {
        long last = PrefsStore.prefs(context).getLong("time_" + key, 0L);
        return Math.abs(System.currentTimeMillis() - last) >= seconds * 1000L;
    }

    public static boolean isIntervalPassed(Context context, String key, long seconds) {
        return isExpired(context, key, seconds);
    }

    /** Stamps today on the date key. */
    public static void markToday(Context context, String key) {
        PrefsStore.store(context, "date_" + key, today());
    }

    public static boolean isToday(Context context, String key) {
        return today().equals(PrefsStore.loadString(context, "date_" + key, ""));
    }

    public static boolean isSet(Context context, String key) {
        return isToday(context, key);
    }
}

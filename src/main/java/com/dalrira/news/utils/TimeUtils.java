package com.dalrira.news.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeSeconds() {
        return now() / 1000L;
    }

    public static long currentSeconds() {
        return currentTimeSeconds();
    }

    /**
     * Milliseconds from the given time until now; negative for a time in the future.
     */
    public static long elapsedSince(long millis) {
        return now() - millis;
    }

    /**
     * A publish time in ms as "MM-dd HH:mm"; null for no time (0 or less), so the view hides it.
     */
    public static String formatTime(long millis) {
        if (millis <= 0) {
            return null;
        }
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}

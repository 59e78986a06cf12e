package com.dalrira.news.utils;

import android.os.SystemClock;
import android.support.v4.os.TraceCompat;
import android.util.Log;

import com.dalrira.news.annotation.KeepSource;

/**
 * Lightweight helper class for measuring performance.
 */
@KeepSource
public abstract class TraceTimer {
    /**
     * Use this method to begin recording an event.
     */
    public abstract void begin(String tag);


    /**
     * Use this method to end an event.
     */
    public abstract void finish();


    /**
     * Gates logging for both the static timer and every StopwatchTimer. Elapsed time is always
     * measured; only the log line depends on this flag.
     */
    public static boolean enabled = false;

    /**
     * Shared by all callers of start() and logElapsed(), so only one event can be timed this way
     * at a time. A second start() overwrites the first event's time and tag.
     */
    private static long startTime = 0;
    private static String tag = "TraceTimer";


    public static void setEnabled(boolean enabled) {
        TraceTimer.enabled = enabled;
    }

    /**
     * Each returned timer keeps its own start time and tag, so overlapping events can be timed
     * independently.
     */
    public static TraceTimer create() {
        return new StopwatchTimer();
    }

    /**
     * Starts recording an event with the given tag.
     */
    public static void start(String tag) {
        // uptimeMillis() does not advance during deep sleep, so elapsed times exclude time the
        // device spent asleep.
        startTime = SystemClock.uptimeMillis();
        TraceTimer.tag = tag;
    }

    /**
     * Logs the time elapsed since the last start, if enabled.
     */
    public static void logElapsed() {
        long elapsed = SystemClock.uptimeMillis() - startTime;
        if (enabled) {
            Log.d("TraceTimer", tag + " time took: " + elapsed + " ms");
        }
    }

    /**
     * Starts recording an event through trace view. The event will be tagged with the provided
     * label.
     */
    public static void beginTrace(String label) {
        // Sections must be ended with endTrace() on the same thread, in reverse order of
        // beginning.
        TraceCompat.beginSection(label);
    }

    /**
     * Stops recording a event through trace view.
     */
    public static void endTrace() {
        TraceCompat.endSection();
    }


    private static class StopwatchTimer extends TraceTimer {
        private String tag = "TraceTimer";
        private long startTime = 0;

        @Override
        public void begin(String tag) {
            this.startTime = SystemClock.uptimeMillis();
            this.tag = tag;
        }

        @Override
        public void finish() {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            if (enabled) {
                Log.d("TraceTimer", "" + tag + " time took: " + elapsed + " ms");
            }
        }
    }
}

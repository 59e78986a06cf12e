/*
 * Stand-in (not part of the product) for the statistics SDK's agent, which no registry serves: it writes each
 * event with its values to logcat under the tag "QHStatAgent" and sends nothing. Only the members the app calls.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class QHStatAgent {
    private static final String TAG = "QHStatAgent";

    /** How urgently an event is uploaded. */
    public enum DataUploadLevel { L9 }

    /** Which sampling plan an event is counted under. */
    public enum SamplingPlan { B }

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    /** An event with its values. */
    public static void a(Context context, String event, HashMap<String, ?> values) {
        Log.i(TAG, "onEvent: " + event + " " + values);
    }

    /** An event with its values, a count, an upload level and a sampling plan. */
    public static void a(Context context, String event, HashMap<String, ?> values, int count,
                         DataUploadLevel level, SamplingPlan plan) {
        Log.i(TAG, "onEvent: " + event + " " + values + " count=" + count + " level=" + level + " plan=" + plan);
    }

    /** A bare event. */
    public static void b(Context context, String event) {
        Log.i(TAG, "onEvent: " + event);
    }
}

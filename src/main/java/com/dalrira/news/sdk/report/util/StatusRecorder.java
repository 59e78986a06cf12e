package com.dalrira.news.sdk.report.util;

import android.content.Context;

import com.dalrira.news.sdk.report.EventExtras;

import org.json.JSONObject;

import java.util.Map;

/**
 * Builds the records that are stored: events and status snapshots.
 */
public class StatusRecorder {

    /**
     * One event: id, label, values, priority, tag, further values and the time it happened (ms).
     */
    public static JSONObject buildEvent(Context context, String eventId, String label, Map<String, String> extras,
                                        int priority, String tag, EventExtras eventExtras, long time) throws Exception {
        JSONObject event = new JSONObject();
        event.put("id", eventId);
        event.putOpt("l", label);
        if (extras != null) {
            event.put("v", new JSONObject(extras));
        }
        event.put("p", priority);
        event.putOpt("tag", tag);
        event.putOpt("x", eventExtras);
        event.put("t", time);
        return event;
    }

    public static JSONObject record(Context context, String eventId, String label, Map<String, String> extras,
                                    int priority, String tag, EventExtras eventExtras, long time) throws Exception {
        return buildEvent(context, eventId, label, extras, priority, tag, eventExtras, time);
    }

    /** A report of its own that tells the server how little free space is left. */
    public static JSONObject buildStatus(Context context, long freeSpace) throws Exception {
        JSONObject report = new JSONObject();
        report.put("header", HeaderBuilder.build(context, CodecUtil.getAppKey(context), false));
        JSONObject status = new JSONObject();
        status.put("free", freeSpace);
        status.put("t", System.currentTimeMillis());
        report.put("status", status);
        return report;
    }
}

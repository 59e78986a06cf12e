package com.dalrira.news.sdk.report;

import android.content.Context;

import com.dalrira.news.sdk.device.DeviceIdentifier;
import com.dalrira.news.sdk.report.event.EventReporter;
import com.dalrira.news.sdk.report.network.ReportSender;
import com.dalrira.news.sdk.report.storage.ReportStorage;
import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.SdkConfig;

import java.util.HashMap;

/**
 * Entry point of the report SDK: events are stored by EventReporter and sent to the report server
 * by ReportSender.
 */
public class EventSender {

    /**
     * L5 events are stored and sent with the next upload, L9 events are uploaded at once, L1 data
     * joins the upload only once per background interval.
     */
    public enum ReportType {
        L1, L5, L9
    }

    /** Each source has its own sampling plan. */
    public enum ReportSource {
        A, B
    }

    private static volatile boolean failed;

    /** Turns the SDK's own logs on or off. */
    public static void setEnabled(boolean enabled) {
        LogLevel.setLogEnabled(null, enabled);
    }

    public static boolean isDebug() {
        return LogLevel.isLogEnabled();
    }

    public static void init(Context context) {
        init(context, null);
    }

    /**
     * Sets up storage and the send channels once; later calls only take a new channel name.
     */
    public static synchronized void init(Context context, String channel) {
        if (channel != null) {
            DeviceIdentifier.setChannel(channel);
        }
        if (!ReportStorage.isInitialized()) {
            Context appContext = SdkConfig.getAppContext(context);
            ReportStorage.init(appContext);
            if (!ReportSender.hasChannels()) {
                ReportSender.initChannels(appContext);
            }
        }
    }

    /** Sends what earlier sessions left stored, when the network allows. */
    public static void start(Context context) {
        init(context);
        CodecUtil.uploadNow(context, false);
    }

    public static void report(Context context, String eventId, HashMap<String, String> extras) {
        report(context, eventId, extras, 1, ReportType.L5, ReportSource.A);
    }

    public static void report(Context context, String eventId, HashMap<String, String> extras, int priority,
                              ReportType reportType, ReportSource reportSource) {
        EventReporter.report(context, eventId, null, extras, priority, reportType, reportSource, null, null);
    }

    /** Reports a failure of the SDK itself as an event tagged with where it happened. */
    public static void reportError(Context context, String stackTrace, String tag) {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("stack", stackTrace);
        EventReporter.report(context, "__DC_Error__", tag, extras, 1, ReportType.L5, ReportSource.A, null, null);
    }

    public static void setReportLevel(Context context, int level) {
        SdkConfig.setReportLevel(context, level);
    }

    /** Whether the last upload failed; uploads for debugging wait for the next successful one. */
    public static void setFailed(boolean failed) {
        EventSender.failed = failed;
    }

    public static boolean hasFailed() {
        return failed;
    }
}

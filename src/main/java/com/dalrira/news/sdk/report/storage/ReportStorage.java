package com.dalrira.news.sdk.report.storage;

import android.content.Context;

import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.control.LevelFlags;
import com.dalrira.news.sdk.report.util.CodecUtil;

import org.json.JSONObject;

/**
 * The calls the report SDK makes on its store.
 */
public class ReportStorage {

    private static volatile boolean initialized;

    public static void init(Context context) {
        ReportCacheManager.init(context);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Stores an event of the level; runNow also moves it at once to where the next upload reads.
     */
    public static void save(Context context, JSONObject event, boolean runNow, EventSender.ReportType level) {
        ReportStore store = ReportCacheManager.getInstance();
        store.putReport(context, CodecUtil.getAppKey(context), "event", event, level);
        if (runNow) {
            store.prepare(context);
        }
    }

    /** Stores a header of its own, as a report of the given type. */
    public static void saveWithTtl(Context context, JSONObject header, long type, EventSender.ReportType level) {
        ReportCacheManager.getInstance().addReportWithType(context, CodecUtil.getAppKey(context), header, type, level);
    }

    /** The next report to upload, empty when there is none. */
    public static byte[] readNext(Context context) {
        return ReportCacheManager.getInstance().readReportBytes(context);
    }

    /** Drops the report that was read last; false when that failed. */
    public static boolean remove(Context context) {
        return ReportCacheManager.getInstance().hasRecords(context);
    }

    public static void clearAll(Context context) {
        ReportCacheManager.getInstance().deleteReportFile(context);
    }

    /** Drops one kind of data, e.g. "event", from every stored report. */
    public static void clear(Context context, String appKey, String field) {
        ReportCacheManager.getInstance().removeField(context, appKey, field);
    }

    public static void applyLevel(Context context, String appKey, LevelFlags flags) {
        ReportCacheManager.getInstance().filterAll(context, appKey, flags);
    }
}

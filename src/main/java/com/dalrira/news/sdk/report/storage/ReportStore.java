package com.dalrira.news.sdk.report.storage;

import android.content.Context;

import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.control.LevelFlags;

import org.json.JSONObject;

/**
 * Where reports wait for upload. The key passed as encrypt is the app key of the reports.
 */
public interface ReportStore {

    void appendReport(Context context, String encrypt, String key, String subKey, JSONObject value, EventSender.ReportType level);

    void putReport(Context context, String encrypt, String key, JSONObject value, EventSender.ReportType level);

    boolean needsUpload(Context context);

    /** Moves stored data into the file that uploads read. */
    void prepare(Context context);

    byte[] readReportBytes(Context context);

    void deleteReportFile(Context context);

    boolean hasRecords(Context context);

    void addReportWithType(Context context, String encrypt, JSONObject reportHeader, long type, EventSender.ReportType level);

    void filterAll(Context context, String encrypt, LevelFlags flags);

    void removeField(Context context, String encrypt, String field);
}

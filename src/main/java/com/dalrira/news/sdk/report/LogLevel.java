package com.dalrira.news.sdk.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.SdkConfig;
import com.dalrira.news.utils.SystemProp;

/**
 * Settings of the report SDK that the host gives: app key and id, report name, servers, debug.
 */
public class LogLevel {

    private static String appKey = "";
    private static String reportName = "";
    private static long appId;
    private static boolean debug;
    private static boolean logEnabled;

    /**
     * The setting debug.qiku.report.url, when set, names the one server that takes the posts and
     * serves the control config, in place of the configured ones.
     */
    public static void init(Context context, String key) {
        appKey = key == null ? "" : key;
        String server = SystemProp.get("debug.qiku.report.url", "");
        if (!TextUtils.isEmpty(server)) {
            setConfig(new ReportConfig(server, server, server));
        }
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setConfig(ReportConfig config) {
        SdkConfig.primaryUrl = config.primaryUrl;
        SdkConfig.fallbackUrl = config.fallbackUrl;
        // the app key and ".html" are appended to the control URL
        SdkConfig.controlUrl = config.controlUrl.endsWith("/") ? config.controlUrl : config.controlUrl + "/";
    }

    /** In debug mode every event is uploaded at once. */
    public static void setDebug(boolean debug) {
        LogLevel.debug = debug;
    }

    public static boolean isDebug(Context context) {
        return debug;
    }

    public static void setLogEnabled(Context context, boolean enabled) {
        logEnabled = enabled;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /** The report name also prefixes the names of the data files, so that reporters do not mix. */
    public static void setReportName(String name) {
        reportName = name == null ? "" : name;
    }

    public static String getFilePrefix() {
        return reportName;
    }

    public static void setAppId(Context context, long id) {
        appId = id;
    }

    public static long getAppId() {
        return appId;
    }

    /** Debuggable builds read the beta control config. */
    public static boolean isBeta(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether bit pos of the report level from the control config is set. */
    public static boolean isEnabled(int pos) {
        return CodecUtil.isBitSet(SdkConfig.getReportLevel(), pos);
    }

    /** Data files are kept per package rather than per app key. */
    public static boolean useAppKeyDir() {
        return false;
    }

    /** Data files are kept in the app's own files rather than on external storage. */
    public static boolean usePrimaryDir() {
        return true;
    }
}

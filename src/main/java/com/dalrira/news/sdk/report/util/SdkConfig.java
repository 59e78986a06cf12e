package com.dalrira.news.sdk.report.util;

import android.content.Context;

import com.dalrira.news.sdk.report.control.LevelFlags;

import java.util.Random;

/**
 * The report SDK's servers, its application context and the settings that the control config
 * stores; sizes are in bytes, intervals in seconds.
 */
public class SdkConfig {

    public static String primaryUrl = "http://g.s.360.cn";
    public static String fallbackUrl = "http://gf.s.360.cn";
    public static String controlUrl = "http://gc.s.360.cn/";

    private static final String VERSION = "2.5.0001";
    private static final Random random = new Random();
    private static Context context;

    public static void init(Context ctx) {
        getAppContext(ctx);
    }

    public static void loadConfig(Context ctx) {
        init(ctx);
    }

    /** Keeps the first application context it is given and returns the one kept. */
    public static synchronized Context getAppContext(Context ctx) {
        if (context == null && ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
        return context;
    }

    public static Context resolveContext(Context ctx) {
        return getAppContext(ctx);
    }

    public static Context getContext() {
        return context;
    }

    private static long get(Context ctx, String key, long def) {
        Context c = getAppContext(ctx);
        return c == null ? def : PrefsStore.prefs(c).getLong(key, def);
    }

    private static void set(Context ctx, String key, long value) {
        PrefsStore.prefs(ctx).edit().putLong(key, value).apply();
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getCurrentVersion() {
        return VERSION;
    }

    /** The SDK version of the last successful upload, "" before the first one. */
    public static String getLastVersion() {
        return context == null ? "" : PrefsStore.loadString(context, "LastVersion", "");
    }

    /** Which send channels to use, one digit each; 1 is HTTP, the only one there is. */
    public static String getNetworkType(Context ctx) {
        return "1";
    }

    /** The level bits of the control config; -1, all set, until one was read. */
    public static long getLevelBits(Context ctx) {
        return get(ctx, "LevelBits", -1L);
    }

    public static long getDebugFlags(Context ctx) {
        return getLevelBits(ctx);
    }

    public static LevelFlags getLevelFlags(Context ctx) {
        return new LevelFlags(getLevelBits(ctx));
    }

    public static void setLevelBits(Context ctx, long bits) {
        set(ctx, "LevelBits", bits);
    }

    public static long getReportLevel() {
        return get(null, "ReportLevel", 1L);
    }

    public static void setReportLevel(Context ctx, long level) {
        set(ctx, "ReportLevel", level);
    }

    /** Hours when below 3600, seconds from 3600 on. */
    public static long getControlInterval(Context ctx) {
        return get(ctx, "ControlInterval", 24L);
    }

    public static long getBackgroundInterval(Context ctx) {
        return get(ctx, "BackgroundInterval", 8 * 60 * 60L);
    }

    public static void setBackgroundInterval(Context ctx, long seconds) {
        set(ctx, "BackgroundInterval", seconds);
    }

    public static void setTimeToLive(Context ctx, long value) {
        set(ctx, "TimeToLive", value);
    }

    public static void setRetryTimes(Context ctx, long value) {
        set(ctx, "RetryTimes", value);
    }

    public static void setRetryPeriod(Context ctx, long value) {
        set(ctx, "RetryPeriod", value);
    }

    public static void setSessionTimeout(Context ctx, long value) {
        set(ctx, "SessionTimeout", value);
    }

    public static void setFallback(Context ctx, long value) {
        set(ctx, "Fallback", value);
    }

    public static void setMaxEvents(Context ctx, long value) {
        set(ctx, "MaxEvents", value);
    }

    /** A record whose encoded text reaches this size is closed and the next one started. */
    public static long getMaxPacketSize() {
        return get(null, "PacketSize", 5 * 1024L);
    }

    public static void setPacketSize(Context ctx, long bytes) {
        set(ctx, "PacketSize", bytes);
    }

    /** Below this much free space nothing is written and stored data is dropped. */
    public static long getMinStorageSize() {
        return get(null, "BufferSize", 2 * 1024 * 1024L);
    }

    public static void setBufferSize(Context ctx, long bytes) {
        set(ctx, "BufferSize", bytes);
    }

    /** A data file larger than this is dropped. */
    public static long getMaxFileSize() {
        return get(null, "MaxStorage", 50 * 1024 * 1024L);
    }

    public static void setMaxStorage(Context ctx, long bytes) {
        set(ctx, "MaxStorage", bytes);
    }

    /** Connect and read timeout of the report connections, in seconds. */
    public static long getTimeout() {
        return get(null, "Timeout", 30L);
    }

    public static void setTimeoutMillis(Context ctx, long seconds) {
        set(ctx, "Timeout", seconds);
    }

    public static void setCounter(Context ctx, String key, long value) {
        set(ctx, "Counter_" + key, value);
    }

    /** The share, in percent, of the events of a plan that are reported. */
    public static void setSamplingPlan(Context ctx, String plan, long percent) {
        set(ctx, "Sampling_" + plan, percent);
    }

    public static boolean shouldReport(Context ctx, String plan) {
        long percent = get(ctx, "Sampling_" + plan, 100L);
        return percent >= 100 || random.nextInt(100) < percent;
    }

    /** How many uploads of the app key succeeded. */
    public static long readSendTimes(Context ctx, String appKey) {
        return get(ctx, "SendTimes_" + appKey, 0L);
    }

    public static void writeSendTimes(Context ctx, long times, String appKey) {
        set(ctx, "SendTimes_" + appKey, times);
    }
}

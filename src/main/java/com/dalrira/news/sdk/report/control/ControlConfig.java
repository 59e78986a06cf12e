/*
 * Downloads a remote control document when the stored update time has expired for the configured
 * interval, parses it into nested settings, and writes those settings into the SDK's stored
 * configuration. update checks the interval, saves the new time, builds the URL from the app key,
 * and passes the response body to parse. parse turns the short-keyed JSON into level flags plus
 * optional upload, time and counter sections. update then pushes those values into SdkConfig,
 * clears stored reports for categories whose flag is off, and refreshes the header.
 */
package com.dalrira.news.sdk.report.control;

import android.content.Context;
import android.text.TextUtils;

import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.LogLevel;
import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.HeaderBuilder;
import com.dalrira.news.sdk.report.util.JsonUtil;
import com.dalrira.news.sdk.report.util.KeyValueCache;
import com.dalrira.news.sdk.report.util.Preferences;
import com.dalrira.news.sdk.report.util.SdkConfig;
import com.dalrira.news.sdk.report.storage.ReportStorage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * One parsed control document; on null, empty, "e" or "{}" input every field, level included,
 * stays null, and otherwise each section is null when its key is absent.
 */
public class ControlConfig {

    private String version;
    /**
     * Built from key "l" with default -1, which LevelFlags treats as unlimited, so a document
     * without "l" disables no category.
     */
    private LevelFlags level;
    private TimeConfig time;
    private UploadConfig upload;
    private CounterConfig counters;

    public CounterConfig getCounters() {
        return counters;
    }

    public void setCounters(CounterConfig counters) {
        this.counters = counters;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public UploadConfig getUpload() {
        return upload;
    }

    public void setUpload(UploadConfig upload) {
        this.upload = upload;
    }

    public TimeConfig getTime() {
        return time;
    }

    public void setTime(TimeConfig time) {
        this.time = time;
    }

    public LevelFlags getLevel() {
        return level;
    }

    public void setLevel(LevelFlags level) {
        this.level = level;
    }

    /**
     * Never returns null and never throws: trivial input gives an empty config, and a JSON error
     * is logged and returns whatever was filled in before the failure.
     */
    public static ControlConfig parse(String json) {

        ControlConfig config = new ControlConfig();

        try {
            if (TextUtils.isEmpty(json)) {
                return config;
            }

            if (json.equalsIgnoreCase("e")) {
                return config;
            }

            if (json.equalsIgnoreCase("{}")) {
                return config;
            }

            JSONObject obj = new JSONObject(json);
            config.setVersion(JsonUtil.getString(obj, "a", ""));
            config.setLevel(new LevelFlags(JsonUtil.getLong(obj, "l", -1L)));
            // A section is parsed only when its key is present, so update skips the matching block
            // for missing sections.
            if (obj.has("s"))
                config.setTime(TimeConfig.parse(obj.getJSONObject("s")));
            if (obj.has("g"))
                config.setUpload(UploadConfig.parse(obj.getJSONObject("g")));
            if (obj.has("t"))
                config.setCounters(CounterConfig.parse(obj.getJSONObject("t")));


        } catch (Throwable e) {
            CodecUtil.logError("Control", "", e);
        }

        return config;
    }

    /**
     * Performs a blocking HTTP read and then many writes; any failure at any step is logged and
     * swallowed, leaving the settings already written in place.
     */
    static public void update(Context context) {

        try {
            if (isUpdateDue(context)) {

                // The time is saved before the download, so a failed download still waits a full
                // interval before the next attempt.
                markUpdated(context);

                KeyValueCache.remove(context, "EC_Flag");
                KeyValueCache.remove(context, "EC_SendFlag");

                // Beta builds fetch a separate document, e.g. app key abc becomes abc_beta.
                boolean xtTestFlag = LogLevel.isBeta(context);
                String configName = CodecUtil.getAppKey(context);
                if (xtTestFlag) {
                    configName += "_beta";
                }

                String configPath = SdkConfig.controlUrl + configName + ".html?m2=" + CodecUtil.getM2Param(context);

                CodecUtil.logDebug("Control", "config path :" + configPath);

                String remoteConfig = download(configPath);

                // download returns null on a non-2xx status, a missing stream or any exception,
                // and the update ends with the earlier settings kept.
                if (remoteConfig == null) {
                    return;
                }

                CodecUtil.logDebug("Control", remoteConfig);

                ControlConfig config = parse(remoteConfig);

                if (config == null) {
                    return;
                }

                // Absent keys inside "g" fall back to the defaults in UploadConfig.parse, so a
                // present but empty "g" writes all those defaults over any earlier values.
                if (config.getUpload() != null) {
                    // The cast keeps only the low 32 bits of the long read from "r".
                    EventSender.setReportLevel(context, (int) config.getUpload().reportLevel);
                    SdkConfig.setBackgroundInterval(context, config.getUpload().backgroundInterval);

                    SdkConfig.setTimeToLive(context, config.getUpload().timeToLive);

                    SdkConfig.setRetryTimes(context, config.getUpload().retryTimes);

                    SdkConfig.setSessionTimeout(context, config.getUpload().sessionTimeout);

                    SdkConfig.setPacketSize(context, config.getUpload().packetSize);

                    SdkConfig.setBufferSize(context, config.getUpload().bufferSize);

                    SdkConfig.setMaxStorage(context, config.getUpload().maxStorage);

                    SdkConfig.setRetryPeriod(context, config.getUpload().retryPeriod);

                    SdkConfig.setFallback(context, config.getUpload().fallback);

                    SdkConfig.setMaxEvents(context, config.getUpload().maxEvents);

                    SdkConfig.setTimeoutMillis(context, config.getUpload().timeoutMillis);

                }

                // The "activity" plan takes the delay and the A and B plans take the event limits;
                // if the new activity plan no longer allows reporting, stored activity records are
                // dropped at once.
                if (config.getTime() != null) {
                    SdkConfig.setSamplingPlan(context, "activity", config.getTime().getDelay());
                    SdkConfig.setSamplingPlan(context, EventSender.ReportSource.A.name(), config.getTime().getEventLimitA());
                    SdkConfig.setSamplingPlan(context, EventSender.ReportSource.B.name(), config.getTime().getEventLimitB());
                    if (!SdkConfig.shouldReport(context, "activity")) {
                        ReportStorage.clear(context, CodecUtil.getAppKey(context), "activity");
                    }
                }

                // With unlimited flags (-1) nothing is written or cleared; otherwise the bits are
                // saved and each category whose flag is off loses its stored reports, e.g. flags
                // with only 16 on keep "event" and clear terminate, activity, social, live and
                // play.
                if (!config.getLevel().isUnlimited()) {
                    SdkConfig.setLevelBits(context, config.getLevel().getBits());
                    ReportStorage.applyLevel(context, CodecUtil.getAppKey(context), config.getLevel());

                    if (!config.getLevel().hasFlag(12)) {
                        ReportStorage.clear(context, CodecUtil.getAppKey(context), "terminate");
                    }
                    if (!config.getLevel().hasFlag(11)) {
                        ReportStorage.clear(context, CodecUtil.getAppKey(context), "activity");
                    }
                    if (!config.getLevel().hasFlag(16)) {
                        ReportStorage.clear(context, CodecUtil.getAppKey(context), "event");
                    }
                    if (!config.getLevel().hasFlag(17)) {
                        ReportStorage.clear(context, CodecUtil.getAppKey(context), "social");
                    }
                    if (!config.getLevel().hasFlag(19)) {
                        ReportStorage.clear(context, CodecUtil.getAppKey(context), "live");
                    }

                    if (!config.getLevel().hasFlag(20)) {
                        ReportStorage.clear(context, CodecUtil.getAppKey(context), "play");
                    }
                }

                // This loop only writes keys present in section "t"; it removes nothing.
                if (config.getCounters() != null) {
                    HashMap<String, Long> vals = config.getCounters().getCounts();
                    Iterator<String> iterator = vals.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        SdkConfig.setCounter(context, key, vals.get(key));
                    }
                }

                HeaderBuilder.refresh(context);

                CodecUtil.logDebug("Control", "over");
            }
        } catch (Throwable e) {
            CodecUtil.logError("Control", "", e);
        }
    }

    /**
     * Values under 3600 count as hours and larger ones as seconds, e.g. 24 becomes 86400 while
     * 7200 stays 7200; 0 stays 0.
     */
    static private boolean isUpdateDue(Context context) {
        long interval = SdkConfig.getControlInterval(context);
        // 小于3600时按小时换算为秒
        if(interval < 3600L) {
            interval *= 3600L;
        }

        // isExpired compares against the time markUpdated saves under this same key.
        return Preferences.isExpired(context, Preferences.PrefKey.ControlUpdateTime.name(), interval);
    }

    static private void markUpdated(Context context) {
        Preferences.saveTime(context, Preferences.PrefKey.ControlUpdateTime.name());
    }

    /**
     * Returns the UTF-8 body of a 2xx GET, otherwise null; exceptions are logged rather than
     * thrown despite the throws clause, and the finally block closes the stream and disconnects on
     * every path.
     */
    static private String download(String urlString) throws Exception {

        String ret = null;
        InputStream streamIn = null;
        HttpURLConnection conn = null;
        try {
            conn = CodecUtil.openConnection(urlString, "GET", null, "UTF-8");
            int status = conn.getResponseCode();
            // Any status outside 200 to 299, e.g. 304 or 404, yields null.
            if (status < 200 || status >= 300) {
                return ret;
            }
            streamIn = conn.getInputStream();
            if (streamIn == null) {
                return ret;
            }
            ret = CodecUtil.readString(streamIn, "UTF-8");

        } catch (Throwable e) {
            CodecUtil.logError("Control", "readFromPath", e);
        } finally {
            try {
                if (streamIn != null) {
                    streamIn.close();
                }
            } catch (Throwable e) {
                CodecUtil.logError("Control", "readFromPath", e);
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }


    /**
     * Upload settings from section "g"; each field holds the default from parse when its key is
     * absent.
     */
    public static class UploadConfig {

        private long reportLevel;

        private long g2Interval;

        private long g3Interval;

        private long g4Interval;

        private long backgroundInterval;

        private long wifiInterval;

        private long sessionTimeout;

        private long timeToLive;

        private long packetSize;

        private long bufferSize;

        private long maxStorage;

        private long retryTimes;

        private long retryPeriod;

        private long fallback;

        private long maxEvents;

        private long timeoutMillis;


        public void setReportLevel(long reportLevel) {
            this.reportLevel = reportLevel;
        }

        public void setG2Interval(long g2Interval) {
            this.g2Interval = g2Interval;
        }

        public void setG3Interval(long g3Interval) {
            this.g3Interval = g3Interval;
        }

        public void setG4Interval(long g4Interval) {
            this.g4Interval = g4Interval;
        }

        public void setBackgroundInterval(long backgroundInterval) {
            this.backgroundInterval = backgroundInterval;
        }

        public void setWifiInterval(long wifiInterval) {
            this.wifiInterval = wifiInterval;
        }

        public void setSessionTimeout(long sessionTimeout) {
            this.sessionTimeout = sessionTimeout;
        }

        public void setPacketSize(long packetSize) {
            this.packetSize = packetSize;
        }

        public void setBufferSize(long bufferSize) {
            this.bufferSize = bufferSize;
        }

        public void setMaxStorage(long maxStorage) {
            this.maxStorage = maxStorage;
        }

        public void setRetryTimes(long retryTimes) {
            this.retryTimes = retryTimes;
        }

        public void setRetryPeriod(long retryPeriod) {
            this.retryPeriod = retryPeriod;
        }

        public void setTimeToLive(long timeToLive) {
            this.timeToLive = timeToLive;
        }

        public void setFallback(long fallback) {
            this.fallback = fallback;
        }

        public void setMaxEvents(long maxEvents) {
            this.maxEvents = maxEvents;
        }

        public void setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        /**
         * Defaults when keys are missing: report level 1, background interval 28800 (8*60*60),
         * time to live 24, session timeout 30000, packet size 5120, buffer 2097152, max storage
         * 52428800, retry times and period 1, fallback 0, max events 100, timeout 30.
         */
        static public UploadConfig parse(JSONObject object) {
            UploadConfig config = new UploadConfig();

            config.setReportLevel(JsonUtil.getLong(object, "r", 1L));
            config.setG2Interval(JsonUtil.getLong(object, "G2", 10 * 60L));
            config.setG3Interval(JsonUtil.getLong(object, "G3", 5 * 60L));
            config.setG4Interval(JsonUtil.getLong(object, "G4", 3 * 60L));
            config.setBackgroundInterval(JsonUtil.getLong(object, "BG", 8 * 60 * 60L));
            config.setWifiInterval(JsonUtil.getLong(object, "W", 60L));
            config.setTimeToLive(JsonUtil.getLong(object, "t", 1 * 24L));
            config.setSessionTimeout(JsonUtil.getLong(object, "s", 30 * 1000L));
            config.setPacketSize(JsonUtil.getLong(object, "p", 5 * 1024L));
            config.setBufferSize(JsonUtil.getLong(object, "b", 2 * 1024 * 1024L));
            config.setMaxStorage(JsonUtil.getLong(object, "ms", 50 * 1024 * 1024L));
            config.setRetryTimes(JsonUtil.getLong(object, "rt", 1L));
            config.setRetryPeriod(JsonUtil.getLong(object, "rp", 1L));
            config.setFallback(JsonUtil.getLong(object, "fb", 0L));
            config.setMaxEvents(JsonUtil.getLong(object, "me", 100L));
            config.setTimeoutMillis(JsonUtil.getLong(object, "tm", 30L));

            return config;
        }
    }

    /**
     * Sampling values from section "s"; update feeds the delay into the "activity" plan and the
     * two limits into the plans for report sources A and B.
     */
    public static class TimeConfig {

        private long delay;

        private long eventLimitA;

        private long eventLimitB;

        public long getDelay() {
            return delay;
        }

        public void setDelay(long delay) {
            this.delay = delay;
        }

        public long getEventLimitA() {
            return eventLimitA;
        }

        public void setEventLimitA(long eventLimitA) {
            this.eventLimitA = eventLimitA;
        }

        public long getEventLimitB() {
            return eventLimitB;
        }

        public void setEventLimitB(long eventLimitB) {
            this.eventLimitB = eventLimitB;
        }

        /**
         * Missing keys give a delay of 0 and limits of 100.
         */
        public static TimeConfig parse(JSONObject object) {
            TimeConfig config = new TimeConfig();
            config.setDelay(JsonUtil.getLong(object, "a", 0L));
            config.setEventLimitA(JsonUtil.getLong(object, "ea", 100L));
            config.setEventLimitB(JsonUtil.getLong(object, "eb", 100L));
            return config;
        }

    }

    /**
     * Counters from section "t", copied key by key with no fixed set of names.
     */
    public static class CounterConfig {
        /**
         * Null until parse fills it.
         */
        private HashMap<String, Long> counts;

        public HashMap<String, Long> getCounts() {
            return counts;
        }

        public static CounterConfig parse(JSONObject object) {
            CounterConfig config = new CounterConfig();
            config.counts = new HashMap<String, Long>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    // A value getLong cannot convert is logged and skipped, so one bad entry does
                    // not drop the rest.
                    config.counts.put(key, object.getLong(key));
                } catch (Throwable e) {
                    CodecUtil.logError("Control", "", e);
                }
            }

            return config;
        }
    }
}

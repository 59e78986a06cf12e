/*
 * Builds analytics events for news and ad activity and sends them through EventSender. A
 * process-wide instance comes from getInstance and must be given a Context with init, or sendEvent
 * drops every event. init also stores version, country and operator values in a shared parameter
 * map. Each report method fills a fresh map, translating source names to numeric ids, and passes
 * it to reportEvent, or to sendEvent with now true for ad events. The send runs on TaskExecutor,
 * merging the shared parameters under the event's own and turning values into strings.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalrira.news.sdk.report.EventSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventTracker {

    public static int MODE_OFF = 0;
    public static int MODE_ON = 1;

    public static int ORIGIN_CACHE = 0;
    public static int ORIGIN_NETWORK = 1;
    public static int ORIGIN_LOCAL = 2;
    public static int ORIGIN_SERVER = 3;
    public static int ORIGIN_MIXED = 4;
    private static EventTracker instance;
    private Context context;
    /**
     * Parameters merged into every event; a report's own parameters with the same key override
     * them because they are added afterwards.
     */
    private HashMap<String, Object> commonParams = new HashMap<>();
    /**
     * The label is what reportAdDownload sends as Status, e.g. DOWNLOAD_FINISHED sends
     * "AdDownloaded".
     */
    public static enum AdDownloadStatus{
        DOWNLOAD_START(1, "AdDownload"), DOWNLOAD_FINISHED(2, "AdDownloaded"),
        INSTALL_START(3, "AdInstall"), INSTALL_FINISHED(4, "AdInstalled"),
        DOWNLOAD_CANCEL(5, "AdDownloadCancel");
        private int code;
        private String label;
        AdDownloadStatus(int code, String label) {
            this.code = code;
            this.label = label;
        }
    };
    /**
     * Lazily creates the single instance under the class lock. After release clears it, the next
     * call returns a new tracker with no context and no shared parameters until init runs again.
     */
    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance = null;
        }
    }

    private EventTracker() {
    }

    /**
     * Must run before any event can be sent, since sendEvent checks context; calling it again
     * overwrites the three shared values under the same keys.
     */
    public EventTracker init(Context context) {
        this.context = context;
        addParam("Version", "2.5.0001");
        addParam("Country", DeviceUtils.getCountryCode(context));
        addParam("Operator", DeviceUtils.getSimOperator2(context));
        return this;
    }

    /**
     * Keys set here reach every later event; a null value is stored but filtered out when sending.
     */
    public EventTracker addParam(String key, Object value) {
        commonParams.put(key, value);
        return this;
    }

    /**
     * Maps each name through getSourceId and joins with '&', e.g. ["360", "pangolin", "foo"] gives
     * "0&7&-1"; a null or empty list gives an empty string.
     */
    private String joinSources(@Nullable List<String> sources) {
        StringBuilder builder = new StringBuilder();
        if (sources != null) {
            boolean first = true;
            for (String source : sources) {
                if (!first) {
                    builder.append('&');
                } else {
                    first = false;
                }
                builder.append(getSourceId(source));
            }
        }
        return builder.toString();
    }

    /**
     * Unrecognized names, including null, map to -1, while the literal "unknown" maps to -2, so
     * the two cases stay distinct in reports.
     */
    private int getSourceId(String source) {
        if (TextUtils.equals(source, "360")) {
            return 0;
        } else if (TextUtils.equals(source, "mobitech")) {
            return 3;
        } else if (TextUtils.equals(source, "dftoutiao2")) {
            return 4;
        } else if (TextUtils.equals(source, "celltick")) {
            return 5;
        } else if (TextUtils.equals(source, "qiku_op")) {
            return 6;
        } else if (TextUtils.equals(source, "pangolin")) {
            return 7;
        } else if (TextUtils.equals(source, "unknown")) {
            return -2;
        } else {
            return -1;
        }
    }

    /**
     * Ad source ids use a separate numbering: "qiku_op" is 6 in both tables, but "pangolin" is 8
     * here and 7 in getSourceId; unmatched names give -1.
     */
    private int getAdSourceId(String source) {
        if (TextUtils.equals(source, "hola")) {
            return 3;
        } else if (TextUtils.equals(source, "dftoutiao_ad")) {
            return 4;
        } else if (TextUtils.equals(source, "reaper")) {
            return 5;
        } else if (TextUtils.equals(source, "qiku_op")) {
            return 6;
        } else if (TextUtils.equals(source, "qiku_op_ads")) {
            return 7;
        } else if (TextUtils.equals(source, "pangolin")) {
            return 8;
        } else {
            return -1;
        }
    }

    /**
     * Like the other news, toutiao, tab and red-point events, this goes through reportEvent, i.e.
     * sendEvent with now false.
     */
    public void reportNewsEnter(String name, String channel, List<String> sources) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("Channel", channel);
        params.put("NewsSource", joinSources(sources));
        reportEvent("NewsEnter", params);
    }

    public void reportNewsLeave(String name, String channel, List<String> sources) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("Channel", channel);
        params.put("NewsSource", joinSources(sources));
        reportEvent("NewsLeave", params);
    }

    /**
     * Toutiao events carry no source field, only the request way and status.
     */
    public void reportToutiaoRequest(String name, int way, int status) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("RequestWay", way);
        params.put("RequestStatus", status);
        reportEvent("ToutiaoRequest", params);
    }

    public void reportToutiaoPre(String name, int way) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("RequestWay", way);
        reportEvent("ToutiaoPre", params);
    }

    /**
     * Takes a single source, so NewsSource is one numeric id here rather than the '&'-joined
     * string sent for enter, leave and tab events.
     */
    public void reportNewsRequest(String name, String source, int way, int origin, int status) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("Origin", origin);
        params.put("NewsSource", getSourceId(source));
        params.put("RequestWay", way);
        params.put("RequestStatus", status);
        reportEvent("NewsRequest", params);
    }

    public void reportNewsPreRequest(String name, String source, int way, int status) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("NewsSource", getSourceId(source));
        params.put("RequestStatus", status);
        params.put("RequestWay", way);
        reportEvent("NewsPreRequest", params);
    }

    public void reportNewsShow(String name, String source, String itemId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("NewsSource", getSourceId(source));
        params.put("NewsId", itemId);
        reportEvent("NewsShow", params);
    }

    public void reportNewsClick(String name, String source, String itemId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("NewsSource", getSourceId(source));
        params.put("NewsId", itemId);
        reportEvent("NewsClick", params);
    }

    /**
     * Ad events call sendEvent with now true, which selects the EventSender.report overload that
     * also passes 1, ReportType.L9 and ReportSource.B.
     */
    public void reportAdPreRequest(String name, String source, int status, int size) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("AdSource", getAdSourceId(source));
        params.put("RequestStatus", status);
        params.put("Size", size);
        sendEvent("AdPreRequest", params, true);
    }

    /**
     * AdSubSource is left out entirely when subSource is null or empty, rather than being sent as
     * an empty value.
     */
    public void reportAdRequest(String name, String source, String subSource, int origin, int status) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("AdSource", getAdSourceId(source));
        params.put("Origin", origin);
        if (!TextUtils.isEmpty(subSource)) {
            params.put("AdSubSource", subSource);
        }
        params.put("RequestStatus", status);
        sendEvent("AdRequest", params, true);
    }

    /**
     * The timeout value is sent under the Size key.
     */
    public void reportAdRequestTimeout(String name, String source, int timeout) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("AdSource", getAdSourceId(source));
        params.put("Size", timeout);
        sendEvent("AdRequestTimeout", params, true);
    }

    /**
     * AdType is added only for the "dftoutiao_ad" source; if adSourceType is null, that entry is
     * then dropped when values are stringified.
     */
    public void reportAdShow(String name, String source, String subSource, String itemId,
                             String adSourceType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("AdSource", getAdSourceId(source));
        if (!TextUtils.isEmpty(subSource)) {
            params.put("AdSubSource", subSource);
        }
        params.put("AdId", itemId);
        if (TextUtils.equals(source, "dftoutiao_ad")) {
            params.put("AdType", adSourceType);
        }
        sendEvent("AdShow", params, true);
    }

    /**
     * Unlike reportAdShow, AdType also requires a non-empty adSourceType here; OpenWay carries
     * screenLock only when it is non-empty.
     */
    public void reportAdClick(String name, String source, String subSource, String screenLock,
                              String itemId, String adSourceType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("AdSource", getAdSourceId(source));
        if (!TextUtils.isEmpty(subSource)) {
            params.put("AdSubSource", subSource);
        }
        if (!TextUtils.isEmpty(screenLock)) {
            params.put("OpenWay", screenLock);
        }
        params.put("AdId", itemId);
        if (!TextUtils.isEmpty(adSourceType) && TextUtils.equals(source, "dftoutiao_ad")) {
            params.put("AdType", adSourceType);
        }
        sendEvent("AdClick", params, true);
    }

    public void reportAdClose(String name, String source, String subSource, String itemId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("AdSource", getAdSourceId(source));
        if (!TextUtils.isEmpty(subSource)) {
            params.put("AdSubSource", subSource);
        }
        params.put("AdId", itemId);
        sendEvent("AdClose", params, true);
    }

    /**
     * status must not be null, since its label is read directly; reason is sent as OpMsg only when
     * non-empty.
     */
    public void reportAdDownload(String mid, String source, String subSouce, String itemId,
                                 AdDownloadStatus status, String reason) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", mid);
        params.put("AdSource", getAdSourceId(source));
        if (!TextUtils.isEmpty(subSouce)) {
            params.put("AdSubSource", subSouce);
        }
        params.put("AdId", itemId);
        params.put("Status", status.label);
        if (!TextUtils.isEmpty(reason)) {
            params.put("OpMsg", reason);
        }
        sendEvent("AdDownload", params, true);
    }

    public void reportAdFill(String name, String source, String subSource, int status) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("AdSource", getAdSourceId(source));
        if (!TextUtils.isEmpty(subSource)) {
            params.put("AdSubSource", subSource);
        }
        params.put("AdSource", getAdSourceId(source));
        params.put("FillStatus", status);
        sendEvent("AdFill", params, true);
    }

    public void reportAdExpired(String name, String source, String subSource) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("AdSource", getAdSourceId(source));
        if (!TextUtils.isEmpty(subSource)) {
            params.put("AdSubSource", subSource);
        }
        sendEvent("AdExpired", params, true);
    }

    /**
     * Mode is 0 when the channel argument is a tab id and 1 otherwise; the channel itself is sent
     * as Name.
     */
    public void reportTabEnter(String name, List<String> sources, String channel, boolean isTabId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", name);
        params.put("NewsSource", joinSources(sources));
        params.put("Name", channel);
        params.put("Mode", isTabId ? 0 : 1);
        reportEvent("TabEnter", params);
    }

    /**
     * Pos is sent one-based, e.g. pos 0 is reported as 1.
     */
    public void reportRedPointShow(String mid, String tabName, int pos) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", mid);
        params.put("Name", tabName);
        params.put("Pos", pos + 1);
        reportEvent("RedPointShow", params);
    }

    public void reportRedPointClick(String mid, String tabName, int pos) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Mid", mid);
        params.put("Name", tabName);
        params.put("Pos", pos + 1);
        reportEvent("RedPointClick", params);
    }

    /**
     * params may be null, in which case only the shared parameters are sent.
     */
    public void reportEvent(String name, HashMap<String, Object> params) {
        sendEvent(name, params, false);
    }

    /**
     * Nothing is sent and no task is queued while context is null, i.e. before init. The merging
     * happens inside the queued task, so commonParams is read when the task runs, not when this is
     * called, and addParam calls made in between can appear in events already queued.
     */
    public void sendEvent(final String name, final HashMap<String, Object> params, final boolean now) {
        if (context != null) {
            TaskExecutor.submit(new TaskExecutor.Task<Void>(false) {
                @Override
                public Void call() throws Exception {
                    return report();
                }

                public Void report() {
                    // Shared parameters go in first so the event's own keys win on collision, e.g.
                    // an event parameter "Version" would replace the one set by init.
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.putAll(commonParams);
                    if (params != null) {
                        hashMap.putAll(params);
                    }
                    // Only non-null values are sent, converted to strings
                    HashMap<String, String> stringHashMap = new HashMap<>();
                    for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
                        if (entry.getValue() != null) {
                            stringHashMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                    if (now) {
                        EventSender.report(context, name, stringHashMap, 1,
                                EventSender.ReportType.L9, EventSender.ReportSource.B);
                    } else {
                        EventSender.report(context, name, stringHashMap);
                    }
                    // The log prints the merged map before filtering, so null values show up there
                    // even though they were not sent.
                    Logger.debug("EventReporter", "report e=%s%s", name, hashMap);
                    return null;
                }
            });
        }
    }

}

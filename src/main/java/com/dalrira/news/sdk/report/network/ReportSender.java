/*
 * Coordinates report upload. It builds the channel list from the network-type digits, fills each
 * message header with counters and device fields, encodes the message as a form body, and tries
 * the channels in order until one accepts it. sendRealtime sends a single message under a file
 * lock. sendNextPackage drains ReportStorage record by record and stops at the first failed send.
 * A success bumps the persisted send count and clears the stored failed channel and reason. A
 * failure stores them, so the next header carries "pp" and "er". initChannels must run first:
 * until it does, sends return false and appContext stays unset.
 */
package com.dalrira.news.sdk.report.network;

import android.content.Context;

import com.dalrira.news.sdk.device.DeviceIdentifier;
import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.LogLevel;
import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.FileLock;
import com.dalrira.news.sdk.report.util.HeaderBuilder;
import com.dalrira.news.sdk.report.util.JsonUtil;
import com.dalrira.news.sdk.report.util.KeyValueCache;
import com.dalrira.news.sdk.report.util.PrefsStore;
import com.dalrira.news.sdk.report.util.Preferences;
import com.dalrira.news.sdk.report.util.SdkConfig;
import com.dalrira.news.sdk.report.control.ControlConfig;
import com.dalrira.news.sdk.report.storage.ReportStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 数据发送
 */
public class ReportSender {

    /**
     * Set by initChannels, or by the first fillHeader call. sendNextPackage and the lock in
     * sendRealtime use it directly, so one of those must have run first.
     */
    private static Context appContext = null;
    /**
     * HttpNetwork reads this to choose its address and clears it after its first successful post.
     * Nothing in this class sets it back to true.
     */
    public static boolean primaryUrlEnabled; //@description: 是否要用主地址进行检测
    /**
     * Channels in digit order. initChannels appends to the list and never clears it.
     */
    private static List<NetworkChannel> networkChannels;

    /**
     * Set only when fillHeader added "aid" in this round, and null otherwise. sendToChannels
     * records LastSendTime and LastAID only when it is non-null, so the two-hour window restarts
     * only after a send that carried aid.
     */
    private static String androidId; //@description: 设备的Android_id

    static {
        //@description: initialize
        primaryUrlEnabled = true;
        networkChannels = new ArrayList<NetworkChannel>();
        androidId = null;
    }

    /**
     * @description: 获取appkey对应的t tt
     */
    public static long getSendTimes(final Context paramContext, final String appkey) {
        // Falls back to 1 when the stored count can't be read.
        long sendTimes = 1L;
        try {
            sendTimes = SdkConfig.readSendTimes(paramContext, appkey);
        } catch (final Exception e) {
            CodecUtil.logError("Network", "", e);
        }
        return sendTimes;
    }

    /**
     * @description: 每调用一次加1
     */
    public synchronized static void incrementSendTimes(final Context paramContext, final String appkey) {
        // Read, add one, write. The synchronized method keeps two successes in this process from
        // writing the same value, e.g. 4 becomes 5 exactly once per call.
        long ttimes = SdkConfig.readSendTimes(paramContext, appkey) + 1L;
        CodecUtil.log("Network", ttimes + "--------------ttimes加了1");
        SdkConfig.writeSendTimes(paramContext, ttimes, appkey);
    }

    public static void initChannels(Context context) {
        // The network type becomes a digit string, and each of the first ten positions maps to a
        // channel; only digit 1 yields one. Example: type 11 gives "11", and both positions return
        // the same HttpNetwork singleton, so the list holds it twice.
        String s = "" + SdkConfig.getNetworkType(context);

        NetworkChannel channel = null;
        for (int i = 0; i < 10; i++) {
            channel = createChannel(context, s, i);
            if (channel != null) {
                networkChannels.add(channel);
            }
        }

        CodecUtil.log("Network", "共有" + networkChannels.size() + "个协议");
        appContext = context.getApplicationContext();
    }

    private static NetworkChannel createChannel(Context context, String s, int index) {
        NetworkChannel networkchannel = null;
        // Positions past the end of the string, or non-digit characters, throw inside the try. The
        // exception is swallowed and null is returned.
        if (s != null && s.length() >= index) {
            int originType = 0;
            try {
                originType = Integer.parseInt(s.substring(index, index + 1));
                switch (originType) {
                default:
                    break;
                case 1: {
                    networkchannel = HttpNetwork.getInstance(originType);
                    break;
                }
                }
            } catch (Throwable t) {

            }
        }
        return networkchannel;
    }

    public static boolean hasChannels() {
        return networkChannels.size() != 0 ? true : false;
    }

    //@description: 数据内容
    static String buildPayload(JSONObject message) throws Exception {
        // The header must already be filled, because the whole message is serialized here into
        // "p=sdk&content=" followed by the encoded JSON.
        String json = message.toString();
        CodecUtil.log("sendData", json);
        String data = "p=sdk&content=" + CodecUtil.encode(json);
        CodecUtil.log("sendData", data);
        return data;
    }

    /**
     * Mutates and returns the same message. Without a "header", a new one is built, marked noH=1
     * and attached. With one, its "k" overrides the default key, and it is refreshed when the
     * message has "exception". Then tt (current send count) and cpi (process name, "_", thread id)
     * are added.
     */
    public static JSONObject fillHeader(Context context, JSONObject message) throws Exception {
        JSONObject header = null;

        if (context != null && message != null) {
            try {
                String appkey = CodecUtil.getDefaultKey(context);
                boolean flag = message.has("exception");
                JSONObject premadeHeader = message.has("header") ? message.getJSONObject("header") : null;
                if (premadeHeader != null && premadeHeader.has("k")) {
                    appkey = premadeHeader.getString("k");
                }
                if (premadeHeader == null) {
                    header = HeaderBuilder.build(context, appkey, flag);
                    JsonUtil.putValue(header, "noH", "1");
                    if (header != null) {
                        message.put("header", header);
                    }
                } else {
                    if (flag) {
                        HeaderBuilder.refresh(context, appkey, premadeHeader);
                    }
                }
                // When a premade header exists, header is still null here, so later fields go into
                // that premade header.
                if (header == null) {
                    header = premadeHeader;
                }

                //@description: 添加内容，tt 与 cpi
                if (appContext == null) {

                    appContext = context.getApplicationContext();
                }

                try {
                    appkey = header.getString("k");
                    int pid = android.os.Process.myPid();
                    String pi = CodecUtil.getProcessName(pid) + "_" + Thread.currentThread().getId();
                    long tt = getSendTimes(appContext, appkey);
                    header.put("tt", tt);
                    JsonUtil.putValue(header, "cpi", pi);
                } catch (Throwable e) {
                    if (CodecUtil.shouldLog(SdkConfig.resolveContext(appContext), 2)) {
                        EventSender.reportError(appContext, CodecUtil.stackTraceOf(e), "dcsdk");
                    }
                    CodecUtil.logError("Network", "", e);
                }

                //@description: 上传android_id的时机,两个小时
                if (Preferences.isExpired(appContext, Preferences.PrefKey.LastSendTime.name(), 2 * 60 * 60)) {
                    androidId = DeviceIdentifier.getDeviceId(appContext, DeviceIdentifier.DeviceIdType.AndroidID);
                    JsonUtil.putValue(header, "aid", androidId);
                    String laid1 = PrefsStore.loadString(appContext, "LastAID", "");
                    if (androidId.equalsIgnoreCase(laid1)) {
                        JsonUtil.putValue(header, "if", Integer.valueOf(0));
                    } else {
                        JsonUtil.putValue(header, "if", Integer.valueOf(1));
                    }
                } else {
                    androidId = null;
                }
                
                //@description: 添加上次的IP
                if (CodecUtil.shouldLog(SdkConfig.resolveContext(appContext), 0)) {
                    JsonUtil.putValue(header, "LIP", KeyValueCache.getString(appContext, "LastIP", null));
                }
                
            } catch (Throwable e) {
                if (CodecUtil.shouldLog(SdkConfig.resolveContext(appContext), 2)) {
                    EventSender.reportError(appContext, CodecUtil.stackTraceOf(e), "dcsdk");
                }
            }
        }
        return message;
    }

    //@description: 从缓存发送数据
    public static void sendNextPackage() {

        CodecUtil.log("Network", "get next Package");
        // Counts removal failures after sends during this call. It isn't reset, so the third such
        // failure clears the whole store.
        int j = 0;

        do {
            byte[] data = ReportStorage.readNext(appContext);
            // An empty array means the store has no more records.
            if (data.length <= 0) { //@description: 没有数据，直接返回
                return;
            }

            JSONObject of = null;
            try {
                String jsonstr = CodecUtil.decodeBytes(data);
                // Empty "{}" records are dropped without sending. If removal fails the loop stops,
                // rather than reading the same record again.
                if (jsonstr.equals("{}")) {
                    if (!ReportStorage.remove(appContext)) {
                        return;
                    }
                    continue;
                }
                of = new JSONObject(jsonstr);
                CodecUtil.log("QHStatAgent", "FileData: " + of.toString());
            } catch (Throwable t) {
                //malformed data, remove and notify
                CodecUtil.log("QHStatAgent", CodecUtil.hexDump(data));
                CodecUtil.logError("Network", "", t);
                // An undecodable record is removed so that it can't block the rest of the queue.
                // The error is reported when level 2 logging is allowed.
                boolean removed = ReportStorage.remove(appContext);
                if (CodecUtil.shouldLog(SdkConfig.resolveContext(appContext), 2)) {
                    EventSender.reportError(appContext, CodecUtil.stackTraceOf(t), "dcsdk");
                }
                if (!removed) {
                    return;
                }
                continue;
            }

            boolean flag = false;

            if (of == null) { //@description: 无法解析数据
                return;
            }

            try {
                if (sendToChannels(appContext, of)) {
                    flag = true;
                }

                EventSender.setFailed(!flag);

                // When the send failed and LogLevel 2 is off, the record is kept and draining
                // stops, to retry on a later call. With level 2 on, the record is removed even
                // after a failed send.
                if (flag || LogLevel.isEnabled(2)) {
                    if (!ReportStorage.remove(appContext)) {
                        CodecUtil.log("Network", "上报成功，删除数据失败，失败次数为：" + j + 1);

                        if (++j >= 3) {
                            CodecUtil.log("Network", "连续上报失败3次，删除文件");
                            ReportStorage.clearAll(appContext);
                            //@description: 全部删除
                            return;
                        }
                    }
                } else {
                    return;
                }
            } catch (Throwable e) {
                CodecUtil.logError("Network",
                        "Got exception while trying to submit event data: " + of.toString(), e);
                EventSender.setFailed(true);
                return;
            }
        } while (true);
    }

    public static void sendPendingData() {
        sendNextPackage();
    }

    /**
     * Holds the "report" file lock, opened with appContext, for the whole send. Returns false on
     * any exception. The lock is always unlocked and closed.
     */
    public static boolean sendRealtime(Context context, JSONObject message) {

        CodecUtil.log("QHStatAgent", "实时上报");
        FileLock lock = FileLock.acquire(appContext, "report");

        try {
            lock.lock();
            return sendToChannels(context, message);
        } catch (Throwable e) {
            CodecUtil.logError("Network", "", e);
        } finally {
            lock.unlock();
            lock.close();
        }
        return false;
    }

    /**
     * Synchronized so that sendNextPackage and sendRealtime in one process never send or update
     * the failure keys at the same time. Returns true as soon as one channel succeeds.
     */
    private synchronized static boolean sendToChannels(Context context, JSONObject message) {
        boolean flag = false;

        if (!hasChannels()) { //@description: 没有发送数据的通道
            CodecUtil.warn("Network", "网络接口尚未初始化！");
            return false;
        }

        try {
            // Control settings are refreshed before each send. A failure here is logged and the
            // send continues.
            ControlConfig.update(appContext);
        } catch (Throwable e) {
            CodecUtil.logError("Network", "", e);
        }

        //@description: 处理内容,并检测
        try {

            message = fillHeader(context, message); //@description: 补充内容

            for (Iterator<NetworkChannel> iter = networkChannels.iterator(); iter.hasNext();) {
                NetworkChannel ipcon = iter.next();
                if (ipcon == null) {
                    continue;
                }
                CodecUtil.log("Network", "NetworkId:" + ipcon.getNetworkId());

                try {
                    //@description: 上次失败的通道和原因
                    long lastId = KeyValueCache.getLong(context, "Network_PP", 0L);
                    if (lastId > 0L) { //@description: 不为0
                        JsonUtil.putNested(message, "header", "pp", Long.valueOf(lastId));
                        String lastReason = KeyValueCache.getString(context, "Network_ER", null);
                        if (lastReason != null) {
                            lastReason = lastReason.replace(":", "：").replace("\"", "“")
                                    .replace(",", "，").replace("[", "【").replace("]", "】");
                        }
                        JsonUtil.putNested(message, "header", "er", lastReason);
                    }

                    // The payload is rebuilt for each channel, because the pp and er header fields
                    // can change between attempts.
                    SendResult sendResult = ipcon.send(context, buildPayload(message));
                    CodecUtil.log("Network", sendResult.isSuccess() + "-----------");
                    if (sendResult.isSuccess()) {
                        flag = true;
                        try {
                            // Success bookkeeping. Record today's date and, only when aid was
                            // sent, the send time. Bump tt under the header's "k". Clear the
                            // stored failure, and store the SDK version and aid.
                            Preferences.markToday(context, Preferences.PrefKey.LastSendDate.name());
                            if (androidId != null) {
                                Preferences.record(context, Preferences.PrefKey.LastSendTime.name());
                            }
                            //@description: 解析出来的header里的k
                            String appkey = JsonUtil.readString(message.getJSONObject("header"), "k", "");
                            CodecUtil.log("Network", "解析出来的header里的appkey----------" + appkey);
                            // tt Number of times sent successfully
                            incrementSendTimes(context, appkey); //@description: tt 发送成功
                            KeyValueCache.remove(context, "Network_PP");
                            KeyValueCache.remove(context, "Network_ER");
                            PrefsStore.store(context, "LastVersion", SdkConfig.getVersion());
                            if (androidId != null) {
                                PrefsStore.store(context, "LastAID", androidId);
                            }
                            break;
                        } catch (Throwable t) {
                            CodecUtil.log("Network", t.toString());
                            break;
                        }
                    } else {
                        // Remember this channel and its reason for the next header, then try the
                        // next channel.
                        KeyValueCache.put(context, "Network_PP", ipcon.getNetworkId());
                        KeyValueCache.put(context, "Network_ER", sendResult.getErrorMessage());
                    }
                } catch (Throwable t) {

                }
            }
        } catch (Throwable e) {
            CodecUtil.logError("Network", "", e);
        }
        return flag;
    }

}

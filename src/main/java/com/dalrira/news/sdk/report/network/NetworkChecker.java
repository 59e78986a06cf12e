/*
 * Diagnoses reachability after a failed upload and stores the outcome as a status event.
 * checkNetworkAsync runs only when CodecUtil.shouldLog allows level 5, and queues the work on the
 * shared EventReporter executor. That work resolves the report host, tries a TCP connect to it,
 * and tries a second fixed host when the first can't be resolved or reached. The findings go into
 * ip, host, port and port360 fields of a "__DC_Network_Status__" record built by StatusRecorder.
 * ReportStorage saves that record as an L5 report, so it leaves with later uploads rather than
 * immediately.
 */
package com.dalrira.news.sdk.report.network;

import android.content.Context;

import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.SafeTask;
import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.SdkConfig;
import com.dalrira.news.sdk.report.util.StatusRecorder;
import com.dalrira.news.sdk.report.event.EventReporter;
import com.dalrira.news.sdk.report.storage.ReportStorage;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 主要负责网络检查及网络状态数据的保存
 */
public class NetworkChecker {

    public static void checkNetworkAsync(final Context context, final String checkHost) {
        if (CodecUtil.shouldLog(SdkConfig.resolveContext(context), 5)) {
            SafeTask task = new SafeTask(true) {
                public void doWork() throws Throwable {
                    JSONObject jsobj = buildNetworkStatus(context, checkHost, 80);
                    if (jsobj != null) {
                        ReportStorage.save(context, jsobj, false, EventSender.ReportType.L5); //@description: 数据落地
                    }
                }
            };

            EventReporter.executor.execute(task);
        }
    }

    /**
     * Fields after a run: ip is the resolved address, or "err" on any exception. host is null when
     * the URL can't be parsed. port is "1" or "0" only when the host resolved. port360 is filled
     * only when the direct connect failed or was never tried. Example: the host resolves and
     * connects, giving ip and host set, port "1", port360 null.
     */
    static JSONObject buildNetworkStatus(Context context, String checkHost, int port) {
        JSONObject jsobj = null;
        String host = null;
        String ans = null;
        String ip = null;
        String port360 = null;
        boolean isNetAvai = false;
        try {
            isNetAvai = CodecUtil.isNetworkAvailable(context);
            URL url = new URL(checkHost);
            host = url.getHost();
            InetSocketAddress addr = new InetSocketAddress(url.getHost(), port);
            // The constructor never returns null, so the real test is getAddress, which is null
            // when the name did not resolve.
            if (addr != null && addr.getAddress() != null) {
                ip = addr.getAddress().getHostAddress();
                if (checkPort(url.getHost(), port)) {
                    ans = "1";
                } else {
                    ans = "0";
                }
                if (ans.equals("0")) {
                    if (checkPort("www.connectivity-check.example", 80)) {
                        port360 = "1";
                    } else {
                        port360 = "0";
                    }
                }
            } else {
                if (checkPort("www.connectivity-check.example", 80)) {
                    port360 = "1";
                } else {
                    port360 = "0";
                }
            }
        } catch (Throwable e) {
            ip = "err";
            CodecUtil.logError("NetworkCheck", "", e);
            if (checkPort("www.connectivity-check.example", 80)) {
                port360 = "1";
            } else {
                port360 = "0";
            }
        }
        CodecUtil.log("NetworkCheck", "检测完成");
        try {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("ip", ip);
            hashMap.put("host", host);
            hashMap.put("port", ans);
            hashMap.put("port360", port360);
            // Network availability is passed as 1 or 0 and the timestamp is taken now. If
            // recording throws, null is returned and the caller saves nothing.
            jsobj = StatusRecorder.record(context,
                    "__DC_Network_Status__",
                    null, hashMap, isNetAvai ? 1 : 0, null, null,
                    System.currentTimeMillis());
        } catch (Throwable e) {
            CodecUtil.logError("NetworkCheck", "", e);
        }
        return jsobj;
    }

    /**
     * Returns true only when a TCP connect finishes within 30 seconds. One run of
     * buildNetworkStatus can block for two such checks, about 60 seconds, which is why
     * checkNetworkAsync runs it on the executor.
     */
    private static boolean checkPort(String host, int port) {
        CodecUtil.log("NetworkCheck", "开始检测端口:host=" + host + ",port=" + port);

        Socket s = new Socket();
        boolean  isTaken = false;
        try {
            //设置阻塞时间
            s.setSoTimeout(30000);
            SocketAddress remoteAddr = new InetSocketAddress(host, port);
            s.connect(remoteAddr, 30000);
            isTaken = true;
        } catch (Throwable e){
            CodecUtil.logError("NetworkCheck", "portCheck error", e);
        } finally {
            try {
                s.close();
            } catch(Throwable e){
                CodecUtil.logError("NetworkCheck", "portCheck error", e);
            }
        }
        return isTaken;
    }

}

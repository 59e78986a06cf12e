/*
 * Android service that makes one keep-alive report in the background each time it is created.
 * onCreate initializes SDK config, then a thread named "ss" sets up prefs, config, storage and
 * channels if needed. That thread builds a header with the default key and sends {"header",
 * "type": 1} at once through ReportSender.sendRealtime. A success records SurvivalSendDate and
 * SurvivalSendTime. A failure stores the header with TTL 1 as an L5 report, but only while
 * SurvivalSaveDate is unset. The service stops itself after either outcome, and binding returns a
 * LocalBinder with no methods.
 */
package com.dalrira.news.sdk.report.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.SafeTask;
import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.HeaderBuilder;
import com.dalrira.news.sdk.report.util.PrefsStore;
import com.dalrira.news.sdk.report.util.Preferences;
import com.dalrira.news.sdk.report.util.SdkConfig;
import com.dalrira.news.sdk.report.storage.ReportStorage;

import org.json.JSONObject;

/**
 * 保活上传
 */
public class SurvivalService extends Service {

    private IBinder binder;

    public SurvivalService() {
        binder = new LocalBinder();
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        super.onCreate();
        try {
            // Runs on the main thread before the worker thread starts. The worker's own setup
            // depends on it.
            SdkConfig.init(getApplicationContext());
            CodecUtil.log("SurvivalService", "后台活跃上传服务已启动");
            SafeTask task = new SafeTask(true) {
                public void doWork() throws Throwable {
                    try {
                        PrefsStore.init(getApplicationContext());
                        SdkConfig.loadConfig(getApplicationContext());
                        // This order matters: initChannels sets ReportSender.appContext, which
                        // sendRealtime needs for its file lock. Both steps are skipped when they
                        // have already run in this process.
                        if (!ReportStorage.isInitialized()) {
                            ReportStorage.init(getApplicationContext());
                        }
                        if (!ReportSender.hasChannels()) {
                            ReportSender.initChannels(getApplicationContext());
                        }
                        JSONObject header = HeaderBuilder.build(
                                getApplicationContext(),
                                CodecUtil.getDefaultKey(getApplicationContext()),
                                false);
                        JSONObject message = new JSONObject();
                        message.put("header", header);
                        message.put("type", 1);
                        CodecUtil.log("SurvivalService", message.toString());
                        if (!ReportSender.sendRealtime(getApplicationContext(), message)) {
                            CodecUtil.log("SurvivalService", "发送失败，加入本地缓存");
                            // The header is saved only while SurvivalSaveDate is unset, and then
                            // the key is marked with today. This keeps repeated failures from each
                            // storing another record.
                            if (!Preferences.isSet(getApplicationContext(), Preferences.PrefKey.SurvivalSaveDate.name())) {
                                ReportStorage.saveWithTtl(getApplicationContext(), header, 1L, EventSender.ReportType.L5);
                                Preferences.markToday(getApplicationContext(), Preferences.PrefKey.SurvivalSaveDate.name());
                            }
                        } else {
                            SurvivalService.resetSendState(getApplicationContext());
                        }
                        // Reached after both success and failure of the send. If an exception is
                        // thrown, the service is not stopped.
                        stopSelf();
                    } catch (Throwable e) {
                        if (CodecUtil.shouldLog(
                                SdkConfig.resolveContext(getApplicationContext()), 2)) {
                            EventSender.reportError(getApplicationContext(),
                                    CodecUtil.stackTraceOf(e), "dcsdk");
                        }
                        CodecUtil.logError("SurvivalService", "", e);
                    }
                }
            };
            (new Thread(task, "ss")).start();
        } catch (Throwable e) {
            CodecUtil.logError("SurvivalService", "", e);
            return;
        }
        return;
    }

    public int onStartCommand(Intent intent, int flag, int startId) {
        // 1 is Service.START_STICKY, so the system may recreate the service after killing it,
        // which runs onCreate and its send again.
        return 1;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Returned by onBind. It exposes no methods, so a bound client can't call into the service.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }
    }

    /**
     * Called after a successful keep-alive send: marks SurvivalSendDate with today and records the
     * SurvivalSendTime key.
     */
    private static void resetSendState(Context context) {

        Preferences.markToday(context,
                Preferences.PrefKey.SurvivalSendDate.name());
        Preferences.record(context,
                Preferences.PrefKey.SurvivalSendTime.name());
    }
}

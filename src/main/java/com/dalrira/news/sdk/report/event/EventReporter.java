/*
 * Queues custom events onto one background thread, where each is checked against the level flags
 * and its sampling plan, turned into a JSON record and saved to report storage. The caller's
 * context type, stack and event time are captured on the calling thread before the task is queued.
 * An L9 report type, or debug mode when an upload is allowed, also saves level L9 and starts an
 * immediate upload.
 */
package com.dalrira.news.sdk.report.event;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.dalrira.news.sdk.report.EventExtras;
import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.LogLevel;
import com.dalrira.news.sdk.report.SafeTask;
import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.HeaderBuilder;
import com.dalrira.news.sdk.report.util.PrefsStore;
import com.dalrira.news.sdk.report.util.SdkConfig;
import com.dalrira.news.sdk.report.util.StatusRecorder;
import com.dalrira.news.sdk.report.storage.ReportStorage;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 自定义事件上报EventReporter
 * 负责异步事件时间收集、上报数据打包到上报队列。
 */
public class EventReporter {

    /**
     * One worker thread, so queued events are handled one at a time in submission order.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 提供自定义事件时间上报
     */
    public static void report(Context context, String eventID, String label,
                              HashMap<String, String> extras,
                              int priority,
                              EventSender.ReportType reportType,
                              EventSender.ReportSource reportSource,
                              final String reportTag,
                              final EventExtras eventExtras) {
        // Same as the full overload with runNow set to true.
        report(context, eventID, label,
                extras,
                priority,
                reportType,
                reportSource,
                reportTag,
                eventExtras,
                true);
    }

    /**
     * Returns right after queueing; all checks, storage and errors happen later on the executor
     * thread.
     */
    public static void report(Context context, String eventID, String label,
                              HashMap<String, String> extras,
                              int priority,
                              EventSender.ReportType reportType,
                              EventSender.ReportSource reportSource,
                              final String reportTag,
                              final EventExtras eventExtras,
                              final boolean runNow) {

        CodecUtil.logDebug("Event", "onEvent:" + eventID + ",DataUploadLevel:" + reportType.name());

        EventSender.init(context);

        final Context appContext = SdkConfig.getAppContext(context);

        final boolean fromActivity = context instanceof Activity;
        final boolean fromService = (!(context instanceof Activity)) && context instanceof Service;
        // The stack is taken here on the caller's thread, since on the worker thread it would show
        // only the executor; it is skipped for Activity and Service contexts.
        StackTraceElement[] elements = !fromActivity && !fromService ? Thread.currentThread().getStackTrace() : null;
        // Taken at call time, so delay in the queue does not shift the recorded event time.
        final long occurrenceTime = System.currentTimeMillis();

        final SafeTask task = new SafeTask(true) {

            @Override
            public void doWork() throws Throwable {

                try {
                    // Unlimited flags always pass this check.
                    if (!SdkConfig.getLevelFlags(appContext).hasFlag(16)) { // 自定义事件
                        return;
                    }

                    boolean shouldReport = SdkConfig.shouldReport(appContext, reportSource.name());
                    CodecUtil.logDebug("Event", "SamplingPlan:" + reportSource.name() + ",shouldReport:" + shouldReport);
                    if (shouldReport) {
                        // A Service caller counts as main-thread directly; otherwise the captured
                        // stack is searched for EventSender.onEvent.
                        boolean isMainThread = fromService;
                        if (!isMainThread) {
                            isMainThread = CodecUtil.isCalledFrom(null, elements, EventSender.class.getName(), "onEvent");
                        }

                        HeaderBuilder.update(appContext, isMainThread);

                        JSONObject cntJsonObj = StatusRecorder.buildEvent(appContext,
                                eventID, label, extras, priority, reportTag, eventExtras, occurrenceTime);

                        // Always saved with type L5 whatever reportType is; runNow is passed
                        // through.
                        ReportStorage.save(appContext, cntJsonObj, runNow, EventSender.ReportType.L5);

                        if (reportType == EventSender.ReportType.L9 || (LogLevel.isDebug(appContext) && CodecUtil.canUploadNow(appContext))) {
                            PrefsStore.saveLevel(appContext, "L9");
                            CodecUtil.uploadNow(appContext, true);
                        }
                    }
                } catch (Throwable e) {
                    // The error is reported through EventSender only when level bit 2 is set, and
                    // the inner catch drops any failure of that reporting so nothing escapes
                    // doWork.
                    try {
                        if (CodecUtil.isBitSet(SdkConfig.getLevelBits(appContext), 2)) {
                            EventSender.reportError(appContext, CodecUtil.getStackTraceString(e), "dcsdk");
                        }
                        CodecUtil.logError("Event", "", e);
                    } catch (Throwable e1) {
                    }
                }
            }

        };

        executor.execute(task);

    }
}

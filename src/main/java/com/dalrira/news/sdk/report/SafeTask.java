package com.dalrira.news.sdk.report;

import com.dalrira.news.sdk.report.util.CodecUtil;

/**
 * A piece of report work whose failures never leave run(); with logErrors set they are logged.
 */
public abstract class SafeTask implements Runnable {

    private final boolean logErrors;

    public SafeTask(boolean logErrors) {
        this.logErrors = logErrors;
    }

    public abstract void doWork() throws Throwable;

    @Override
    public final void run() {
        try {
            doWork();
        } catch (Throwable e) {
            if (logErrors) {
                CodecUtil.logError("SafeTask", "", e);
            }
        }
    }
}

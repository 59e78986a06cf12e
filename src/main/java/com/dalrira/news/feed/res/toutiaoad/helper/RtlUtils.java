package com.dalrira.news.feed.res.toutiaoad.helper;

import android.content.Context;
import android.content.Intent;

/**
 * Reports a download task's stage (DOWNLOAD_START, DOWNLOAD_COMPLETE, INSTALL_START) to
 * AdEventDispatcher as a broadcast inside this app; a message marks a failed stage.
 */
class RtlUtils {

    void report(Context context, String action, DownloadTask2 task) {
        report(context, action, task, null);
    }

    void report(Context context, String action, DownloadTask2 task, String msg) {
        Intent intent = new Intent(action).setPackage(context.getPackageName())
                .putExtra("download_unique_key", task.uniqueKey)
                .putExtra("download_packageName", task.packageName)
                .putExtra("download_error", msg);
        context.sendBroadcast(intent);
    }
}

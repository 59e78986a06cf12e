package com.dalrira.news.feed.res.toutiaoad.helper;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Pair;

import com.dalrira.news.utils.Logger;

import java.io.File;

/**
 * Downloads ad apps with DownloadManager into the news download dir and opens the installer on
 * the finished file.
 */
public class AdDownloadService extends DownloadService2 {

    @Override
    boolean shouldReject(DownloadTask2 task) {
        return task == null || !task.isValid();
    }

    @Override
    Pair<Boolean, Long> prepareDownload(DownloadTask2 task) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(task.finalDownloadUrl));
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle(task.fileName);
            request.setDestinationUri(Uri.fromFile(new File(task.filePath)));
            long id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            return new Pair<>(true, id);
        } catch (Exception e) {
            Logger.warn("AdDownload", "enqueue %s failed: %s", task.finalDownloadUrl, e);
            return new Pair<>(false, -1L);
        }
    }

    @Override
    void onFileReady(DownloadTask2 task) {
        reporter.report(this, "com.dalrira.news.feed.res.toutiaoad.INSTALL_START", task);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".adfileprovider", new File(task.filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    RtlUtils createReporter() {
        return new RtlUtils();
    }
}

/*
 * Downloads APK files through the system DownloadManager and opens the installer when one
 * finishes. init must be called first: it keeps the context, fetches DownloadManager and registers
 * this receiver for download-complete broadcasts. enqueue starts a download and records its id
 * with the caller's bundle. onReceive reacts only to ids it recorded: it looks up the final status
 * and local URI, then starts an ACTION_VIEW install intent. release undoes init and clears the
 * singleton.
 */
package com.dalrira.news.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dalrira.news.annotation.KeepSource;

/**
 * <pre>
 *     description: a simple downloader for downloading apk file
 * </pre>
 */
@KeepSource
public class ApkDownloader extends BroadcastReceiver {

    @SuppressLint("StaticFieldLeak")
    private static ApkDownloader instance;

    private Context context;
    private DownloadManager downloadManager;

    private LongSparseArray<Bundle> downloadBundles;

    private ApkDownloader() {
    }

    /**
     * Created lazily under the class lock; getInstance alone registers nothing, so init must
     * follow before enqueue is used.
     */
    public static ApkDownloader getInstance() {
        if (instance == null) {
            synchronized (ApkDownloader.class) {
                if (instance == null) {
                    instance = new ApkDownloader();
                }
            }
        }

        return instance;
    }

    public void init(@NonNull Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        this.context = context;

        downloadBundles = new LongSparseArray<>();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Clears the singleton first, so a later getInstance returns a fresh, uninitialised
     * downloader. The receiver is unregistered only if init stored a context.
     */
    public synchronized void release() {
        if (instance == null) return;
        instance = null;

        downloadManager = null;
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }

        downloadBundles = null;
    }

    /**
     * enqueue a download task
     */
    public boolean enqueue(String url, Bundle bundle) {
        // downloadManager is set only by init and cleared by release, so this rejects use before
        // init or after release.
        if (downloadManager == null) {
            throw new IllegalArgumentException("initWithContext not called yet");
        }

        // Only network URLs (http or https) are accepted; anything else returns false without
        // enqueuing.
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) {
            return false;
        }

        String fileName = URLUtil.guessFileName(url, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setTitle(fileName);

        long downloadId = downloadManager.enqueue(request);
        // The id is recorded so onReceive ignores completion broadcasts for downloads this class
        // did not start; the bundle is only stored alongside it.
        downloadBundles.append(downloadId, bundle);
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Long downloadId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        // get downloaded uri

        if (downloadBundles.indexOfKey(downloadId) >= 0) {
            String uri = getDownloadedUri(downloadId);
            if (!TextUtils.isEmpty(uri)) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // From Android N on, the DownloadManager content URI is used instead of the raw
                // local file URI, and FLAG_GRANT_READ_URI_PERMISSION lets the installer read it.
                Uri apkUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? downloadManager.getUriForDownloadedFile(downloadId) : Uri.parse(uri);
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                context.startActivity(install);
            }
        }
    }

    private String getDownloadedUri(long downloadId) {
        Cursor c = downloadManager
                .query(new DownloadManager.Query().setFilterById(downloadId));

        String uriString = null;
        // Returns null when the id is unknown or the download did not succeed, which makes
        // onReceive skip the install.
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int columnIndexUri = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            int status = c.getInt(columnIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                uriString = c.getString(columnIndexUri);
            }
        }
        c.close();

        return uriString;
    }
}

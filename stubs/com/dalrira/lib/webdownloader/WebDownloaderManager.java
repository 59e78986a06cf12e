/*
 * Stand-in (not part of the product) for the web downloader library under the maker's names, which no registry
 * serves. It hands each download whose URL matches the white list on to Android's DownloadManager (Wi-Fi only when
 * the request says so) and reports it through the EventCallback; it asks the ConfigUpdater for its config and
 * keeps what comes back.
 */
package com.dalrira.lib.webdownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import com.dalrira.lib.webdownloader.inter.ConfigUpdater;

import java.util.HashMap;
import java.util.Map;

public class WebDownloaderManager {
    private static final String TAG = "WebDownloaderManager";
    private static final Map<String, WebDownloaderManager> INSTANCES = new HashMap<>();

    private Request request;
    private volatile Bundle config;

    public static synchronized WebDownloaderManager getInstance(String appName) {
        WebDownloaderManager manager = INSTANCES.get(appName);
        if (manager == null) {
            manager = new WebDownloaderManager();
            INSTANCES.put(appName, manager);
        }
        return manager;
    }

    public void init(Context context, Request request) {
        this.request = request;
    }

    /** False when the URL is not on the white list: the caller then handles it itself. */
    public boolean enqueue(Context context, DownloadTask task) {
        String url = task.getUrl();
        if (request == null || url == null || !isWhiteListed(url)) {
            return false;
        }
        String fileName = URLUtil.guessFileName(url, null, null);
        DownloadManager.Request download = new DownloadManager.Request(Uri.parse(url))
                .setAllowedNetworkTypes(request.wifiOnly ? DownloadManager.Request.NETWORK_WIFI
                        : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        long id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(download);
        if (request.eventCallback != null) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("url", url);
            args.put("file", fileName);
            request.eventCallback.onEvent("WebDownloadStart", args);
        }
        Log.i(TAG, "download " + id + ": " + url);
        return true;
    }

    /** Asks for the config unless one came already; force asks again. */
    public void tryRequestConfig(Context context, boolean force) {
        if (request == null || request.configUpdater == null || (config != null && !force)) {
            return;
        }
        Bundle conditions = new Bundle();
        if (request.channel != null) {
            conditions.putString("channel", request.channel);
        }
        if (request.packageName != null) {
            conditions.putString("package", request.packageName);
        }
        request.configUpdater.updateConfig(request.configAppName, request.configVersionName,
                request.requestApi, conditions, new ConfigUpdater.UpdateCallback() {
                    @Override
                    public void onConfigUpdate(Bundle bundle) {
                        config = bundle;
                        Log.i(TAG, "config " + bundle);
                    }
                });
    }

    private boolean isWhiteListed(String url) {
        if (request.urlWhiteList == null || request.urlWhiteList.isEmpty()) {
            return true;
        }
        for (String pattern : request.urlWhiteList) {
            if (url.matches(pattern)) {
                return true;
            }
        }
        return false;
    }
}

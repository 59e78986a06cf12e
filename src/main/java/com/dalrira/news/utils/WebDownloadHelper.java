/*
 * Connects an optional web downloader library to this app's event tracker and config center.
 * Whether the library's WebDownloaderManager class is present is probed once and cached; when it
 * is absent, every public method returns without effect. init sets up the manager for Wi-Fi-only
 * downloads from URLs matching one whitelist pattern. It forwards the manager's events to
 * EventTracker and answers its config requests through ConfigManager. tryDownload and
 * tryRequestConfig call init themselves, with null channel and package name, if it has not run.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.os.Bundle;

import com.dalrira.lib.webdownloader.DownloadTask;
import com.dalrira.lib.webdownloader.Request;
import com.dalrira.lib.webdownloader.WebDownloaderManager;
import com.dalrira.lib.webdownloader.inter.ConfigUpdater;
import com.dalrira.lib.webdownloader.inter.EventCallback;
import com.dalrira.news.annotation.KeepClass;
import com.dalrira.news.configcenter.ConfigCallback;
import com.dalrira.news.configcenter.ConfigManager;
import com.dalrira.configcenter.RequestInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@KeepClass
public class WebDownloadHelper {

    private static final int WEB_DOWNLOADER_UNKNOWN = 0;
    private static final int WEB_DOWNLOADER_SUPPORTED = 1;
    private static final int WEB_DOWNLOADER_UNSUPPORTED = 2;
    /**
     * Tri-state cache: UNKNOWN until the first probe, then SUPPORTED or UNSUPPORTED from then on.
     */
    private static int SUPPORT_WEB_DOWNLOADER = WEB_DOWNLOADER_UNKNOWN;

    private static final String DOWNLOAD_APP_NAME = "com.dalrira.newssdk";

    private static boolean mHasInit = false;

    private static boolean isSupportWebDownloader() {
        if (SUPPORT_WEB_DOWNLOADER == WEB_DOWNLOADER_UNKNOWN) {
            try {
                // A ClassNotFoundException here means the library is absent. The result is cached,
                // so later calls skip the lookup.
                Class.forName("com.dalrira.lib.webdownloader.WebDownloaderManager");
                SUPPORT_WEB_DOWNLOADER = WEB_DOWNLOADER_SUPPORTED;
            } catch (ClassNotFoundException e) {
                Logger.warn("WebDownloadHelper", "didn't support web downloader.");
                SUPPORT_WEB_DOWNLOADER = WEB_DOWNLOADER_UNSUPPORTED;
            }
        }

        return SUPPORT_WEB_DOWNLOADER == WEB_DOWNLOADER_SUPPORTED;
    }

    public static synchronized void init(final Context context, String channel, String packageName) {
        if (!isSupportWebDownloader()) return;

        WebDownloaderManager downloaderManager = WebDownloaderManager.getInstance(DOWNLOAD_APP_NAME);
        Set<String> whiteList = new HashSet<>();
        whiteList.add("^https://(www\\.)?downlink\\.dftoutiao\\.com/.*");
        downloaderManager.init(context, new Request.Builder()
                .setConfigAppName("NewsSDKAbroad")
                .setConfigVersionName("3.0.0")
                .setRequestApi("getWebDownloader")
                .setChannel(channel)
                .setPackageName(packageName)
                .setWifiOnly(true)
                .setEventCallback(new EventCallback() {
                    @Override
                    public void onEvent(String eventId, HashMap args) {
                        EventTracker.getInstance().reportEvent(eventId, args);
                    }
                })
                .setConfigUpdater(new ConfigUpdater() {
                    @Override
                    public void updateConfig(String appName, String version, String requestKey, Bundle extra, final UpdateCallback callback) {
                        RequestInfo info = new RequestInfo();
                        info.setAppName(appName);
                        info.setVersion(version);
                        info.setSyncAllData(true);
                        info.setApiFilters(requestKey, extra);
                        // A fresh RequestInfo and callback are registered per request. The
                        // callback unregisters itself after its first result, so each updateConfig
                        // call is answered at most once.
                        ConfigManager.getInstance(context).register(info, new ConfigCallback() {
                            @Override
                            public void onResult(Bundle requestInfo) {
                                callback.onConfigUpdate(requestInfo);
                                ConfigManager.getInstance(context).unregister(this);
                            }
                        });
                    }
                })
                .setUrlWhiteList(whiteList)
                .build());
        // Set only after the manager's init returns, so a throw during init leaves mHasInit false
        // and the next download tries again.
        mHasInit = true;
    }

    private static WebDownloaderManager getDownloader(Context context) {
        if (!mHasInit) {
            Logger.warn("WebDownloadHelper", "try download but didn't init before.");
            // Locks the same class monitor as the static synchronized init, so concurrent first
            // downloads start init only once.
            synchronized (WebDownloadHelper.class) {
                if (!mHasInit) {
                    init(context, null, null);
                }
            }
        }
        return WebDownloaderManager.getInstance(DOWNLOAD_APP_NAME);
    }

    public static boolean tryDownload(Context context, String url) {
        if (!isSupportWebDownloader()) return false;

        DownloadTask task = new DownloadTask().setUrl(url);
        // Returns the manager's enqueue result; it is also false when the library is missing.
        return getDownloader(context).enqueue(context, task);
    }

    public static void tryRequestConfig(Context context) {
        if (!isSupportWebDownloader()) return;

        getDownloader(context).tryRequestConfig(context, true);
    }
}

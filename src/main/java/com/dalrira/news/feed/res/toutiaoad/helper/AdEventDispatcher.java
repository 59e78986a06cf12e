package com.dalrira.news.feed.res.toutiaoad.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.dalrira.news.feed.res.toutiaoad.bean.v2.BaseDataBean;
import com.dalrira.news.model.FeedData;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Matches the download service's stage broadcasts and package installs to the ad FeedData
 * offered under the task's key, and hands them to the loader that made that FeedData.
 */
public class AdEventDispatcher {
    private static final String ACTION_PREFIX = "com.dalrira.news.feed.res.toutiaoad.";
    private static final CopyOnWriteArrayList<DownloadListener2<FeedData>> downloadListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<InstallListener> installListeners = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver receiver;
    private static Context receiverContext;

    public interface DownloadListener2<T> {
        void onDownloadCancel(Context context, T data, String reason);

        void onDownloadResult(Context context, Pair<Boolean, String> result, T data);

        void onDownloadFinished(Context context, T data);
    }

    public interface InstallListener {
        void onInstallStart(Context context, FeedData data);

        void onInstallFinished(Context context, FeedData data);
    }

    public static synchronized void register(Context context, DownloadListener2<FeedData> downloadListener, InstallListener installListener) {
        downloadListeners.addIfAbsent(downloadListener);
        installListeners.addIfAbsent(installListener);
        if (receiverContext != context.getApplicationContext()) {
            receiverContext = context.getApplicationContext();
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dispatch(context, intent);
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_PREFIX + "DOWNLOAD_START");
            filter.addAction(ACTION_PREFIX + "DOWNLOAD_COMPLETE");
            filter.addAction(ACTION_PREFIX + "INSTALL_START");
            receiverContext.registerReceiver(receiver, filter);
            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addDataScheme("package");
            receiverContext.registerReceiver(receiver, packageFilter);
        }
    }

    public static boolean offerFeedData(String key, FeedData data) {
        return CacheManager.getInstance().putValue(key, data);
    }

    public static void onCacheUpdated() {
        CacheManager.getInstance().clearExpired();
    }

    private static void dispatch(Context context, Intent intent) {
        String action = intent.getAction();
        CacheManager cache = CacheManager.getInstance();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            for (String key : cache.matchValues(intent.getData().getSchemeSpecificPart()).keySet()) {
                FeedData data = cache.takeCache(key);
                for (InstallListener listener : installListeners) {
                    if (listener == data.getOnHandleListener()) {
                        listener.onInstallFinished(context, data);
                    }
                }
            }
            return;
        }
        String key = intent.getStringExtra("download_unique_key");
        String packageName = intent.getStringExtra("download_packageName");
        String error = intent.getStringExtra("download_error");
        for (Map.Entry<String, FeedData> entry : cache.matchValues(key).entrySet()) {
            FeedData data = entry.getValue();
            if ((ACTION_PREFIX + "DOWNLOAD_COMPLETE").equals(action)) {
                ((BaseDataBean) data.getExtraObj()).setDownloaded(true);
                // a key made before the package was known ends with "_"
                if (!TextUtils.isEmpty(packageName)) {
                    cache.updateKey(entry.getKey(), packageName);
                }
            }
            for (DownloadListener2<FeedData> listener : downloadListeners) {
                if (listener != data.getOnHandleListener()) {
                    continue;
                }
                if ((ACTION_PREFIX + "DOWNLOAD_START").equals(action)) {
                    listener.onDownloadResult(context, new Pair<>(error == null, error), data);
                } else if ((ACTION_PREFIX + "DOWNLOAD_COMPLETE").equals(action)) {
                    listener.onDownloadFinished(context, data);
                }
            }
            if ((ACTION_PREFIX + "INSTALL_START").equals(action)) {
                for (InstallListener listener : installListeners) {
                    if (listener == data.getOnHandleListener()) {
                        listener.onInstallStart(context, data);
                    }
                }
            }
        }
    }
}

/*
 * Fetches configuration from the remote config center and keeps it in config_remote_ preference
 * files. requestConfig posts a RequestTask that runs startRequest. A loading flag stops
 * overlapping rounds, and a ten-minute delayed task clears that flag if no answers arrive.
 * ConfigRequester registers one request per group name with ConfigManager, each with its own
 * ResultCallback. Once every callback has an answer, handleResponses imports the returned Bundles,
 * stores update_time and notifies listeners. Later checked requests then skip the network for four
 * hours.
 */
package com.dalrira.news.config;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.configcenter.ConfigCallback;
import com.dalrira.news.configcenter.ConfigManager;
import com.dalrira.configcenter.RequestInfo;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.ReferenceUtils;
import com.dalrira.news.utils.ResourceHolder;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.ThreadUtils2;
import com.dalrira.news.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 远程配置存储.
 */
class RemoteConfigStore extends PreferenceStore {
    /**
     * Set by startRequest. Cleared either by resetLoading when the answers are handled or by the
     * delayed timeout task.
     */
    private boolean loading = false;
    private String channelName;
    private NewsRequest request;
    private Logger logger;
    /**
     * pendingTask is the queued RequestTask, guarded by this. delayTask is the timeout that clears
     * loading.
     */
    private TaskExecutor.Task pendingTask;
    private TaskExecutor.Task delayTask;

    RemoteConfigStore(NewsRequest request) {
        super(request.getAppContext(), "com.dalrira.news.prefer.config_remote_");
        this.channelName = request.getChannelName();
        this.request = request;
        logger = Logger.obtain("RemoteConfig", false);
        // Registers this store as a holder of ConfigManager. scheduleSync later gives that hold
        // back.
        ResourceHolder.holdResource(ConfigManager.class, this);
    }

    void scheduleSync() {
        // Starts no request. It only releases the ConfigManager hold on a background thread,
        // passing a Runnable that calls ConfigManager.release.
        ThreadUtils2.execute(new Runnable() {
            @Override
            public void run() {
                ResourceHolder.releaseResource(ConfigManager.class, RemoteConfigStore.this,
                        new Runnable() {
                            @Override
                            public void run() {
                                ConfigManager.release();
                            }
                        });
            }
        });
    }

    void requestConfig(boolean checkExpired) {
        logger.debugWithTag("requestConfig start. checkExpired: " + checkExpired);
        Long timeRemote = get(ConfigGroup.PARAMETERS, "update_time", long.class, 0L);
        // Because of abs, a stored time in the future also counts once it is far enough off. Four
        // hours is 14,400,000 ms in either direction.
        boolean outdated = Math.abs(TimeUtils.elapsedSince(timeRemote)) >= 4 * 60 * 60 * 1000;// 4 hours
        // When checkExpired is false, a request goes out whatever the age of the data.
        if (!checkExpired || outdated) {
            synchronized (this) {
                // Only one RequestTask stays queued: a still-pending one is cancelled and
                // replaced, so several quick calls collapse into the latest.
                if (pendingTask != null) {
                    TaskExecutor.cancelFromHandler(pendingTask);
                }
                pendingTask = new RequestTask();
                TaskExecutor.post(pendingTask);
            }
        } else {
            logger.debugWithTag("config not expired,will not update");
        }
    }

    /**
     * received marks that onResult ran, even with a null bundle. type is the local group to import
     * into. requestKey is the server-side name under which the response holds that group's data.
     */
    private static class ResultCallback extends ConfigCallback {
        private Bundle response;
        private ConfigRequester owner;
        private Context context;
        private boolean received = false;
        private String type;
        private String requestKey;

        ResultCallback(ConfigRequester owner, Context context, @NonNull String type, @NonNull String requestKey) {
            this.owner = owner;
            this.context = context;
            this.type = type;
            this.requestKey = requestKey;
        }

        @Override
        public void onResult(Bundle bundle) {
            received = true;
            response = bundle;
            // Each callback unregisters itself after its first answer and then asks the shared
            // requester whether every group has answered.
            ConfigManager.getInstance(context).unregister(this);
            owner.finishIfDone();
        }
    }

    private static class ConfigRequester {
        private final List<ResultCallback> callbacks = new ArrayList<>();
        /**
         * Held weakly, so a pending round does not keep the store alive. handleResponses drops the
         * results if the store is gone.
         */
        WeakReference<RemoteConfigStore> ownerRef;

        private void sendRequests(RemoteConfigStore owner, Context context) {
            ownerRef = new WeakReference<>(owner);
            final List<RequestInfo> requestInfos = new ArrayList<>();
            ResultCallback resultCallback = null;
            final List<ResultCallback> resultCallbacks = new ArrayList<>();

            for (String type : ConfigGroup.getGroupNames()) {
                int area = owner.request.getNewsArea();
                // An area of 0 is treated as 2. For example, with area 1 the group "channels" is
                // requested as "channelsAbroad". With any other area it becomes "channels_v3", and
                // other groups keep their plain name.
                area = area == 0 ? 2 : area;
                String newType;
                if (area == 1) {
                    newType = type + "Abroad";
                } else {
                    newType = TextUtils.equals(type, "channels") ? type + "_v3" : type;
                }
                RequestInfo info = new RequestInfo();
                info.setAppName("NewsSDKAbroad");
                info.setVersion("3.0.0");
                info.setInstantRequest(true);

                Bundle extra = new Bundle();
                // The ad source name is sent as the package. Only when it is empty does the host
                // app's own package name take its place.
                String pkgName = owner.request.getAdSourceName();
                if (TextUtils.isEmpty(pkgName)) {
                    pkgName = context.getPackageName();
                }

                addCommonParams(context, extra);
                putParam(extra, "channel", owner.channelName);
                putParam(extra, "area", area);
                putParam(extra, "package", pkgName);
                putParam(extra, "mid", owner.request.getNewsSourceId());

                owner.logger.debugWithTag("RequestInfo filter=%s", Logger.bundleToString(extra));

                info.setApiFilters(newType, extra);
                resultCallback = new ResultCallback(this, context, type, newType);
                resultCallbacks.add(resultCallback);
                requestInfos.add(info);
            }

            // Registration runs on another thread. The callbacks list is replaced under its lock
            // before any request is registered, so finishIfDone checks only this round's
            // callbacks. The two local lists share indexes, which pairs each request with its own
            // callback.
            ThreadUtils2.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (callbacks) {
                        callbacks.clear();
                        callbacks.addAll(resultCallbacks);
                    }

                    ConfigManager mgr = ConfigManager.getInstance(context);
                    mgr.setDebugMode(Logger.logEnabled);
                    for (int i = 0, count = requestInfos.size(); i < count; i++) {
                        mgr.register(requestInfos.get(i), resultCallbacks.get(i));
                    }
                }
            });
        }

        private void addCommonParams(Context context, Bundle params) {
            try {
                putParam(params, "android_ver", String.valueOf(Build.VERSION.SDK_INT));
                putParam(params, "sdk_ver", String.valueOf(72));
                putParam(params, "app_ver", String.valueOf(AppUtils.getVersionCode(context)));
                putParam(params, "width", String.valueOf(Resources.getSystem().getDisplayMetrics().widthPixels));
                putParam(params, "height", String.valueOf(Resources.getSystem().getDisplayMetrics().heightPixels));
                putParam(params, "dpi", String.valueOf(Resources.getSystem().getDisplayMetrics().densityDpi));
                // Sent in seconds since the epoch, not milliseconds.
                putParam(params, "ts", String.valueOf((long) (System.currentTimeMillis() / 1000)));
                putParam(params, "model", Build.MODEL);
                putParam(params, "m2", DeviceUtils.getDeviceFingerprint(context));
                putParam(params, "lan", Locale.getDefault().getLanguage());
                putParam(params, "network", NetworkUtils.getNetworkType(context));
                putParam(params, "brand", Build.BRAND);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void putParam(Bundle params, String key, Object value) {
            // Null becomes an empty string, so every filter value is sent as a string.
            params.putString(key, value == null ? "" : String.valueOf(value));
        }

        /**
         * Returns while any callback is still waiting. Once every callback has received, the
         * handling is posted as a separate task.
         */
        private void finishIfDone() {
            synchronized (callbacks) {
                for (ResultCallback callback : callbacks) {
                    if (!callback.received) {
                        return;
                    }
                }
            }

            TaskExecutor.post(new TaskExecutor.NoCallbackTask() {
                @Override
                public Object call() throws Exception {
                    handleResponses();
                    return null;
                }
            });
        }

        private void handleResponses() {
            // The store may have been collected while the answers were pending, in which case
            // nothing is imported.
            RemoteConfigStore owner = ReferenceUtils.getReferent(ownerRef);

            if (owner == null) {
                return;
            }

            List<ResultCallback> list = new ArrayList<>();
            synchronized (callbacks) {
                list.addAll(callbacks);
            }

            boolean storeChanged = false;

            for (ResultCallback callback : list) {
                Bundle b = callback.response;
                // A callback that received a null bundle contributes nothing.
                if (b == null) {
                    continue;
                }

                boolean result = b.getBoolean("result");
                int error = b.getInt("error");
                owner.logger.debugWithTag("onConfigChanged result= %s, error= %d, bundle =%s", result, error, Logger.bundleToString(b));
                // The data sits under the request key as an array of Bundles. Only the first
                // element is imported, and it replaces the whole group.
                Bundle bundle = (Bundle) b.get(callback.requestKey);
                if (bundle != null) {
                    Bundle[] data = (Bundle[]) bundle.get("data");
                    if (data != null && data.length > 0 && data[0] != null) {
                        owner.importBundle(callback.type, data[0]);
                        storeChanged = true;
                    }
                }

                // A false result with error 1004 empties the group both in memory and on disk.
                if (!result && error == 1004) {
                    owner.importBundle(callback.type, null);
                    storeChanged = true;
                }
            }

            // Loading is cleared and the timeout cancelled even when nothing changed, so the next
            // requestConfig can start a new round.
            owner.resetLoading();

            // update_time is written only after a change, so a round with no usable data keeps the
            // old time, and a later checked request tries again.
            if (storeChanged) {
                long currentTime = System.currentTimeMillis();
                owner.logger.debugWithTag("onConfigChanged finished. currentTime: " + currentTime);
                owner.put2(ConfigGroup.PARAMETERS, "update_time", currentTime);
                owner.notifyListener();
            }
        }
    }

    private void resetLoading() {
        loading = false;
        TaskExecutor.cancelFromHandler(delayTask);
    }

    private void startRequest(Context context) {
        logger.debugWithTag("RequestTask start. loading: " + loading);
        // A start while a round is in flight is ignored. loading stays true until resetLoading or
        // the ten-minute timeout.
        if (loading) {
            return;
        }
        loading = true;
        allowDelayRequest();
        new ConfigRequester().sendRequests(this, context);
    }

    private void allowDelayRequest() {
        // Each start overwrites delayTask, so resetLoading cancels only the latest timeout.
        delayTask = new TaskExecutor.NoCallbackTask() {
            @Override
            public Object call() throws Exception {
                logger.warnWithTag("request config delay.");
                loading = false;
                return null;
            }
        };
        // Ten minutes is 600,000 ms. After that, loading is cleared without any answers, and a new
        // round may start while callbacks from the old one can still arrive.
        TaskExecutor.postDelayed(delayTask, 1000 * 60 * 10);//延时10分钟释放请求
    }

    private class RequestTask extends TaskExecutor.NoCallbackTask {
        @Override
        public Object call() throws Exception {
            // context is the inherited field, set from request.getAppContext() when the store was
            // built.
            startRequest(context);
            // Clears pendingTask under the same lock that requestConfig uses, so a later call does
            // not try to cancel a task that has already run.
            synchronized (RemoteConfigStore.this) {
                pendingTask = null;
            }

            return null;
        }
    }
}

/*
 * Loads recommended apps for a queried package in two steps. First it fetches a position id
 * through ReaperConfigHttpHelper and saves that id, the package and the app name to shared
 * preferences. Then, on the main thread, it requests ads for the id and turns each ad that carries
 * another app's package into an AppDetails. The handoff between the steps goes through a
 * main-looper Handler, with the callback in Message.obj and the id and package in the data Bundle.
 * Results reach the caller through LoadCallback as a non-empty list or a fail message.
 */
package com.norrinix.activities.details.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.norrinix.aidl.AppDetails;
import com.norrinix.cache.AdCacheManager;
import com.norrinix.common.log.Logger;
import com.norrinix.config.ReaperConfigHttpHelper;
import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequester;
import com.norrinix.loader.ReaperApi;
import com.norrinix.loader.ReaperInit;

import java.util.ArrayList;
import java.util.List;

public class RecommendAppLoader {

    private static final String TAG = "RecommendAppLoader";

    /**
     * handleMessage expects msg.obj to be a LoadCallback and the Bundle to hold "posId" and
     * "packageName", exactly as loadRecommendApps builds the message.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LoadCallback callback = (LoadCallback) msg.obj;
            Bundle bundle = msg.getData();
            String posId = bundle.getString("posId");
            String packageName = bundle.getString("packageName");

            requestRecommendApps(callback, posId, packageName);
        }
    };

    public static void loadRecommendApps(String packageName, String appName, LoadCallback callback) {
        Context context = AdCacheManager.getInstance().getContext();
        // Returns without telling the callback when the context or the callback is null.
        if (context == null || callback == null) {
            Logger.error(TAG, "loadRecommendApps. context or callback is null");
            return ;
        }

        ReaperConfigHttpHelper.getRecommendAppPosId(context,
                new ReaperConfigHttpHelper.RecommendAppPosIdCallback() {
                    @Override
                    public void success(String posId) {
                        // Stores the last queried package, its name and the position id; apply
                        // writes in the background.
                        context.getSharedPreferences("sp_reaper_config_recommend_app",
                                Context.MODE_PRIVATE).edit()
                                .putString("ad_app_pkg", packageName)
                                .putString("ad_app_name", appName)
                                .putString("recommend_app_pos_id", posId).apply();
                        // Posting through the handler moves requestRecommendApps onto the main
                        // thread, whatever thread success arrives on.
                        Message message = handler.obtainMessage();
                        message.obj = callback;
                        Bundle bundle = new Bundle();
                        bundle.putString("posId", posId);
                        bundle.putString("packageName", packageName);
                        message.setData(bundle);
                        message.sendToTarget();
                    }

                    @Override
                    public void fail(Throwable throwable) {
                        // The throwable is not passed on, so the caller only sees this fixed
                        // message.
                        callback.fail("not configuration recommend app pos id");
                        Logger.error(TAG, "this app have not configuration pos id for recommend app");
                    }
                }
        );
    }

    private static void requestRecommendApps(LoadCallback callback,
                                             String posId, String queryPackageName) {
        // Fails with "REAPER_API_IS_NULL" when ReaperInit has no api yet.
        ReaperApi api = ReaperInit.getReaperApi();
        if (api == null) {
            callback.fail("REAPER_API_IS_NULL");
            Logger.error(TAG, "the reaper api is null");
            return ;
        }

        AdRequester adRequester = api.getAdRequester(posId, new AdRequester.AdRequestCallback() {
            @Override
            public void onSuccess(String posId, List<AdInfo> adInfos) {
                // A null or empty list reports fail.
                if (adInfos != null && !adInfos.isEmpty()) {
                    // Sized for every ad, though ads with no package or with the queried package
                    // are left out.
                    List<AppDetails> appDetailsList = new ArrayList<>(adInfos.size());
                    for (AdInfo adInfo : adInfos) {
                        // Saved before filtering, so AdInfoCache holds every returned ad, skipped
                        // ones included.
                        AdInfoCache.getInstance().saveAdInfo(adInfo);

                        AppDetails appDetails = new AppDetails();
                        appDetails.setUuid(adInfo.getUuid());

                        String packageName = adInfo.getAppPackageName();
                        if (!TextUtils.isEmpty(packageName)) {
                            // Example: querying "a.b" with ads whose packages are "a.b", "" and
                            // "c.d" yields a one-item list for "c.d".
                            if (!TextUtils.equals(packageName, queryPackageName)) {
                                appDetails.setPackageName(packageName);
                                appDetails.setIntroduction(adInfo.getDesc());
                                appDetails.setAppName(adInfo.getAppName());
                                appDetails.setIconUrl(adInfo.getAppIconUrl());
                                appDetails.setVersionCode(adInfo.getAppVersionCode());
                                appDetails.setPkgSize(adInfo.getAppSize());
                                appDetailsList.add(appDetails);
                            } else {
                                Logger.error(TAG, "app package name is equals query package name , ignore this ad: " + adInfo);
                            }
                        } else {
                            Logger.error(TAG, "package name is null, ignore this ad: " + adInfo);
                        }
                    }
                    // When every ad is filtered out, the fail message differs from the one for an
                    // empty ad list.
                    if (appDetailsList.isEmpty()) {
                        callback.fail("request ad success, but not app ad");
                    } else {
                        callback.success(appDetailsList);
                    }
                } else {
                    callback.fail("request ad success, but ad list is empty");
                }
            }

            @Override
            public void onFailed(String posId, String errorMsg) {
                // The requester's error message is passed through as it is.
                callback.fail(errorMsg);
            }
        }, false);
        adRequester.requestAd();
    }

    /**
     * From this class, success always receives a non-empty list.
     */
    public interface LoadCallback {
        void success(List<AppDetails> appDetailsList);

        void fail(String msg);
    }
}

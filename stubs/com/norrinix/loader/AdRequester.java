/*
 * Stand-in (not part of the product) for the ad SDK's requester, which no registry serves: each request runs on a
 * background thread, as the SDK's does, and answers the callback with the ads ReaperApi finds for the mid, or
 * with a failure ("no fill" when there are none).
 */
package com.norrinix.loader;

import android.util.Log;

import java.util.List;

public class AdRequester {
    private final ReaperApi api;
    private final String mid;
    private final AdRequestCallback callback;

    AdRequester(ReaperApi api, String mid, AdRequestCallback callback) {
        this.api = api;
        this.mid = mid;
        this.callback = callback;
    }

    public void requestAd(final int count) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<AdInfo> ads;
                try {
                    ads = api.loadAds(mid, count);
                } catch (Exception e) {
                    Log.e(ReaperApi.TAG, "request " + mid + " failed", e);
                    callback.onFailed(mid, e.toString());
                    return;
                }
                Log.i(ReaperApi.TAG, "request " + mid + " x" + count + ": " + ads.size() + " ads");
                if (ads.isEmpty()) {
                    callback.onFailed(mid, "no fill");
                } else {
                    callback.onSuccess(mid, ads);
                }
            }
        }, "reaper-request");
        thread.setDaemon(true);
        thread.start();
    }

    public interface AdRequestCallback {
        void onSuccess(String mid, List<AdInfo> ads);

        void onFailed(String mid, String error);
    }
}

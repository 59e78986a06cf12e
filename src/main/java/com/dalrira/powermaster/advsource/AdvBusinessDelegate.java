/*
 * Requests ads through the shared DiversityTool.mReaperApi and routes every returned ad either to
 * the recommendation observer or to the lock-screen observer. The constructor picks the
 * recommendation position id (domMid) from advType, and initDelegate registers the app with the
 * shared API using the app id and key. doAdvRequest makes one MyAdRequestCallback per request.
 * That callback wraps each ad in a BackupData, routes it by the position id stored in the ad's
 * extras, and reports the outcome through doReportRequestResult.
 */
package com.dalrira.powermaster.advsource;

import android.text.TextUtils;
import android.util.Log;

import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequester;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.RequestInfo;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.AdvRcmDataObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class AdvBusinessDelegate {

    /**
     * Position id that marks recommendation ads: "1023" for advType 2, "1038" for advType 3, and
     * null for any other type, in which case no mid ever equals it and every result takes the
     * lock-screen path.
     */
    private String domMid;
    // The application ID and application key are supplied by the AD platform
    private final String APP_ID;
    private final String APP_KEY;
    private PowerMasterApplication mApp;

    public AdvBusinessDelegate(PowerMasterApplication app, int advType) {
        mApp = app;
        // Both values are read from string resources once here and reused for every initDelegate
        // call.
        APP_ID = mApp.getResources().getString(R.string.app_id);
        APP_KEY = mApp.getResources().getString(R.string.app_key);

        if (advType == 2) {
            this.domMid = "1023";
        } else if (advType == 3) {
            this.domMid = "1038";
        }
    }

    /**
     * Does nothing while DiversityTool.mReaperApi is null; otherwise registers the application
     * with the shared ad API.
     */
    public void initDelegate() {
        if (DiversityTool.mReaperApi != null) {
            DiversityTool.mReaperApi.init(mApp, APP_ID, APP_KEY, false);
            Log.d("PowerMaster", "****** initDelegate: " + mApp.toString());
        }
    }

    /**
     * Asks for request.getCount() ads under the requested mid and logs a stats event holding only
     * the mid as soon as requestAd returns, whatever the outcome; results come later through the
     * callback. With no shared API, nothing happens at all, not even the stats event.
     */
    public void doAdvRequest(RequestInfo request) {
        if (DiversityTool.mReaperApi != null) {
            String mid = request.getMid();
            int count = request.getCount();
            MyAdRequestCallback callback = new MyAdRequestCallback(mid);

            AdRequester adRequester = DiversityTool.mReaperApi
                    .getAdRequester(mid, callback, true);

            // request advertising information
            adRequester.requestAd(count);

            HashMap<String, Object> info = new HashMap<>();
            info.put("mid", mid);
            StatsUtil.statsAdvRequestEvent(mApp, info);
        }
    }

    /**
     * Keeps the requested mid because onFailed receives only posId and error, and failures are
     * routed by this mid.
     */
    public class MyAdRequestCallback implements AdRequester.AdRequestCallback {

        private String mid;

        public MyAdRequestCallback(String mid) {
            this.mid = mid;
        }

        @Override
        public void onSuccess(String posId, List<AdInfo> adInfos) {
            // Each ad in the batch is routed on its own by its own position id, so one batch can
            // feed both observers.
            for (AdInfo adInfo : adInfos) {
                onSuccess(adInfo);
            }
        }

        private void onSuccess(AdInfo adInfo) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "succeed to get AdInfo");
            }

            try {
                // A non-String extra throws ClassCastException, which the catch below logs,
                // dropping only that ad.
                Object objTmp = adInfo.getExtra("adName");
                String advSource = objTmp == null ? null : (String)objTmp;
                String advMid;

                objTmp = adInfo.getExtra("adPosId");
                advMid = objTmp == null ? null : (String)objTmp;

                BackupData data = new BackupData();
                data.setAdInfo(adInfo);
                data.setAdvSource(advSource);
                data.setAdvMid(advMid);

                // Routing uses the adPosId extra from the ad, not the requested mid; a null id
                // drops the ad after logging.
                if (advMid != null) {
                    if (advMid.equals(domMid)) {
                        dispatchRcmData(advMid, data);
                    } else {
                        dispatchLockData(advMid, data);
                    }
                } else {
                    Log.e(Constants.TAG, "The mid is null");
                }
            } catch (Exception e) {
                Log.e(Constants.TAG, e.toString());
            }
        }

        private void dispatchLockData(String mid, BackupData data) {
            data.setViewType(2011);

            // A previously stored ad id means that ad was never shown
            String recentId = Utils.getAdvId(mApp);
            if (!TextUtils.isEmpty(recentId)) {
                StatsUtil.statsAdvRequestEvent(mApp,
                        "showAD",
                        2);
            }

            // The new ad's UUID is stored so the next lock delivery can check whether this one was
            // shown.
            Utils.setAdvId(mApp, data.getDataId().toString());

            AdvDataObserver observer = RegisterCenter.getAdvDataObserver();
            // Success is reported only when an observer takes the ad; with none registered, the ad
            // is parked on the application and no result is reported.
            if (observer != null) {
                doReportRequestResult(mid, 1, data.getAdvSource());
                observer.onAdDataLoaded(data);
            } else {
                mApp.setAdViewData(data);
                if (Constants.DBG) {
                    Log.d(Constants.TAG, "**** data observer is null *******");
                }
            }
        }

        private void dispatchRcmData(String mid, BackupData data) {
            data.setViewType(2016);

            AdvRcmDataObserver rcmObserver = RegisterCenter.getAdvRcmDataObserver();
            // With no recommendation observer, the ad is dropped and nothing is reported, unlike
            // on the lock path.
            if (rcmObserver != null) {
                doReportRequestResult(mid, 1, data.getAdvSource());
                rcmObserver.onAdDataLoaded(data);
            } else {
                if (Constants.DBG) {
                    Log.d(Constants.TAG, "**** recommend data observer is null *******");
                }
            }
        }

        // Fail to request
        @Override
        public void onFailed(String posId, String error) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "fail to get adv data: " + error);
            }

            if (mid.equals(domMid)) {
                handleRcmDataFail();
            } else {
                handleLockDataFail();
            }
        }

        private void handleLockDataFail() {
            AdvDataObserver observer = RegisterCenter.getAdvDataObserver();
            // Failure is reported with result 0 even when no observer is registered, unlike the
            // success paths.
            doReportRequestResult(mid, 0, null);

            if (observer != null) {
                observer.onAdFailLoaded(null);
            }
        }

        private void handleRcmDataFail() {
            AdvRcmDataObserver rcmObserver = RegisterCenter.getAdvRcmDataObserver();
            doReportRequestResult(mid, 0, null);

            if (rcmObserver != null) {
                rcmObserver.onAdFailLoaded(null);
            }
        }
    }

    /**
     * Sends the mid plus requestAD (1 success, 0 failure), adding AdSource only when known; e.g. a
     * success for mid m from source s gives {mid=m, requestAD=1, AdSource=s}, while a failure
     * carries no AdSource.
     */
    private void doReportRequestResult(String mid, int isSuccess, String source) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("mid", mid);
        info.put("requestAD", isSuccess);

        if (source != null) {
            info.put("AdSource", source);
        }

        StatsUtil.statsAdvRequestEvent(mApp, info);
    }
}

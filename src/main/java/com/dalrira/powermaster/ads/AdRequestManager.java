/*
 * Requests ads from the global Reaper API by mid and routes each result to data observers.
 * requestAd picks one of two shared listeners: one for the gift-box mid read from resources, and
 * one for every other mid. It records the mid on that listener, asks the SDK for a requester and
 * reports the request. On success the listener wraps the first AdInfo in an AdData. Gift ads get a
 * bitmap through Glide and go to every registered observer. Other ads are dropped if the skin has
 * changed, or are delivered as-is (skins 0 and 1) or with a decoded screen-sized image (skin 2).
 * Failures report a zero count and pass an error code to observers.
 */
package com.dalrira.powermaster.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequester;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.ReaperAdManager;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.ImageBrightness;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.ObserverManager;
import com.dalrira.powermaster.scene.MidCount;
import com.dalrira.powermaster.widgets.AdImageDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AdRequestManager {
    private PowerMasterApplication powerMasterApp;
    private String giftBoxMid;

    private AdRequestListener normalCallback;
    private AdRequestListener giftCallback;
    private int giftSize;

    public AdRequestManager(PowerMasterApplication app) {
        powerMasterApp = app;
        // This mid decides routing twice: in requestAd when choosing the listener, and in the
        // callbacks when choosing the gift or normal path.
        giftBoxMid = powerMasterApp.getResources().getString(R.string.gift_box_mid);
        // Gift image size in pixels, used as both the width and the height of the gift image
        // download.
        giftSize = powerMasterApp.getResources().getDimensionPixelSize(R.dimen.gift_size);

        // Both fields are still null during construction, so both listeners are created here. Each
        // listener is then reused for every request of its kind.
        if (normalCallback == null) {
            normalCallback = new AdRequestListener();
        }

        if (giftCallback == null) {
            giftCallback = new AdRequestListener();
        }
    }

    /**
     * Does nothing, neither request nor report, while ReaperAdManager.reaperApi is null. A null
     * mid from midCount throws at the equals call below.
     */
    public void requestAd(MidCount midCount) {
        if (ReaperAdManager.reaperApi != null) {
            String midStr = midCount.getMid();
            int request = midCount.getCount();

            AdRequester adRequester;
            // The gift-box mid gets giftCallback with false as the third argument. Every other mid
            // gets normalCallback with true.
            if (midStr.equals(giftBoxMid)) {
                // Let the callback know which mid it serves
                giftCallback.setMid(midStr);
                adRequester = ReaperAdManager.reaperApi.getAdRequester(midStr, giftCallback, false);
            } else {
                normalCallback.setMid(midStr);
                adRequester = ReaperAdManager.reaperApi.getAdRequester(midStr, normalCallback, true);
            }

            // The count from midCount is passed straight to the requester. The mid is reported
            // right after the request, before any result arrives.
            adRequester.requestAd(request);
            // Report the requested mid
            reportMid(midStr);
        }
    }

    private void reportMid(String mid) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("mid", mid);
        StatsReporter.reportAdRequestExtra(powerMasterApp, extras);
    }

    /**
     * The request value is 1 when an ad was delivered and 0 when a request failed. The AdSource
     * key is left out when source is null.
     */
    private void reportAdSource(String mid, int request, String source) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("mid", mid);
        extras.put("requestAD", request);
        if (source != null) {
            extras.put("AdSource", source);
        }

        StatsReporter.reportAdRequestExtra(powerMasterApp, extras);
    }

    /**
     * One instance serves every mid of its kind, so currentMid holds the mid of the latest
     * requestAd call. onFailed routes on that value.
     */
    public class AdRequestListener implements AdRequester.AdRequestCallback {
        private String currentMid;

        public void setMid(String midStr) {
            currentMid = midStr;
        }

        @Override
        public void onSuccess(String mid, List<AdInfo> list) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "succeed to get AdInfo: " + mid);
            }

            // Only the first AdInfo is used. Routing follows its adPosId extra, not the mid
            // argument. A null or empty list is only logged, and no observer is told.
            if (list != null && list.size() > 0) {
                // Any exception here, such as a ClassCastException when an extra is not a String,
                // is logged and the ad is dropped without notifying observers.
                try {
                    AdInfo adInfo = list.get(0);
                    Object object = adInfo.getExtra("adName");
                    String adName = object == null ? null : (String) object;
                    object = adInfo.getExtra("adPosId");
                    String adPosId = object == null ? null : (String) object;
                    AdData adData = new AdData();
                    adData.setAdInfo(adInfo);
                    adData.setSource(adName);
                    adData.setMid(adPosId);

                    // An ad is delivered only when adPosId is present and isAvailable returns
                    // true. Otherwise it is logged and discarded.
                    if (adPosId != null) {
                        if (adInfo.isAvailable()) {
                            if (adPosId.equals(giftBoxMid)) {
                                notifyGiftAd(adPosId, adData);
                            } else {
                                dispatchBySkin(adPosId, adData);
                            }
                        } else {
                            Log.i(Constants.TAG, "The ad is unAvailable");
                        }
                    } else {
                        Log.e(Constants.TAG, "The mid is null");
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, e.toString());
                }
            } else {
                Log.e(Constants.TAG, "Succeed but ad is empty.");
            }
        }

        private void notifyGiftAd(String posId, AdData adData) {
            // Ad type of the gift box
            adData.setAdType(2018);
            List<AdvDataObserver> advDataObservers = ObserverManager.getAdvDataObserverList();

            String url = adData.getAdInfo().getImgUrl();
            // An empty URL or one ending in ".gif" skips decoding. The ad is still stored and
            // dispatched, just without a bitmap.
            if (!TextUtils.isEmpty(url) && !url.endsWith(".gif")) {
                try {
                    // submit followed by get blocks the calling thread until Glide has the
                    // downloaded file or fails. Each failure is logged and falls through with no
                    // bitmap.
                    FutureTarget<File> target = Glide.with(powerMasterApp)
                            .download(url).submit(giftSize, giftSize);
                    FileInputStream fis = new FileInputStream(target.get());
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        if (bitmap != null) {
                            adData.setBitmap(bitmap);
                        }
                    } finally {
                        fis.close();
                    }
                } catch (IOException e) {
                    Log.e(Constants.TAG, e.toString());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            // The ad is stored on the application before the observers are checked, so it is kept
            // even when the observer list is null.
            powerMasterApp.setThirdCard(adData);
            if (advDataObservers != null) {
                // Reported once per delivery, not once per observer.
                reportAdSource(posId, 1, adData.getSource());

                for (AdvDataObserver observer : advDataObservers) {
                    // notify
                    observer.onAdDataLoaded(adData);
                }
            }
        }

        /**
         * Drops the ad when the application's type no longer matches the current mode. Modes other
         * than 0, 1 and 2 match no case and are silently ignored.
         */
        private void dispatchBySkin(String posId, AdData adData) {
            int mode = PowerMasterUtils.getMode();
            int type = powerMasterApp.getType();
            if (type != mode) {
                // The skin has changed, the information is no use.
                Log.i(Constants.TAG, "Skin changed, drop this data.");
                return;
            }

            switch (mode) {
                case 0:
                case 1:
                    // No image is needed for these skins
                    showNormalAd(posId, adData);
                    break;
                case 2:
                    showCardAd(posId, adData);
                    break;
            }
        }

        private void showNormalAd(String posId, AdData adData) {
            adData.setAdType(2011);
            // A non-empty saved id means an earlier ad was stored and not yet cleared by
            // AdViewHelper.reportShow. That id is reported, then the new UUID overwrites it.
            if (!TextUtils.isEmpty(PowerMasterUtils.getAdvId(powerMasterApp))) {
                // An ad id is still saved: report it before the new one replaces it.
                StatsReporter.reportAdRequestWithMid(powerMasterApp,
                        "showAD", 2, posId);
            }
            PowerMasterUtils.saveAdvId(powerMasterApp, adData.getUuid().toString());

            // With no single observer registered, the ad is parked as the application's first card
            // for later pickup.
            AdvDataObserver advDataObserver = ObserverManager.getAdvDataObserver();
            if (advDataObserver != null) {
                reportAdSource(posId, 1, adData.getSource());
                advDataObserver.onAdDataLoaded(adData);
            } else {
                powerMasterApp.setFirstCard(adData);
                if (Constants.DBG) {
                    Log.d(Constants.TAG, "**** data observer is null *******");
                }
            }
        }

        private void showCardAd(String posId, AdData adData) {
            adData.setAdType(2011);
            if (!TextUtils.isEmpty(PowerMasterUtils.getAdvId(powerMasterApp))) {
                // An ad id is still saved: report it before the new one replaces it.
                StatsReporter.reportAdRequestWithMid(powerMasterApp,
                        "showAD", 2, posId);
            }
            // Tries the image file cached by the SDK first. Only when that yields no bitmap does
            // it download through Glide at the real screen width and height.
            AdInfo adInfo = adData.getAdInfo();
            Bitmap bitmap = loadCachedBitmap(adInfo);
            if (bitmap == null) {
                try {
                    DisplayMetrics dm = PowerMasterUtils.getRealMetrics2(powerMasterApp);
                    FutureTarget<File> target = Glide.with(powerMasterApp)
                            .download(adInfo.getImgUrl()).submit(dm.widthPixels, dm.heightPixels);
                    FileInputStream fis = new FileInputStream(target.get());
                    try {
                        bitmap = BitmapFactory.decodeStream(fis);
                    } finally {
                        fis.close();
                    }
                } catch (IOException e) {
                    Log.e(Constants.TAG, e.toString());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                // On failure it reports showAD with 5 and passes 7005 to the observer. No id is
                // saved and no first card is set.
                if (bitmap != null) {
                    setBitmapAndNotify(adData, bitmap);
                    notifyObserver(posId, adData);
                } else {
                    StatsReporter.reportAdRequestWithMid(powerMasterApp,
                            "showAD", 5, posId);
                    AdvDataObserver advDataObserver = ObserverManager.getAdvDataObserver();
                    if (advDataObserver != null) {
                        advDataObserver.onAdFailLoaded(7005);
                    }
                }
            } else {
                setBitmapAndNotify(adData, bitmap);
                notifyObserver(posId, adData);
            }
        }

        private void setBitmapAndNotify(AdData adData, Bitmap bitmap) {
            // Stores the result of ImageBrightness.isDark in the shown flag, then wraps the bitmap
            // in an AdImageDrawable.
            adData.setShown(ImageBrightness.isDark(bitmap));
            adData.setImageDrawable(
                    new AdImageDrawable(powerMasterApp, powerMasterApp.getResources(), bitmap));
        }

        /**
         * Saves the UUID only after an image has been decoded, so a failed skin-2 load leaves the
         * previous id in place. The observer is called before the source is reported.
         */
        private void notifyObserver(String mid, AdData adData) {
            PowerMasterUtils.saveAdvId(powerMasterApp, adData.getUuid().toString());

            AdvDataObserver advDataObserver = ObserverManager.getAdvDataObserver();
            if (advDataObserver != null) {
                advDataObserver.onAdDataLoaded(adData);
                reportAdSource(mid, 1, adData.getSource());
            } else {
                powerMasterApp.setFirstCard(adData);
                if (Constants.DBG) {
                    Log.d(Constants.TAG, "**** data observer is null *******");
                }
            }
        }

        /**
         * Returns null when the AdInfo has no cached file, when the file cannot be opened or
         * closed, or when decodeStream cannot decode it.
         */
        private Bitmap loadCachedBitmap(AdInfo adInfo) {
            Bitmap bitmap = null;
            File imgFile = adInfo.getImgFile();

            if (imgFile != null) {
                if (Constants.DBG) {
                    Log.d(Constants.TAG, "The image has been cached in sdk");
                }
                try {
                    FileInputStream fis = new FileInputStream(imgFile);
                    try {
                        bitmap = BitmapFactory.decodeStream(fis);
                    } finally {
                        fis.close();
                    }
                } catch (FileNotFoundException e) {
                    if (Constants.DBG) {
                        Log.e(Constants.TAG, "Can not decode the cached image");
                    }
                } catch (IOException e) {
                    if (Constants.DBG) {
                        Log.e(Constants.TAG, "Can not decode the cached image");
                    }
                }
            }

            return bitmap;
        }

        @Override
        public void onFailed(String mid, String msg) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, String.format("fail to get adv data: %s,%s:=%s",
                        mid, msg, currentMid));
            }

            // Routes on currentMid, which requestAd must have set before any failure arrives; a
            // null currentMid throws here.
            if (currentMid.equals(giftBoxMid)) {
                notifyGiftFailed();
            } else {
                notifyFailed();
            }
        }

        /**
         * Every non-null observer in the list gets 7006. The failure is reported after all of them
         * are notified.
         */
        private void notifyGiftFailed() {
            List<AdvDataObserver> advDataObservers = ObserverManager.getAdvDataObserverList();
            if (advDataObservers != null) {
                for (AdvDataObserver observer : advDataObservers) {
                    if (observer != null) {
                        observer.onAdFailLoaded(7006);
                    }
                }
            }

            reportAdSource(currentMid, 0, null);
        }

        /**
         * Unlike the gift path, only the single observer is told, and the zero-count report is
         * sent before it is notified.
         */
        private void notifyFailed() {
            AdvDataObserver observer = ObserverManager.getAdvDataObserver();
            // Report the failed request; there is no ad source.
            reportAdSource(currentMid, 0, null);
            if (observer != null) {
                observer.onAdFailLoaded(7005);
            }
        }
    }
}

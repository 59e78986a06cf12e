/*
 * Keeps process-wide registries keyed by uuid for ad objects, their shown views, download ad
 * objects and download listeners, and routes UI events and download states to them. showAd stores
 * the view that clickAd and clickComponent need, so a click only logs until showAd has run for the
 * same uuid with a saved ad. Download actions look up the AdInfo2 saved by saveDownloadAdInfo and
 * hand it to the AdCacheManager given through setCacheManager, which must be set first. Each
 * notify method forwards one download or install state to the listener registered for that uuid
 * and logs any exception the listener throws instead of passing it on.
 */
package com.norrinix.activities.details.loader;

import android.view.View;

import com.norrinix.ad.AdInfo2;
import com.norrinix.aidl.IDownloadAppListener;
import com.norrinix.cache.AdCacheManager;
import com.norrinix.common.log.Logger;
import com.norrinix.loader.AdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告缓存管理器
 */
public class AdInfoCache {

    private static final String TAG = "AdInfoCache";

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static AdInfoCache instance;

    /**
     * Stays null until setCacheManager is called; while it is null, requestDownloadApp and
     * requestPause only log.
     */
    private AdCacheManager cacheManager;

    /**
     * ConcurrentHashMap rejects null keys, so every lookup by uuid in this class needs a non-null
     * uuid. A second registration for the same uuid replaces the first.
     */
    private Map<String, IDownloadAppListener> listeners = new ConcurrentHashMap<>();
    /**
     * Filled by saveDownloadAdInfo and read by startDownload and requestDownloadApp.
     */
    private Map<String, AdInfo2> downloadAdInfos = new ConcurrentHashMap<>();

    /**
     * RecommendAppLoader saves every returned ad here, including ads it leaves out of its result
     * list.
     */
    private Map<String, AdInfo> adInfos = new ConcurrentHashMap<>();
    /**
     * Written by showAd and removed together with the ad in removeAdInfo.
     */
    private Map<String, View> adViews = new ConcurrentHashMap<>();

    private AdInfoCache() {

    }

    public static AdInfoCache getInstance() {
        if (instance == null) {
            instance = new AdInfoCache();
        }
        return instance;
    }

    /**
     * The key comes from adInfo.getUuid(), so it must be non-null; saving again under the same
     * uuid replaces the earlier object.
     */
    public void saveDownloadAdInfo(AdInfo2 adInfo) {
        Logger.debug(TAG, "save AdInfo. " + adInfo);
        downloadAdInfos.put(adInfo.getUuid(), adInfo);
    }

    /**
     * Returns the removed object, or null when nothing was saved under uuid.
     */
    public AdInfo2 removeDownloadAdInfo(String uuid) {
        Logger.debug(TAG, "remove AdInfo. uuid: " + uuid);
        return downloadAdInfos.remove(uuid);
    }

    public void saveAdInfo(AdInfo adInfo) {
        Logger.debug(TAG, "save AdInfo. " + adInfo);
        adInfos.put(adInfo.getUuid(), adInfo);
    }

    public AdInfo removeAdInfo(String uuid) {
        AdInfo res = adInfos.remove(uuid);
        Logger.debug(TAG, "remove AdInfo. uuid: " + uuid + " " + res);
        // The view goes too, so a later click for this uuid is only logged.
        adViews.remove(uuid);
        return res;
    }

    /**
     * Shared by showAd and both click methods; every lookup is logged with its result.
     */
    private AdInfo getAdInfo(String uuid) {
        AdInfo res = adInfos.get(uuid);
        Logger.debug(TAG, "get AdInfo. uuid: " + uuid + " " + res);
        return res;
    }

    public void showAd(String uuid, View view) {
        AdInfo adInfo = getAdInfo(uuid);
        if (adInfo != null) {
            adInfo.onAdShow(view);
            // The view is kept only when an ad exists; both click methods read it back from here.
            adViews.put(uuid, view);
        } else {
            Logger.debug(TAG,"onAdShow. ad info is null, uuid: " + uuid);
        }
    }

    public void clickAd(String uuid, int x, int y, int xc, int yc) {
        AdInfo adInfo = getAdInfo(uuid);
        if (adInfo != null) {
            View view = adViews.get(uuid);
            if (view != null) {
                // x, y, xc and yc are passed through unchanged; the first argument is always null
                // here.
                adInfo.onAdClicked(null, view, x, y, xc, yc);
            } else {
                Logger.debug(TAG,"onAdClicked. view is null, uuid: " + uuid);
            }
        } else {
            Logger.debug(TAG,"onAdClicked. ad info is null, uuid: " + uuid);
        }
    }

    public void clickComponent(String uuid, int x, int y, int xc, int yc) {
        AdInfo adInfo = getAdInfo(uuid);
        if (adInfo != null) {
            View view = adViews.get(uuid);
            if (view != null) {
                // Same lookups and guards as clickAd, forwarding to onComponentClicked instead.
                adInfo.onComponentClicked(null, view, x, y, xc, yc);
            } else {
                Logger.debug(TAG,"onComponentClicked. view is null, uuid: " + uuid);
            }
        } else {
            Logger.debug(TAG,"onComponentClicked. ad info is null, uuid: " + uuid);
        }
    }

    public void setCacheManager(AdCacheManager adCacheManager) {
        this.cacheManager = adCacheManager;
    }

    public void startDownload(String uuid) {
        AdInfo2 adInfo = downloadAdInfos.get(uuid);
        if (adInfo != null) {
            // prepareDownload runs before startDownload; an unknown uuid does nothing and logs
            // nothing.
            adInfo.prepareDownload();
            adInfo.startDownload();
        }
    }

    public void requestDownloadApp(String uuid) {
        AdInfo2 adInfo = downloadAdInfos.get(uuid);
        if (adInfo == null) {
            Logger.debug(TAG, "requestDownloadApp, adInfo is null. uuid:" + uuid);
            return;
        }

        if (cacheManager != null) {
            // Both boolean flags are false. This needs both saveDownloadAdInfo and setCacheManager
            // to have run for this uuid.
            cacheManager.requestDownloadApp(adInfo, false, false);
        } else {
            Logger.debug(TAG, "requestDownloadApp, mAdCacheManager is null. uuid:" + uuid);
        }
    }

    public void requestPause(String uuid) {
        if (cacheManager != null) {
            // Unlike requestDownloadApp, the uuid goes straight to the cache manager without a
            // check against downloadAdInfos.
            cacheManager.requestPause(uuid);
        } else {
            Logger.debug(TAG, "requestPause, mAdCacheManager is null.");
        }
    }

    public void registerListener(String uuid, IDownloadAppListener listener) {
        // A null uuid or listener is ignored rather than stored.
        if (uuid != null && listener != null) {
            listeners.put(uuid, listener);
        }
    }

    public void unregisterListener(String uuid) {
        if (uuid != null) {
            listeners.remove(uuid);
        }
    }

    public void notifyPending(String uuid) {
        IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug("AdInfoCache", "notifyPending. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            // This catch, repeated in each notify method below, keeps a listener's exception away
            // from the caller.
            try {
                listener.onPending(uuid);
            } catch (Exception e) {
                Logger.error("AdInfoCache", "notifyPending. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyDownloadProgress(String uuid, int progress) {
        // Negative progress is dropped before the listener lookup; zero and positive values are
        // forwarded as they are.
        if (progress < 0) {
            Logger.debug("AdInfoCache", "notifyDownloadProgress. progress: " + progress
                    + " uuid: " + uuid + ", ignore notify");
            return;
        }
        IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug("AdInfoCache", "notifyDownloadProgress. progress: " + progress
                + " uuid: " + uuid + ", listener: " + listener);
        if (listener != null) {
            try {
                listener.onDownloadProgress(uuid, progress);
            } catch (Exception e) {
                Logger.error("AdInfoCache", "notifyDownloadProgress. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyDownloadComplete(String uuid) {
        IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug("AdInfoCache", "notifyDownloadComplete. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onDownloadComplete(uuid);
            } catch (Exception e) {
                Logger.error("AdInfoCache", "notifyDownloadComplete. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyPaused(String uuid) {
        IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug("AdInfoCache", "notifyPaused. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onPaused(uuid);
            } catch (Exception e) {
                Logger.error("AdInfoCache", "notifyPaused. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyError(String uuid, Throwable e) {
        IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug("AdInfoCache", "notifyError. uuid: " + uuid + " listener: "
                + listener + " throwable: " + e.toString());
        if (listener != null) {
            try {
                // The listener gets only the message, which can be null; the full throwable
                // appears only in the log.
                listener.onError(uuid, e.getMessage());
            } catch (Exception e1) {
                Logger.error("AdInfoCache", "notifyError. exception: " + e1.getMessage());
                e1.printStackTrace();
            }
        }
    }

    public void notifyInstalling(String uuid) {
        IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyInstalling. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onInstalling(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyInstalling. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyInstalled(String uuid) {
        IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyInstalled. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onInstalled(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyInstalled. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyInstallFailed(String uuid) {
        IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyInstallFailed. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onInstallFailed(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyInstallFailed. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}

/*
 * Adds event reporting and request gating to AbstractFeedLoader for each feed source. Loaded items
 * pass through accept, which drops expired ones, and then isDisplayable, which stamps the source
 * type, this object as handle listener and a fresh id. Before a request runs, isFinished blocks it
 * while novice protection applies or the network is down, and records a code and message on the
 * RequestRecord. The final UI event methods let the configured OnHandleListener consume an event,
 * call a subclass hook, and then mark the item and report it to EventTracker.
 */
package com.dalrira.news.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.view.View;

import com.dalrira.news.callback.FeedActionListener;
import com.dalrira.news.common.OnHandleListener;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.time.ntp.NoviceGuard;
import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.SystemProp;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 资源工厂封装类，统一处理埋点、事件回调。
 * <p>
 * 子类只要实现AbstractFeedLoader相关方法系，重写onInsertBundle, onBindBundle, onClickBundle,
 * onShowBundle 方法即可支持第三方事件透传
 * 重写isFinished及相关方法即可实现自定义请求终止逻辑
 *
 */
public abstract class BaseFeed<RawType, Model> extends AbstractFeedLoader<RawType, Model>
        implements FeedActionListener {

    // 初始值保证第一次请求时即检查
    private long lastNoviceCheck = -TimeUnit.HOURS.toMillis(7);
    /**
     * Once true it stays true, because it is private and only reassigned inside a branch that
     * requires it to be false. From then on isFinished stops calling NoviceGuard.
     */
    private boolean noviceGrownUp= false;

    @Override
    @CallSuper
    protected boolean accept(FeedData data) {
        // An expired item is reported and rejected, and because of @CallSuper, overriding
        // subclasses must call this.
        if (data.isExpired()) {
            EventTracker.getInstance().reportAdExpired(getChannel(), getType(), data.getSource2());
            return false;
        }
        return true;
    }

    @Override
    @CallSuper
    protected boolean isDisplayable(FeedData data) {
        data.setSource(getType());
        data.setOnHandleListener(this);
        // Each call gives a new random id, and reporting falls back to this id whenever sourceId
        // is null.
        data.setId(UUID.randomUUID().toString());
        return true;
    }

    /**
     * 检查当前请求是否应该被中断
     */
    @Override
    protected boolean isFinished(RequestRecord record) {
        //检查小白保护
        if (!isEnabled() && !noviceGrownUp) {
            // NoviceGuard is asked at most once per 6 hours, and between checks the cached result
            // is reused.
            if (SystemClock.elapsedRealtime() - lastNoviceCheck >= TimeUnit.HOURS.toMillis(6)) {
                noviceGrownUp = NoviceGuard.checkGrownUp(context);
                Logger.warn("AdsFactory", "Novice.hasGrownUp =" + noviceGrownUp);
                lastNoviceCheck = SystemClock.elapsedRealtime();
            }
            if (!noviceGrownUp) {
                // The block applies unless this debug property is set to false.
                Boolean noviceEnabled = SystemProp.get("debug.qiku.newssdk.novice", true);
                if (noviceEnabled) {
                    record.code = 2;
                    record.msg = "Request forbidden for novice grown up is false";
                    // Pre-request is reported only on the first attempt, with reason 1 for novice
                    // and 3 for no network, so retries don't report twice. prepareRequest reports
                    // reason 0 in the same way.
                    if (record.attempts == 0) {
                        EventTracker.getInstance().reportAdPreRequest(getChannel(), getType(), 1, record.pending);
                    }
                    return true;
                }
            }

        }

        // The network check runs after the novice check, so a blocked novice request gets code 2
        // even when offline.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            record.code = 30;
            record.msg = "Network unavailable";
            if (record.attempts == 0) {
                EventTracker.getInstance().reportAdPreRequest(getChannel(), getType(), 3, record.pending);
            }
            return true;
        }
        return false;
    }

    /**
     * Novice gating is skipped whenever this returns true, and by default that follows
     * cacheEnabled.
     */
    protected boolean isEnabled() {
        return cacheEnabled;
    }

    @Override
    final public void onItemClick(Context context, FeedData data) {
        Bundle bundle = new Bundle();
        try {
            onInsertBundle(context, data, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marking runs even when the hook throws.
        markInserted(data);
    }

    private void markInserted(FeedData data) {
        isAccepted(data);
        data.setInserted(true);
    }

    protected void isAccepted(FeedData data) {
    }

    @Override
    final public void onItemClickWithView(Context context, FeedData data, View view) {
        Bundle bundle = new Bundle();
        try {
            bundle.putString("id", data.getId());
            bundle.putString("url", data.getUrl());
            bundle.putString("dpUrl", data.getDpUrl());
            bundle.putString("title", data.getTitle());
            boolean cont = true;
            OnHandleListener listener = config.getHandleListener();
            if (listener != null) {
                // A listener that returns true from onOpen takes over the open, so the subclass
                // hook and strategy.open are skipped. The item is still marked opened and
                // reported.
                cont = !listener.onOpen(bundle);
            }
            if (cont) {
                // Items from cache skip the subclass hook but are still opened.
                if (!data.isFromCache()) {
                    onClickBundle(context, data, view, bundle);
                }
                strategy.open(context, data, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        markOpened(data);
    }

    private void markOpened(FeedData data) {
        isVisible(data);
        data.setOpened(true);
    }

    /**
     * An override here replaces the default click report; reportOpen gets a null url from this
     * path.
     */
    protected void isVisible(FeedData data) {
        reportOpen(data, null);
    }

    protected void reportOpen(FeedData data, String url) {
        String adid = data.getSourceId();
        // sourceId为空时使用id
        if (adid == null)
            adid = data.getId();
        EventTracker.getInstance().reportAdClick(getChannel(), getType(), data.getSource2(), url, adid, data.getAdType());
    }

    protected void reportDownloadCancel(FeedData data, String message) {
        // The message goes out as the event's params, while the other download and install reports
        // send none.
        reportEvent(data, EventTracker.AdDownloadStatus.DOWNLOAD_CANCEL, message);
    }

    protected void reportDownloadStart(FeedData data) {
        reportEvent(data, EventTracker.AdDownloadStatus.DOWNLOAD_START, null);
    }

    protected void reportDownloadFinished(FeedData data) {
        reportEvent(data, EventTracker.AdDownloadStatus.DOWNLOAD_FINISHED, null);
    }

    protected void reportInstallStart(FeedData data) {
        reportEvent(data, EventTracker.AdDownloadStatus.INSTALL_START, null);
    }

    protected void reportInstallFinished(FeedData data) {
        reportEvent(data, EventTracker.AdDownloadStatus.INSTALL_FINISHED, null);
    }

    private void reportEvent(FeedData data, EventTracker.AdDownloadStatus status, String params) {
        String adid = data.getSourceId();
        if (adid == null)
            adid = data.getId();
        EventTracker.getInstance().reportAdDownload(getChannel(), getType(), data.getSource2(), adid, status, params);
    }

    @Override
    final public void onItemExposure(Context context, FeedData data, View view, int index) {
        Bundle bundle = new Bundle();
        try {
            bundle.putString("id", data.getId());
            bundle.putString("url", data.getUrl());
            bundle.putString("dpUrl", data.getDpUrl());
            boolean cont = true;
            OnHandleListener listener = config.getHandleListener();
            if (listener != null) {
                // A true onShow consumes the event, and cached items skip the hook. Either way the
                // item is still marked showed.
                cont = !listener.onShow(bundle);
            }
            if (cont) {
                if (!data.isFromCache()) {
                    onShowBundle(context, data, view, index, bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        markShowed(data);
    }

    private void markShowed(FeedData data) {
        // The show is reported on each call, whether or not the item was showed before.
        reportShow(data);
        data.setShowed(true);
    }

    protected void reportShow(FeedData data) {
        String adid = data.getSourceId();
        if (adid == null)
            adid = data.getId();
        EventTracker.getInstance().reportAdShow(getChannel(), getType(), data.getSource2(), adid, data.getAdType());
    }

    @Override
    final public void onAdClick(Context context, FeedData data) {
        // Only a close event is reported; no bundle, listener or subclass hook is involved.
        markDismissed(data);
    }

    private void markDismissed(FeedData data) {
        reportDismiss(data);
    }

    protected void reportDismiss(FeedData data) {
        String adid = data.getSourceId();
        if (adid == null)
            adid = data.getId();
        EventTracker.getInstance().reportAdClose(getChannel(), getType(), data.getSource2(), adid);
    }

    @Override
    final public void onAdClickWithView(Context context, FeedData data, View view) {
        Bundle bundle = new Bundle();
        try {
            // Only the subclass hook runs, and nothing is reported or marked.
            onBindBundle(context, data, view, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void prepareRequest(RequestRecord record) {
        if (record.attempts == 0) {
            EventTracker.getInstance().reportAdPreRequest(getChannel(), getType(), 0, record.pending);
        }
    }

    @Override
    protected void onResultReady(RequestRecord record, boolean cached, int responseCode) {
        // Cached with code 5 gives ORIGIN_CACHE, and cached with 0 or less gives ORIGIN_LOCAL.
        // Fresh with 12 gives ORIGIN_SERVER, fresh with 35 gives ORIGIN_NETWORK, and fresh with 20
        // stays ORIGIN_MIXED.
        int origin = EventTracker.ORIGIN_MIXED;
        if (cached) {
            origin = responseCode > 0 ? EventTracker.ORIGIN_CACHE : EventTracker.ORIGIN_LOCAL;
        }
        if (!cached) {
            if (responseCode >= 10 && responseCode < 20) {
                origin = EventTracker.ORIGIN_SERVER;
            }
            if (responseCode >= 30 && responseCode < 40) {
                origin = EventTracker.ORIGIN_NETWORK;
            }
        }
        EventTracker.getInstance().reportAdRequest(getChannel(), getType(), record.getKey(), record.getFlags(), origin);
    }

    /******************插入事件自定义拓展*************************/

    protected void onInsertBundle(Context context, FeedData data, Bundle bundle) {
    }


    /******************点击事件自定义拓展*************************/

    protected void onClickBundle(Context context, FeedData data, View view, Bundle bundle) {
    }

    /******************展示事件自定义拓展*************************/

    protected void onShowBundle(Context context, FeedData data, View view, int index, Bundle bundle) {
    }


    /******************点击广告事件自定义拓展*************************/

    protected void onBindBundle(Context context, FeedData data, View view, Bundle bundle) {
    }

}

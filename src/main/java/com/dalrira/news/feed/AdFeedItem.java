/*
 * Base for feed loaders whose items are news entries. It filters and stamps loaded items, checks
 * the network before a request, and turns clicks and exposures into open calls plus EventTracker
 * reports. A request passes through isFinished and prepareRequest and ends in onResultReady, which
 * reports the result's origin. Clicks and exposures build a Bundle and offer it to the config's
 * OnHandleListener first. Only when that listener declines do they fall back to the prepare hooks
 * and the open strategy. The item is marked opened or shown either way.
 */
package com.dalrira.news.feed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import com.dalrira.news.callback.FeedActionListener;
import com.dalrira.news.common.OnHandleListener;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.utils.NetworkUtils;

import java.util.UUID;

/**
 * 新闻信息的Model处理基类
 * @param <RawType>
 * @param <Model>
 */

public abstract class AdFeedItem<RawType, Model> extends AbstractFeedLoader<RawType, Model> implements FeedActionListener {

    @CallSuper
    @Override
    protected boolean accept(FeedData feedData) {
        // Keeps an item only if it has a non-empty URL and is not expired; because of @CallSuper,
        // subclasses overriding this must call super.
        return !TextUtils.isEmpty(feedData.getUrl()) && !feedData.isExpired();
    }

    @CallSuper
    @Override
    protected boolean isDisplayable(FeedData feedData) {
        feedData.setSource(getType());
        feedData.setOnHandleListener(this);
        // Each call stamps a fresh random id, replacing any earlier one; this id is the fallback
        // report key when the item has no source id.
        feedData.setId(UUID.randomUUID().toString());
        return true;
    }

    @Override
    protected boolean isFinished(RequestRecord record) {
        // Returns false while the network is up; otherwise it stores code 30 and a message in the
        // record and returns true.
        if (NetworkUtils.isNetworkAvailable(context)) {
            return false;
        } else {
            record.code = 30;
            record.msg = "Network unavailable";
            // 网络故障 统计
            boolean cpack = record.request.getIndex() != 1;
            // Reports only on the first attempt. The third argument is 0 for page index 1 and 1
            // for any other index, and the last argument is 1 here versus 0 in prepareRequest.
            if (record.attempts == 0) EventTracker.getInstance().reportNewsPreRequest(getChannel(), getType(),
                    cpack ? 1 : 0, 1);
        }
        return true;
    }

    @Override
    public void onItemClick(Context context, FeedData feedData) {
        // 不用,实际的点击事件在下面的onItemClickWithView里面进行.
    }

    @Override
    public final void onItemClickWithView(Context context, FeedData feedData, View view) {
        final Bundle extras = new Bundle();
        try {
            extras.putString("id", feedData.getId());
            extras.putString("url", feedData.getUrl());
            extras.putString("dpUrl", feedData.getDpUrl());
            extras.putString("title", feedData.getTitle());
            extras.putBoolean("contentAd", config.isContentAd());
            extras.putBoolean("webAd", config.isWebAd());
            OnHandleListener onHandleListener = config.getHandleListener();
            // The listener gets first refusal; if it is absent or returns false, the strategy
            // opens the item, with prepareOpen run first only for items not loaded from cache.
            boolean handled = onHandleListener != null && onHandleListener.onOpen(extras);
            if(!handled){
                if(!feedData.isFromCache()) {
                    prepareOpen(context, feedData, view, extras);
                }
                strategy.open(context, feedData, extras);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Sits outside the try, so the click is reported and the item flagged opened even when the
        // listener handled it or opening threw.
        markOpened(feedData);
    }

    private void markOpened(FeedData feedData) {
        isAccepted(feedData);
        feedData.setOpened(true);
    }

    /**
     *
     * 处理点击事件后统计上报
     * @param feedData
     */
    protected void isAccepted(FeedData feedData) {
        String reportId;
        reportId = feedData.getSourceId();
        // Prefers the source id and falls back to the UUID assigned in isDisplayable.
        if (reportId == null) {
            reportId = feedData.getId();
        }
        EventTracker.getInstance().reportNewsClick(getChannel(), getType(), reportId);

    }

    @Override
    public final void onItemExposure(Context context, FeedData feedData, View view, int position) {
        final Bundle extras = new Bundle();
        try {
            extras.putString("id", feedData.getId());
            extras.putString("url", feedData.getUrl());
            extras.putString("dpUrl", feedData.getDpUrl());
            OnHandleListener onHandleListener = config.getHandleListener();
            boolean handled = onHandleListener != null && onHandleListener.onShow(extras);
            // A handled or cached exposure skips prepareShow but is still reported and marked
            // shown below.
            if (!handled && !feedData.isFromCache()) {
                prepareShow(context, feedData, view, position, extras);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        markShowed(feedData);
    }

    private void markShowed(FeedData feedData) {
        isVisible(feedData);
        feedData.setShowed(true);
    }

    /**
     * 处理新闻曝光统计上报
     * @param feedData
     */
    protected void isVisible(FeedData feedData) {
        String reportId;
        reportId = feedData.getSourceId();
        if (reportId == null) {
            reportId = feedData.getId();
        }
        EventTracker.getInstance().reportNewsShow(getChannel(), getType(), reportId);

    }

    @Override
    public final void onAdClick(Context context, FeedData feedData) {

    }

    @Override
    public final void onAdClickWithView(Context context, FeedData feedData, View view) {

        // extras starts empty and goes only to prepareAction; any exception there is printed, not
        // rethrown.
        final Bundle extras = new Bundle();
        try {
            prepareAction(context, feedData, view, extras);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void prepareOpen(Context context, FeedData feedData, View view, Bundle extras) {

    }

    protected void prepareShow(Context context, FeedData feedData, View view, int position, Bundle extras) {

    }

    /**
     * 由onAdClickWithView调用
     * @param context
     * @param feedData
     * @param view
     * @param extras
     */
    protected void prepareAction(Context context, FeedData feedData, View view, Bundle extras) {
    }


    @Override
    protected void prepareRequest(RequestRecord record) {
        boolean cpack = record.request.getIndex() != 1;
        // Only attempt 0 reports, so retries of the same record are not counted again.
        if(record.attempts == 0) EventTracker.getInstance().reportNewsPreRequest(getChannel(), getType(),
                cpack ? 1 : 0, 0);
    }

    @Override
    protected void onResultReady(RequestRecord record, boolean accepted, int source) {


        boolean cpack = record.request.getIndex() != 1;

        // 新闻条目 统计
        int pack = EventTracker.ORIGIN_MIXED;
        if (accepted) {
            // Accepted with source 0 or below gives ORIGIN_LOCAL, and accepted with source 3 gives
            // ORIGIN_CACHE. Rejected with source 15 gives ORIGIN_SERVER, 35 gives ORIGIN_NETWORK,
            // and 25 stays ORIGIN_MIXED.
            pack = source > 0 ? EventTracker.ORIGIN_CACHE : EventTracker.ORIGIN_LOCAL;
        }
        if (!accepted) {
            if (source >= 10 && source < 20) {
                pack = EventTracker.ORIGIN_SERVER;
            }
            if (source >= 30 && source < 40) {
                pack = EventTracker.ORIGIN_NETWORK;
            }
        }

        EventTracker.getInstance().reportNewsRequest(getChannel(), getType(), cpack ? 1 : 0, record.getFlags(), pack);
    }

}

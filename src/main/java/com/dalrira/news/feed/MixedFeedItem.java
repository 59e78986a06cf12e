/*
 * Base for feed loaders whose items may be news entries, ads, or both, branching on isTypeNews and
 * isTypeAd at each step. accept drops bad news and expired ads, then isDisplayable stamps source,
 * listener and a random id. Clicks route to openNewsItem or openAdItem, which offer a Bundle to
 * the config's OnHandleListener before falling back to prepareOpen and the open strategy, then
 * report through isAccepted. Exposures report through isVisible, and ad callbacks through
 * reportAdEvent. Request checks and result reporting follow the same network, first-attempt and
 * origin rules for both item kinds.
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
 * 新闻信息和广告混合的Model处理基类
 * @param <RawType>
 * @param <Model>
 */

public abstract class MixedFeedItem<RawType, Model> extends AbstractFeedLoader<RawType, Model> implements FeedActionListener {

    @CallSuper
    @Override
    protected boolean accept(FeedData feedData) {
        // An item of neither type passes. A news item with an empty URL or past expiry is rejected
        // silently, and an expired ad is rejected and reported through reportAdExpired. An
        // unexpired ad with an empty URL passes, since the URL check applies to news only.
        boolean isNewsBad = false;          //坏新闻
        boolean isAdBad = false;            //坏广告
        if (feedData.isTypeNews()) {                    //新闻
            isNewsBad = TextUtils.isEmpty(feedData.getUrl()) || feedData.isExpired();
        }
        // Because of the !isNewsBad guard, an item typed as both news and ad that already failed
        // the news check is not also reported as an expired ad.
        if (!isNewsBad && feedData.isTypeAd() && feedData.isExpired()) {
            isAdBad = true;
            EventTracker.getInstance().reportAdExpired(getChannel(), getType(), feedData.getSource2());
        }
        return !isNewsBad && !isAdBad;
    }

    @CallSuper
    @Override
    protected boolean isDisplayable(FeedData feedData) {
        feedData.setSource(getType());
        feedData.setOnHandleListener(this);
        // A new random id on each call; it becomes the report key whenever the item has no source
        // id.
        feedData.setId(UUID.randomUUID().toString());
        return true;
    }

    @Override
    protected boolean isFinished(RequestRecord record) {
        // Returns false while the network is up; otherwise it records code 30 and a message and
        // returns true.
        if (NetworkUtils.isNetworkAvailable(context)) {
            return false;
        } else {
            record.code = 30;
            record.msg = "Network unavailable";
            // 网络故障 统计
            boolean cpack = record.request.getIndex() != 1;
            // Reported only on the first attempt, with 1 as the last argument where prepareRequest
            // passes 0; the third argument is 0 for page index 1 and 1 otherwise.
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
        // The two checks are independent: an item typed as both is opened and reported twice, and
        // an item of neither type is not opened or marked opened.
        if(feedData.isTypeNews()){
            openNewsItem(context, feedData, view);
        }

        if(feedData.isTypeAd()){
            openAdItem(context, feedData, view);
        }
    }

    private void openNewsItem(Context context, FeedData feedData, View view) {

        final Bundle extras = new Bundle();
        try {
            extras.putString("id", feedData.getId());
            extras.putString("url", feedData.getUrl());
            extras.putString("dpUrl", feedData.getDpUrl());
            extras.putString("title", feedData.getTitle());
            // Only news extras carry contentAd; openAdItem builds its Bundle without it.
            extras.putBoolean("contentAd", config.isContentAd());

            OnHandleListener onHandleListener = config.getHandleListener();
            // If the listener is absent or returns false, the item is opened here; cached items
            // skip prepareOpen but are still opened.
            boolean handled = onHandleListener != null && onHandleListener.onOpen(extras);
            if(!handled){
                if(!feedData.isFromCache()){
                    prepareOpen(context, feedData, view, extras);
                }
                strategy.open(context, feedData, extras);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Outside the try, so the click is reported and flagged even when the listener handled it
        // or opening threw.
        markOpened(feedData);
    }

    private void openAdItem(Context context, FeedData feedData, View view) {
        try {
            // Unlike openNewsItem, the Bundle is built inside the try.
            final Bundle extras = new Bundle();
            extras.putString("id", feedData.getId());
            extras.putString("url", feedData.getUrl());
            extras.putString("dpUrl", feedData.getDpUrl());
            extras.putString("title", feedData.getTitle());

            OnHandleListener onHandleListener = config.getHandleListener();
            boolean handled = onHandleListener != null && onHandleListener.onOpen(extras);
            if(!handled){
                if(!feedData.isFromCache()){
                    prepareOpen(context, feedData, view, extras);
                }
                strategy.open(context, feedData, extras);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        markOpened(feedData);
    }

    private void markOpened(FeedData feedData) {
        isAccepted(feedData);
        feedData.setOpened(true);
    }

    /**
     * 处理点击事件后统计上报
     * @param feedData
     */
    protected void isAccepted(FeedData feedData) {
        if (feedData.isTypeNews()) {
            String reportId;
            reportId = feedData.getSourceId();
            if (reportId == null) {
                reportId = feedData.getId();
            }
            EventTracker.getInstance().reportNewsClick(getChannel(), getType(), reportId);
        }

        if(feedData.isTypeAd()){
            String reportId;
            reportId = feedData.getSourceId();
            if(reportId == null){
                reportId = feedData.getId();
            }
            // Ad clicks also send the item's getSource2 value and ad type, with null as the fourth
            // argument.
            EventTracker.getInstance().reportAdClick(getChannel(), getType(), feedData.getSource2(), null, reportId, feedData.getAdType());

        }

    }

    /**
     * Not final here, so a subclass may replace exposure handling, including the markShowed call,
     * unless it calls super.
     */
    @Override
    public void onItemExposure(Context context, FeedData feedData, View view, int position) {
        final Bundle extras = new Bundle();
        try {
            extras.putString("id", feedData.getId());
            extras.putString("url", feedData.getUrl());
            extras.putString("dpUrl", feedData.getDpUrl());
            OnHandleListener onHandleListener = config.getHandleListener();
            boolean handled = onHandleListener != null && onHandleListener.onShow(extras);
            // A handled or cached exposure skips prepareShow, yet markShowed below still reports
            // it.
            if (!handled && !feedData.isFromCache()) {
                prepareShow(context, feedData, view, position, extras);

            }
        } catch (Exception e){
            e.printStackTrace();
        }

        markShowed(feedData);
    }

    /**
     * 处理exposure标记和统计上报
     * @param feedData
     */
    private void markShowed(FeedData feedData) {
        isVisible(feedData);
        feedData.setShowed(true);
    }

    /**
     * 处理曝光统计上报
     * @param feedData
     */
    protected void isVisible(FeedData feedData) {
        if (feedData.isTypeNews()) {
            String reportId;
            reportId = feedData.getSourceId();
            if (reportId == null) {
                reportId = feedData.getId();
            }
            // News and ad branches both prefer the source id over the generated UUID; ad shows
            // also send getSource2 and the ad type.
            EventTracker.getInstance().reportNewsShow(getChannel(), getType(), reportId);
        }

        if (feedData.isTypeAd()) {
            String reportId;
            reportId = feedData.getSourceId();
            if (reportId == null) {
                reportId = feedData.getId();
            }
            EventTracker.getInstance().reportAdShow(getChannel(), getType(), feedData.getSource2(), reportId, feedData.getAdType());
        }
    }

    @Override
    public final void onAdClick(Context context, FeedData feedData) {
        // Only ads react; the report this triggers is reportAdClose, reached through
        // reportAdExposed and reportAdEvent.
        if(feedData.isTypeAd()) {
            reportAdExposed(feedData);
        }

    }

    private void reportAdExposed(FeedData feedData) {
        reportAdEvent(feedData);
    }

    /**
     * 广告事件统计上报
     * @param feedData
     */
    protected void reportAdEvent(FeedData feedData) {
        String reportId;
        // Falls back to the UUID from isDisplayable when no source id is set.
        reportId = feedData.getSourceId();
        if(reportId == null){
            reportId = feedData.getId();
        }
        EventTracker.getInstance().reportAdClose(getChannel(), getType(), feedData.getSource2(), reportId);
    }


    @Override
    public final void onAdClickWithView(Context context, FeedData feedData, View view) {

        // extras starts empty and is seen only by prepareAction; its exceptions are printed and
        // swallowed.
        final Bundle extras = new Bundle();
        try {
            prepareAction(context, feedData, view, extras);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 可以在此方法里进行自定义参数
     * @param context
     * @param feedData
     * @param view
     * @param extras
     */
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
        // Counts only attempt 0, so retries do not add pre-request reports.
        if(record.attempts == 0) EventTracker.getInstance().reportNewsPreRequest(getChannel(), getType(),
                cpack ? 1 : 0, 0);
    }

    @Override
    protected void onResultReady(RequestRecord record, boolean accepted, int source) {

        boolean cpack = record.request.getIndex() != 1;

        // 新闻条目 统计
        int pack = EventTracker.ORIGIN_MIXED;
        if (accepted) {
            // For example, accepted with source 0 gives ORIGIN_LOCAL, and accepted with 5 gives
            // ORIGIN_CACHE. Rejected with 12 gives ORIGIN_SERVER, 31 gives ORIGIN_NETWORK, and 20
            // stays ORIGIN_MIXED.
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

/*
 * Loads ads from an external ad loader library and turns each returned AdInfo into ad FeedData.
 * The loader's API object is obtained lazily from a supplier found in the factory configuration
 * and is cached once it exists; isFinished ends a request early while it still cannot be obtained.
 * sendRequest wraps the ad request in a TaskExecutor task and reports each ad to the feed callback
 * separately. convertItem builds the FeedData with images and an expiry, and the show and click
 * hooks forward those events back to the AdInfo.
 */
package com.dalrira.news.feed.res.reaper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequester;
import com.norrinix.loader.ReaperApi;
import com.dalrira.news.R;
import com.dalrira.news.common.ObjectSupplier;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.AbstractFeedLoader;
import com.dalrira.news.feed.BaseFeed;
import com.dalrira.news.feed.strategy.FeedCallback;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ParseUtils;
import com.dalrira.news.utils.TaskExecutor;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReaperAdFactory extends BaseFeed<AdInfo, Void> {
    /**
     * Read from configuration under reaper_supplier, and dropped once it has produced an instance.
     */
    private ObjectSupplier<ReaperApi> reaperSupplier;
    private ReaperApi reaperApi;

    /**
     * Checks whether the loader library's API class is on the classpath; a missing class prints
     * its stack trace and yields false.
     */
    public static boolean isReaperAvailable() {
        boolean flag = false;

        try {
            Class.forName("com.norrinix.loader.ReaperApi");
            flag = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return flag;
    }

    @Override
    public void initialize(String feedId, FactoryConfig config) {
        super.initialize(feedId, config);
        this.reaperSupplier = getConfigValue("reaper_supplier", null);
    }

    @Override
    protected void onConfigure(String feedId, FactoryConfig config) {
        super.onConfigure(feedId, config);
        // Reconfiguration replaces the supplier, but once an API is cached, getReaperApi returns
        // it without consulting the supplier.
        this.reaperSupplier = getConfigValue("reaper_supplier", null);
    }

    /**
     * Synchronized so concurrent callers share one cached instance. While the supplier returns
     * null, it is kept and asked again on the next call; an exception from it is printed and
     * leaves the result null.
     */
    private synchronized ReaperApi getReaperApi() {
        if (this.reaperApi != null) {
            return this.reaperApi;
        }
        if (this.reaperSupplier != null) {
            try {
                this.reaperApi = this.reaperSupplier.get();
                if (this.reaperApi != null) {
                    this.reaperSupplier = null;
                }
                if (this.reaperApi == null) {
                    Logger.warn("ReaperAdFactory", "holy shit! ReaperApi still not initialed", new Object[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return this.reaperApi;
    }

    public String toString() {
        return "ReaperAdFactory@" + this.hashCode();
    }

    protected boolean isFinished(AbstractFeedLoader.RequestRecord record) {
        boolean finished;
        // Without an API, the record is marked finished with code 21 and a message; the
        // pre-request event is reported only on the first attempt, when attempts is 0.
        if (this.getReaperApi() == null) {
            record.code = 21;
            record.msg = "ReaperApi not initial";
            if (record.attempts == 0) {
                EventTracker.getInstance().reportAdPreRequest(this.getChannel(), this.getType(), 2, record.pending);
            }

            finished = true;
        } else {
            finished = super.isFinished(record);
        }

        return finished;
    }

    protected void sendRequest(final AbstractFeedLoader.RequestParam<AdInfo, Void> requestParam) {
        final int size = requestParam.size;
        final FeedCallback callback = requestParam.callback;
        // Only the first mid is used; a missing or empty one fails the request at once with code
        // 0.
        final String mid = CollectionUtils.getOrNull(requestParam.mids, 0);
        if (TextUtils.isEmpty(mid)) {
            callback.onFailure(0, new IllegalStateException("Request with invalid mid"));
        } else {
            try {
                Logger.debug("ReaperAdFactory", "try to load ad for size %d", new Object[]{size});
                ReaperApi api = this.getReaperApi();
                if (api == null) {
                    Logger.error("ReaperAdFactory", "getReaperApi() = null", new Object[0]);
                    callback.onFailure(0, new IllegalStateException("ReaperApi not initial or filled"));
                } else {
                    // The loader request is wrapped in a TaskExecutor task, and results come back
                    // only through adReq.
                    TaskExecutor.post(new TaskExecutor.Task<Object>(false) {
                        @Override
                        public Object call() throws Exception {
                            AdRequester.AdRequestCallback adReq = new AdRequester.AdRequestCallback() {
                                @Override
                                public void onSuccess(String s, List<AdInfo> adInfos) {
                                    Logger.debug("ReaperAdFactory", "get AdInfo success.");
                                    boolean valid = false;
                                    // Each non-null AdInfo is sent as its own response with count
                                    // 1, so a list of three ads produces three onResponse calls;
                                    // onFailure fires only if none was sent.
                                    if (CollectionUtils.isNotEmpty(adInfos)) {
                                        Iterator iterator = adInfos.iterator();
                                        while (iterator.hasNext()) {
                                            AdInfo adInfo = (AdInfo) iterator.next();
                                            if (null != adInfo) {
                                                Logger.debug("ReaperAdFactory", "-------------adInfo: " + adInfo);
                                                callback.onResponse(1, false, adInfo, null);
                                                valid = true;
                                            }
                                        }
                                    }
                                    if (!valid) {
                                        callback.onFailure(0, new IllegalStateException("Request ad failed: no ad return."));
                                    }
                                }

                                @Override
                                public void onFailed(String s, String s1) {
                                    Logger.debug("ReaperAdFactory", "get AdInfo failed\n-------------adInfo: " + s1);
                                    // The loader's failure text is kept in the exception message.
                                    callback.onFailure(0, new IllegalStateException("Request ad failed: " + s1));
                                }
                            };
                            // Asks the requester built for this mid for the requested number of
                            // ads.
                            api.getAdRequester(mid, adReq, false).requestAd(size);
                            return null;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected FeedData convertItem(boolean b, AdInfo adInfo, Void aVoid) {
        FeedData feedData = null;

        try {
            // adName from the ad's extras fills source2 and, only while logging is enabled, an
            // origin label prefixed with reaper:.
            String adName = (String) adInfo.getExtra("adName");
            feedData = FeedData.createAdData()
                    .setTitle(adInfo.getTitle())
                    .setDescription(adInfo.getDesc())
                    .setExtraObj(adInfo)
                    .setSource2(adName)
                    .setActionTxt((String) adInfo.getExtra("btnText"))
                    .setOrigin(Logger.logEnabled ? "reaper:" + adName : null)
                    .setSourceId(adInfo.getUuid());
            String imgUrl;
            // Content type 5 carries a list of image URLs in the imgUrls extra; other types use
            // the single image URL. Empty URLs are skipped in both cases.
            if (adInfo.getContentType() == 5) {
                List<String> imgUrls = (List) adInfo.getExtra("imgUrls");
                if (CollectionUtils.isNotEmpty(imgUrls)) {
                    Iterator iterator = imgUrls.iterator();

                    while (iterator.hasNext()) {
                        imgUrl = (String) iterator.next();
                        if (!TextUtils.isEmpty(imgUrl)) {
                            feedData.addImage(new FeedData.Image(imgUrl));
                        }
                    }
                }
            } else {
                imgUrl = adInfo.getImgUrl();
                if (!TextUtils.isEmpty(imgUrl)) {
                    feedData.addImage(new FeedData.Image(imgUrl));
                }
            }

            if (TextUtils.equals("gdt", adName)) {
                feedData.setIconRes(R.drawable.news_sdk_icon_tsa_ad_logo);
            }

            // expire_time is read as seconds in Integer, Long or numeric String form and converted
            // to milliseconds, so 3600 becomes 3600000.
            long expire = 0L;
            Object expireObj = adInfo.getExtra("expire_time");
            if (expireObj instanceof Integer) {
                expire = (Integer) expireObj * 1000;
            } else if (expireObj instanceof Long) {
                expire = (Long) expireObj * 1000L;
            } else if (expireObj instanceof String) {
                expire = ParseUtils.parseLong((String) expireObj, 0L) * 1000L;
            }

            // A missing, unparseable or zero value falls back to one day, which is 86400000 ms.
            if (expire == 0L) {
                expire = TimeUnit.DAYS.toMillis(1L);
            }

            feedData.setExpire(expire);
            // An ad that isExpired reports as expired under this value is dropped by returning
            // null.
            if (feedData.isExpired()) {
                feedData = null;
            }
        } catch (Exception e) {
            Logger.debug("ReaperAdFactory", "createAdData is Exception", e);
            e.printStackTrace();
        }

        return feedData;
    }

    @Override
    protected boolean shouldCreate(boolean b, AdInfo adInfo, Void aVoid) {
        // Only a null AdInfo is rejected here; expiry is handled in convertItem.
        return adInfo != null;
    }

    @Override
    protected void onShowBundle(Context context, FeedData feedData, View view, int position, Bundle bundle) {
        super.onShowBundle(context, feedData, view, position, bundle);
        // The AdInfo stored as the extra object in convertItem receives the show event, inside a
        // TaskExecutor task.
        final AdInfo adInfo = (AdInfo) feedData.getExtraObj();
        Logger.debug("ReaperAdFactory", "onShow adInfo=%s", new Object[]{adInfo});
        if (adInfo != null) {
            TaskExecutor.post(new TaskExecutor.Task<Object>(false) {
                @Override
                public Object call() throws Exception {
                    adInfo.onAdShow(view);
                    return null;
                }
            });
        }
    }

    @Override
    protected void onClickBundle(Context context, FeedData feedData, View view, Bundle bundle) {
        super.onClickBundle(context, feedData, view, bundle);
        AdInfo adInfo = (AdInfo) feedData.getExtraObj();
        // The context is cast to Activity both for this log and for the click call, so this hook
        // needs an Activity context.
        Logger.debug("ReaperAdFactory", "onOpen context=%s,window=%s, adInfo=%s", new Object[]{context, ((Activity) context).getWindow(), adInfo});
        if (adInfo != null) {
            try {
                FeedData.TouchPoint touch = feedData.getEvent();
                // Without a recorded touch, zeros are sent for all four coordinates; otherwise the
                // down and up positions are truncated to int.
                if (touch == null) {
                    adInfo.onAdClicked((Activity) context, view, 0, 0, 0, 0);
                } else {
                    adInfo.onAdClicked((Activity) context, view, (int) touch.getDownX(), (int) touch.getDownY(), (int) touch.getUpX(), (int) touch.getUpY());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void isVisible(FeedData feedData) {
        super.isVisible(feedData);
    }

    @Override
    protected void reportShow(FeedData feedData) {
        super.reportShow(feedData);
    }
}

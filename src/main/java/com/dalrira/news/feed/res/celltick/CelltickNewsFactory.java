/*
 * Feeds news items from a paged remote content API into the shared feed machinery. initialize
 * applies remote settings before building the Retrofit service and the query parameters, because
 * both read those settings, and onConfigure refreshes them later. sendRequest pages through
 * results with an offset kept in SharedPreferences. The generic hooks shouldCreate and
 * createFeedData cast their arguments and delegate to isValidNews and toFeedData, where images and
 * an origin label are chosen. Further hooks drop items without a network URL and skip repeated
 * show or open handling.
 */
package com.dalrira.news.feed.res.celltick;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.dalrira.news.common2.BinaryStringOp;
import com.dalrira.news.common2.ValueHolder;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.AbstractFeedLoader;
import com.dalrira.news.feed.AdFeedItem;
import com.dalrira.news.feed.strategy.CacheStrategy;
import com.dalrira.news.feed.strategy.FeedCallback;
import com.dalrira.news.feed.strategy.WebviewOpenStrategy;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.utils.net.HttpClient;
import retrofit2.Call;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class CelltickNewsFactory extends AdFeedItem {
    private CelltickApi api;
    private CelltickParams params;
    /**
     * Keeps the paging offset and its timestamp between requests, under the keys offset and
     * offsetTs.
     */
    private SharedPreferences prefs;
    /**
     * Drives the random large-image choice and the random category or tag origin in toFeedData.
     */
    private Random random = new Random();

    @Override
    protected FeedData createFeedData(boolean z, Object response, int position, Object item) {
        return this.toFeedData(z, (CelltickNews) response, position, (CelltickNews.News) item);
    }

    @Override
    protected FeedData convertItem(boolean z, Object celltickNews, Object news) {
        return this.createNewsFeed(z, (CelltickNews) celltickNews, (CelltickNews.News) news);
    }


    @Override
    protected boolean shouldCreate(boolean z, Object celltickNews, Object news) {
        return this.isValidNews(z, (CelltickNews) celltickNews, (CelltickNews.News) news);
    }

    @Override
    public String toString() {
        return "CelltickNewsFactory@" + this.hashCode();
    }

    @Override
    public void initialize(String feedId, FactoryConfig config) {
        super.initialize(feedId, config);
        // Settings must be applied first: the service below binds to baseUrl, and CelltickParams
        // reads the publisher id and key when it is constructed.
        this.applyCelltickConfig();
        this.setCache(CacheStrategy.create(this.context, feedId));
        this.setStrategy(WebviewOpenStrategy.create());
        this.api = this.getStore().createService(CelltickApi.class, CelltickConfig.baseUrl);
        this.params = new CelltickParams(this.context);
        this.prefs = this.context.getSharedPreferences(CelltickConfig.prefsName, 0);
    }

    @Override
    protected void onConfigure(String feedId, FactoryConfig config) {
        super.onConfigure(feedId, config);
        String oldBaseUrl = CelltickConfig.baseUrl;
        this.applyCelltickConfig();
        // The service is tied to its base URL, so it is rebuilt only when a new configuration
        // changes that URL; the base params are refilled afterwards so a new key or publisher id
        // takes effect.
        if (!TextUtils.equals(oldBaseUrl, CelltickConfig.baseUrl)) {
            this.api = this.getStore().createService(CelltickApi.class, CelltickConfig.baseUrl);
        }

        this.params.fillBaseParams();
    }

    private void applyCelltickConfig() {
        // Adapts the factory's getConfigValue lookup to the BinaryStringOp the config class
        // expects; each result is cast to String.
        CelltickConfig.applyRemoteConfig(new BinaryStringOp() {
            @Override
            public String combine(String key, String def) {
                return (String) CelltickNewsFactory.this.getConfigValue(key, def);
            }
        });
    }

    @Override
    protected void sendRequest(AbstractFeedLoader.RequestParam celltickNews) {
        int limit = celltickNews.size;
        // The holder carries the offset read here into the request and lets the callback update
        // that same value.
        final ValueHolder offset = (new ValueHolder()).setValue(this.prefs.getInt("offset", 0));
        // Start paging from the beginning again once the saved offset is older than the reset interval
        if (Math.abs(TimeUtils.elapsedSince(this.prefs.getLong("offsetTs", 0L))) >= TimeUnit.SECONDS.toMillis(CelltickConfig.resetIntervalSeconds)) {
            // A reset also stamps the current time, so the next interval counts from here;
            // Math.abs makes a timestamp in the future count the same way.
            this.saveOffset(offset, 0, System.currentTimeMillis());
        }

        final FeedCallback callback = celltickNews.callback;
        HashMap<String, String> map = new HashMap<>();
        // Thumbnails are requested at 60% of 280 by 150 dp in pixels, with quality 100; for
        // example, if 280 dp converts to 840 px, the width is 504.
        Call call = this.api.fetchNews(CelltickConfig.contentPath, this.params.buildQueryParams(), map, limit, offset.getValue(), (int) (DeviceUtils.dpToPx(280) * 0.6), (int) (DeviceUtils.dpToPx(150) * 0.6), 100);
        this.getStore().enqueue(call, new HttpClient.ResultCallback<CelltickNews>() {
            @Override
            public void onSuccess(CelltickNews news) {
                List<CelltickNews.News> content = news == null ? null : news.getContent();
                int size = CollectionUtils.size(content);
                // An empty or missing page restarts paging at offset 0 for the next request;
                // otherwise the offset advances by the item count, so offset 40 plus 10 items
                // saves 50. Each save also refreshes offsetTs.
                if (size == 0) {
                    CelltickNewsFactory.this.saveOffset(offset, 0, System.currentTimeMillis());
                } else {
                    CelltickNewsFactory.this.saveOffset(offset, offset.getValue() + size, System.currentTimeMillis());
                }

                // The response is passed on even when it is empty; an error leaves the saved
                // offset untouched.
                callback.onResponse(size, true, news, content);
            }

            @Override
            public void onError(int code, Throwable error) {
                callback.onFailure(code, error);
            }
        });
    }

    /**
     * Updates the in-memory holder and persists the offset and timestamp together; apply writes
     * them to disk asynchronously.
     */
    private void saveOffset(ValueHolder offset, int value, long timestamp) {
        offset.setValue(value);
        this.prefs.edit().putInt("offset", value).putLong("offsetTs", timestamp).apply();
    }

    /**
     * An item is usable only when both the page and the item exist and the item has a non-empty
     * URL.
     */
    protected boolean isValidNews(boolean z, CelltickNews celltickNews, CelltickNews.News news) {
        return celltickNews != null && news != null && !TextUtils.isEmpty(news.getUrl());
    }

    protected FeedData createNewsFeed(boolean z, CelltickNews celltickNews, CelltickNews.News news) {
        FeedData feedData = null;
        return feedData;
    }

    /**
     * Starts from the title, summary and URL, and keeps the raw item as the extra object.
     */
    protected FeedData toFeedData(boolean z, CelltickNews celltickNews, int position, CelltickNews.News news) {
        FeedData feedData = FeedData.createNewsData().setDescription(news.getSummary()).setTitle(news.getTitle()).setUrl(news.getUrl()).setExtraObj(news);
        CelltickNews.News.Image images = news.getImages();
        if (images != null) {
            CelltickNews.News.Image.Thumbnail thumbnail = images.getMainImageThumbnail();
            if (thumbnail != null) {
                FeedData.Image image = (new FeedData.Image(thumbnail.getUrl())).setHeight(thumbnail.getHeight()).setWidth(thumbnail.getWidth()).setSize(0);
                // At position 2 or less, an image at least 500 px wide gets size 1 when
                // nextInt(10) lands on 5 to 9, which is half the time; every other image stays at
                // size 0.
                if (position <= 2 && image.getWidth() >= 500 && this.random.nextInt(10) >= 5) {
                    image.setSize(1);
                }

                feedData.addImage(image);
                // The thumbnail credits become the origin; if they are empty, the fallbacks below
                // apply.
                feedData.setOrigin(thumbnail.getCredits());
            }

            // Additional images follow the thumbnail in order, skipping null entries and using the
            // same size rule.
            if (CollectionUtils.isNotEmpty(images.getAdditionalImages())) {
                for (CelltickNews.News.Image.Additional additional : images.getAdditionalImages()) {
                    if (additional != null) {
                        FeedData.Image image = (new FeedData.Image(additional.getUrl())).setHeight(additional.getHeight()).setWidth(additional.getWidth()).setSize(0);
                        if (position <= 2 && image.getWidth() >= 500 && this.random.nextInt(10) >= 5) {
                            image.setSize(1);
                        }
                        feedData.addImage(image);
                    }
                }
            }
        }

        // While the origin is still empty, it falls back first to a randomly chosen category and
        // then to a random tag.
        if (TextUtils.isEmpty(feedData.getOrigin())) {
            List<String> cats = news.getCats();
            if (cats != null && !cats.isEmpty()) {
                feedData.setOrigin(cats.get(this.random.nextInt(cats.size())));
            }
        }

        if (TextUtils.isEmpty(feedData.getOrigin())) {
            List<String> tags = news.getTags();
            if (tags != null && !tags.isEmpty()) {
                feedData.setOrigin(tags.get(this.random.nextInt(tags.size())));
            }
        }

        return feedData;
    }

    @Override
    protected boolean isDisplayable(FeedData feedData) {
        return super.isDisplayable(feedData);
    }

    @Override
    protected boolean accept(FeedData feedData) {
        // An item whose URL is not http or https is rejected before the base check runs.
        return !URLUtil.isNetworkUrl(feedData.getUrl()) ? false : super.accept(feedData);
    }

    @Override
    protected void prepareShow(Context context, FeedData feedData, View view, int index, Bundle extra) {
        super.prepareShow(context, feedData, view, index, extra);
    }

    @Override
    protected void isVisible(FeedData feedData) {
        // The base visibility handling runs only for items not yet marked shown.
        if (!feedData.isShowed()) {
            super.isVisible(feedData);
        }

    }

    @Override
    protected void isAccepted(FeedData feedData) {
        // Likewise, the base handling runs only for items not yet marked opened.
        if (!feedData.isOpened()) {
            super.isAccepted(feedData);
        }

    }
}

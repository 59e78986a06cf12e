/*
 * Feed source that requests news documents from a remote API and turns each one into a FeedData
 * entry. initialize and onConfigure first copy the settings into the static MobitechConfig fields
 * and only then build the Retrofit service, so the service uses the configured URL. sendRequest
 * passes the response and its document list to the loader callback. The base class then calls
 * shouldCreate and createFeedData for each document, and these cast the untyped arguments back to
 * the response types. Show and open events are forwarded only for items not yet marked, and a
 * document's visible URL is requested on its first show.
 */
package com.dalrira.news.feed.res.mobitech;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.dalrira.news.common2.BinaryStringOp;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.AbstractFeedLoader;
import com.dalrira.news.feed.AdFeedItem;
import com.dalrira.news.feed.strategy.CacheStrategy;
import com.dalrira.news.feed.strategy.FeedCallback;
import com.dalrira.news.feed.strategy.WebviewOpenStrategy;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.uid.UidKeeper;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.ParseUtils;
import com.dalrira.news.utils.net.HttpClient;
import retrofit2.Call;

import java.net.URI;
import java.util.List;
import java.util.Random;

public class MobitechNewsFactory extends AdFeedItem {

    /**
     * Set in initialize and rebuilt whenever the configured base URL changes; sendRequest needs it
     * to be set.
     */
    private MobitechApi newsApi;

    /**
     * Drives the random image size and the random tag in buildNewsFeed, so the same document can
     * render differently each time it is built.
     */
    private Random random = new Random();

    @Override
    protected FeedData createFeedData(boolean cache, Object rawResponse, int position, Object rawData) {
        return buildNewsFeed(cache, (MobitechNews) rawResponse, position, (MobitechNews.News) rawData);
    }

    @Override
    protected FeedData convertItem(boolean cache, Object rawResponse, Object rawData) {
        return convertNews(cache, (MobitechNews) rawResponse, (MobitechNews.News) rawData);
    }

    @Override
    protected boolean shouldCreate(boolean cache, Object rawResponse, Object rawData) {
        return isValidNews(cache, (MobitechNews) rawResponse, (MobitechNews.News) rawData);
    }

    @Override
    public String toString() {
        return "MobitechNewsFactory@" + hashCode();
    }

    @Override
    public void initialize(String id, final FactoryConfig config) {
        super.initialize(id, config);
        refreshConfig(); // 需要更新配置
        setCache(CacheStrategy.create(context, id));
        setStrategy(WebviewOpenStrategy.create());
        this.newsApi = getStore().createService(MobitechApi.class, MobitechConfig.baseUrl);
    }

    @Override
    protected void onConfigure(String id, final FactoryConfig config) {
        super.onConfigure(id, config);
        // The old URL is captured before refreshConfig overwrites the shared static, so the
        // service is recreated only when the URL actually changed.
        String baseUrl = MobitechConfig.baseUrl;
        refreshConfig();
        if (!TextUtils.equals(baseUrl, MobitechConfig.baseUrl)) {
            this.newsApi = getStore().createService(MobitechApi.class, MobitechConfig.baseUrl);
        }
    }

    private void refreshConfig() {
        // The config fields are static, so a refresh here changes them for every instance of this
        // class. Each key and its current value go to getConfigValue, and the returned value is
        // stored.
        MobitechConfig.applyConfig(new BinaryStringOp() {
            @Override
            public String combine(String prefix, String value) {
                return (String) getConfigValue(prefix, value);
            }
        });
    }

    @Override
    protected void sendRequest(AbstractFeedLoader.RequestParam param) {
        final int size = param.size;
        final FeedCallback callback = param.callback;
        // Sent as is_device_low. It is true when total memory is below a fixed threshold or when
        // there is no network connection.
        boolean isLowDevice = isLowMemoryDevice(context);
        // Image sizes are 60% of 280x150 dp converted to pixels. On a screen where 1 dp is 3 px,
        // that is 840*0.6=504 by 450*0.6=270.
        Call call = newsApi.getNews(MobitechConfig.apiVersion,
                MobitechConfig.appKey,
                size,
                UidKeeper.getUid(context),
                getDeviceIdentity(context),
                isLowDevice,
                (int) (DeviceUtils.dpToPx(280) * 0.6),
                (int) (DeviceUtils.dpToPx(150) * 0.6)
        );
        getStore().enqueue(call, new HttpClient.ResultCallback<MobitechNews>() {
            @Override
            public void onSuccess(MobitechNews news) {
                // A null body gives a null list, which is still passed to onResponse rather than
                // reported as a failure.
                List<MobitechNews.News> newsList = news == null ? null : news.getDocuments();
                int loadSize = CollectionUtils.size(newsList);
                callback.onResponse(loadSize, true, news, newsList);
            }

            @Override
            public void onError(int code, Throwable e) {
                callback.onFailure(code, e);
            }
        });
    }

    protected boolean isValidNews(boolean cache, MobitechNews news, MobitechNews.News n) {
        // Documents without a click URL are dropped, because that URL becomes the item's target.
        return news != null && n != null && !TextUtils.isEmpty(n.getClickUrl());
    }

    protected FeedData convertNews(boolean cache, MobitechNews news, MobitechNews.News n) {
        return null;
    }

    protected FeedData buildNewsFeed(boolean cache, MobitechNews news, int position, MobitechNews.News n) {
        FeedData data = FeedData.createNewsData()
                .setDescription(n.getDescription())
                .setTitle(n.getTitle())
                .setUrl(n.getClickUrl())
                .setExtraObj(n);
        final List<MobitechNews.News.Thumbnail> thumbnails = n.getThumbnails();
        if (CollectionUtils.isNotEmpty(thumbnails)) {
            for (MobitechNews.News.Thumbnail t : thumbnails) {
                // Width and height arrive as strings. Unparseable values fall back to 0, which
                // also forces the small size below.
                FeedData.Image image = new FeedData.Image(t.getUrl())
                        .setHeight(ParseUtils.parseInt(t.getHeight(), 0))
                        .setWidth(ParseUtils.parseInt(t.getWidth(), 0))
                        .setSize(1);
                if (image.getWidth() < 320) {
                    image.setSize(0);
                } else {
                    // nextInt(10) returns 7, 8 or 9 in 3 of 10 cases. So an image at least 320
                    // wide at position 2 or less is large about 30% of the time, and images at
                    // later positions are always small.
                    boolean isLargeImage = random.nextInt(10) >= 7 && position <= 2;
                    image.setSize(isLargeImage ? 1 : 0);
                }
                data.addImage(image);
            }
        }
        String origin = n.getAuthor();
        // The literal string "null" counts as no author, and the original URL is used instead.
        if (TextUtils.isEmpty(origin) || TextUtils.equals("null", origin)) {
            origin = n.getOriginalUrl();
        }
        if (origin != null && URLUtil.isNetworkUrl(origin)) {
            // A network URL is reduced to its host name, so only the site appears as the origin.
            origin = URI.create(origin).getHost();
        }
        origin = Options.firstNonEmpty(origin, "");
        data.setOrigin(origin);
        String tag = n.getPromotedText();
        // Without promoted text, nextInt(100) < 40 gives the tag "Hot!" in 40 of 100 cases.
        if (TextUtils.isEmpty(tag) && random.nextInt(100) < 40) {
            tag = "Hot!";
        }
        data.setTag(tag);
        if (n.isPromoted()) {
            data.setPromoteTxt("sponsored");
            // Promoted items are never cached, and their age is read from the last path segment of
            // the click URL.
            data.setSaveCache(false);
            Uri uri = Uri.parse(data.getUrl());
            final List<String> paths = uri.getPathSegments();
            if (!CollectionUtils.isEmpty(paths)) {
                final String segment = CollectionUtils.last(paths);
                if (!TextUtils.isEmpty(segment)) {
                    final String[] arr = segment.split("_");
                    // Only a segment with exactly one underscore is used. For example, "x_123"
                    // sets the create time to 123, while "a_b_c" splits into three parts and skips
                    // the expiry check.
                    if (arr.length == 2) {
                        long time = ParseUtils.parseLong(arr[1]);
                        data.setCreateTs(time); // client_time
                        data.setExpire(AlarmManager.INTERVAL_HOUR); // 一小时过期
                        if (data.isExpired()) {
                            // An expired promoted item makes this method return null instead of a
                            // FeedData.
                            data = null; // 过期了
                        }
                    }
                }
            }
        }
        return data;
    }

    @Override
    protected boolean isDisplayable(FeedData data) {
        final boolean displayable = super.isDisplayable(data);
        return displayable;
    }

    @Override
    protected boolean accept(FeedData data) {
        // URLs that are not http(s) are rejected before the base checks run.
        if (!URLUtil.isNetworkUrl(data.getUrl())) {
            return false; // only accept http(s) urls
        }
        return super.accept(data);
    }

    @Override
    protected void prepareShow(Context context, FeedData data, View adView, int visiblePercent, Bundle extra) {
        super.prepareShow(context, data, adView, visiblePercent, extra);
        // 此处可上报展示数据
        final MobitechNews.News package_ = (MobitechNews.News) data.getExtraObj(); // visible_url 需要自己上报
        if (null != package_) {
            // Only the first show of an item requests its visible URL, so repeated shows do not
            // report it again.
            if (!data.isShowed()) {
                String url = package_.getVisibleUrl();
                if (!TextUtils.isEmpty(url)) {
                    getStore().get(url);
                }
            }
        }
    }

    @Override
    protected void isAccepted(FeedData data) {
        // Forwarded only while the item is not yet marked opened.
        if (!data.isOpened()) {
            super.isAccepted(data);
        }
    }

    @Override
    protected void isVisible(FeedData data) {
        // Forwarded only while the item is not yet marked shown.
        if (!data.isShowed()) {
            super.isVisible(data);
        }
    }

    private String getDeviceIdentity(Context context) {
        // The result is the device's country code, which is sent as the "c" query parameter.
        String id = null;
        if (TextUtils.isEmpty(id)) {
            id = DeviceUtils.getCountryCode(context);
        }
        return id;
    }

    private static boolean isLowMemoryDevice(Context context) {
        // Compares DeviceUtils.totalMemory with a fixed threshold. The connectivity check is
        // evaluated in both cases because | does not short-circuit.
        return (DeviceUtils.totalMemory < 2097152L) | !NetworkUtils.isConnected(context);
    }
}

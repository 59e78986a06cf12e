/*
 * Loads news from a remote news service and turns each item into FeedData. sendRequest first asks
 * QihooParams for a cached access token; if there is none it fetches one, stores it with its
 * absolute expiry, and then calls the list endpoint. getQueue sorts the raw JSON reply into a
 * usable or failed result, and may clear the stored token. Config values go into the static
 * QihooConfig fields, and the Retrofit service is rebuilt only when the base URL changes. Opening
 * an item sends a click report in the background, using the sid and category that fillFeedData
 * copied onto the item.
 */
package com.dalrira.news.feed.res.qihoo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.URLUtil;

import com.dalrira.news.common2.BinaryStringOp;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.AbstractFeedLoader.RequestParam;
import com.dalrira.news.feed.AdFeedItem;
import com.dalrira.news.feed.strategy.CacheStrategy;
import com.dalrira.news.feed.strategy.FeedCallback;
import com.dalrira.news.feed.strategy.WebviewOpenStrategy;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.JSONConverter;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ParseUtils;
import com.dalrira.news.utils.StringUtils;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.utils.net.HttpClient;
import retrofit2.Call;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class QihooNewsFactory extends AdFeedItem {
    /**
     * Builds every request's parameters and keeps the token and session id in preferences; it is
     * created in initialize, so onConfigure and the request paths must run after that.
     */
    private QihooParams params;
    /**
     * Bound to the base URL that was current when it was created; onConfigure replaces it when
     * that URL changes.
     */
    private QihooApi api;
    /**
     * Only used to add random filler tags to items that arrive without one.
     */
    private Random random = new Random();
    @Override
    protected boolean shouldCreate(boolean batch, Object news, Object ad) {
        // The news argument is the whole response wrapper and the ad argument is one list item, so
        // an item without a wrapper or without a URL is rejected.
        return hasValidUrl(batch, (QihooNews) news, (QihooNews.News) ad);
    }

    @Override
    protected FeedData convertItem(boolean batch, Object news, Object ad) {
        return fillFeedData(batch, (QihooNews) news, (QihooNews.News) ad);
    }

    @Override
    protected String getDefaultKey() {
        return "youlike";
    }

    @Override
    public String toString() {
        return "QihooNewsFactory@" + hashCode();
    }

    @Override
    public void initialize(String configState, FactoryConfig config) {
        super.initialize(configState, config);
        // This must run before QihooParams and the service are built, because both read the static
        // QihooConfig fields.
        applyConfig();
        setCache(CacheStrategy.create(context, configState));
        setStrategy(WebviewOpenStrategy.create());
        params = new QihooParams(context);
        api = getStore().createService(QihooApi.class, QihooConfig.baseUrl, "scalars", "gson");
    }

    @Override
    protected void onConfigure(String configKey, FactoryConfig config) {
        super.onConfigure(configKey, config);
        // The old URL is captured before applyConfig overwrites it, so the service is rebuilt only
        // on a real change.
        String oldBaseUrl = QihooConfig.baseUrl;
        applyConfig();
        if (!TextUtils.equals(oldBaseUrl, QihooConfig.baseUrl)) {
            api = getStore().createService(QihooApi.class, QihooConfig.baseUrl, "scalars", "gson");
        }
        // This rereads the new QihooConfig values into the base parameters, which also starts a
        // new session id.
        params.initParams();
    }

    /**
     * Every QihooConfig key is resolved through getConfigValue, with the field's current value
     * passed along; the result is cast to String.
     */
    private void applyConfig() {
        QihooConfig.applyConfig(new BinaryStringOp() {
            @Override
            public String combine(String stringKey, String stringValue) {
                return (String) getConfigValue(stringKey, stringValue);
            }
        });
    }

    /**
     * Operation 2 maps to action "2"; every other value, including 1, maps to "1".
     */
    private String dispatchRequest(int operation) {
        if (operation == 2) return "2";
        return (operation == 1) ? "1" : "1";
    }

    @Override
    protected void sendRequest(RequestParam param) {
        loadWithToken(param);
    }

    private void loadWithToken(final RequestParam<QihooNews, QihooNews.News> param) {
        // A null or empty result means no token is usable, so one is fetched before the news
        // request.
        String token = params.getCachedToken();
        if (!TextUtils.isEmpty(token)) {
            requestNews(token, param);
        } else {
            Map<String, String> tokenParams = params.buildTokenParams();
            Call<QihooToken> call = api.fetchToken(tokenParams);
            getStore().enqueue(call, new HttpClient.ResultCallback<QihooToken>() {
                @Override
                public void onSuccess(QihooToken result) {
                    // A nonzero errno sends the reply into this callback's own onError with code
                    // 200, so the caller gets onFailure instead of a news request.
                    if (result.getErrno() == 0) {
                        QihooToken.Token token = result.getData();
                        // The expiry is stored as absolute seconds by adding the returned expires
                        // to now, e.g. 1000 + 7200 gives 8200, which getCachedToken later compares
                        // with the clock.
                        params.saveToken(token.getAccessToken(), TimeUtils.currentTimeSeconds() + token.getExpires());
                        requestNews(token.getAccessToken(), param);
                    } else {
                        // 获取token返回参数有问题；按网络错误处理
                        onError(200, new IllegalStateException("Invalid token"));
                    }
                }

                @Override
                public void onError(int errorCode, Throwable throwable) {
                    param.callback.onFailure(errorCode, throwable);
                }
            });
        }
    }

    private void requestNews(String token, final RequestParam<QihooNews, QihooNews.News> param) {
        final int size = param.size;
        // An empty type falls back to the default key, and the chosen category is later stamped
        // onto the wrapper.
        final String cat = TextUtils.isEmpty(param.type) ? getDefaultKey() : param.type;
        int operation = param.operation;
        final FeedCallback callback = param.callback;
        Map<String, String> newsParams = params.buildNewsParams(size, token, dispatchRequest(operation), cat);
        Call<String> call = api.fetchNews(newsParams);
        getStore().enqueue(call, new HttpClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // first says whether the reply is usable; second can be null even when first is
                // true, namely for errno 1218.
                Pair<Boolean, QihooNews> queue = getQueue(result);
                if (queue.first) {
                    QihooNews news = queue.second;
                    // With a null wrapper the size becomes 0, and the callback still gets a
                    // success with null news and a null list.
                    if (news != null) {
                        news.setCat(cat);
                    }
                    QihooNews.Data data = news == null ? null : news.getData();
                    List<QihooNews.News> list = data == null ? null : data.getList();
                    int actualSize = list == null ? 0 : list.size();
                    logInfo("onResponse news size= %d", actualSize);
                    callback.onResponse(actualSize, true, news, list);
                } else {
                    // Unusable replies are reported as a failure with code 200, the same as a bad
                    // token reply.
                    onError(200, new IllegalStateException("Invalid response"));
                }
            }

            @Override
            public void onError(int errorCode, Throwable throwable) {
                callback.onFailure(errorCode, throwable);
            }
        });
    }

    /**
     * Returns (usable, news): an empty body gives false; errno 1218 gives true with no news; a
     * conversion failure or nonzero errno gives false; otherwise the result is true only when data
     * and its list are both present.
     */
    private Pair<Boolean, QihooNews> getQueue(String result) {
        if (TextUtils.isEmpty(result)) {
            return new Pair<>(false, null);
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject(result);
        } catch (JSONException e) {
            // A parse failure is not fatal here: errno becomes -1 and the converter still gets the
            // raw string.
            e.printStackTrace();
        }
        int errno = obj == null ? -1 : obj.optInt("errno");
        if (errno == 1218) {
            return new Pair<>(true, null);
        }
        QihooNews news = null;
        try {
            news = JSONConverter.converter.fromJson(result, QihooNews.class);
        } catch (Exception e) {
            logError("convert resp to QihooNews error :%s", e);
        }
        if (news == null) {
            return new Pair<>(false, null);
        }
        // For the listed errno values the stored token is blanked with expiry 0, so getCachedToken
        // returns null and the next load fetches a new token.
        if (news.getErrno() != 0) {
            if (news.getErrno() == 50012 || news.getErrno() == 50020
                    || news.getErrno() == 50021 || news.getErrno() == 50910
                    || news.getErrno() == 50911) {
                // clear the cached token
                params.saveToken("", 0);
            }
            return new Pair<>(false, null);
        }
        return new Pair<>(news.getData() != null && news.getData().getList() != null, news);
    }

    protected boolean hasValidUrl(boolean batch, QihooNews wrapper, QihooNews.News news) {
        if (wrapper == null || news == null) {
            return false;
        }
        return !TextUtils.isEmpty(news.getU());
    }

    protected FeedData fillFeedData(boolean batch, QihooNews wrapper, QihooNews.News news) {
        // sid and category are copied from the wrapper onto the item because the click report
        // reads them from the item alone.
        news.setSid(wrapper.getSid());
        news.setCat(wrapper.getCat());
        FeedData data = FeedData.createNewsData()
                .setTitle(news.getT())
                .setOrigin(Logger.logEnabled ? "360:" + wrapper.getCat() + ":" + news.getF() : news.getF())
                .setUrl(news.getU())
                .setExtraObj(news);

        String imglist = news.getI();
        String[] imgs = null;
        int imgCount = 0;
        if (imglist != null) {
            // split takes a regex, so the pipe must be escaped; "a|b" gives two entries.
            imgs = imglist.split("\\|");
            imgCount = imgs.length;
        }
        String biglist = news.getBigi();
        int bigCount = 0;
        String[] bigs = null;
        if (biglist != null) {
            bigs = biglist.split("\\|");
            bigCount = bigs.length;
        }
        if (imgCount > 0) {
            for (String img :
                    imgs) {
                // Blank entries and entries that are not http or https URLs are skipped; small
                // images get size 0 and big ones get size 1.
                if (!TextUtils.isEmpty(img.trim()) && URLUtil.isNetworkUrl(img)) {
                    data.addImage(new FeedData.Image(img).setSize(0));
                }
            }
        }
        if (bigCount > 0) {
            for (String big :
                    bigs) {
                if (!TextUtils.isEmpty(big.trim()) && URLUtil.isNetworkUrl(big)) {
                    data.addImage(new FeedData.Image(big).setSize(1));
                }
            }
        }
        FeedData.ImageSet imageSet = data.getImageSet();
        // Style 0 always gives "5". Otherwise the style comes from the total image count, small
        // and big together: 0, 1, 2 and 3 give "4", "1", "2" and "6", e.g. two small images plus
        // one big give "6". With more than 3 images the style string is left as it was.
        if (news.getStyle() == 0) {
            news.setStyleStr("5");
        } else {
            switch (imageSet.getLength()) {
                case 0:
                    news.setStyleStr("4");
                    break;
                case 1:
                    news.setStyleStr("1");
                    break;
                case 2:
                    news.setStyleStr("2");
                    break;
                case 3:
                    news.setStyleStr("6");
                    break;
            }
        }
        // Items with code "g", "l" or "a" get a fixed tag; any other code leaves the tag empty for
        // the random step below.
        if (StringUtils.isNotEmpty(news.getA())) {
            switch (news.getA()) {
                case "g":
                    data.setTag("热门");
                    break;
                case "l":
                    data.setTag("推荐");
                    break;
                case "a":
                    data.setTag("推广");
                    break;
            }
        }
        // An untagged item draws 0 to 99: below 20 gives the first tag, 20 to 39 gives the second,
        // and the other 60 values leave it untagged.
        if (TextUtils.isEmpty(data.getTag())) {
            int i = random.nextInt(100);
            if (i < 20) {
                data.setTag("热门");
            }
            if (i >= 20 && i < 40) {
                data.setTag("推荐");
            }
        }
        // p is taken as seconds and scaled to milliseconds, e.g. "120" gives 120000.
        data.setTime(ParseUtils.parseLong(news.getP()) * 1000L);
        return data;
    }

    @Override
    protected void prepareOpen(Context context, FeedData data, View feedView, Bundle extra) {
        // The base class runs first; any failure in the cast or the report is only logged, so
        // opening the item goes ahead.
        super.prepareOpen(context, data, feedView, extra);
        try {
            QihooNews.News news = (QihooNews.News) data.getExtraObj();
            if (news != null) {
                reportClick(news);
            }
        } catch (Exception e) {
            logError("onOpen error %s", e);
        }
    }

    private void reportClick(final QihooNews.News news) {
        // Runs the report off the calling thread. call just delegates to report.
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            @Override
            public Object call() throws Exception {
                return report();
            }

            public Void report() throws Exception {
                // The item's category was set in fillFeedData; the channel comes from the factory
                // config.
                Map<String, String> newsParams = params.buildReportParams(news.getCat(), config.getChannel(), news);
                Call<String> call = api.fetchUrl(QihooConfig.reportUrl, newsParams);
                // The result is only logged, and the task itself returns null right after
                // enqueuing.
                getStore().enqueue(call, new HttpClient.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        logInfo("reportClick success :%s", result);
                    }

                    @Override
                    public void onError(int errorCode, Throwable throwable) {
                        logError("reportClick error :%s", throwable);
                    }
                });
                return null;
            }
        });
    }

    @Override
    protected void isAccepted(FeedData data) {
        // Only the first accept of an item is passed on while it is not yet marked opened.
        if (!data.isOpened()) {
            super.isAccepted(data);
        }
    }

    @Override
    protected void isVisible(FeedData data) {
        // Only the first visibility of an item is passed on while it is not yet marked shown.
        if (!data.isShowed()) {
            super.isVisible(data);
        }
    }

    private static void logInfo(String msg, Object... args) {
        Logger.debug("QihooNewsFactory", msg, args);
    }

    private static void logError(String msg, Object... args) {
        Logger.error("QihooNewsFactory", msg, args);
    }
}

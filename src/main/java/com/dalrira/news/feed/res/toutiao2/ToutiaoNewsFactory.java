/*
 * A feed source that loads news from the service and turns each item into FeedData. A request runs
 * sendRequest, then fetchKey, then KeyManager.getKey, then requestNews, which picks the category
 * and page, adds that category's session keys and posts through NewsApi. A response updates the
 * shared PageNumTracker and the session keys before its items reach the feed callback. A
 * successful response with no items clears the cached key and runs the whole chain again, up to
 * three attempts. initialize must run before any request, because it builds the API, key manager
 * and request params.
 */
package com.dalrira.news.feed.res.toutiao2;

import android.text.TextUtils;

import com.dalrira.news.common2.BinaryStringOp;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.AdFeedItem;
import com.dalrira.news.feed.strategy.CacheStrategy;
import com.dalrira.news.feed.strategy.FeedCallback;
import com.dalrira.news.feed.strategy.WebviewOpenStrategy;
import com.dalrira.news.feed.AbstractFeedLoader.RequestParam;
import com.dalrira.news.feed.res.toutiao2.ToutiaoNews.News;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.net.HttpClient;
import com.dalrira.news.utils.net.LocationUtil;
import retrofit2.Call;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToutiaoNewsFactory extends AdFeedItem<ToutiaoNews, News> {
    /**
     * Static, so all instances share it and each initialize assigns it again; getCurrentPage reads
     * it.
     */
    private static PageNumTracker pageTracker;

    private NewsApi newsApi;
    private KeyManager keyManager;
    private RequestParams requestParams;
    /**
     * Keeps startkey/newkey pairs per category so that each category's paging continues from its
     * own last response.
     */
    private SessionHelper sessionHelper = new SessionHelper();

    @Override
    public String toString() {
        return "ToutiaoNewsFactory2@" + hashCode();
    }

    @Override
    protected String getDefaultKey() {
        // The category used when a request has no type.
        return ToutiaoConfig.defaultType;
    }

    @Override
    public void initialize(String channel, FactoryConfig config) {
        super.initialize(channel, config);
        setStrategy(WebviewOpenStrategy.create());
        // Runs before createService below, so the service uses the base URL from remote config.
        initConfig();
        setCache(CacheStrategy.create(context, channel));

        requestParams = new RequestParams(context);
        newsApi = getStore().createService(NewsApi.class, ToutiaoConfig.baseUrl, "scalars", "gson");
        keyManager = new KeyManager(newsApi, context, getStore());
        pageTracker = PageNumTracker.getInstance();
    }

    @Override
    protected void onConfigure(String channel, FactoryConfig config) {
        super.onConfigure(channel, config);
        // Saves the old base URL so the service and key manager are rebuilt only when
        // reconfiguration changes it; a new KeyManager reads the same preferences file, so the
        // cached key carries over.
        String baseUrl = ToutiaoConfig.baseUrl;
        initConfig();
        if (!TextUtils.equals(baseUrl, ToutiaoConfig.baseUrl)) {
            newsApi = getStore().createService(NewsApi.class, ToutiaoConfig.baseUrl, "scalars", "gson");
            keyManager = new KeyManager(newsApi, context, getStore());
        }
        requestParams.addDeviceParams();
    }

    private void initConfig() {
        ToutiaoConfig.loadRemoteConfig(new BinaryStringOp() {
            @Override
            public String combine(String name, String defVal) {
                // QID and TYPE_ID fall back first to the names toutiao_qid and toutiao_typeid,
                // then to the current value; other names use their own entry or the current value.
                if (TextUtils.equals("QID", name) && getConfigValue(name, (Object) null) == null) {
                    return (String) getConfigValue("toutiao_qid", defVal);
                }
                if (TextUtils.equals("TYPE_ID", name) && getConfigValue(name, (Object) null) == null) {
                    return (String) getConfigValue("toutiao_typeid", defVal);
                }
                return (String) getConfigValue(name, defVal);
            }
        });
    }

    @Override
    protected void sendRequest(final RequestParam<ToutiaoNews, News> pm) {
        fetchKey(pm);
    }

    private void fetchKey(final RequestParam<ToutiaoNews, News> pm) {
        keyManager.getKey(new KeyManager.KeyCallback<String>() {
            @Override
            public void onSuccess(String data) {
                requestNews(data, pm);
            }

            @Override
            public void onFailure(int code, String msg) {
                pm.callback.onFailure(code, new IllegalStateException("Try get key failed"));
            }
        });
    }

    private void requestNews(String key, final RequestParam<ToutiaoNews, News> param) {
        // Counts passes through requestNews for this param, key-refresh retries included;
        // onSuccess stops retrying at 3.
        param.tryCount++;

        final String cat = TextUtils.isEmpty(param.type) ? getDefaultKey() : param.type;
        int operation = param.operation;

        final FeedCallback<ToutiaoNews, News> callback = param.callback;
        boolean reset = param.reset;
        // A reset clears the category's page state, its session keys and its queued items, then
        // the request starts at page 1 going forward.
        if(reset) {
            getQueue(cat);
            reset = true;
            logDebug("reset !!!");
        }

        int pageNum;
        if (reset) {
            pageNum = 1;
            operation = 2;
        } else {
            // Without a reset, the page comes from the tracker: positive when going forward,
            // negative when going backward.
            pageNum = pageTracker.getPageNum(cat, operation);
        }
        SessionHelper.Session session =sessionHelper.getSession2(cat);
        double[] location = LocationUtil.getLocation(context);
        // idx is pageNum times size, so page 3 with size 10 sends idx 30; location[1] and
        // location[2] are sent as lat and lng.
        Call<ToutiaoNews> call = newsApi.fetchNews(requestParams.getParams(), key, cat,
                session.startKey, session.newKey, pageNum, pageNum * param.size,
                location[1], location[2], config.getChannel(), param.size);

        // The report is wrapped so that an error in analytics cannot stop the request from being
        // sent.
        try {
            EventTracker.getInstance().reportToutiaoPre(getChannel(), operation);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final String finalCat = cat;
        // This captures operation after any reset, which may have forced it to 2.
        final int finalOperation = operation;
        getStore().enqueue(call, new HttpClient.ResultCallback<ToutiaoNews>() {
            @Override
            public void onSuccess(ToutiaoNews data) {
                data.setCat(finalCat);
                int stat = data.getStat();
                List<News> list = data.getData();
                int size = list == null ? 0 : list.size();
                // Status 0 with no items is handled as a stale key: the cached key is cleared and
                // the chain runs again. With tryCount at 1 and then 2 it retries, and the third
                // empty response goes to onError.
                if (stat == 0) {
                    if (size == 0) {
                        if (param.tryCount >= 3) {
                            onError(200, new IllegalStateException("Load news failed with retry count 3"));
                            return;
                        }
                        keyManager.clearKey();
                        fetchKey(param);
                        return;
                    }
                } else if (stat == 1) {
                    // Only status 1 moves the page forward or back; other statuses leave it
                    // unchanged, so the next request asks for the same page number.
                    pageTracker.updatePageNum(finalCat, finalOperation);
                }

                String endkey = data.getEndkey();
                String newkey = data.getNewkey();
                // The response's end key and new key become startkey and newkey for the category's
                // next request; null values overwrite the old ones.
                sessionHelper.updateSession(finalCat, endkey, newkey);

                // Every response except status 0 with no items reaches the callback, including a
                // null list with any other status, which is reported as size 0.
                callback.onResponse(size, true, data, list);
                try {
                    EventTracker.getInstance().reportToutiaoRequest(getChannel(), finalOperation, 1);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, Throwable e) {
                // Network and retry-limit failures go to the caller without another attempt here.
                callback.onFailure(code, e);
                try {
                    EventTracker.getInstance().reportToutiaoRequest(getChannel(), finalOperation, 0);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets the category instead of reading a queue; any exception is printed so the request
     * still goes ahead.
     */
    private void getQueue(String cat) {
        try {
            pageTracker.getPageState(cat).reset();
            sessionHelper.getSession2(cat).clear();
            clearQueue(cat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected FeedData convertItem(boolean cached, ToutiaoNews rst, News news) {
        FeedData result = FeedData.createNewsData()
                .setTitle(news.getTopic())
                .setOrigin(Logger.logEnabled ? "toutiao2:" + rst.getCat() + ":" + news.getSource() : news.getSource())
                .setUrl(news.getUrl());

        if (result.getUrl() == null) {
            result = null;
        } else {
            boolean largePic = news.getBigpic() == 1;
            if (largePic) {
                if (CollectionUtils.isNotEmpty(news.getLbimg())) {
                    News.Image image = news.getLbimg().get(0);
                    result.addImage(new FeedData.Image(image.getSrc())
                            .setHeight(image.getHeight())
                            .setWidth(image.getWidth())
                            .setSize(1));
                }
            } else {
                if (CollectionUtils.isNotEmpty(news.getMiniimg())) {
                    for (News.Image image : news.getMiniimg()) {
                        result.addImage(new FeedData.Image(image.getSrc())
                                .setHeight(image.getHeight())
                                .setWidth(image.getWidth())
                                .setSize(0));
                    }
                }
            }
            if (news.getHotnews() == 1) {
                result.setTag("热点");
            }
            if (news.getIsrecom() == 1) {
                result.setTag("推荐");
            }
            // The 1000L makes the multiplication run in long arithmetic, so large date values
            // cannot overflow int.
            result.setTime(news.getDate() * 1000L);
            if (news.getIsvideo() == 1) {
                result.setVideoNews(true);
            }
        }
        return result;
    }

    @Override
    protected boolean shouldCreate(boolean cache, ToutiaoNews response, News l) {
        // Items without a URL are dropped before convertItem runs.
        return response != null && l != null && !TextUtils.isEmpty(l.getUrl());
    }

    @Override
    protected void isAccepted(FeedData data) {
        // Passes data to the base class only while it is not yet marked opened.
        if (!data.isOpened()) {
            super.isAccepted(data);
        }
    }

    @Override
    protected void isVisible(FeedData data) {
        // Passes data to the base class only while it is not yet marked shown.
        if (!data.isShowed()) {
            super.isVisible(data);
        }
    }

    /**
     * Despite its name, this logs at warn level; logInfo logs at debug level.
     */
    private static void logDebug(String msg, Object... objects) {
        Logger.warn("ToutiaoNewsFactory2", msg, objects);
    }

    private static void logInfo(String msg, Object... objects) {
        Logger.debug("ToutiaoNewsFactory2", msg, objects);
    }

    private static class SessionHelper {
        private Map<String, Session> sessions = new HashMap<>();

        /**
         * Creates the category's session if it is missing, then replaces both keys.
         */
        void updateSession(String cat, String startKey, String newKey) {
            Session session = sessions.get(cat);
            if (session == null) {
                session = new Session();
                sessions.put(cat, session);
            }
            session.set(startKey, newKey);
            logInfo("SessionHelper updateKey(%s)=%s", cat, session);
        }

        /**
         * Never returns null: a missing session is created empty, so a category's first request
         * sends null keys.
         */
        Session getSession2(String cat) {
            Session session = sessions.get(cat);
            if (session == null) {
                session = new Session();
                sessions.put(cat, session);
            }
            logInfo("SessionHelper getSession(%s)=%s", cat, session);
            return session;
        }

        static class Session {
            String startKey;
            String newKey;

            void set(String startKey, String newKey) {
                this.startKey = startKey;
                this.newKey = newKey;
            }

            void clear() {
                startKey =null;
                newKey=null;
            }
            @Override
            public String toString() {
                return "Session{" +
                        "startKey='" + startKey + '\'' +
                        ", newKey='" + newKey + '\'' +
                        '}';
            }
        }
    }

    public static int getCurrentPage() {
        // Returns 1 until some instance has been initialized.
        return pageTracker != null ? pageTracker.getLastPageNum() : 1;
    }
}

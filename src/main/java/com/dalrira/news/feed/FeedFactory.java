/*
 * Maps source keys to loader classes, builds one loader per configured source and routes each feed
 * request to the loader for its source. configure must run first. Its first call, through init,
 * builds a fresh loader map, and later calls reconcile that map in place by destroying dropped
 * sources, re-attaching kept ones and creating new ones. The initialized and destroyed flags, read
 * and written under this object's lock, gate every request and every result, so once destroyed,
 * loader results are dropped instead of reaching callers. All loaders share one lazily created
 * HttpClient through helperProvider.
 */
package com.dalrira.news.feed;

import android.content.Context;
import android.text.TextUtils;

import com.dalrira.news.callback.LoadCallback;
import com.dalrira.news.common2.Preconditions;
import com.dalrira.news.common2.ValueProvider;
import com.dalrira.news.config.ConfigList;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.strategy.ResultCallback;
import com.dalrira.news.feed.res.ad.HolaAdFactory;
import com.dalrira.news.feed.res.celltick.CelltickNewsFactory;
import com.dalrira.news.feed.res.mobitech.MobitechNewsFactory;
import com.dalrira.news.feed.res.pangolin.PangolinNewsFactory;
import com.dalrira.news.feed.res.qihoo.QihooNewsFactory;
import com.dalrira.news.feed.res.qiku.QikuOpAdsFactory;
import com.dalrira.news.feed.res.qiku.QikuOpContentFactory;
import com.dalrira.news.feed.res.reaper.ReaperAdFactory;
import com.dalrira.news.feed.res.toutiao2.ToutiaoNewsFactory;
import com.dalrira.news.feed.res.toutiaoad.ToutiaoAdFactory;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.model.NewsItem;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.net.HttpClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源内容管理类，负责管理各个资源的内容加载、管理。另外，资源内容管理类也负责对各个资源进行初始化和销毁。
 * <p>
 * FeedFactory与AbstractFeedLoader之间的接口是异步回调形式。
 *
 */
public class FeedFactory {
    private static final String TAG = "FeedFactory";

    /**
     * Both flags are read and written under this object's lock, so request threads and lifecycle
     * calls see a consistent state.
     */
    private boolean initialized = false, destroyed = false;
    /**
     * init replaces this map as a whole and updateConfig changes it in place, while start, stop,
     * returnFeeds and destroyFactories work on copies.
     */
    private ConcurrentHashMap<String, AbstractFeedLoader> factories;

    /**
     * A single HttpClient shared by all loaders, created on first use by helperProvider.
     */
    private HttpClient helper;

    /**
     * A static registry shared by all FeedFactory instances. A loader class needs an accessible
     * no-argument constructor, because createFactory builds it with newInstance.
     */
    private static Map<String, Class<? extends AbstractFeedLoader>> factoryClasses = new HashMap<>();

    static {
        // Registers the ten built-in sources when the class loads; isSourceReady and getSourceType
        // handle the same keys.
        registerFactory("360", QihooNewsFactory.class);
        registerFactory("pangolin", PangolinNewsFactory.class);
        registerFactory("mobitech", MobitechNewsFactory.class);
        registerFactory("dftoutiao2", ToutiaoNewsFactory.class);
        registerFactory("celltick", CelltickNewsFactory.class);

        //register ads factories
        registerFactory("reaper", ReaperAdFactory.class);
        registerFactory("dftoutiao_ad", ToutiaoAdFactory.class);
        registerFactory("qiku_op", QikuOpContentFactory.class);
        registerFactory("qiku_op_ads", QikuOpAdsFactory.class);

        registerFactory("hola", HolaAdFactory.class);
    }

    public static int getSourceType(String source) {
        // Any key not listed gives 1, while "hola" gives 7 and "common" gives 2. A null source
        // throws NullPointerException from the string switch.
        int sourceType = 1;
        switch (source) {
            case "qiku_op":
                sourceType = 5;
                break;
            case "qiku_op_ads":
                sourceType = 8;
                break;
            case "common": //公共
                sourceType = 2;
                break;
            case "content": //内容
                sourceType = 3;
                break;
            case "ad": //广告
                sourceType = 6;
                break;

            case "dftoutiao_ad":
            case "reaper":
            case "hola":
                sourceType = 7;
                break;
            case "360":
            case "pangolin":
            case "mobitech":
            case "dftoutiao2":
            case "celltick":
                sourceType = 4;
                break;
        }
        return sourceType;
    }

    /**
     * Pairs a request with its caller's callback, so an asynchronous loader result can be written
     * back into the request and delivered.
     */
    private static class PendingRequest {
        private NewsItem request;
        private LoadCallback<NewsItem> callback;
    }

    /**
     * 注册资源工厂实现类
     */
    public static void registerFactory(String source, Class<? extends AbstractFeedLoader> clazz) {
        // A second registration for a source replaces the class, and only loaders created
        // afterwards use it.
        factoryClasses.put(source, clazz);
    }

    public static boolean isSourceReady(String source) {
        boolean isReady = false;
        if (TextUtils.isEmpty(source)) return isReady;
        Class<? extends AbstractFeedLoader> loaderClz = factoryClasses.get(source);
        if (null == loaderClz) return isReady;
        // Registered sources with no case below, such as ones added through registerFactory, count
        // as ready.
        isReady = true;
        switch (source) {
            case "qiku_op":
                isReady = QikuOpContentFactory.isAvailable();
                break;

            case "qiku_op_ads":
                isReady = QikuOpAdsFactory.isAvailable();
                break;

            case "hola":
                isReady = HolaAdFactory.isAdSdkAvailable();
                break;
            case "360":
                isReady = QihooNewsFactory.isAvailable();
                break;
            case "pangolin":
                isReady = PangolinNewsFactory.isAvailable();
                break;
            case "mobitech":
                isReady = MobitechNewsFactory.isAvailable();
                break;
            case "reaper":
                isReady = ReaperAdFactory.isReaperAvailable();
                break;
            case "dftoutiao_ad":
                isReady = ToutiaoAdFactory.isAvailable();
                break;
            case "dftoutiao2":
                isReady = ToutiaoNewsFactory.isAvailable();
                break;
            case "celltick":
                isReady = CelltickNewsFactory.isAvailable();
                break;

        }
        return isReady;
    }


    private ValueProvider<HttpClient> helperProvider = new ValueProvider<HttpClient>() {
        @Override
        public HttpClient get() {
            return createHelper();
        }

        // Synchronized on the provider object, so concurrent first calls from several loaders
        // still end up with one HttpClient.
        public synchronized HttpClient createHelper() {
            if (helper == null) {
                helper = new HttpClient();
            }
            return helper;
        }
    };

    public boolean hasSource(String source) {
        // False before init, since factories is still null.
        return factories != null && factories.get(source) != null;
    }

    /**
     * 根据配置信息,初始化所有资源工厂
     */
    public void configure(ConfigList configuration) {
        // The first call builds everything. Later calls reuse matching loaders. After destroy,
        // the loaders are gone, so init builds them again and clears destroyed.
        if (initialized && !destroyed) {
            updateConfig(configuration);
        } else {
            init(configuration);
        }
    }

    public void init(ConfigList configuration) {
        Logger.debug(TAG, "Init with config :%s", configuration);

        Preconditions.requireNonNull(configuration);

        Map<String, FactoryConfig> configs = configuration.getConfigs();
        Preconditions.requireNonNull(configs);

        // Loaders are built into a new map outside the lock and then published under it in one
        // step, so requests see either the old map or the complete new one. A source that fails to
        // build is logged and left out.
        ConcurrentHashMap<String, AbstractFeedLoader> factories = new ConcurrentHashMap<>();
        for (Map.Entry<String, FactoryConfig> configEntry : configs.entrySet()) {
            String source = configEntry.getKey();
            FactoryConfig config = configEntry.getValue();
            AbstractFeedLoader rf;
            try {
                rf = createFactory(source, config);
            } catch (Exception e) {
                Logger.error(TAG, "Create factory with source:%s failed:%s", source, e);
                rf = null;
            }
            if (rf != null) {
                factories.putIfAbsent(source, rf);
            }
        }

        // Loaders in the previous map get no onStop or onDestroy here.
        synchronized (this) {
            this.factories = factories;
            initialized = true;
            destroyed = false;
        }
    }

    private void updateConfig(ConfigList configuration) {

        Preconditions.requireNonNull(configuration);

        Map<String, FactoryConfig> newConfigs = configuration.getConfigs();
        Preconditions.requireNonNull(newConfigs);

        // Entries are removed from this copy as sources are matched, leaving only sources that
        // still need a loader; the caller's map is untouched.
        Map<String, FactoryConfig> localConfigs = new HashMap<>(newConfigs);

        // Example: with loaders for a and b and a new config of b and c, a is destroyed, b is
        // re-attached to its new config and c is created in the second loop.
        for (Iterator<Map.Entry<String, AbstractFeedLoader>> iterator = factories.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, AbstractFeedLoader> entry = iterator.next();
            String source = entry.getKey();
            AbstractFeedLoader factory = entry.getValue();
            if (!localConfigs.containsKey(source)) {
                try {
                    // The entry is removed before onStop and onDestroy, so it leaves the map even
                    // if either of them throws.
                    iterator.remove();
                    factory.onStop();
                    factory.onDestroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                continue;
            }
            FactoryConfig localConfig = localConfigs.get(source);
            try {
                factory.attach(source, localConfig);
                // Removed only after attach succeeds; otherwise the second loop also tries this
                // source, and putIfAbsent keeps the loader already mapped.
                localConfigs.remove(source);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        for (Map.Entry<String, FactoryConfig> configEntry : localConfigs.entrySet()) {
            String source = configEntry.getKey();
            FactoryConfig config = configEntry.getValue();
            AbstractFeedLoader rf;
            try {
                rf = createFactory(source, config);
            } catch (Exception e) {
                Logger.error(TAG, "Create factory with source:%s failed:%s", source, e);
                rf = null;
            }
            if (rf != null) {
                synchronized (this) {
                    factories.putIfAbsent(source, rf);
                }
            }
        }
    }


    private AbstractFeedLoader createFactory(String source, FactoryConfig config) {
        // Returns null for an empty source, a null config, a config without a Context, an
        // unregistered source or a failed newInstance, and callers then skip the source.
        if (TextUtils.isEmpty(source)) {
            Logger.warn(TAG, "Try create factory failed with empty source");
            return null;
        }

        if (config == null) {
            Logger.warn(TAG, "Try create factory failed with null config");
            return null;
        }

        Context context = config.getContext();
        if (context == null) {
            Logger.warn(TAG, "Try create factory failed with null context in config");
            return null;
        }

        Class<? extends AbstractFeedLoader> clazz = factoryClasses.get(source);
        AbstractFeedLoader rf = null;
        if (clazz != null) {
            try {
                rf = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (rf != null) {
            // The shared HttpClient provider is set before initialize runs, so it is already in
            // place during initialization.
            rf.setStore(helperProvider);
            rf.initialize(source, config);
        }

        return rf;
    }

    public void requestFeeds(NewsItem request, LoadCallback<NewsItem> callback) {
        Logger.debug(TAG, "requestFeeds request=%s", request);
        Preconditions.requireNonNull(request, "Invalid request: Null request event");
        Preconditions.requireNonNull(callback, "Invalid request: Null request listener");

        PendingRequest pending = new PendingRequest();
        pending.callback = callback;
        pending.request = request;
        ConcurrentHashMap<String, AbstractFeedLoader> factories;
        boolean ready;
        // State and map are read together under the lock and then used outside it. A later destroy
        // only affects this request once its result comes back.
        synchronized (this) {
            ready = initialized && !destroyed;
            factories = this.factories;
        }
        if (!ready) {
            // notifyFailure would drop this rejection by the same state check, so the callback is
            // told directly, outside the lock.
            callback.onFailure(1, "Invalid request: Not initial or destroyed");
            return;
        }

        String source = request.getSource();

        // Every validation failure in this method reports code 1.
        if (TextUtils.isEmpty(source)) {
            String message = "Invalid request:Empty source";
            notifyFailure(pending, 1, message);
            return;
        }

        AbstractFeedLoader factory = factories.get(source);
        if (null == factory) {
            String message = "Invalid request: No ResourceFactory found with source " + source;
            notifyFailure(pending, 1, message);
            return;
        }

        dispatchRequest(factory, pending);
    }

    private void dispatchRequest(AbstractFeedLoader factory, final PendingRequest pending) {
        // Loader results reach the caller only through notifySuccess and notifyFailure, which drop
        // them if the factory has since been destroyed.
        ResultCallback<List<FeedData>> callback = new ResultCallback<List<FeedData>>() {
            @Override
            public void onResponse(int code, List<FeedData> resources) {
                Logger.debug(TAG, "onResponse code=%d,response size=%d", code, resources == null ? null : resources.size());
                notifySuccess(pending, resources);
            }

            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                Logger.debug(TAG, "onFailure code=%d, msg=%s", code, message);
                notifyFailure(pending, code, message);
            }
        };

        // request2 is the loader entry point, and the outcome arrives only through the callback
        // above.
        factory.request2(pending.request, callback);
    }

    private void notifySuccess(PendingRequest pending, List<FeedData> resources) {
        // The state check holds the lock, but the callback runs outside it. Exceptions from the
        // callback are printed and swallowed.
        synchronized (this) {
            if (!initialized || destroyed) return;
        }
        try {
            // The result list, which may be null, is stored into the original request object, and
            // that same object is handed to the caller.
            pending.request.setFeedList(resources);
            pending.callback.onResponse(pending.request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void notifyFailure(PendingRequest pending, int code, String message) {
        synchronized (this) {
            if (!initialized || destroyed) return;
        }
        try {
            pending.callback.onFailure(code, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * receiver request is end ,so return resources
     */
    public void returnFeeds(NewsItem request) {
        Logger.debug(TAG, "returnFeeds request=%s", request);

        ConcurrentHashMap<String, AbstractFeedLoader> factories;
        synchronized (this) {
            // Returns quietly when not ready, before the null check on request.
            if (!initialized || destroyed) return;
            factories = new ConcurrentHashMap<>(this.factories);
        }

        Preconditions.requireNonNull(request, "Invalid args: Null request event");
        // A request whose source has no loader is ignored.
        AbstractFeedLoader matchedFactory = factories.get(request.getSource());
        if (matchedFactory != null) {
            matchedFactory.returnFeeds(request.getType(), request.getFeedList());
        }
    }

    public void start() {
        Logger.debug(TAG, "onStart");
        ConcurrentHashMap<String, AbstractFeedLoader> factories;
        synchronized (this) {
            if (!initialized || destroyed) {
                return;
            } else {
                // Works on a copy, so loaders are called without the lock held and one loader's
                // exception does not stop the rest.
                factories = new ConcurrentHashMap<>(this.factories);
            }
        }

        for (Map.Entry<String, AbstractFeedLoader> factoryEntry : factories.entrySet()) {
            AbstractFeedLoader factory = factoryEntry.getValue();
            try {
                factory.onStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        Logger.debug(TAG, "onStop");

        ConcurrentHashMap<String, AbstractFeedLoader> factories;
        synchronized (this) {
            // Skipped when not initialized or already destroyed, and otherwise follows the same
            // copy-and-continue pattern as start.
            if (!initialized || destroyed) {
                return;
            } else {
                factories = new ConcurrentHashMap<>(this.factories);
            }
        }

        for (Map.Entry<String, AbstractFeedLoader> factoryEntry : factories.entrySet()) {
            AbstractFeedLoader factory = factoryEntry.getValue();
            try {
                factory.onStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void destroy() {
        destroyFactories();
    }

    public void destroyFactories() {
        Logger.debug(TAG, "onDestroy");

        ConcurrentHashMap<String, AbstractFeedLoader> factories;
        synchronized (this) {
            // Setting destroyed first, under the lock, makes requestFeeds, notifySuccess and
            // notifyFailure refuse work while loaders are torn down.
            if (!initialized) {
                return;
            }
            destroyed = true;
            factories = new ConcurrentHashMap<>(this.factories);
        }

        for (Iterator<Map.Entry<String, AbstractFeedLoader>> iterator = factories.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, AbstractFeedLoader> factoryEntry = iterator.next();
            AbstractFeedLoader factory = factoryEntry.getValue();
            try {
                // A loader whose onDestroy throws is logged, and the loop goes on to the next one.
                factory.onDestroy();
                iterator.remove();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Collects the settings that drive news and ad loading. Callers fill a Builder through chained
 * setters that each return the same Builder, then build() passes it to the private constructor,
 * which copies every builder field into the new NewsRequest. The request has getters but no
 * setters. Builder(Context) fills defaults such as the providers, the empty ID lists and extras
 * map, the cache and page sizes, and the package name as ad source name, while Builder() leaves
 * each field at Java's zero value. Many settings have two or three setters writing one field, so
 * the last call wins. Lists and the extras map pass by reference, so later builder changes show in
 * requests already built.
 */
package com.dalrira.news;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.common.DefaultDialogProvider;
import com.dalrira.news.common.DefaultProgressDialogProvider;
import com.dalrira.news.common.DefaultToastProvider;
import com.dalrira.news.common.DialogProvider;
import com.dalrira.news.common.OnHandleListener;
import com.dalrira.news.common.ProgressDialogProvider;
import com.dalrira.news.common.ToastProvider;
import com.dalrira.news.utils.Preconditions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 封装了所有控制行为的类，使用 {@link Builder} 来构造一个自定义的实例
 */
@KeepSource
public class NewsRequest {

    /**
     * Mutable collector whose fields mirror NewsRequest one for one. build() may be called
     * repeatedly, and every request built shares the builder's adMids, slotIds and extras objects.
     */
    @KeepSource
    public static class Builder {

        /**
         * Filled by addAdMid, addMid and appendAdMid, or replaced by setAdMids. Only
         * Builder(Context) creates it, as an empty ArrayList, so with Builder() it is null until
         * setAdMids is called.
         */
        private List<String> adMids;
        private ToastProvider toastProvider;
        private ProgressDialogProvider progressDialogProvider;
        private DialogProvider dialogProvider;
        private Context appContext;
        private Context context;
        private String adSource;
        private String newsSource;
        /**
         * debugMode and debug (next field) are separate flags with separate setter pairs and
         * getters; setting one leaves the other unchanged, and toString prints debugMode under the
         * label debug.
         */
        private boolean debugMode;
        private boolean debug;
        private boolean autoRefreshWithoutWifi;
        private boolean loadAd;
        /**
         * Builder(Context) sets 50 × 1024 × 1024 = 52,428,800 here and 200 × 1024 × 1024 =
         * 209,715,200 for the disk size; Builder() leaves both at 0.
         */
        private long imageMemCacheSize;
        private long imageDiskCacheSize;
        private String channelName;
        private String clientIp;
        private boolean loadImageInWifiOnly;
        private boolean showTitle;
        private boolean newsCacheEnabled;
        private boolean cacheEnabled;
        /**
         * newsPageSize and newsPageSizeValue are distinct fields. Builder(Context) sets
         * newsPageSize to 200 but leaves newsPageSizeValue at 0, and toString prints
         * newsPageSizeValue under the label newsPageSize.
         */
        private int newsPageSize;
        private int pageSizeLimit;
        private int newsArea;
        private String adSourceName;
        /**
         * Two independent listener slots that no constructor fills, so both stay null unless their
         * setters are called.
         */
        private OnHandleListener onHandleListener;
        private OnHandleListener onHandleListenerSecondary;
        /**
         * Map behind putExtra and NewsRequest.getExtra; Builder(Context) creates an empty HashMap,
         * and Builder() leaves it null.
         */
        private Map<String, Object> extras;
        private int adPageSize;
        private int newsPageSizeValue;
        private boolean showPageTitle;

        private String newsSourceId;

        private String channel;

        /**
         * Builder(Context) sets -100; Builder() leaves 0.
         */
        private long refreshInterval;

        private boolean loadAdInWifi;
        private boolean autoRefresh;

        /**
         * Appended to by addSlotIds and slotIds(int...), or replaced by setSlotIds; null with
         * Builder() until setSlotIds is called.
         */
        private List<Integer> slotIds;

        private long requestTimeout;

        private boolean newsEnabled;

        /**
         * Builder(Context) sets STATE_MONITOR_1; Builder() leaves 0, which matches none of the
         * STATE_MONITOR constants.
         */
        @StateMonitorMode
        private int stateMonitorMode;

        /**
         * 0 unless setFlag is called; this value, not the -1 initializer on NewsRequest.flag, ends
         * up in the built request.
         */
        private int flag;

        private String newsMid;

        /**
         * 设置是否自动刷新
         *
         * @param autoRefreshAlias
         */
        public Builder setAutoRefresh(boolean autoRefreshAlias) {
            this.autoRefresh = autoRefreshAlias;
            return this;
        }

        /**
         * 设置是否允许WiFi下加载广告
         *
         * @param loadAdInWifiAlias
         */
        public Builder setLoadAdInWifi(boolean loadAdInWifiAlias) {
            this.loadAdInWifi = loadAdInWifiAlias;
            return this;
        }

        /**
         * 设置刷新间隔
         *
         * @param refreshIntervalAlias
         */
        public Builder setRefreshInterval(long refreshIntervalAlias) {
            this.refreshInterval = refreshIntervalAlias;
            return this;
        }

        /**
         * 设置是否显示页面标题
         *
         * @param showPageTitleAlias
         */
        public Builder setShowPageTitle(boolean showPageTitleAlias) {
            this.showPageTitle = showPageTitleAlias;
            return this;
        }

        /**
         * 设置频道
         *
         * @param channelAlias
         */
        public Builder setChannel(String channelAlias) {
            this.channel = channelAlias;
            return this;
        }

        /**
         * 设置调试开关
         *
         * @param debugAlias
         */
        public Builder setDebug(boolean debugAlias) {
            this.debug = debugAlias;
            return this;
        }

        /**
         * 每页请求的广告个数
         *
         * @param adPageSizeAlias 每页广告个数上限
         */
        public Builder setAdPageSize(int adPageSizeAlias) {
            this.adPageSize = adPageSizeAlias;
            return this;
        }

        /**
         * 设置 DialogProvider
         *
         * @param dialogProviderAlias
         */
        public Builder setDialogProvider(DialogProvider dialogProviderAlias) {
            this.dialogProvider = dialogProviderAlias;
            return this;
        }

        /**
         * 设置是否打开缓存，默认为true
         *
         * @param cacheEnabledAlias
         */
        public Builder setCacheEnabled(boolean cacheEnabledAlias) {
            // The true default comes only from Builder(Context); Builder() starts with false.
            this.cacheEnabled = cacheEnabledAlias;
            return this;
        }

        /**
         * 设置AdSourceName 默认为当前包名
         *
         * @param adSourceNameAlias
         */
        public Builder setAdSourceName(String adSourceNameAlias) {
            // Builder(Context) fills it with context.getPackageName(); with Builder() it stays
            // null unless set here or through adSourceName.
            this.adSourceName = adSourceNameAlias;
            return this;
        }

        /**
         * 设置请求的分页上限
         *
         * @param pageSizeLimitAlias
         */
        public Builder setPageSizeLimit(int pageSizeLimitAlias) {
            // Builder(Context) starts this at 1; pageSizeLimit(int) writes the same field.
            this.pageSizeLimit = pageSizeLimitAlias;
            return this;
        }

        /**
         * 新闻中心单页记录数
         *
         * @param newsPageSizeAlias 单页条目数
         */
        public Builder setNewsPageSize(int newsPageSizeAlias) {
            // Builder(Context) starts this at 200; newsPageSize(int) writes the same field, while
            // setNewsPageSizeValue writes a different one.
            this.newsPageSize = newsPageSizeAlias;
            return this;
        }

        /**
         * 添加一个广告 MID ，可以添加多个
         *
         * @param midAlias 媒体 ID
         */
        public Builder addAdMid(String midAlias) {
            // TextUtils.isEmpty skips null and "", but duplicates are kept: addAdMid("a"),
            // addAdMid(""), addAdMid("a") leaves [a, a]. Requires adMids to be non-null, which
            // holds after Builder(Context) or setAdMids.
            if (!TextUtils.isEmpty(midAlias))
                adMids.add(midAlias);
            return this;
        }

        /**
         * 是否显示新闻标题
         *
         * @param showTitleAlias 显示 true
         */
        public Builder setShowTitle(boolean showTitleAlias) {
            this.showTitle = showTitleAlias;
            return this;
        }

        /**
         * 仅在 WiFi 下显示图片
         *
         * @param loadImageInWifiOnlyAlias 是 true
         */
        public Builder setLoadImageInWifiOnly(boolean loadImageInWifiOnlyAlias) {
            this.loadImageInWifiOnly = loadImageInWifiOnlyAlias;
            return this;
        }

        /**
         * 设置 client 的 IP
         *
         * @param clientIpAlias 本机 IP
         */
        public Builder setClientIp(String clientIpAlias) {
            this.clientIp = clientIpAlias;
            return this;
        }

        /**
         * 设置渠道名称
         *
         * @param channelNameAlias 频道号
         */
        public Builder setChannelName(String channelNameAlias) {
            // The value goes through Preconditions.requireNonNull before it is stored;
            // channelName(String) stores its argument without this call.
            Preconditions.requireNonNull(channelNameAlias, new Object[0]);
            this.channelName = channelNameAlias;
            return this;
        }

        /**
         * 设置 Toast 的提示方式
         *
         * @param toastProviderAlias
         */
        public Builder setToastProvider(ToastProvider toastProviderAlias) {
            this.toastProvider = toastProviderAlias;
            return this;
        }

        /**
         * 设置加载时的提示样式
         *
         * @param progressDialogProviderAlias
         */
        public Builder setProgressDialogProvider(ProgressDialogProvider progressDialogProviderAlias) {
            this.progressDialogProvider = progressDialogProviderAlias;
            return this;
        }

        /**
         * 设置调试模式
         *
         * @param debugModeAlias
         */
        public Builder setDebugMode(boolean debugModeAlias) {
            this.debugMode = debugModeAlias;
            return this;
        }

        /**
         * 设置application Context
         *
         * @param appContextAlias
         */
        public Builder setAppContext(Context appContextAlias) {
            // Unlike Builder(Context), which keeps context.getApplicationContext(), this stores
            // the given Context as is after the Preconditions check; appContext(Context) skips the
            // check.
            Preconditions.requireAllNonNull(appContextAlias);
            this.appContext = appContextAlias;
            return this;
        }

        /**
         * 设置非 WiFi 下是否自动刷新新闻
         *
         * @param autoRefreshWithoutWifiAlias false 不拉取
         */
        public Builder setAutoRefreshWithoutWifi(boolean autoRefreshWithoutWifiAlias) {
            this.autoRefreshWithoutWifi = autoRefreshWithoutWifiAlias;
            return this;
        }

        /**
         * 设置广告流的源
         *
         * @param adSourceAlias 广告流的源标识
         */
        public Builder setAdSource(@AdSource String adSourceAlias) {
            // The @AdSource marker declares no members, so any string, including the null default,
            // is stored as given.
            this.adSource = adSourceAlias;
            return this;
        }

        /**
         * 设置是否加载广告
         *
         * @param loadAdAlias 是否加载广告
         */
        public Builder setLoadAd(boolean loadAdAlias) {
            // Builder(Context) starts this at true; loadAd(boolean) writes the same field.
            this.loadAd = loadAdAlias;
            return this;
        }

        /**
         * Each call makes a new NewsRequest from the current field values. Containers are shared,
         * not copied, so building twice gives two requests holding the same adMids, slotIds and
         * extras objects.
         */
        public NewsRequest build() {
            return new NewsRequest(this);
        }

        /**
         * Same behavior as addAdMid: null and empty strings are skipped, duplicates are kept, and
         * adMids must already exist.
         */
        public Builder addMid(String mid) {
            if (!TextUtils.isEmpty(mid))
                adMids.add(mid);
            return this;
        }

        /**
         * A third name for the same append as addAdMid and addMid.
         */
        public Builder appendAdMid(String mid) {
            if (!TextUtils.isEmpty(mid))
                adMids.add(mid);
            return this;
        }

        /**
         * setNewsSourceId and newsSourceId(String) write the same field; getNewsSourceId on the
         * builder reads it back.
         */
        public Builder setNewsSourceId(String newsSourceId) {
            this.newsSourceId = newsSourceId;
            return this;
        }

        /**
         * Alias of setShowTitle; whichever of the two is called last decides the value.
         */
        public Builder showTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public Builder loadImageInWifiOnly(boolean loadImageInWifiOnly) {
            this.loadImageInWifiOnly = loadImageInWifiOnly;
            return this;
        }

        /**
         * Alias of setClientIp; the string is stored without any check.
         */
        public Builder clientIp(String clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        /**
         * Unlike setChannelName, this stores the argument without the Preconditions call, so null
         * is stored as well.
         */
        public Builder channelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        /**
         * The value is copied into NewsRequest.flag by the constructor, replacing that field's -1
         * initializer.
         */
        public Builder setFlag(int flag) {
            this.flag = flag;
            return this;
        }

        public Builder setNewsMid(String newsMid) {
            this.newsMid = newsMid;
            return this;
        }

        /**
         * Alias of setToastProvider; passing null replaces the DefaultToastProvider from
         * Builder(Context) with null.
         */
        public Builder toastProvider(ToastProvider toastProvider) {
            this.toastProvider = toastProvider;
            return this;
        }

        public Builder progressDialogProvider(ProgressDialogProvider progressDialogProvider) {
            this.progressDialogProvider = progressDialogProvider;
            return this;
        }

        /**
         * dialogProvider, withDialogProvider and setDialogProvider all write one field; the
         * request returns it from getAdCache.
         */
        public Builder dialogProvider(DialogProvider dialogProvider) {
            this.dialogProvider = dialogProvider;
            return this;
        }

        public Builder withDialogProvider(DialogProvider dialogProvider) {
            this.dialogProvider = dialogProvider;
            return this;
        }

        /**
         * Alias of setDebugMode; the separate debug field is left unchanged.
         */
        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        /**
         * Stores the argument directly, with neither the Preconditions check of setAppContext nor
         * the getApplicationContext() call of Builder(Context).
         */
        public Builder appContext(Context appContext) {
            this.appContext = appContext;
            return this;
        }

        /**
         * context keeps the exact Context given, while appContext is a separate field; setContext
         * and context(Context) write only this one.
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder autoRefreshWithoutWifi(boolean autoRefreshWithoutWifi) {
            this.autoRefreshWithoutWifi = autoRefreshWithoutWifi;
            return this;
        }

        public Builder adSource(String adSource) {
            this.adSource = adSource;
            return this;
        }

        public Builder adSourceName(String adSourceName) {
            this.adSourceName = adSourceName;
            return this;
        }

        /**
         * Alias of setDebug; debugMode is left unchanged.
         */
        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder showPageTitle(boolean showPageTitle) {
            this.showPageTitle = showPageTitle;
            return this;
        }

        public Builder newsSource(String newsSource) {
            this.newsSource = newsSource;
            return this;
        }

        /**
         * Builder(Context) starts at NEWS_AREA_2; newsArea(int) writes the same field, and neither
         * checks that the value is one of the NEWS_AREA constants.
         */
        public Builder setNewsArea(@NewsArea int newsArea) {
            this.newsArea = newsArea;
            return this;
        }

        public Builder newsArea(@NewsArea int newsArea) {
            this.newsArea = newsArea;
            return this;
        }

        public Builder cacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        /**
         * Alias of setRefreshInterval; the value is stored as given, negative values included.
         */
        public Builder refreshInterval(long refreshInterval) {
            this.refreshInterval = refreshInterval;
            return this;
        }

        public Builder loadAdInWifi(boolean loadAdInWifi) {
            this.loadAdInWifi = loadAdInWifi;
            return this;
        }

        public Builder autoRefresh(boolean autoRefresh) {
            this.autoRefresh = autoRefresh;
            return this;
        }

        /**
         * Keeps the caller's list object rather than a copy, so later addSlotIds calls append into
         * the caller's list.
         */
        public Builder setSlotIds(List<Integer> slotIds) {
            this.slotIds = slotIds;
            return this;
        }

        /**
         * setRequestTimeout and requestTimeout(long) write one field; neither constructor sets it,
         * so it is 0 unless set.
         */
        public Builder setRequestTimeout(long requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder loadAd(boolean loadAd) {
            this.loadAd = loadAd;
            return this;
        }

        /**
         * setImageMemCacheSize and imageMemCacheSize(long) write one field; the disk pair works
         * the same way for imageDiskCacheSize.
         */
        public Builder setImageMemCacheSize(long imageMemCacheSize) {
            this.imageMemCacheSize = imageMemCacheSize;
            return this;
        }

        public Builder setImageDiskCacheSize(long imageDiskCacheSize) {
            this.imageDiskCacheSize = imageDiskCacheSize;
            return this;
        }

        /**
         * Separate from newsPageSize; this is the value that toString prints and that
         * NewsRequest.getNewsPageSizeValue returns.
         */
        public Builder setNewsPageSizeValue(int newsPageSizeValue) {
            this.newsPageSizeValue = newsPageSizeValue;
            return this;
        }

        /**
         * Swaps in the caller's map as is; putExtra then writes into that map, and every request
         * built afterwards shares it.
         */
        public Builder setExtras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Builder(Context) sets false; newsCacheEnabled(boolean) writes the same field, and
         * setCacheEnabled writes a different one.
         */
        public Builder setNewsCacheEnabled(boolean newsCacheEnabled) {
            this.newsCacheEnabled = newsCacheEnabled;
            return this;
        }

        /**
         * Stored as given and handed back by the request's getOnHandleListener; the secondary slot
         * below is independent.
         */
        public Builder setOnHandleListener(OnHandleListener listener) {
            this.onHandleListener = listener;
            return this;
        }

        public Builder setOnHandleListenerSecondary(OnHandleListener listener) {
            this.onHandleListenerSecondary = listener;
            return this;
        }

        public Builder newsPageSize(int newsPageSize) {
            this.newsPageSize = newsPageSize;
            return this;
        }

        public Builder adPageSize(int adPageSize) {
            this.adPageSize = adPageSize;
            return this;
        }

        public Builder pageSizeLimit(int pageSizeLimit) {
            this.pageSizeLimit = pageSizeLimit;
            return this;
        }

        public Builder setNewsSource(@NewsSource String newsSource) {
            this.newsSource = newsSource;
            return this;
        }

        public Builder imageDiskCacheSize(long imageDiskCacheSize) {
            this.imageDiskCacheSize = imageDiskCacheSize;
            return this;
        }

        public Builder imageMemCacheSize(long imageMemCacheSize) {
            this.imageMemCacheSize = imageMemCacheSize;
            return this;
        }

        public Builder extras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Writes into the current extras map, which must be non-null (Builder(Context) or
         * setExtras). An existing key is overwritten, and HashMap accepts a null key or value.
         */
        public Builder putExtra(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        /**
         * The builder getters return the builder's own references, so changing the list from
         * getAdMids() or the map from getExtras() changes what build() passes on.
         */
        public String getNewsSourceId() {
            return newsSourceId;
        }

        public Builder newsSourceId(String newsSourceId) {
            this.newsSourceId = newsSourceId;
            return this;
        }

        public List<String> getAdMids() {
            return adMids;
        }

        public String getAdSource() {
            return adSource;
        }

        public Context getAppContext() {
            return appContext;
        }

        public boolean isAutoRefreshWithoutWifi() {
            return autoRefreshWithoutWifi;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getClientIp() {
            return clientIp;
        }

        public boolean isDebugMode() {
            return debugMode;
        }

        public Map<String, Object> getExtras() {
            return extras;
        }

        public long getImageDiskCacheSize() {
            return imageDiskCacheSize;
        }

        public long getImageMemCacheSize() {
            return imageMemCacheSize;
        }

        public boolean isLoadAd() {
            return loadAd;
        }

        public boolean isLoadImageInWifiOnly() {
            return loadImageInWifiOnly;
        }

        public String getNewsSource() {
            return newsSource;
        }

        public ProgressDialogProvider getProgressDialogProvider() {
            return progressDialogProvider;
        }

        public boolean isShowTitle() {
            return showTitle;
        }

        public ToastProvider getToastProvider() {
            return toastProvider;
        }

        public int getNewsPageSizeValue() {
            return newsPageSizeValue;
        }

        /**
         * Alias of setNewsPageSizeValue.
         */
        public Builder newsPageSizeValue(int newsPageSizeValue) {
            this.newsPageSizeValue = newsPageSizeValue;
            return this;
        }

        public Builder newsCacheEnabled(boolean newsCacheEnabled) {
            this.newsCacheEnabled = newsCacheEnabled;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Stores the caller's list by reference, and later addAdMid calls append into it; after
         * passing null, the add methods need a new list first.
         */
        public Builder setAdMids(List<String> adMids) {
            this.adMids = adMids;
            return this;
        }

        /**
         * Each int is autoboxed and appended in order. An empty call adds nothing, duplicates are
         * kept, and a null array throws NullPointerException in the loop. slotIds must be non-null
         * first.
         */
        public Builder addSlotIds(int... ids) {
            for (int id : ids) {
                slotIds.add(id);
            }
            return this;
        }

        /**
         * Same append as addSlotIds under a shorter name; it adds to the list rather than
         * replacing it.
         */
        public Builder slotIds(int... ids) {
            for (int id : ids) {
                slotIds.add(id);
            }
            return this;
        }

        public Builder requestTimeout(long requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        /**
         * Builder(Context) sets true; Builder() leaves false.
         */
        public Builder setNewsEnabled(boolean newsEnabled) {
            this.newsEnabled = newsEnabled;
            return this;
        }

        /**
         * Stored without checking it against STATE_MONITOR_1, _2 or _3.
         */
        public Builder setStateMonitorMode(@StateMonitorMode int stateMonitorMode) {
            this.stateMonitorMode = stateMonitorMode;
            return this;
        }

        /**
         * Leaves every field at its Java default: containers and providers null, booleans false,
         * numbers 0. Set adMids, slotIds and extras before calling the add or put methods.
         */
        public Builder() {
        }

        /**
         * @param context 实例化当前类，context is an Activity or applicationContext or any
         *                context
         */
        public Builder(@NonNull Context context) {
            // The Preconditions call runs before getApplicationContext() below dereferences the
            // context.
            Preconditions.requireNonNull("the context can not be null", new Object[]{context});

            // appContext gets the application-wide Context, while context keeps the one passed in,
            // which may be an Activity.
            appContext = context.getApplicationContext();
            this.context = context;
            adMids = new ArrayList<>();
            toastProvider = new DefaultToastProvider();
            progressDialogProvider = new DefaultProgressDialogProvider();
            dialogProvider = new DefaultDialogProvider();
            adSource = Defaults.DEFAULT_AD_SOURCE;
            newsSource = Defaults.DEFAULT_NEWS_SOURCE;
            loadAd = true;
            // The products are computed in int and then widened to long. 52,428,800 and
            // 209,715,200 fit, but a factor of 2048 or more in place of 50 or 200 would overflow
            // int before widening.
            imageMemCacheSize = 50 * 1024 * 1024;
            imageDiskCacheSize = 200 * 1024 * 1024;
            autoRefreshWithoutWifi = true;
            extras = new HashMap<>();
            newsCacheEnabled = false;
            // 200 items per page with a limit of 1; newsPageSizeValue stays 0.
            newsPageSize = 200;
            pageSizeLimit = 1;
            // The ad source name defaults to the calling app's package name.
            adSourceName = context.getPackageName();
            newsArea = NEWS_AREA_2;
            cacheEnabled = true;
            showPageTitle = true;
            refreshInterval = -100;
            autoRefresh = false;
            slotIds = new ArrayList<>();
            newsEnabled = true;
            stateMonitorMode = STATE_MONITOR_1;
        }
    }

    /**
     * Returns the list shared with the builder, so later builder calls such as addSlotIds are
     * visible here.
     */
    public List<Integer> getSlotIds() {
        return slotIds;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public boolean isLoadAdInWifi() {
        return loadAdInWifi;
    }

    public boolean isShowPageTitle() {
        return showPageTitle;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Returns the dialog provider from the builder's setDialogProvider, dialogProvider or
     * withDialogProvider.
     */
    public DialogProvider getAdCache() {
        return dialogProvider;
    }

    public OnHandleListener getOnHandleListener() {
        return onHandleListener;
    }

    public OnHandleListener getOnHandleListenerSecondary() {
        return onHandleListenerSecondary;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public Context getContext() {
        return context;
    }

    public int getPageSizeLimit() {
        return pageSizeLimit;
    }

    public int getNewsPageSize() {
        return newsPageSize;
    }

    public List<String> getAdMids() {
        return adMids;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getFlag() {
        return flag;
    }

    public String getNewsMid() {
        return newsMid;
    }

    public String getClientIp() {
        return clientIp;
    }

    public boolean isLoadImageInWifiOnly() {
        return loadImageInWifiOnly;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    /**
     * Returns the progress dialog provider set on the builder.
     */
    public ProgressDialogProvider getSupplier() {
        return progressDialogProvider;
    }

    /**
     * Returns the toast provider set on the builder.
     */
    public ToastProvider getStateListener() {
        return toastProvider;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public Context getAppContext() {
        return appContext;
    }

    public boolean isAutoRefreshWithoutWifi() {
        return autoRefreshWithoutWifi;
    }

    public String getAdSource() {
        return adSource;
    }

    public boolean isLoadAd() {
        return loadAd;
    }

    public long getImageDiskCacheSize() {
        return imageDiskCacheSize;
    }

    public long getImageMemCacheSize() {
        return imageMemCacheSize;
    }

    public String getNewsSource() {
        return newsSource;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Casts the stored value to String: an absent key gives null, and a non-String value throws
     * ClassCastException. Use getExtraObject for other types.
     */
    public String getExtra(String key) {
        return (String) extras.get(key);
    }

    public Object getExtraObject(String key) {
        return extras.get(key);
    }

    public String getNewsSourceId() {
        return newsSourceId;
    }

    public int getNewsPageSizeValue() {
        return newsPageSizeValue;
    }

    public boolean isNewsCacheEnabled() {
        return newsCacheEnabled;
    }

    public int getAdPageSize() {
        return adPageSize;
    }

    public int getNewsArea() {
        return newsArea;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public boolean isNewsEnabled() {
        return newsEnabled;
    }

    @StateMonitorMode
    public int getStateMonitorMode() {
        return stateMonitorMode;
    }

    /**
     * Same fields as the Builder, filled once by the private constructor.
     */
    private List<String> adMids;
    private ToastProvider toastProvider;
    private ProgressDialogProvider progressDialogProvider;
    private DialogProvider dialogProvider;
    private Context appContext;
    private Context context;
    private String adSource;
    private String newsSource;
    private boolean debugMode;
    private boolean autoRefreshWithoutWifi;
    private boolean loadAd;
    private long imageMemCacheSize;
    private long imageDiskCacheSize;
    private String channelName;
    private String clientIp;
    private boolean loadImageInWifiOnly;
    private boolean showTitle;
    private boolean newsCacheEnabled;
    private boolean cacheEnabled;
    private boolean debug;
    private int newsPageSize;
    private int pageSizeLimit;
    private int newsArea;
    private String adSourceName;
    private OnHandleListener onHandleListener;
    private OnHandleListener onHandleListenerSecondary;
    private Map<String, Object> extras;
    private int adPageSize;
    private int newsPageSizeValue;
    private boolean showPageTitle;

    private String newsSourceId;

    private String channel;

    private long refreshInterval;

    private boolean loadAdInWifi;
    private boolean autoRefresh;

    private List<Integer> slotIds;

    private long requestTimeout;

    private boolean newsEnabled;

    /**
     * This initializer and flag's -1 below run first, then the constructor overwrites both with
     * the builder's values.
     */
    @StateMonitorMode
    private int stateMonitorMode = STATE_MONITOR_1;

    private String newsMid;
    private int flag = -1;

    /**
     * Values for newsArea; Builder(Context) chooses NEWS_AREA_2, and Builder() leaves 0.
     */
    public static final int NEWS_AREA_1 = 1;

    public static final int NEWS_AREA_2 = 2;

    /**
     * Marker for ad source parameters. CLASS retention keeps it in the class file but not for
     * reflection at run time, and it declares no members.
     */
    @Retention(RetentionPolicy.CLASS)
    @KeepSource
    @interface AdSource {

    }

    /**
     * HOLA
     */
    public static final String SOURCE_HOLA = "hola";
    /**
     * Celltick
     */
    public static final String SOURCE_CELLTICK = "celltick";
    /**
     * MobiTech
     */
    public static final String SOURCE_MOBITECH = "mobitech";
    /**
     * Reaper
     */
    public static final String SOURCE_REAPER = "reaper";

    /**
     * 360
     */
    public static final String SOURCE_360 = "360";

    public static final String SOURCE_QIKU_OP = "qiku_op";

    public static final String SOURCE_QIKU_OP_ADS = "qiku_op_ads";
    /**
     * Pangolin
     */
    public static final String SOURCE_PANGOLIN = "pangolin";

    public static final String SOURCE_DFTOUTIAO_AD = "dftoutiao_ad";

    public static final String SOURCE_DFTOUTIAO2 = "dftoutiao2";

    /**
     * 未知广告源
     */
    public static final String SOURCE_UNKNOWN = "unknown";

    /**
     * Marker for news source strings, with the same CLASS retention and no members.
     */
    @Retention(RetentionPolicy.CLASS)
    @KeepSource
    @interface NewsSource {

    }

    /**
     * Marker for newsArea int parameters.
     */
    @Retention(RetentionPolicy.CLASS)
    @KeepSource
    @interface NewsArea {

    }

    /**
     * Marker for the stateMonitorMode field, getter and setter.
     */
    @Retention(RetentionPolicy.CLASS)
    @KeepSource
    @interface StateMonitorMode {

    }

    /**
     * Values for stateMonitorMode; STATE_MONITOR_1 is the one chosen by Builder(Context) and by
     * the field initializer.
     */
    public static final int STATE_MONITOR_1 = 1;

    public static final int STATE_MONITOR_2 = 2;

    public static final int STATE_MONITOR_3 = 3;

    /**
     * Reaper supplier
     */
    public static String SUPPLIER_REAPER = "reaper_supplier";

    /**
     * Copies each builder field by assignment, so objects such as adMids, slotIds, extras and the
     * providers are shared with the builder, not duplicated. With Builder() these are null, so the
     * request can hold null containers.
     */
    private NewsRequest(Builder builder) {
        adMids = builder.adMids;
        newsSourceId = builder.newsSourceId;
        showTitle = builder.showTitle;
        loadImageInWifiOnly = builder.loadImageInWifiOnly;
        clientIp = builder.clientIp;
        channelName = builder.channelName;
        flag = builder.flag;
        newsMid = builder.newsMid;
        toastProvider = builder.toastProvider;
        progressDialogProvider = builder.progressDialogProvider;
        dialogProvider = builder.dialogProvider;
        debugMode = builder.debugMode;
        appContext = builder.appContext;
        context = builder.context;
        autoRefreshWithoutWifi = builder.autoRefreshWithoutWifi;
        loadAd = builder.loadAd;
        imageMemCacheSize = builder.imageMemCacheSize;
        imageDiskCacheSize = builder.imageDiskCacheSize;
        newsPageSizeValue = builder.newsPageSizeValue;
        extras = builder.extras;
        newsCacheEnabled = builder.newsCacheEnabled;
        onHandleListener = builder.onHandleListener;
        onHandleListenerSecondary = builder.onHandleListenerSecondary;
        newsPageSize = builder.newsPageSize;
        adPageSize = builder.adPageSize;
        pageSizeLimit = builder.pageSizeLimit;
        adSource = builder.adSource;
        adSourceName = builder.adSourceName;
        debug = builder.debug;
        showPageTitle = builder.showPageTitle;
        newsSource = builder.newsSource;
        newsArea = builder.newsArea;
        cacheEnabled = builder.cacheEnabled;
        channel = builder.channel;
        refreshInterval = builder.refreshInterval;
        loadAdInWifi = builder.loadAdInWifi;
        autoRefresh = builder.autoRefresh;
        slotIds = builder.slotIds;
        requestTimeout = builder.requestTimeout;
        newsEnabled = builder.newsEnabled;
        stateMonitorMode = builder.stateMonitorMode;
    }

    /**
     * Prints 15 of the settings, and some labels differ from the fields: newsMid shows
     * newsSourceId, showPageTitle shows showTitle, channel shows channelName, debug shows
     * debugMode, and newsPageSize shows newsPageSizeValue. Null values print as null.
     */
    @Override
    public String toString() {
        return "\n{\n" +
                "   adMids= '" + adMids + "', \n" +
                "   newsMid= '" + newsSourceId + "', \n" +
                "   showPageTitle= " + showTitle + ", \n" +
                "   loadImageInWifiOnly= " + loadImageInWifiOnly + ", \n" +
                "   clientIp= '" + clientIp + "', \n" +
                "   channel= '" + channelName + "', \n" +
                "   debug= " + debugMode + ", \n" +
                "   autoRefreshWithoutWifi= " + autoRefreshWithoutWifi + ", \n" +
                "   loadAd= " + loadAd + ", \n" +
                "   imageMemCacheSize= " + imageMemCacheSize + ", \n" +
                "   imageDiskCacheSize= " + imageDiskCacheSize + ", \n" +
                "   newsPageSize= " + newsPageSizeValue + ", \n" +
                "   extras= " + extras + ", \n" +
                "   adSource= '" + adSource + '\'' + ", \n" +
                "   newsSource= '" + newsSource + '\'' + "\n" +
                '}';
    }
}

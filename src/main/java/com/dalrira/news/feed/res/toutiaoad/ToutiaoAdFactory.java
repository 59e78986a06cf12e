/*
 * Builds ad feed items from two sources: direct ads fetched per feed request, and a background
 * queue of prefetched "union" ads that fill the response's union slots. A feed request runs
 * sendRequest, then requestDspAds, then fillFromCache, and then refillCache tops the queue up
 * through requestCacheAds. The cachedAds, cacheSize, lastCacheTime and loadingCache fields carry
 * state between those calls. Item callbacks for insert, show and click report events on background
 * tasks through a tracker picked by ad origin. Download ads go through network checks, a download
 * service and the AdEventDispatcher callbacks, which advance each item's numeric download state.
 */
package com.dalrira.news.feed.res.toutiaoad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.dalrira.news.R;
import com.dalrira.news.common.DefaultDialogProvider;
import com.dalrira.news.common.DefaultToastProvider;
import com.dalrira.news.common2.BinaryStringOp;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.BaseFeed;
import com.dalrira.news.feed.AbstractFeedLoader.RequestParam;
import com.dalrira.news.feed.strategy.WebviewOpenStrategy;
import com.dalrira.news.feed.res.toutiaoad.service.AdEventListener;
import com.dalrira.news.feed.res.toutiaoad.service.CacheAdEventReporter;
import com.dalrira.news.feed.res.toutiaoad.service.CacheAdRequest;
import com.dalrira.news.feed.res.toutiaoad.service.DspAdRequest;
import com.dalrira.news.feed.res.toutiaoad.service.DspEventReporter;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.AdStatus;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.BaseDataBean;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.FillidxBean;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoAd;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoAdResp;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoCacheAdResp;
import com.dalrira.news.feed.res.toutiaoad.helper.AdDownloadService;
import com.dalrira.news.feed.res.toutiaoad.helper.AdEventDispatcher;
import com.dalrira.news.feed.res.toutiaoad.helper.DownloadHelper;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.ResourceUtils;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.net.HttpClient;
import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ToutiaoAdFactory extends BaseFeed<Void,BaseDataBean> implements AdEventDispatcher.DownloadListener2<FeedData>,AdEventDispatcher.InstallListener {
    /**
     * Prefetched union ads, drained front to back by fillFromCache and refilled by
     * requestCacheAds; fillFromCache runs while holding this queue's monitor.
     */
    private final ConcurrentLinkedQueue<BaseDataBean> cachedAds = new ConcurrentLinkedQueue<>();
    /**
     * True while a cache request is in flight; it keeps refillCache from starting a second
     * request, and both cache callbacks clear it.
     */
    private boolean loadingCache = false;
    /**
     * Low-water mark parsed from the cache response; refillCache fetches again once the queue
     * holds this many ads or fewer. It stays 0 until the first successful parse.
     */
    private int cacheSize;
    /**
     * Time in milliseconds of the last successful cache batch; every queued ad's expiry is
     * measured from it.
     */
    private long lastCacheTime;
    private HttpClient httpClient;
    private ToutiaoAdApi api;
    /**
     * Nothing in this class assigns it after declaration, so in startDownload it stays false and
     * the Wi-Fi branch depends only on NetworkUtils.isWifi.
     */
    private boolean allowMobileDownload = false;

    @Override
    public void initialize(String appId, FactoryConfig config) {
        super.initialize(appId,config);
        // Installs the open strategy first, so that clicks on download ads never open a web view.
        setStrategy(new InsertInterceptor());
        AdEventDispatcher.register(context,this,this);
        // The config-backed string op must be set before the API service is built; onConfigure
        // shows that AdConstants.BASE_URL is read after this call.
        initParamProvider();
        httpClient = getStore();
        api = httpClient.createService(ToutiaoAdApi.class,AdConstants.BASE_URL,"void","gson");
        // Starts prefetching cache ads at once, so the first feed response can already fill its
        // union slots from the queue.
        requestCacheAds();
    }

    @Override
    protected void onConfigure(String appId, FactoryConfig config) {
        super.onConfigure(appId,config);
        // Captures the base URL before the parameter provider is reinstalled, so a change caused
        // by the new config can be detected.
        String baseUrl = AdConstants.BASE_URL;
        initParamProvider();
        // The service is only rebuilt when the URL actually changed; otherwise the existing api
        // instance is kept.
        if (!TextUtils.equals(baseUrl,AdConstants.BASE_URL)) {
            api = httpClient.createService(ToutiaoAdApi.class,AdConstants.BASE_URL,"void","gson");
        }
    }

    private void  initParamProvider() {
        AdConstants.setStringOp(new BinaryStringOp() {
            @Override
            public String combine(String pKey, String defValue) {
                // 未配置时回退到 toutiao_ 前缀的参数
                if (TextUtils.equals("QID",pKey) && (String)getConfigValue(pKey,null) == null){
                    pKey = "toutiao_qid";
                } else if (TextUtils.equals("TYPE_ID",pKey) && (String)getConfigValue(pKey,null) == null){
                    pKey = "toutiao_typeid";
                }
                return (String) getConfigValue(pKey, defValue);
            }
        });
    }

    @Override
    protected String getDefaultKey() {
        return "default";
    }

    @Override
    protected void sendRequest(RequestParam<Void, BaseDataBean> param) {
        requestDspAds(param);
    }

    private void requestDspAds(final RequestParam<Void, BaseDataBean> param) {
        // Each feed request asks the DSP endpoint for a fresh ad list; cache ads are mixed in only
        // inside the success callback.
        Call<ToutiaoAdResp> call = new DspAdRequest(context,api,config.getChannel()).request();
        httpClient.enqueue(call, new HttpClient.ResultCallback<ToutiaoAdResp>() {
            @Override
            public void onSuccess(ToutiaoAdResp response) {
                List<BaseDataBean> data = new ArrayList<>();
                // The response's own ads come first in the result; cache ads for union slots are
                // appended after them, in slot order.
                data.addAll(response.getData());
                Logger.debug("ToutiaoAdFactory","dsp ad count = %d",data.size());
                // Locks on the queue so that the emptiness check and the polling in fillFromCache
                // act on the same queue contents.
                synchronized (cachedAds) {
                    if (!cachedAds.isEmpty()) {
                        fillFromCache(response,data);
                    }
                }
                // The callback gets the merged list, direct plus cache ads, and only after that is
                // the cache refilled, so a refill never delays the response.
                param.callback.onResponse(data.size(), true, null, data);
                refillCache();
            }

            @Override
            public void onError(int code, Throwable ex) {
                // A failed direct request fails the whole page; cache ads are not offered alone in
                // this case.
                param.callback.onFailure(code,ex);
            }
        });
    }

    /**
     * Fills each fill entry whose adtype is "union" with one unexpired ad from the queue. Entries
     * of any other adtype take nothing from the queue. Ads found expired are reported and dropped
     * rather than kept for later.
     */
    private void fillFromCache(ToutiaoAd ad, List<BaseDataBean> result) {
        List<FillidxBean>  fillList = (List<FillidxBean>)ad.getFillidx();
        for (FillidxBean fill:fillList) {
            if (TextUtils.equals(fill.getAdtype(),"union")) {
                // The polled ad is removed from the queue whatever happens next; if it is null or
                // not a cache bean, the slot is left empty and the loop moves on to the next
                // entry.
                BaseDataBean toutiaoCache = cachedAds.poll();
                // 剔除过期广告
                ToutiaoCacheAdResp.CacheAdDataBean cacheAdDataBean;
                if (toutiaoCache != null && toutiaoCache instanceof ToutiaoCacheAdResp.CacheAdDataBean) {
                    cacheAdDataBean = (ToutiaoCacheAdResp.CacheAdDataBean) toutiaoCache;
                } else {
                    continue;
                }
                // Keeps polling until an unexpired ad is found or the queue runs dry; in the
                // second case the slot stays empty.
                for (; cacheAdDataBean != null; cacheAdDataBean = (ToutiaoCacheAdResp.CacheAdDataBean)cachedAds.poll()) {
                    // Expiry is measured from the batch time lastCacheTime, not from when this ad
                    // was polled. Example: a batch fetched 150000 ms ago with cachetime 2.5 gives
                    // 2 whole minutes, and 2 >= 2.5 is false, so the ad is used.
                    if (!isExpired(lastCacheTime,cacheAdDataBean.getCachetime())) {
                        result.add(cacheAdDataBean);
                        break;
                    }
                    // An expired ad is reported as overtime and then discarded; the loop moves on
                    // to the next queued ad.
                    reportExpiredAd(cacheAdDataBean);
                }
            }
        }
    }

    private void refillCache() {
        // Example: cacheSize 3 and 3 ads left triggers a fetch, while 4 left does not. Before any
        // batch parses, cacheSize is 0, so only an empty queue triggers a fetch.
        if (cachedAds.size() <= cacheSize && !loadingCache) {
            requestCacheAds();
        }
    }

    private void reportExpiredAd(BaseDataBean bean) {
        // Wraps the bean in a throwaway FeedData only because the reporter's API takes a FeedData;
        // the network report runs off the calling thread.
        final FeedData data = FeedData.createAdData();
        data.setExtraObj(bean);
        final AdEventListener reporter = new CacheAdEventReporter(context,api);
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            @Override
            public Void call() throws Exception {
                reporter.reportOvertime(data);
                return null;
            }
        });
    }

    /**
     *
     * @param baseTime 基点时间，毫秒
     * @param checkTime 需要参与校验的时间，分钟
     * @return 是否过期
     */
    private boolean isExpired(long baseTime, double checkTime) {
        // Elapsed time is cut to whole minutes by integer division before it is compared, so
        // 119999 ms counts as 1 minute and the time left over does not count.
        return (System.currentTimeMillis() - baseTime) / (1000 * 60) >= checkTime;
    }

    private void requestCacheAds() {
        // Set before the call is enqueued, so that a refillCache arriving while the request is in
        // flight skips its own request.
        loadingCache = true;
        Call<ToutiaoCacheAdResp> call = new CacheAdRequest(context,api,config.getChannel()).request();
        httpClient.enqueue(call, new HttpClient.ResultCallback<ToutiaoCacheAdResp>() {
            @Override
            public void onSuccess(ToutiaoCacheAdResp response) {
                loadingCache = false;
                String status = response.getStatus();
                switch (status) {
                    case "1":
                        // New ads are appended behind any still queued. Resetting lastCacheTime
                        // also restarts the expiry clock for those older ads.
                        cachedAds.addAll(response.getData());
                        lastCacheTime = System.currentTimeMillis();
                        try {
                            cacheSize = Integer.parseInt(response.getCachesize());
                        } catch (NumberFormatException e) {
                            // A bad cachesize keeps the previous cacheSize; the ads just added and
                            // the new timestamp remain, and onError only logs and clears the
                            // loading flag.
                            onError(0,e);
                        }
                        Logger.debug("ToutiaoAdFactory", "from union:normal ");
                        break;
                    // Every status other than "1" leaves the queue, the timestamp and cacheSize
                    // untouched; these cases only log.
                    case "0":
                        Logger.info("ToutiaoAdFactory","from union:no ad data");
                        break;
                    case "-1":
                        Logger.error("ToutiaoAdFactory","from union:version error");
                        break;
                    case "-2":
                        Logger.error("ToutiaoAdFactory","from union:adidx version error");
                        break;
                    case "-3":
                        Logger.error("ToutiaoAdFactory","from union:request param error");
                        break;
                    case "500":
                        Logger.error("ToutiaoAdFactory","from union:server error");
                        break;
                    case "404":
                        Logger.error("ToutiaoAdFactory","from union:api close. ");
                        break;
                    default:
                        Logger.error("ToutiaoAdFactory","from union:other error, msg =%s",response == null ? "unknown error." : response.getMsg());
                }
                Logger.debug("ToutiaoAdFactory","get cache ads size = %d",CollectionUtils.isEmpty(response.getData()) ? 0 : response.getData().size());
            }

            @Override
            public void onError(int code, Throwable ex) {
                Logger.error("ToutiaoAdFactory","get cache ads failed",ex);
                loadingCache = false;
            }
        });
    }
    @Override
    protected boolean shouldCreate(boolean top, Void extra, BaseDataBean item) {
        // Creation only requires a non-null bean; subclasses can override isValid to tighten it.
        return isValid(top,extra,item);
    }

    protected boolean isValid(boolean top, Void extra, BaseDataBean item) {
        return item != null;
    }

    @Override
    protected FeedData convertItem(boolean top, Void extra, BaseDataBean item) {
        return buildFeedData(top,extra,item);
    }

    /**
     * Maps a bean to an ad FeedData. Any exception in the middle is caught, and the item is
     * returned with whatever fields were set up to that point.
     */
    protected FeedData buildFeedData(boolean top, Void extra, BaseDataBean item) {
        FeedData feedData = FeedData.createAdData();
        try {
            feedData.setUrl(item.getUrl());
            feedData.setExtraObj(item);
            feedData.setTitle(item.getTopic());
            List<BaseDataBean.ImageBean> images = new ArrayList<>();
            String bigPic = item.getBigpic();
            // A bigpic of "1" takes the large images and "0" takes the mini images; any other
            // value leaves the item without images. A null bigpic throws here and is caught below.
            if (bigPic.equals("1")) {
                images.addAll(item.getLbimg());
            } else if (bigPic.equals("0")) {
                images.addAll(item.getMiniimg());
            }
            for (int i = 0;i < images.size();i++) {
                BaseDataBean.ImageBean image = images.get(i);
                FeedData.Image img = new FeedData.Image(image.getSrc());
                img.setHeight(image.getImgheight());
                img.setWidth(image.getImgwidth());
                feedData.addImage(img);
            }
            Logger.debug("ToutiaoAdFactory","ad style = %s , title = %s , image size = %s , download ad = %s , from = %s",
                    bigPic,item.getTopic(),images.size(),item.getIsdownload() != 0,(item.getIsdsp() == 1 ? "dsp" : "union"));
            // An origin label is only attached when logging is enabled.
            feedData.setOrigin(Logger.logEnabled ? "toutiao ad:" : null);
            // isdownload 0 marks a plain web ad; any other value makes it a download ad, which
            // clicks send to startDownload and not to a web view.
            if (item.getIsdownload() == 0) {
                feedData.setAdType("H5");
            } else {
                feedData.setAdType("Down");
                feedData.getDownloadReceiver();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return feedData;
    }

    @Override
    protected void onInsertBundle(Context context, FeedData data, Bundle extra) {
        super.onInsertBundle(context, data, extra);
        Logger.debug("ToutiaoAdFactory","onInsert ad =%s",data);
        if (data != null) {
            // Items already marked inserted are not reported again; this method does not set that
            // flag itself.
            if (data.isInserted()){
                return;
            }
            final FeedData content = data;
            final AdEventListener reporter = createTracker((BaseDataBean) data.getExtraObj());
            TaskExecutor.submit(new TaskExecutor.Task(false) {
                @Override
                public Void call() throws Exception {
                    reporter.reportInsert(content);
                    return null;
                }
            });
        }
    }

    @Override
    protected void onShowBundle(Context context, FeedData data, View itemView, int index,Bundle extra) {
        super.onShowBundle(context, data, itemView, index,extra);
        Logger.debug("ToutiaoAdFactory","onShow ad = %s",data);
        if (data != null) {
            BaseDataBean bean = (BaseDataBean) data.getExtraObj();
            // The showed flag on the bean is set before the report is queued, so repeated binds of
            // the same ad report at most one show.
            if (bean.isShowed()) {
                return;
            } else {
                bean.setShowed(true);
            }
            final AdEventListener reporter = createTracker(bean);
            final FeedData content = data;
            TaskExecutor.submit(new TaskExecutor.Task(false) {
                @Override
                public Void call() throws Exception {
                    reporter.reportShow(content);
                    return null;
                }
            });
        }
    }

    @Override
    protected void onClickBundle(Context context, FeedData data, View itemView, Bundle extra) {
        super.onClickBundle(context, data, itemView, extra);
        Logger.debug("ToutiaoAdFactory","onOpen ad = %s",data);
        if (data != null) {
            BaseDataBean bean = (BaseDataBean) data.getExtraObj();
            String url = data.getUrl();
            // 宏替换
            if (url.contains("__DOWN_X__")) {
                FeedData.TouchPoint point = data.getEvent();
                int xDown = -999, yDown = -999, xUp = -999, yUp = -999;
                if (point != null) {
                    xDown = (int) point.getDownX();
                    yDown = (int) point.getDownY();
                    xUp = (int) point.getUpX();
                    yUp = (int) point.getUpY();
                }
                url = url.replace("__DOWN_X__",String.valueOf(xDown)).
                        replace("__DOWN_Y__",String.valueOf(yDown)).
                        replace("__UP_X__",String.valueOf(xUp)).
                        replace("__UP_Y__",String.valueOf(yUp));
                data.setUrl(url);
            }
            // For download ads the download flow runs first; the open event below is still
            // reported once, whichever download branch was taken.
            if (bean.getIsdownload() != 0) {
                try {
                    String packageName = getPackageName(bean);
                    // A non-empty package name on a bean marked installed goes straight to launch or
                    // download. Everything else goes through the network checks in startDownload.
                    if (!TextUtils.isEmpty(packageName) && bean.isInstanlled()) {
                        tryInstallOrDownload(context, data);
                        Logger.debug("ToutiaoAdFactory","Apk installed,try open = %s",getPackageName(bean));
                    } else {
                        startDownload(context,data);
                    }
                } catch (Exception e) {
                    // Any failure while setting up the download is reported as a cancel with
                    // reason "Exception", and the user sees an error toast.
                    onDownloadCancel(context, data, "Exception");
                    Logger.error("ToutiaoAdFactory","Error on prompt download",e);
                    new DefaultToastProvider().createToast(context, ResourceUtils.getString(context, R.string.tips_download_error)).show();
                }
            }
            // The opened flag limits open reporting to one per bean; reportOpenApp checks the same
            // flag.
            if (bean.isOpened())
                return;
            else
                bean.setOpened(true);// 只上报一次打开
            final FeedData content = data;
            final AdEventListener reporter = createTracker(bean);
            TaskExecutor.submit(new TaskExecutor.Task(false) {
                @Override
                public Void call() throws Exception {
                    reporter.reportOpen(content);
                    return null;
                }
            });
        }
    }

    @Override
    protected void onBindBundle(Context context, FeedData data, View itemView, Bundle extra) {
        BaseDataBean bean = (BaseDataBean)data.getExtraObj();
        String packageName = getPackageName(bean);
        // Checks the real install state at each bind and sets state 7 before the base bind runs,
        // for ads whose package is found on the device.
        if (!TextUtils.isEmpty(packageName) && AppUtils.isPackageInstalled(context,packageName)) {
            setDownloadState(data,7);
        }
        super.onBindBundle(context, data, itemView, extra);
    }

    /**
     * Picks how a download click proceeds. With no connection it shows dialog type 1 and cancels.
     * A file already downloaded but not installed goes straight on. The config flag
     * toutiaoad_ignore_net skips the network check, and Wi-Fi proceeds. Any other network asks the
     * user with dialog type 2.
     */
    private void startDownload(final Context context, final FeedData data) {
        // 网络检链
        if (!NetworkUtils.isConnected(context)) {
            showNetworkDialog(context,1,null,null);
            onDownloadCancel(context,data,"NoNet");
            return;
        }

        BaseDataBean bean = (BaseDataBean) data.getExtraObj();
        if (bean.isDownloaded() && !bean.isInstanlled()) {
            tryInstallOrDownload(context,data);
            Logger.debug("ToutiaoAdFactory","Apk has downloaded,but not installed,try install = %s ",getPackageName(bean));
        } else if (getConfigValue("toutiaoad_ignore_net",false)) {
            Logger.debug("ToutiaoAdFactory","Ignore network limit, try download");
            tryInstallOrDownload(context,data);
        } else if (NetworkUtils.isWifi(context) && !allowMobileDownload ){
            tryInstallOrDownload(context,data);
        } else {
            // The positive button continues the download and the negative one reports a cancel
            // with reason "User".
            showNetworkDialog(context, 2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tryInstallOrDownload(context,data);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDownloadCancel(context,data,"User");
                }
            });
        }
    }

    /**
     * 更新下载状态
     * */
    private void setDownloadState(FeedData data, int state) {
        Logger.debug("ToutiaoAdFactory","setDownloadState. feedData: %s, state: %d", data, state);
        if (data != null) {
            // The state codes used in this class are 3 on download start, 4 on download finished,
            // 6 on install start and 7 once installed.
            data.getDownloadReceiver().setData(state);
        } else {
            Logger.debug("ToutiaoAdFactory","setDownloadState but feedData is null. state: %d", state);
        }
    }

    /**
     * 用户操作尝试打开/下载广告
     * */
    private void tryInstallOrDownload(final Context context, FeedData data) {
        BaseDataBean bean = (BaseDataBean) data.getExtraObj();
        Logger.debug("ToutiaoAdFactory","ad from = %s , title = %s"
                ,(bean.getIsdsp() == 1 ? "dsp" : "union"),data.getTitle());
        String packageName = getDownloadUrl(bean);
        String apkName = getPackageName(bean);
        // Defaults to false here, while startDownloadService reads the same key with a default of
        // true.
        Boolean coverInstall = (Boolean)getConfigValue("toutiaoad_cover_install",false);
        // Without cover install, any installed copy of the package is launched. With cover
        // install, it is launched only when the bean is also flagged installed; otherwise the flow
        // falls through to a fresh download.
        if (!coverInstall && !TextUtils.isEmpty(apkName) && AppUtils.isPackageInstalled(context,apkName)) {
            DownloadHelper.launchApp(context, apkName);
            reportOpenApp(context,data);
        } else if (coverInstall && bean.isInstanlled() && !TextUtils.isEmpty(apkName) && AppUtils.isPackageInstalled(context,apkName)) {
            DownloadHelper.launchApp(context, apkName);
            reportOpenApp(context,data);
        } else if (TextUtils.isEmpty(packageName)) {
            Logger.warn("ToutiaoAdFactory", "Invalid download ad = %s , downloadurl = %s ,packagename = %s",
                    data,packageName,apkName);
            return;
        } else {
            startDownloadService(context,data);
        }
    }

    private void reportOpenApp(final Context context, final FeedData data) {
        final BaseDataBean bean = (BaseDataBean) data.getExtraObj();
        // The open-app event is skipped once the bean is marked opened, which uses the same
        // once-only flag as the click open report.
        if (!bean.isOpened()) {
            final AdEventListener reporter = createTracker(bean);
            TaskExecutor.submit(new TaskExecutor.Task(false) {
                @Override
                public Void call() throws Exception {
                    reporter.reportDownload(AdStatus.OPEN_APP, data);
                    return null;
                }
            });
        }
    }

    /**
     * Only the two known bean types carry a package name; any other BaseDataBean yields null,
     * which callers treat as empty.
     */
    private String getPackageName(BaseDataBean bean) {
        String apkName = null;
        if (bean instanceof ToutiaoCacheAdResp.CacheAdDataBean) {
            apkName = ((ToutiaoCacheAdResp.CacheAdDataBean) bean).getPackagename();
        } else if (bean instanceof ToutiaoAdResp.AdDataBean) {
            apkName = ((ToutiaoAdResp.AdDataBean) bean).getPackagename();
        }
        return apkName;
    }

    private String getDownloadUrl(BaseDataBean bean) {
        String url = null;
        if (bean instanceof ToutiaoCacheAdResp.CacheAdDataBean) {
            // Cache beans keep their download link in the general url field, while direct beans
            // have a separate downloadurl.
            url = ((ToutiaoCacheAdResp.CacheAdDataBean) bean).getUrl();
        } else if (bean instanceof ToutiaoAdResp.AdDataBean) {
            url = ((ToutiaoAdResp.AdDataBean) bean).getDownloadurl();
        }
        return url;
    }

    /**
     * Passes every download option from config to AdDownloadService in the intent. The
     * toutiaoad_auto_install flag picks the intent action between AUTO_INSTALL and ONLY_DOWNLOAD.
     */
    private void startDownloadService(final Context context, final FeedData data) {
        BaseDataBean bean = (BaseDataBean) data.getExtraObj();
        String apkName = getPackageName(bean);
        String downloadUrl = getDownloadUrl(bean);
        Boolean coverInstall = (Boolean)getConfigValue("toutiaoad_cover_install",true);
        Intent intent = new Intent();
        intent.setClass(context,AdDownloadService.class);
        intent.putExtra("force_download",(Boolean) getConfigValue("toutiaoad_force_download",false));
        intent.putExtra("cover_carry",coverInstall);
        intent.putExtra("auto_open",(Boolean) getConfigValue("toutiaoad_auto_open",true));
        intent.putExtra("auto_delete",(Boolean) getConfigValue("toutiaoad_auto_delete",false));
        intent.putExtra("traffic_optimized",(Boolean) getConfigValue("toutiaoad_traffic_optimized",true));
        intent.putExtra("download_url",downloadUrl);
        // A null package name is sent as "" so that the service always receives a string extra.
        intent.putExtra("download_packageName",apkName == null ? "" : apkName);
        intent.setAction((Boolean) getConfigValue("toutiaoad_auto_install",true) ? "com.dalrira.news.feed.res.toutiaoad.AUTO_INSTALL" : "com.dalrira.news.feed.res.toutiaoad.ONLY_DOWNLOAD");
        // The key is built from the URL and the package name and is shared by the service and the
        // dispatcher. It is used to register the FeedData so that download and install callbacks
        // can refer to this item.
        String uniqueKey = DownloadHelper.buildFileName(downloadUrl,apkName);
        intent.putExtra("download_unique_key",uniqueKey);
        Logger.debug("ToutiaoAdFactory","Unique key for ad = %s",uniqueKey);
        // The service is started only once the dispatcher has accepted the FeedData for this key;
        // otherwise the user gets an error toast and nothing is started.
        if (AdEventDispatcher.offerFeedData(uniqueKey,data)) {
            context.startService(intent);
        } else {
            new DefaultToastProvider().createToast(context, ResourceUtils.getString(context, R.string.tips_download_error)).show();
            Logger.error("ToutiaoAdFactory","New ad download task join failed.");
        }
    }

    private void showNetworkDialog(Context context, int type,
                                   DialogInterface.OnClickListener posListener,
                                   DialogInterface.OnClickListener negListener) {
        DefaultDialogProvider dialogProvider = new DefaultDialogProvider();
        // A null dialog from the provider is tolerated: nothing is shown, and the caller's cancel
        // or no-op path still applies.
        Dialog dialog = dialogProvider.createDialog(context,type,posListener,negListener);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected void reportInstallStart(FeedData data) {
        super.reportInstallStart(data);
    }

    @Override
    protected void reportShow(FeedData data) {
        super.reportShow(data);
    }

    @Override
    public void onDownloadCancel(Context context, FeedData data, String reason) {
        super.reportDownloadCancel(data,reason);
        Logger.debug("ToutiaoAdFactory","onDownloadCancel ad = %s",data);
    }

    @Override
    public void onDownloadResult(Context context, Pair<Boolean, String> result, final FeedData data) {
        // A failed result is turned into a cancel using the reason string carried in
        // result.second.
        if (!result.first) {
            onDownloadCancel(context,data,result.second);
            return;
        }
        super.reportDownloadStart(data);
        Logger.debug("ToutiaoAdFactory","onDownloadStart ad = %s",data);
        final AdEventListener reporter = createTracker((BaseDataBean) data.getExtraObj());
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            @Override
            public Void call() throws Exception {
                // The report is sent first and the state set after it, both on the background
                // task, so the item moves to state 3 only once this task runs.
                reporter.reportDownload(AdStatus.DOWNLOAD_START, data);
                setDownloadState(data,3);
                return null;
            }
        });
    }

    @Override
    public void onDownloadFinished(Context context, final FeedData data) {
        super.reportDownloadFinished(data);
        Logger.debug("ToutiaoAdFactory","onDownloadFinished ad = %s",data);
        final AdEventListener reporter = createTracker((BaseDataBean) data.getExtraObj());
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            @Override
            public Void call() throws Exception {
                // Download finished is reported and the item set to state 4 on the same background
                // task.
                reporter.reportDownload(AdStatus.DOWNLOAD_FINISHED, data);
                setDownloadState(data,4);
                return null;
            }
        });
    }

    @Override
    public void onInstallStart(Context context, final FeedData data) {
        super.reportInstallStart(data);
        Logger.debug("ToutiaoAdFactory","onInstallStart ad = %s",data);
        final AdEventListener reporter = createTracker((BaseDataBean) data.getExtraObj());
        final FeedData content = data;
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            @Override
            public Void call() throws Exception {
                // The install start report and state 6 share one background task.
                reporter.reportDownload(AdStatus.INSTALL_START,content);
                setDownloadState(data, 6);
                return null;
            }
        });
    }

    @Override
    public void onInstallFinished(Context context, final FeedData data) {
        super.reportInstallFinished(data);
        Logger.debug("ToutiaoAdFactory","onInstallFinished ad = %s",data);
        final AdEventListener reporter = createTracker((BaseDataBean) data.getExtraObj());
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            @Override
            public Void call() throws Exception {
                // Install finished sets state 7, the same code onBindBundle uses for a package
                // found on the device.
                reporter.reportDownload(AdStatus.INSTALL_FINISHED, data);
                setDownloadState(data, 7);
                return null;
            }
        });
    }

    @NonNull
    private AdEventListener createTracker(BaseDataBean ad) {
        // A bean whose isdsp is 1 gets the DSP reporter and every other bean gets the cache
        // reporter; a new reporter is built on each call.
        AdEventListener reporter;
        if (ad.getIsdsp() == 1) {
            reporter = new DspEventReporter(context,api);
        } else {
            reporter = new CacheAdEventReporter(context,api);
        }
        return reporter;
    }

    @Override
    public String toString() {
        return "ToutiaoAdFactory@" + this.hashCode();
    }
    /****************************Life Cycle****************************/
    @Override
    public void onStop() {
        super.onStop();
        // Lets the dispatcher act on its cached download data when the feed stops.
        AdEventDispatcher.onCacheUpdated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Web view strategy installed in initialize: it opens only ads whose isdownload is 0, and
     * leaves download ads to the download flow in onClickBundle.
     */
    private static class InsertInterceptor extends WebviewOpenStrategy {
        @Override
        public void open(Context context, FeedData data, Bundle extra) {
            if (((BaseDataBean)data.getExtraObj()).getIsdownload() == 0 ) {
                super.open(context, data, extra);
            }
        }
    }
}

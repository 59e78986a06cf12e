package com.dalrira.news.feed.qiku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.adv.DownloadService;
import com.dalrira.adv.QikuAdv;
import com.dalrira.adv.help.AdvType;
import com.dalrira.adv.help.entity.AdvData;
import com.dalrira.adv.help.eventbus.AdvEvent;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepClass;
import com.dalrira.news.common.DialogFactory;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.helper.AdHelper;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.LangUtils;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ResourceUtils;
import com.dalrira.news.utils.TaskExecutor;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad factory using qiku ads.
 */
public class QikuAdFactory extends AdFactory implements FeedData.OnRecycleListener, FeedData.OnUpdateListener {

    private Context context;

    private AdHelper helper;

    private NewsRequest request;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int adMid;
    private int retryCount = 0;
    private boolean testMode = false;

    public QikuAdFactory(Context context, AdHelper helper, NewsRequest request) {
        super(request, "qiku");
        this.helper = helper;
        this.context = context;
        this.request = request;
        init();
    }

    private void init() {
        // Only the first ad mid is used. canLoad refuses to load unless it parses to a positive
        // value.
        adMid = LangUtils.parseInt(Collections.getAtIndex(request.getAdMids(), 0));
        // The guard keeps a second registration from happening. The factory stays registered, and
        // keeps receiving AdvEvents, until unregisterEventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public int getStoreSize() {
        // Falls back to 4 when the request gives zero or a negative size.
        return request.getAdStoreSize() > 0 ? request.getAdStoreSize() : 4;
    }

    @Override
    public double getRatio() {
        return 0.5;
    }

    @Override
    protected boolean supportsPreload() {
        return true;
    }

    @Override
    public String toString() {
        return "QikuAdFactory@" + hashCode();
    }

    @Override
    protected boolean canLoad() {
        return helper.isAdEnabled() && adMid > 0;
    }

    @Override
    protected void loadAd(int loadSize) {
        try {
            logInfo("try loadAd size= %d", loadSize);
            final AdvType adType = new AdvType(adMid);
            // Results do not come back from call(); they arrive later as an AdvEvent in
            // onEventBackgroundThread.
            TaskExecutor.submit(new TaskExecutor.Task<Object>(false) {
                @Override
                public Object call() throws Exception {
                    QikuAdv.getInstance().beginRequestAdvGroup(adType);
                    return null;
                }
            });
        } catch (Exception e) {
            logDebug("loadAd error: %s", e);
        }
    }

    @Override
    protected FeedData getCachedFeed() {
        return null;
    }

    @Override
    public void onRecycle(FeedData feedData) {

    }

    @Override
    public void onLoadFinish() {

    }

    @Override
    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * EventBus picks this method by its name and delivers every posted AdvEvent here on a
     * background thread, including events for other mids.
     */
    @KeepClass
    public void onEventBackgroundThread(final AdvEvent event) {
        logInfo("onEventBackgroundThread");
        // Called before the content check, so every event, empty or not, ends the pending load.
        onLoadComplete();
        if (event.advType == null || event.advDatas == null
                || Collections.isEmpty(event.advDatas)) {
            logInfo("received advDatas size = 0");
            onLoadResult(false, 0);
            // Empty results retry at most twice. Three empty events in a row give two extra loads,
            // then the counter resets without retrying.
            retryCount++;
            if (retryCount < 3) {
                logInfo("received null advData so retry load retryCount=%d", retryCount);
                loadAd(0);
            } else {
                retryCount = 0;
            }
            return;
        }
        // Success is reported and the retry count cleared before the mid check, so an event for
        // another mid counts too.
        onLoadResult(true, Collections.getSize(event.advDatas));
        retryCount = 0;
        logInfo("received advDatas size = %d", event.advDatas.size());
        final int mid = event.advType.getMid();
        if (mid == adMid) {
            for (AdvData advData : (List<AdvData>) (List) event.advDatas) {
                addAd(advData);
            }
        }
    }

    @Override
    protected boolean isValid(Object data) {
        return isValidAd((AdvData) data);
    }

    @Override
    protected FeedData toFeed(Object data) {
        return toFeedData((AdvData) data);
    }

    protected boolean isValidAd(AdvData data) {
        // Ads without creatives are rejected, since toFeedData builds the feed image from them.
        return data != null && !TextUtils.isEmpty(data.creatives);
    }

    protected FeedData toFeedData(AdvData data) {
        FeedData feed = FeedData.createAdData()
                .setTitle(data.title)
                .setDescription(data.des)
                .setActionTxt(data.btnName)
                .addImage(new FeedData.Image(data.creatives))
                .setExtraObj(data)
                .setOnRecycleListener(this)
                .setOnUpdateListener(this)
                .setOnOpenListener(this)
                .setOnShowListener(this)
                .setSource(sourceName)
                .setSource2(String.valueOf(data.sid))
                .setAdMid(String.valueOf(adMid))
                .setOrigin(Logger.logEnabled ? "qiku:" + data.sid : null);
        if (data.gpNativeExpressAd != null) {
            // The ad view is only reachable through the ad's mAdView field
            try {
                // getDeclaredField looks only at the runtime class, not its superclasses. Any
                // failure here leaves the feed without a view.
                Field fileView = data.gpNativeExpressAd.getClass().getDeclaredField("mAdView");
                View v = (View) fileView.get(data.gpNativeExpressAd);
                feed.setView(v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logInfo("converterFeed");
        feed.setStatus(2);
        return feed;
    }

    @Override
    public void onBind(FeedData data, View view, View renderer) {

    }

    @Override
    public void onUpdate(FeedData data, View view, View renderer) {
        // The renderer must be a ViewGroup. The ad view is detached from any old parent first,
        // because Android will not add a view that already has one.
        if (data.getView() != null && renderer != null) {
            ViewGroup viewGroup = (ViewGroup) renderer;
            viewGroup.removeAllViews();
            if (data.getView().getParent() != null) {
                ((ViewGroup) data.getView().getParent()).removeView(data.getView());
            }
            viewGroup.addView(data.getView());
        }
    }

    @Override
    public void onOpen(Context context, View view, FeedData data) {
        super.onOpen(context, view, data);
        final AdvData ad = (AdvData) data.getExtraObj();
        logInfo("openAd  ad = %s", ad);
        if (testMode) {
            openApkAd(context, ad);
        } else {
            try {
                // A null ad or a failed cast fails here and is only logged by the catch below.
                switch (ad.sid) {
                    case 1:
                    case 13:
                        if (view != null) {
                            view.performClick();
                        }
                        openAdvAndReport(ad, context);
                        break;
                    case 0:
                    case 2:
                    case 10:
                    case 12:
                        openAdvAndReport(ad, context);
                        break;
                    case 9:
                        // Cases 9 and 11 open with the factory's context rather than the caller's.
                        openApkAd(this.context, ad);
                        break;
                    case 15:
                        if (ad.openType == 1) {
                            openApkAd(context, ad);
                        } else {
                            openAdvAndReport(ad, context);
                        }
                        break;
                    case 11:
                        if (ad.openType == 1) {
                            openApkAd(this.context, ad);
                        } else {
                            openAdvAndReport(ad, context);
                        }
                        break;
                    case 14:
                        if (view != null) {
                            // The context must be an Activity; any other kind fails the cast and
                            // is only logged.
                            openAdvInActivity(ad, (Activity) context, view);
                        }
                        break;
                    default:
                        // Unknown sources are opened only when hasRealTime is set.
                        if (ad.hasRealTime) {
                            openAdvAndReport(ad, context);
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.info("QikuAdv openAdv error %s", e);
            }
        }
    }

    private void openAdvInActivity(AdvData adv, Activity activity, View view) {
        try {
            // The click is reported after openAdv, so if opening throws, no click is reported.
            QikuAdv.getInstance().openAdv(adv, activity, view);
            logInfo("openAdv");
            final ArrayList<AdvData> list = new ArrayList<>();
            list.add(adv);
            logInfo("reportAdvClick");
            QikuAdv.getInstance().reportAdvClick(activity, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAdvAndReport(AdvData adv, Context ctx) {
        try {
            QikuAdv.getInstance().openAdv(adv);
            logInfo("openAdv");
            final ArrayList<AdvData> list = Collections.newArrayList(adv);
            QikuAdv.getInstance().reportAdvClick(ctx, list);
            logInfo("reportAdvClick");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(Context context, int type, DialogInterface.OnClickListener listenerOK, DialogInterface.OnClickListener listenerCancel) {
        // A null dialog from the factory is skipped, so unsupported types show nothing.
        Dialog dialog = request.getDialogFactory().create(context, type, listenerOK, listenerCancel);
        if (dialog != null) {
            dialog.show();
        }
    }

    private void openApkAd(final Context context, final AdvData ad) {
        logInfo("openAd type apk ");
        // With no network, only an info dialog is shown and nothing downloads. Off Wi-Fi, the
        // download waits for the continue button. On Wi-Fi it starts at once after a toast.
        if (!NetworkUtils.isNetworkConnected(context)) {
            logInfo("openAd type apk network not conn");
            showDialog(context, DialogFactory.TYPE_DOWNLOAD_NO_NET, null, null);
            return;
        } else if (!NetworkUtils.isWifiConnected(context) || testMode) {
            logInfo("openAd type apk network not wifi");
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload(context, ad);
                    // The click is reported only once the download has been started.
                    if (!testMode) {
                        openAdvAndReport(ad, context);
                    }
                }
            };
            showDialog(context, DialogFactory.TYPE_DOWNLOAD_NO_WIFI, listener, null);
        } else {
            request.getToastFactory().create(context, ResourceUtils.getString(context, R.string.tips_download_start)).show();
            startDownload(context, ad);
            if (!testMode) {
                openAdvAndReport(ad, context);
            }
        }
    }

    private void startDownload(Context context, AdvData ad) {
        if (testMode) {
            ad = new AdvData();
            ad.openUrl2 = "http://downloads.example/t/test.apk";
            ad.pkg = "com.dalrira.cardmanager";
            ad.title = "test download";
        }
        Intent intent = new Intent(context, DownloadService.class);
        // The ad travels to DownloadService as the "adv" extra.
        intent.putExtra("adv", ad);
        context.startService(intent);
    }

    @Override
    public void onShow(Context context, View view, int position, FeedData data) {
        super.onShow(context, view, position, data);
        // The extra object must be an AdvData or null; any other type throws here, outside any
        // catch.
        final AdvData ad = (AdvData) data.getExtraObj();
        if (ad != null) {
            final ArrayList<AdvData> list = new ArrayList<>();
            list.add(ad);
            // Shows are reported only for feeds carrying an AdvData.
            QikuAdv.getInstance().reportAdvShow(context, list, view);
            logInfo("reportAdvShow");
        }
    }

    private static void logInfo(String msg, Object... args) {
        Logger.info("AdFactory:QikuAdFactory", msg, args);
    }

    private static void logDebug(String msg, Object... args) {
        Logger.debug("AdFactory:QikuAdFactory", msg, args);
    }

}

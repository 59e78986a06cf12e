/*
 * Runs a full-screen lock screen that shows a clock, the date, the charge status and one
 * background, taken from an ad card, a news card, an operation-data card or a local image. Ad
 * results arrive through the observer callbacks. A card goes through showAdvBackground and
 * showAdvData; a failure falls back to news, operation data or a local image, the last two loaded
 * off the UI thread by loadBackgroundAsync. The application object holds the shared cards: the
 * first card is the last one accepted, the second is the one on screen and the third feeds the
 * gift box. currentState records which kind is on screen and steers tap handling, show reporting
 * and theming, while lightBackground picks white or dark foreground colours. Screen on and off
 * events decide whether a new background fades in at once or waits in pendingBackgroundShow, and
 * when a show is counted.
 */
package com.dalrira.powermaster.activities.lockscreen;

import static com.dalrira.powermaster.Constants.DBG;
import static com.dalrira.powermaster.Constants.TAG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrinix.loader.AdInfo;
import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.GiftBoxController;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.activities.web.NewsBrowserActivity;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.ads.AdHelper;
import com.dalrira.powermaster.ads.AdViewHelper;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.battery.BatteryStatus;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.ObserverManager;
import com.dalrira.powermaster.toutiaonews.NewsItem;
import com.dalrira.powermaster.toutiaonews.TouTiaoNews;
import com.dalrira.powermaster.widgets.AdImageDrawable;
import com.dalrira.powermaster.widgets.CustomTextClock;
import com.dalrira.powermaster.widgets.FullScreenLayoutContainer;
import com.dalrira.powermaster.widgets.QKShimmerTextView;
import com.dalrira.powermaster.widgets.SlideIndicationView;

import java.util.HashMap;
import java.util.Random;

/**
 * onCreate registers the fragment with ChargeTimeHelper and ObserverManager, and onDestroy removes
 * it. The callbacks can therefore arrive on other threads, so most of them check isAdded first and
 * post view work through runOnUiThread.
 */
public class FullScreenSkinFragment extends Fragment implements ChargeTimeHelper.ChargeTypeChangedListener, AdvDataObserver, IntentActionObserver {
    public static final String TRIGGER_WAY_KEY = "triggerWay";
    public static final String TRIGGER_SOURCE_KEY = "triggerSource";
    public static final String FULL_SCREEN_SKIN_EVENT = "FullScreenSkinEvent";
    /**
     * The three flags are the distinct bits 1, 2 and 4, so they can be OR-ed together without
     * overlapping.
     */
    public static final int SOURCE_FLAG_SLIDE = 1;
    public static final int SOURCE_FLAG_TAP = 1 << 1;
    public static final int SOURCE_FLAG_LONG_PRESS = 1 << 2;
    /**
     * This is the minimum gap, on the elapsedRealtime clock, between two fallback loads triggered
     * by ad failures 7004 or 7005 in onAdFailLoaded.
     */
    private static final long AD_RETRY_INTERVAL_MS = 5000;
    /**
     * loadBackgroundAsync checks only whether its type equals BG_MODE_LOCAL; any other value sends
     * the load to the operation provider.
     */
    private static final int BG_MODE_NONE = 0;
    private static final int BG_MODE_ADV = 3;
    private static final int BG_MODE_LOCAL = 1;
    private static final int BG_MODE_OPERATION = 2;
    private static final int BG_MODE_NEWS = 3;
    /**
     * BG_MODE_LIGHT and BG_MODE_DARK are compared with the random stateMode in onCreateView; a
     * stateMode of 1 or 2 sets lightBackground.
     */
    private static final int BG_MODE_LIGHT = 1;
    /**
     * This key carries the show source in trigger events: 0 for an ad, 1 or 2 for the local
     * sourceType, 3 for news and 4 for operation data.
     */
    private static final String SHOW_SOURCE_KEY = "showSource";
    public static final String SLIDE_SOURCE_KEY = "slideSource";
    /**
     * currentState takes these values and fullScreenLayout.updateState receives them. STATE_ADV,
     * STATE_NEWS and STATE_OPERATION_DATA mark a card on screen, which makes taps clickable.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ADV = 0;
    public static final int STATE_LOCAL_PRIMARY = 1;
    public static final int STATE_LOCAL_SECONDARY = 2;
    public static final int STATE_NEWS = 3;
    public static final int STATE_OPERATION_DATA = 4;
    private static final int BG_MODE_DARK = 2;

    private View rootView;
    private TextView titleView;
    private TextView summaryView;
    private TextView dateView;
    private TextView advMarkView;
    private TextView adLinkButton;
    private TextView guideLinkButton;

    private TextView chargeInfoView;
    private CustomTextClock timeClock;
    private QKShimmerTextView slideRightHint;
    private SlideIndicationView slideUpHint;
    private ChargeTimeHelper chargeTimeHelper;
    private Activity activity;
    private Resources resources;

    private String chargeLeftText;
    private KeyguardManager keyguardManager;
    /**
     * This is the drawable of the card or local image now shown, or about to be shown after a
     * fade. showAdvData sets its alpha to 0, and setBackgroundAlpha raises it.
     */
    private AdImageDrawable backgroundSkin;
    private View backgroundView;

    /**
     * onStart registers this receiver and onStop unregisters it. It redraws only when the level or
     * the plug state has changed since the last broadcast. While unplugged it hides the charge
     * text; while plugged it shows the charge text computed from the new level.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can still arrive after the fragment has detached, when the views and
            // activity must not be touched.
            if (intent == null || !isAdded()) {
                return;
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                BatteryStatus batteryStatus = new BatteryStatus(intent);
                int batteryLevel = batteryStatus.getLevelPercent();
                boolean charging = batteryStatus.isPlugged();
                // registerBatteryReceiver resets lastBatteryLevel to -1 and lastCharging to false.
                // The first broadcast after onStart therefore redraws unless it reports exactly
                // those values.
                if (lastBatteryLevel != batteryLevel
                        || lastCharging != charging) {
                    if (charging) {
                        updateChargeTime(batteryLevel);
                    } else {
                        chargeInfoView.setVisibility(View.GONE);
                    }
                }
                lastBatteryLevel = batteryLevel;
                lastCharging = charging;
            }
        }
    };

    private FullScreenLayoutContainer fullScreenLayout;
    private ViewGroup contentContainer;
    /**
     * When true, applyTheme uses white text and icons and the status bar is set non-light; when
     * false, it uses dark translucent colours and a light status bar.
     */
    private boolean lightBackground;
    /**
     * This is read from the activity intent only while onCreateView shows the first card, then
     * reset to -1. A value of 3 stops showAdvData from counting that show.
     */
    private int showStatus;
    private PowerMasterApplication application;
    /**
     * showAdvData sets this to true, and each loader clears it when it starts. If it is true again
     * when a local or operation result arrives and a first card exists, the result is dropped so
     * it cannot cover the card.
     */
    private boolean pendingOperationLoad = false;

    /**
     * Together with lastCharging, this holds the values from the previous battery broadcast. It is
     * also the level onChargeTypeChanged uses to rebuild the text.
     */
    private int lastBatteryLevel = -1;
    private boolean lastCharging;

    // 0: adv; 1, 2: local; 3: news; 4: operation data
    private int currentState = STATE_LOCAL_SECONDARY;
    private View maskContainer;
    private TouTiaoNews touTiaoNews;
    private ImageView giftBoxView;
    private GiftBoxController giftBoxController;

    /**
     * Both branches clear loadingAd before anything else, because loadOperationData and
     * showAdvBackground run only while no load is marked active. On success the news card takes
     * the same path as an ad; on failure the operation data is the next fallback.
     */
    TouTiaoNews.NewsRequestCallBack newsRequestCallback = new TouTiaoNews.NewsRequestCallBack() {
        @Override
        public void onSuccess(AdData data) {
            loadingAd = false;
            showAdvBackground(data);
        }

        @Override
        public void onFailure() {
            loadingAd = false;
            loadOperationData();
            Log.i(TAG, "****** do nothing ********");
        }
    };
    /**
     * This is set when the background was swapped while the screen was off. The next onScreenOn
     * then applies the status bar style that goes with lightBackground.
     */
    private boolean pendingBackgroundShow;
    private OperationBackgroundProvider operationBackgroundProvider;
    /**
     * This keeps a second operation load from starting while one is running. applyBackground
     * clears it when any async load finishes.
     */
    private volatile boolean operationLoading;
    /**
     * This is the wall-clock time at which a news show was counted; reportNewsDuration measures
     * the viewing time from it.
     */
    private long newsShowTime;
    private volatile boolean screenOn;
    private LocalBackgroundProvider localBackgroundProvider;
    /**
     * This holds the elapsedRealtime of the last failure that started a news or operation
     * fallback, used for the 5-second throttle.
     */
    private long lastAdFailTime;
    /**
     * onCreateView sets this so that the first local load is allowed even with the screen on. It
     * is cleared whenever any background is applied or a card is shown.
     */
    private boolean skipLocalOnce;

    /**
     * showAdvData sets this to false after counting a show with the screen on, so the next
     * onScreenOn does not count it again. onScreenOff re-arms it to true.
     */
    private boolean reportShowOnScreenOn = true;
    private boolean isInternational;
    /**
     * This allows one background fetch at a time across the news, operation and local loaders.
     * Each loader sets it, and each result handler or callback clears it.
     */
    private volatile boolean loadingAd;
    private String newsAppName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = getResources();

        application = (PowerMasterApplication) activity.getApplication();
        setRetainInstance(false);

        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        chargeTimeHelper = ChargeTimeHelper.getInstance(activity);
        chargeTimeHelper.addListener(this);

        touTiaoNews = new TouTiaoNews(activity);
        // As in BaseFragment: only non-international builds join the gift-ad observer list.
        isInternational = "com.dalrira.powermasterintl".equals(activity.getPackageName());
        if (!isInternational) {
            ObserverManager.addAdvDataObserver(this);
        }
        // setAdvDataObserver and setIntentActionObserver run for every build, and onDestroy undoes
        // both with the matching clear calls.
        ObserverManager.setAdvDataObserver(this);
        ObserverManager.setIntentActionObserver(this);
        // screenOn starts from the current screen state; after that, only onScreenOn, onScreenOff
        // and showAdvData change it.
        screenOn = PowerMasterUtils.isScreenOn(activity);

        localBackgroundProvider = new LocalBackgroundProvider(activity);
        operationBackgroundProvider = new OperationBackgroundProvider(application);

        PowerMasterUtils.setSkinState(UserSettings.getInstance(activity).getUnlockPattern());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.full_screen_lock_screen, container, false);
            backgroundView = rootView.findViewById(R.id.bg_view);

            // nextInt(100) gives 0 to 99 and % 4 maps it to 0 to 3. For example, 57 gives 1, which
            // matches BG_MODE_LIGHT, sets lightBackground and so selects white text.
            int stateMode = new Random().nextInt(100) % 4;
            backgroundView.setBackground(resources.getDrawable(localBackgroundProvider.getBackgroundResId(stateMode, true)));
            fullScreenLayout = (FullScreenLayoutContainer) rootView.findViewById(R.id.full_screen_layout);

            lightBackground = stateMode == BG_MODE_LIGHT || stateMode == BG_MODE_DARK;
            // The status bar mode is always the opposite of lightBackground, both on the window
            // and through the activity's own setter.
            setStatusBarLight(!lightBackground);
            ((KeyguardActivity) activity).setLightStatusBar(!lightBackground);
            skipLocalOnce = true;

            initViews();
            applyTheme();
        }

        AdData data = application.getFirstCard();
        // showStatus is taken from the intent only for this one show, so an extra of 3 skips the
        // show report. Resetting it to -1 afterwards lets later cards report normally.
        if (data != null && !AdViewHelper.isHidden(data)) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                showStatus = intent.getIntExtra("showStatus", -1);
            }
            showAdvBackground(data);
            showStatus = -1;
        }
        return rootView;
    }

    private void initViews() {
        // The gesture detector is installed before setReference, so taps on the full-screen layout
        // are routed from the first touch.
        setupGestureDetector();
        fullScreenLayout.setReference(rootView, this);

        timeClock = (CustomTextClock) rootView.findViewById(R.id.timeClock);
        Typeface typeFace = PowerMasterUtils.loadTypeface("font/DINPro-Light.otf", activity);
        if (typeFace != null) {
            timeClock.setTypeface(typeFace);
        }

        dateView = (TextView) rootView.findViewById(R.id.dateTextId);
        dateView.setText(PowerMasterUtils.formatFullDate(activity.getResources()));

        chargeInfoView = (TextView) rootView.findViewById(R.id.chargeInfo);
        maskContainer = rootView.findViewById(R.id.mask_container);
        contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);
        final View slideHint = rootView.findViewById(R.id.slide_hint);
        // The slide hint starts with the dimension margin. When a navigation bar exists and the
        // real screen height is over 480 px, the bar height replaces it; for example, a 126 px bar
        // on a 1920 px screen gives a 126 px bottom margin.
        final int marginBottom = activity.getResources().getDimensionPixelSize(R.dimen.slide_bar_margin_bottom);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) slideHint.getLayoutParams();
        layoutParams.bottomMargin = marginBottom;
        int navigationBarHeight = PowerMasterUtils.getNavigationBarHeight(activity);
        if (navigationBarHeight > 0) {
            if (PowerMasterUtils.getRealMetrics2(activity).heightPixels > 480) {
                layoutParams.bottomMargin = navigationBarHeight;
            }
        }
        slideHint.setLayoutParams(layoutParams);

        slideRightHint = (QKShimmerTextView) rootView.findViewById(R.id.slide_right_hint);
        slideUpHint = (SlideIndicationView) rootView.findViewById(R.id.slide_up_hint);

        titleView = (TextView) rootView.findViewById(R.id.title);
        int screenWidth = PowerMasterUtils.getRealMetrics2(activity).widthPixels;
        // Integer division happens before the multiplication: a width of 1080 gives 360 * 2 = 720,
        // and 1081 also gives 720.
        titleView.setMaxWidth(screenWidth / 3 * 2);
        summaryView = (TextView) rootView.findViewById(R.id.summary);
        guideLinkButton = (TextView) rootView.findViewById(R.id.guide_link_btn);

        adLinkButton = (TextView) rootView.findViewById(R.id.ad_link_btn);
        // The ad link starts hidden; onSingleTapConfirmed hit-tests it only while it is visible.
        adLinkButton.setVisibility(View.GONE);

        advMarkView = (TextView) rootView.findViewById(R.id.adv_mark);
        initGiftBox();
        // chargeSettingView is declared further down, beside onStop.
        chargeSettingView = (ImageView) rootView.findViewById(R.id.charge_setting);
        chargeSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSettingClick();
            }
        });
    }

    /**
     * Opens SettingActivity on tab index 1 and reports the click. It then leaves the lock screen,
     * calling dismissKeyguardAndExit when the keyguard is secured and dismissKeyguard otherwise.
     */
    private void onSettingClick() {
        Intent intent = new Intent();
        intent.setClass(activity, SettingActivity.class);
        intent.putExtra("tab_index", 1);
        intent.putExtra("internal_start", true);
        activity.startActivity(intent);

        StatsReporter.reportEvent(activity, "SettingClick");
        if (PowerMasterUtils.isKeyguardSecured(activity)) {
            PowerMasterUtils.dismissKeyguardAndExit(activity);
        } else {
            PowerMasterUtils.dismissKeyguard(activity);
        }
    }

    /**
     * There are three cases. If the wall is opened but the SDK is not ready, the gift box waits
     * for the SDK-init observer and updates on the UI thread. If the wall is opened and the SDK is
     * ready, it updates now. If the wall is not opened, the gift box is hidden.
     */
    private void initGiftBox() {
        giftBoxView = (ImageView) rootView.findViewById(R.id.gift_box);
        giftBoxController = new GiftBoxController(activity, giftBoxView, 0);

        boolean wallOpened = PowerMasterUtils.isGiftSkinOpened(activity.getApplicationContext(), PowerMasterUtils.getMode());
        if (wallOpened && !application.isSdkInitDone()) {
            application.addSdkInitObserver(new PowerMasterApplication.SdkInitStateObserver() {
                @Override
                public void onSdkInitDone() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateGiftBox(application.getThirdCard());
                        }
                    });
                }
            });
        } else {
            if (wallOpened) {
                updateGiftBox(application.getThirdCard());
            } else {
                giftBoxView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The controller is always bound to the application's third card. The argument only decides
     * whether the placeholder icon is set: when it is null, the icon is white on a lightBackground
     * and black otherwise.
     */
    private void updateGiftBox(AdData adData) {
        giftBoxController.bindAd(application.getThirdCard());
        if (adData == null) {
            giftBoxView.setImageResource(lightBackground ? R.drawable.ic_appwall_white : R.drawable.ic_appwall_black);
        }
    }

    /**
     * Re-tints the placeholder icon after a theme change. It leaves the image alone when the gift
     * box is hidden, or when the third card has a bitmap or an image URL ending in .gif.
     */
    private void refreshGiftBoxImage() {
        if (giftBoxView == null || giftBoxView.getVisibility() == View.GONE) {
            return;
        }

        AdData giftBoxData = application.getThirdCard();
        if (giftBoxData != null) {
            if (giftBoxData.getBitmap() != null) {
                return;
            }

            AdInfo adInfo = giftBoxData.getAdInfo();
            if (adInfo != null) {
                String imgUrl = adInfo.getImgUrl();
                if (!TextUtils.isEmpty(imgUrl) && imgUrl.endsWith(".gif")) {
                    return;
                }
            }
        }
        giftBoxView.setImageResource(lightBackground ? R.drawable.ic_appwall_white : R.drawable.ic_appwall_black);
    }

    @Override
    public void onStart() {
        super.onStart();

        registerBatteryReceiver();
        int skinState = PowerMasterUtils.getSkinState();
        fullScreenLayout.updateSlideDirection(skinState == 0);
        updateSlideHint(skinState);

        applyHintTheme();
    }

    private void updateSlideHint(int skinState) {
        // 根据用户当前选择的滑动样式显示对应的提示
        if (skinState == 0) {
            slideRightHint.setVisibility(View.GONE);
            slideUpHint.setVisibility(View.VISIBLE);
            slideUpHint.startIndicationAnimation();
        } else {
            slideUpHint.setVisibility(View.GONE);
            slideRightHint.setVisibility(View.VISIBLE);
            slideRightHint.start();
        }
    }

    /**
     * Dispatches by currentState using the application's second card. An ad forwards the raw down
     * and up coordinates to AdInfo.onAdClicked, marks the card forced and reports the click. News
     * opens the browser and operation data goes to AdHelper.onAdClick. The ad and operation paths
     * catch and log any exception, and local states do nothing.
     */
    public void handleClickTarget(View target, int downRawX, int downRawY, int upRawX, int upRawY) {
        if (currentState == STATE_ADV) {
            try {
                AdData advData = application.getSecondCard();
                if (advData != null) {
                    AdInfo adData = advData.getAdInfo();
                    String source = advData.getSource();
                    String mid = advData.getMid();
                    if (Constants.DBG) {
                        Log.d(TAG, "Report Adv Click -> Adv source: " + source + ", mid: " + mid);
                    }

                    adData.onAdClicked(activity, target, downRawX, downRawY, upRawX, upRawY);
                    advData.setForced(true);
                    StatsReporter.reportAdClick(activity, mid, source);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else if (currentState == STATE_NEWS) {
            AdData data = application.getSecondCard();
            if (data != null) {
                NewsItem news = data.getToutiaoNews();
                if (news != null) {
                    StatsReporter.reportAdClick(activity, data.getMid(), "toutiaonews");
                    openNewsBrowser(news);
                } else {
                    Log.e(TAG, "News is empty");
                }
            } else {
                Log.e(TAG, "Data is empty");
            }
        } else if (currentState == STATE_OPERATION_DATA) {
            try {
                OperationData2 opData = application.getSecondCard().getDbRecord();
                //运营点击上报
                if (opData != null) {
                    AdHelper.onAdClick(activity, opData);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * The browser opens only when the news item has a non-empty URL; the source name becomes the
     * page title and the click info is passed along.
     */
    private void openNewsBrowser(NewsItem news) {
        if (!TextUtils.isEmpty(news.url)) {
            Intent intent = new Intent();
            intent.setClass(activity, NewsBrowserActivity.class);
            intent.putExtra("url", news.url);
            intent.putExtra("title", news.sourceName);
            intent.putExtra("TTNewsClick", news.clickInfo);
            startActivity(intent);
        } else {
            Log.e(TAG, "Url is empty " + news.url);
        }
    }

    private ImageView chargeSettingView;

    @Override
    public void onStop() {
        activity.unregisterReceiver(batteryReceiver);
        pauseSlideHint();
        super.onStop();
    }

    /**
     * Only one hint is visible at a time, so the visible one decides which animation is stopped.
     */
    private void pauseSlideHint() {
        if (slideUpHint.getVisibility() == View.VISIBLE) {
            slideUpHint.onFinishedGoingToSleep();
        } else {
            slideRightHint.end();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        reportNewsDuration();
        application.setSecondCard(null);
        chargeTimeHelper.removeListener(this);

        if (!isInternational) {
            ObserverManager.removeAdvDataObserver(this);
        }
        ObserverManager.clearAdvDataObserver(this);
        ObserverManager.clearIntentActionObserver(this);
    }

    /**
     * Acts only when the current card is news that has already been counted (isCached). Viewing
     * time is measured from newsShowTime; for example, a show at t and a screen-off at t + 8000
     * reports 8000 ms.
     */
    private void reportNewsDuration() {
        AdData newsData = application.getSecondCard();
        if (newsData != null && newsData.getSource().equals("toutiaonews") && newsData.isCached()) {
            long duration = System.currentTimeMillis() - newsShowTime;
            NewsItem news = newsData.getToutiaoNews();
            touTiaoNews.reportShow(news.newsId, duration);
        }
    }

    @Override
    public void onPowerDisconnect() {
    }

    @Override
    public void onChargeTypeChanged(boolean isFastCharge) {
        if (!isAdded()) {
            Log.i(TAG, "Fragment has not attached to activity.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chargeLeftText = PowerMasterUtils.getChargingStatusWithPercent(activity, lastBatteryLevel);
                chargeInfoView.setText(chargeLeftText);
            }
        });
    }

    @Override
    public void onPowerConnect() {
        if (!isAdded()) {
            Log.i(TAG, "Fragment has not attached to activity.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                springHintIfNeeded();
            }
        });
    }

    @Override
    public void onUserCloseKeyguard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerMasterUtils.finishActivityQuietly(activity);
            }
        });
    }

    @Override
    public void onScreenOn() {
        if (!isAdded()) {
            Log.i(TAG, "Fragment has not attached to activity.");
            return;
        }

        screenOn = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (pendingBackgroundShow) {
                    pendingBackgroundShow = false;
                    setStatusBarLight(!lightBackground);
                    ((KeyguardActivity) activity).setLightStatusBar(!lightBackground);
                }

                if (currentState == STATE_ADV || currentState == STATE_NEWS || currentState == STATE_OPERATION_DATA) {
                    AdData data2 = application.getSecondCard();

                    if (data2 != null && !AdViewHelper.isHidden(data2)) {
                        if (!data2.isCached()) {
                            if (Constants.DBG) {
                                Log.i(TAG, "******* onScreenOn: report show ******");
                            }
                            springHintIfNeeded();
                            reportShowOnScreenOn = true;
                            reportAdvShow(data2);
                        } else if (reportShowOnScreenOn) {
                            if (Constants.DBG) {
                                Log.i(TAG, "******* onScreenOn: increase show count ******");
                            }
                            data2.incrementFailCount();
                        } else {
                            if (Constants.DBG) {
                                Log.i(TAG, "******* onScreenOn: isReportShowOnScreenOn false ******");
                            }
                            reportShowOnScreenOn = true;
                        }
                    } else {
                        if (Constants.DBG) {
                            Log.i(TAG, "******* onScreenOn: run task ******");
                        }
                        if (!loadingAd) {
                            loadBackgroundAsync(BG_MODE_LOCAL);
                        }
                    }
                } else {
                    if (Constants.DBG) {
                        Log.i(TAG, "******* onScreenOn: CurrentState is not SHOW_ADV******");
                    }
                    reportLocalShow();
                }
            }
        });
    }

    /**
     * Springs the hint only for card states, when PowerMasterUtils.isActive() holds and
     * isRequested() does not. setRequested is called first, so a later call sees isRequested and
     * skips.
     */
    private void springHintIfNeeded() {
        if ((currentState == STATE_ADV || currentState == STATE_NEWS || currentState == STATE_OPERATION_DATA)
                && PowerMasterUtils.isActive() && !PowerMasterUtils.isRequested()) {
            PowerMasterUtils.setRequested();
            fullScreenLayout.springingHint(true);
        }
    }

    @Override
    public void onScreenOff() {
        if (!isAdded()) {
            Log.i(TAG, "Fragment has not attached to activity.");
            return;
        }

        screenOn = false;
        reportNewsDuration();
        reportShowOnScreenOn = true;
    }

    @Override
    public void onUserPresent() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keyguardManager.isKeyguardSecure() || application.hasShownAd()) {
                    Log.d(TAG, "finger print unlock");
                    PowerMasterUtils.finishActivityQuietly(activity);
                }
            }
        });
    }

    @Override
    public void onAdDataLoaded(final AdData data) {
        if (!isAdded()) {
            Log.i(TAG, "Fragment has not attached to activity.");
            return;
        }

        if (data != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data.getAdType() == 2018) {
                        if (PowerMasterUtils.isScreenOn(activity) && giftBoxView.getVisibility() == View.VISIBLE) {
                            updateGiftBox(data);
                        }
                        return;
                    }

                    showAdvBackground(data);
                }
            });
        }
    }

    /**
     * A card is accepted if there is no second card, or if a news or operation card is shown and
     * the new card is neither. It is also accepted if its AdInfo is a different reference from the
     * shown card's and the shown card is hidden. For example, an ad replaces a shown news card,
     * but a news card does not replace a visible ad. The second card is set after showAdvData; the
     * fade's end callback reads it later.
     */
    private void showAdvBackground(AdData data) {
        AdData second = application.getSecondCard();
        if (second == null || (isOperationOrNews(second) && !isOperationOrNews(data))
                || (second.getAdInfo() != data.getAdInfo() && AdViewHelper.isHidden(second))) {
            if (Constants.DBG) {
                Log.i(TAG, "******* set keyguard background with a new adv ******");
            }
            application.setFirstCard(data);
            showAdvData(data);
            application.setSecondCard(data);
        }
    }

    /**
     * Only the two source strings match; a card with any other source, or with none, counts as a
     * real ad.
     */
    private boolean isOperationOrNews(AdData data) {
        return "operation_data".equals(data.getSource()) || "toutiaonews".equals(data.getSource());
    }

    @Override
    public void onAdFailLoaded(final int errorCode) {
        if (!isAdded()) {
            Log.i(TAG, "Fragment has not attached to activity.");
            return;
        }

        if (errorCode == 7006) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (giftBoxView.getVisibility() == View.VISIBLE) {
                        updateGiftBox((AdData) null);
                    }
                }
            });
            return;
        }

        if (errorCode == 7004 || errorCode == 7005) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastAdFailTime > AD_RETRY_INTERVAL_MS) {
                if (PowerMasterUtils.isNewsAllowed(activity)) {
                    loadNews();
                } else {
                    loadOperationData();
                }
                lastAdFailTime = now;
            }
        } else {
            loadLocalBackground();
        }
    }

    /**
     * Clearing pendingOperationLoad keeps this load's own result from being dropped.
     * operationLoading stops a second task from starting while one is already running.
     */
    private void loadOperationData() {
        if (DBG) {
            Log.d(TAG, "Load operation data " + loadingAd);
        }
        if (!loadingAd) {
            loadingAd = true;
            pendingOperationLoad = false;

            if (operationLoading) {
                Log.i(TAG, "Already running");
            } else {
                operationLoading = true;
                loadBackgroundAsync(BG_MODE_OPERATION);
            }
        }
    }

    /**
     * This shares the loadingAd gate with the other loaders. The request's outcome comes back
     * through newsRequestCallback, which clears the gate.
     */
    private void loadNews() {
        if (DBG) {
            Log.i(TAG, "Load news " + loadingAd);
        }
        if (!loadingAd) {
            loadingAd = true;
            pendingOperationLoad = false;
            touTiaoNews.fetchNews(newsRequestCallback);
        }
    }

    /**
     * The flag is set on the calling thread, then the check runs on the UI thread. The local image
     * loads only while the screen is off, or once while skipLocalOnce is set; otherwise the
     * request is dropped and loadingAd is cleared.
     */
    private void loadLocalBackground() {
        if (!isAdded()) {
            Log.i(TAG, "Fragment has not attached to activity.");
            return;
        }

        if (!loadingAd) {
            loadingAd = true;
            pendingOperationLoad = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (screenOn && !skipLocalOnce) {
                        loadingAd = false;
                    } else {
                        skipLocalOnce = false;
                        loadBackgroundAsync(BG_MODE_LOCAL);
                    }
                }
            });
        }
    }

    /**
     * Showing the text here also undoes the GONE that the receiver sets while the device is
     * unplugged.
     */
    private void updateChargeTime(int batteryLevel) {
        chargeLeftText = PowerMasterUtils.getChargingStatusWithPercent(activity, batteryLevel);
        if (Constants.DBG) {
            Log.d(TAG, "charge left time updated: " + chargeLeftText);
        }
        chargeInfoView.setVisibility(View.VISIBLE);
        chargeInfoView.setText(chargeLeftText);
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
     * state to the receiver straight away. Resetting the last values makes that first delivery
     * redraw the view.
     */
    private void registerBatteryReceiver() {
        lastBatteryLevel = -1;
        lastCharging = false;
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        activity.registerReceiver(batteryReceiver, intentFilter);
    }

    /**
     * pendingOperationLoad is set so that a local or operation result still in flight is dropped.
     * The state follows the card's source, and a show is counted only with the screen on and
     * showStatus not 3. With the screen off, the drawable and texts are swapped at once and the
     * status bar waits; with it on, the swap happens inside the fade.
     */
    private void showAdvData(AdData data) {
        pendingOperationLoad = true;
        skipLocalOnce = false;
        screenOn = PowerMasterUtils.isScreenOn(activity);

        if ("toutiaonews".equals(data.getSource())) {
            currentState = STATE_NEWS;
        } else if ("operation_data".equals(data.getSource())) {
            currentState = STATE_OPERATION_DATA;
        } else {
            currentState = STATE_ADV;
        }

        fullScreenLayout.updateState(currentState);

        if (screenOn && showStatus != 3) {
            reportShowOnScreenOn = false;
            if (!data.isCached()) {
                reportAdvShow(data);
            } else {
                if (DBG) {
                    Log.i(TAG, "******* addAdv: only increase show count ******");
                }
                data.incrementFailCount();
            }
        }

        backgroundSkin = data.getImageDrawable();
        if (backgroundSkin != null) {
            // The skin starts fully transparent here; setBackgroundAlpha raises it later.
            backgroundSkin.setAlpha(0);
        }

        lightBackground = data.isShown();

        if (!screenOn) {
            pendingBackgroundShow = true;
            if (backgroundSkin != null) {
                backgroundView.setBackground(backgroundSkin.getDrawable());
            }
            updateTitleSummary(data);
            updateGuideLinkButton();
            applyTheme();
            refreshGiftBoxImage();
        } else {
            fadeBackground(true);
        }
    }

    /**
     * Null data is ignored. Ad and operation cards show the ad mark and clear the texts. News
     * fills the title and summary and keeps the source name for the guide button.
     */
    private void updateTitleSummary(AdData data) {
        if (data != null) {
            if (currentState == STATE_ADV) {
                advMarkView.setVisibility(View.VISIBLE);
                advMarkView.setTextColor(lightBackground ? Color.parseColor("#4CFFFFFF") : Color.parseColor("#4C000000"));
                titleView.setText("");
                summaryView.setText("");
            } else if (currentState == STATE_NEWS) {
                advMarkView.setVisibility(View.GONE);
                NewsItem news = data.getToutiaoNews();
                if (news != null) {
                    titleView.setText(news.title);
                    summaryView.setText(news.summary);
                    newsAppName = news.sourceName;
                }
            } else if (currentState == STATE_OPERATION_DATA) {
                advMarkView.setVisibility(View.VISIBLE);
                advMarkView.setTextColor(lightBackground ? Color.parseColor("#4CFFFFFF") : Color.parseColor("#4C000000"));
                titleView.setText("");
                summaryView.setText("");
            }
        }
    }

    /**
     * Marking the card cached records that its show was reported, so onScreenOn and showAdvData
     * only increment its count afterwards.
     */
    private void reportAdvShow(AdData data) {
        increaseShowCount(data);
        reportShowEvent(data);
        data.setCached(true);
    }

    /**
     * A news card records newsShowTime and gets addFailCount(3) in one step; any other card gets
     * incrementFailCount().
     */
    private void increaseShowCount(AdData data) {
        if ("toutiaonews".equals(data.getSource())) {
            newsShowTime = System.currentTimeMillis();
            if (DBG) {
                Log.i(TAG, "increase TT news show count to Max value");
            }
            data.addFailCount(3);
        } else {
            data.incrementFailCount();
        }
    }

    /**
     * The source decides the event value: 3 for news, 4 for operation data, 0 for ads. Only the ad
     * path calls AdInfo.onAdShow, with the background view, before its report.
     */
    private void reportShowEvent(AdData data) {
        String source = data.getSource();
        String mid = data.getMid();
        if ("toutiaonews".equals(source)) {
            reportTriggerEvent(SHOW_SOURCE_KEY, 3); // 3表示新闻资讯显示
            StatsReporter.reportAdShow(activity, mid, source);
        } else if ("operation_data".equals(source)) {
            reportTriggerEvent(SHOW_SOURCE_KEY, 4); // 4表示运营位数据显示
            AdHelper.reportAdShow(activity, data);
        } else {
            data.getAdInfo().onAdShow(backgroundView);
            reportTriggerEvent(SHOW_SOURCE_KEY, 0); // 0表示广告显示
            StatsReporter.reportAdShow(activity, mid, source);
        }

        if (DBG) {
            Log.i(TAG, "Report Adv Show -> Adv source: " + source + " mid: " + mid);
        }
        PowerMasterUtils.saveAdvId(activity, "");
    }


    /**
     * Every touch on the full-screen layout goes to the detector, and the detector's result
     * decides whether the event is consumed.
     */
    private void setupGestureDetector() {
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new TapGestureListener());
        fullScreenLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * getHitRect is in the parent's coordinates, so the raw screen point is shifted by the
     * parent's screen position first. For example, a parent at (0, 200) and a touch at (300, 900)
     * test the point (300, 700).
     */
    private boolean isTouchInside(MotionEvent event, View view) {
        Rect rtf = new Rect();

        int[] location = new int[2];
        ((View) view.getParent()).getLocationOnScreen(location);

        final int left = (int) event.getRawX() - location[0];
        final int top = (int) event.getRawY() - location[1];
        view.getHitRect(rtf);
        return rtf.contains(left, top);
    }

    /**
     * Runs in two phases. First the view fades from 1.0 to 0.3 over 750 ms; at the end the
     * drawable, status bar, texts and theme are swapped and a fade from 0.3 back to 1.0 starts.
     * Fill-after holds 0.3 between the phases, so the whole change takes about 1500 ms, and the
     * hint may spring after the fade-in.
     */
    private void fadeBackground(final boolean fadeOut) {
        AlphaAnimation alphaAnimation;

        if (fadeOut) {
            alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
        } else {
            alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        }

        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setDuration(750);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (fadeOut) {
                    pendingBackgroundShow = false;
                    if (backgroundSkin != null) {
                        backgroundView.setBackground(backgroundSkin.getDrawable());
                    }
                    setStatusBarLight(!lightBackground);
                    ((KeyguardActivity) activity).setLightStatusBar(!lightBackground);
                    updateTitleSummary(application.getSecondCard());
                    updateGuideLinkButton();
                    applyTheme();
                    refreshGiftBoxImage();
                    fadeBackground(false);
                } else {
                    springHintIfNeeded();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        backgroundView.startAnimation(alphaAnimation);
    }

    /**
     * The guide button appears only for news. It shows the source name stored by
     * updateTitleSummary, on a background that depends on lightBackground.
     */
    private void updateGuideLinkButton() {
        if (currentState == STATE_NEWS) {
            guideLinkButton.setVisibility(View.VISIBLE);
            guideLinkButton.setBackgroundColor(lightBackground ? Color.parseColor("#80000000") : Color.parseColor("#80333333"));
            guideLinkButton.setText(newsAppName);
        } else {
            guideLinkButton.setVisibility(View.GONE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void loadBackgroundAsync(final int type) {
        new AsyncTask<Void, Integer, BackgroundInfo>() {

            @Override
            protected BackgroundInfo doInBackground(Void... voids) {
                return loadBackground(voids);
            }

            @Override
            protected void onPostExecute(BackgroundInfo backgroundInfo) {
                applyBackground(backgroundInfo);
            }

            protected BackgroundInfo loadBackground(Void... params) {
                return type == BG_MODE_LOCAL ?
                        localBackgroundProvider.loadBackground() : operationBackgroundProvider.loadBackground(currentState);
            }

            protected void applyBackground(BackgroundInfo info) {
                operationLoading = false;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (type == BG_MODE_LOCAL) {
                        showLocalBackground(info);
                    } else {
                        showOperationBackground(info);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * If a card was shown after this load started and a first card exists, the result is dropped.
     * A null result falls back to a local image unless operation data is already on screen.
     * Otherwise the result is wrapped in an operation_data card, with the second card cleared
     * first so showAdvBackground accepts it through its null branch.
     */
    private void showOperationBackground(BackgroundInfo info) {
        loadingAd = false;
        if (pendingOperationLoad) {
            pendingOperationLoad = false;
            AdData card = application.getFirstCard();
            if (card != null) {
                lightBackground = card.isShown();
                if (DBG) {
                    Log.i(TAG, "***** adv is added, do not show operation data *******");
                }
                return;
            }
        }

        if (info == null) {
            Log.i(TAG, "Fetch image fail, show local image. " + currentState);
            if (currentState != STATE_OPERATION_DATA) {
                loadLocalBackground();
            }
        } else {
            skipLocalOnce = false;
            application.setSecondCard(null);

            AdData card = new AdData();
            card.setSource("operation_data");
            card.setMid(info.mid);
            card.setDbRecord(info.operationData);
            if (DBG) {
                Log.d(TAG, "******* add operation data into adapter ******");
            }
            backgroundSkin = info.skin;
            lightBackground = info.light;
            card.setImageDrawable(backgroundSkin);
            showAdvBackground(card);
            application.putKeyValue(2, info.cacheValue);
        }
    }

    /**
     * A null result only clears loadingAd. A result that arrives after a card was shown is
     * dropped, as in showOperationBackground. Otherwise the texts, state and skin are applied:
     * sourceType 1 gives STATE_LOCAL_PRIMARY and any other value gives STATE_LOCAL_SECONDARY. With
     * the screen on, the show is reported and the skin either fades in or is set at once; with it
     * off, the swap is deferred.
     */
    private void showLocalBackground(BackgroundInfo info) {
        if (info == null) {
            loadingAd = false;
            Log.i(TAG, "Background info is null");
        } else {
            loadingAd = false;
            if (pendingOperationLoad) {
                pendingOperationLoad = false;
                AdData card = application.getFirstCard();
                if (card != null) {
                    lightBackground = card.isShown();
                    if (DBG) {
                        Log.i(TAG, "***** adv is added, do not show local image *******");
                    }
                    return;
                }
            }

            if (DBG) {
                Log.i(TAG, "***** adv is not added, show local image *******");
            }

            skipLocalOnce = false;
            application.setSecondCard(null);

            advMarkView.setVisibility(View.GONE);

            lightBackground = info.light;
            titleView.setText(info.title);
            summaryView.setText(info.summary);

            if (info.sourceType == 1) {
                currentState = STATE_LOCAL_PRIMARY;
                fullScreenLayout.updateState(currentState);
            } else {
                currentState = STATE_LOCAL_SECONDARY;
                fullScreenLayout.updateState(currentState);
            }

            if (info.skin != null) {
                backgroundSkin = info.skin;
            }

            if (screenOn) {
                reportTriggerEvent(SHOW_SOURCE_KEY, info.sourceType);

                if (info.animate) {
                    fadeBackground(true);
                } else {
                    backgroundView.setBackground(backgroundSkin.getDrawable());
                    setStatusBarLight(!lightBackground);
                    ((KeyguardActivity) activity).setLightStatusBar(!lightBackground);
                }
            } else {
                pendingBackgroundShow = true;
                backgroundView.setBackground(backgroundSkin.getDrawable());
            }
            applyTheme();
            updateGuideLinkButton();
            refreshGiftBoxImage();
        }
    }

    /**
     * Records the raw down and up points, so handleClickTarget receives both. A confirmed tap is
     * hit-tested in order: ad link, then guide link, then the content area, reported as trigger
     * way 1, 2 or 3. Nothing happens in local states.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private int downRawX;
        private int downRawY;
        private int upRawX;
        private int upRawY;

        @Override
        public boolean onDown(MotionEvent e) {

            downRawX = (int) e.getRawX();
            downRawY = (int) e.getRawY();

            // Returning true from onDown is what lets the detector go on to report the later tap
            // events.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            upRawX = (int) e.getRawX();
            upRawY = (int) e.getRawY();

            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (DBG) {
                Log.d(TAG, "onSingleTapConfirmed ");
            }

            if (currentState == STATE_ADV || currentState == STATE_NEWS || currentState == STATE_OPERATION_DATA) {
                if (adLinkButton.getVisibility() == View.VISIBLE && FullScreenSkinFragment.this
                        .isTouchInside(event, adLinkButton)) {
                    handleClickTarget(adLinkButton, downRawX, downRawY, upRawX, upRawY);
                    reportTriggerEvent(TRIGGER_WAY_KEY, 1);
                } else if (guideLinkButton.getVisibility() == View.VISIBLE && FullScreenSkinFragment.this
                        .isTouchInside(event, guideLinkButton)) {
                    handleClickTarget(guideLinkButton, downRawX, downRawY, upRawX, upRawY);
                    reportTriggerEvent(TRIGGER_WAY_KEY, 2);
                } else if (FullScreenSkinFragment.this.isTouchInside(event, contentContainer)) {
                    handleClickTarget(contentContainer, downRawX, downRawY, upRawX, upRawY);
                    reportTriggerEvent(TRIGGER_WAY_KEY, 3);
                }
            }
            return true;
        }
    }

    /**
     * Values above 255 are clamped to 255; other values pass through unchanged, and nothing
     * happens before any skin is set.
     */
    public void setBackgroundAlpha(int alpha) {
        if (backgroundSkin != null) {
            alpha = alpha > 255 ? 255 : alpha;
            backgroundSkin.setAlpha(alpha);
        }
    }

    /**
     * Does nothing below Lollipop. On Marshmallow and later it sets or clears the light-status-bar
     * flag. Between the two it shows and dismisses an empty dialog and writes back the unchanged
     * visibility.
     */
    private void setStatusBarLight(boolean lightMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            int visibility = decorView.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (lightMode) {
                    visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            } else {
                Dialog dialog = new AlertDialog.Builder(activity).create();
                dialog.show();
                dialog.dismiss();
            }
            decorView.setSystemUiVisibility(visibility);
        }
    }

    /**
     * Only the two local states report, with values 1 and 2; other states send nothing.
     */
    private void reportLocalShow() {
        if (currentState == STATE_LOCAL_PRIMARY) {
            reportTriggerEvent(SHOW_SOURCE_KEY, 1);
        } else if (currentState == STATE_LOCAL_SECONDARY) {
            reportTriggerEvent(SHOW_SOURCE_KEY, 2);
        }
    }

    /**
     * A true lightBackground selects white text, icons and content mask; false selects dark
     * translucent colours. The gift box placeholder is changed only when there is no third card
     * and the box is visible. The slide hints are re-themed last.
     */
    private void applyTheme() {
        if (lightBackground) {
            if (application.getThirdCard() == null && giftBoxView.getVisibility() == View.VISIBLE) {
                giftBoxView.setImageResource(R.drawable.ic_appwall_white);
            }
            chargeSettingView.setImageResource(R.drawable.ic_home_charging);
            dateView.setTextColor(Color.WHITE);
            timeClock.setTextColor(Color.WHITE);
            chargeInfoView.setTextColor(Color.WHITE);

            timeClock.setStyleResId(R.style.TextAppearance_FullScreen_TextClock_White);
            titleView.setTextColor(Color.WHITE);
            summaryView.setTextColor(Color.WHITE);
            maskContainer.setBackground(resources.getDrawable(R.drawable.content_bg_white));
        } else {
            if (application.getThirdCard() == null && giftBoxView.getVisibility() == View.VISIBLE) {
                giftBoxView.setImageResource(R.drawable.ic_appwall_black);
            }
            chargeSettingView.setImageResource(R.drawable.ic_home_charging_black);

            int textColor = Color.parseColor("#98000000");
            timeClock.setTextColor(textColor);
            timeClock.setStyleResId(R.style.TextAppearance_FullScreen_TextClock_Black);
            textColor = Color.parseColor("#7F000000");
            dateView.setTextColor(textColor);
            chargeInfoView.setTextColor(textColor);

            titleView.setTextColor(Color.parseColor("#B1000000"));
            summaryView.setTextColor(Color.parseColor("#98000000"));
            maskContainer.setBackground(resources.getDrawable(R.drawable.content_bg_black));
        }
        applyHintTheme();
    }

    /**
     * Only the visible hint is recoloured: the slide-right text when it is visible, otherwise the
     * slide-up text and image.
     */
    private void applyHintTheme() {
        if (lightBackground) {
            if (slideRightHint.getVisibility() == View.VISIBLE) {
                slideRightHint.setTextColor(Color.parseColor("#B4FFFFFF"));
            } else {
                slideUpHint.setTextColor(Color.parseColor("#B4FFFFFF"));
                slideUpHint.updateImageResource(R.drawable.unlock_pattern_slide_up);
            }
        } else {
            if (slideRightHint.getVisibility() == View.VISIBLE) {
                slideRightHint.setTextColor(Color.parseColor("#B4000000"));
            } else {
                slideUpHint.setTextColor(Color.parseColor("#B4000000"));
                slideUpHint.updateImageResource(R.drawable.unlock_pattern_slide_up_black);
            }
        }
    }

    /**
     * The map holds the given key and value. For trigger-way events it also adds triggerSource, 0
     * in the ad state and 1 otherwise; for example, tapping the guide link on news gives
     * {triggerWay: 2, triggerSource: 1}. The map and FULL_SCREEN_SKIN_EVENT are passed to
     * QHStatAgent.a.
     */
    public void reportTriggerEvent(final String eventKey, final int source) {
        HashMap<String, Integer> map = new HashMap<>();
        map.put(eventKey, source);
        if (TRIGGER_WAY_KEY.equals(eventKey)) {
            map.put(TRIGGER_SOURCE_KEY, currentState == STATE_ADV ? 0 : 1);
        }
        QHStatAgent.a(activity.getApplicationContext(), FULL_SCREEN_SKIN_EVENT, map);
    }
}

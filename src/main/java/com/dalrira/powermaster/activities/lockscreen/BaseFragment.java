/*
 * Runs a keyguard screen fragment: it inflates a subclass-chosen layout and shows a clock, a slide
 * hint, the remaining charge time, a memory-clean message, a gift box and ad or scene cards.
 * Battery broadcasts, charge-type changes and observer callbacks for screen on/off, power
 * connect/disconnect and ad results all update the views, and each callback hops to the UI thread.
 * The fields currentAdv, pendingOperationIndex, screenOn, charging and batteryLevel are shared by
 * these callbacks and decide whether an incoming card is shown now or parked on the application
 * for later. onCreate must run before onCreateView, because the view setup reads the activity and
 * helpers it stores.
 */
package com.dalrira.powermaster.activities.lockscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.GiftBoxController;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.ads.AdHelper;
import com.dalrira.powermaster.ads.AdViewHelper;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.battery.BatteryStatus;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.clean.BatteryEstimator;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.ProcessCleaner;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.ObserverManager;
import com.dalrira.powermaster.powerdetail.PowerItemLoader;
import com.dalrira.powermaster.scene.SceneCard;
import com.dalrira.powermaster.scene.SceneItem;
import com.dalrira.powermaster.widgets.CustomTextClock;
import com.dalrira.powermaster.widgets.QKShimmerTextView;
import com.dalrira.powermaster.widgets.SlideIndicationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply the layout through getLayoutId and render cards through showAdv and
 * showNoAdvData, whose base versions do nothing; lifecycle registrations made in onCreate and
 * onStart are undone in onDestroy and onStop respectively.
 */
public class BaseFragment extends Fragment implements ChargeTimeHelper.ChargeTypeChangedListener,
        AdvDataObserver, IntentActionObserver {
    /**
     * Mode passed to loadContent: this one runs the memory clean in the background and shows the
     * resulting text, while MODE_GIFT_BOX decides whether the gift box is bound or hidden.
     */
    private static final int MODE_CLEAN_INFO = 1;
    private static final int MODE_GIFT_BOX = 2;
    protected Activity activity;
    protected PowerMasterApplication app;
    protected Resources resources;
    protected View rootView;

    protected ViewGroup adContainer;
    private ImageView giftBoxView;
    private TextView cleanInfoView;
    protected TextView chargeLeftTimeView; // 充电剩余时间

    protected QKShimmerTextView slideRightHint;
    protected SlideIndicationView slideUpHint;

    protected KeyguardManager keyguardManager;
    protected CustomTextClock timeClock; // 时钟

    protected Handler handler = new Handler();

    protected ArrayList<SceneCard> noAdvItems;
    protected AdData currentAdv;

    protected BatteryEstimator powerUsageLoader;
    protected PowerItemLoader powerDetailHelper;
    protected ChargeTimeHelper chargeTimeHelper;

    protected boolean isInternational; // 是否国际版

    /**
     * Stays -1 until the first battery broadcast after each onStart, because
     * registerBatteryReceiver resets it; onChargeTypeChanged needs a value above 0 before it
     * refreshes the text.
     */
    protected int batteryLevel = -1;
    /**
     * Written directly by onScreenOn and onScreenOff but read inside runnables on the UI thread,
     * which is why it is volatile.
     */
    protected volatile boolean screenOn;
    /**
     * Set from every battery broadcast; it decides whether the clean message later cross-fades
     * back to the charge time and whether a charge-type change refreshes that time.
     */
    private boolean charging;    // 充电中
    /**
     * True only for SimpleSkinFragment; in that variant the clean message and the charge time take
     * turns, so only one of them is visible at a time.
     */
    private boolean isSkin;
    /**
     * Rotation index to save once a parked card of ad type 2017 is actually shown; -1 means
     * nothing is pending.
     */
    private int pendingOperationIndex = -1;
    private GiftBoxController giftBoxController;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        activity = getActivity();
        app = (PowerMasterApplication) activity.getApplication();
        resources = getResources();
        setRetainInstance(false);

        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        powerDetailHelper = new PowerItemLoader(activity);
        powerUsageLoader = new BatteryEstimator(activity);
        chargeTimeHelper = ChargeTimeHelper.getInstance(activity);
        chargeTimeHelper.addListener(this); // 添加充电监听，显示充满时间

        // Only when the package name differs from the one checked here is the fragment added with
        // addAdvDataObserver, while every build sets it as the current ad and intent observer;
        // onDestroy removes these under the same condition.
        isInternational = "com.dalrira.powermasterintl".equals(activity.getPackageName());
        if (!isInternational) {
            ObserverManager.addAdvDataObserver(this);
        }
        ObserverManager.setAdvDataObserver(this);
        ObserverManager.setIntentActionObserver(this);

        // Initial screen state, so an ad that arrives before the first onScreenOn callback is
        // still judged correctly.
        screenOn = PowerMasterUtils.isScreenOn(activity);

        isSkin = this instanceof SimpleSkinFragment;
        PowerMasterUtils.setSkinState(UserSettings.getInstance(activity).getUnlockPattern()); // 安全锁界面状态
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so a second onCreateView on the same instance
        // returns it without inflating again, rerunning initViews or starting another clean.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            initViews();
            // 直接显示内容
            if (((KeyguardActivity) activity).isDirectShow()) {
                loadContent(MODE_CLEAN_INFO);
            }
        }
        return rootView;
    }

    /**
     * Inflated by onCreateView, so every subclass has to return a real layout resource here.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected void initViews() {
        timeClock = rootView.findViewById(R.id.timeClock);
        adContainer = rootView.findViewById(R.id.adv_container);
        View slideHintContainer = rootView.findViewById(R.id.slide_hint);

        // The bottom margin starts from the dimension resource; when a navigation bar exists and
        // the real screen is taller than 480 px, it is replaced (not increased) by the bar height.
        // For example, a 96 px bar on a 1920 px screen gives a margin of 96, while a 480 px screen
        // keeps the dimension value.
        int marginBottom = activity.getResources().getDimensionPixelSize(R.dimen.slide_bar_margin_bottom);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slideHintContainer.getLayoutParams();
        params.bottomMargin = marginBottom;

        int navigationBarHeight = PowerMasterUtils.getNavigationBarHeight(activity);
        if (navigationBarHeight > 0) {
            DisplayMetrics displayMetrics = PowerMasterUtils.getRealMetrics2(activity);
            if (displayMetrics.heightPixels > 480) {
                params.bottomMargin = navigationBarHeight;
            }
        }
        slideHintContainer.setLayoutParams(params);

        slideRightHint = rootView.findViewById(R.id.slide_right_hint);
        slideUpHint = rootView.findViewById(R.id.slide_up_hint);
        chargeLeftTimeView = rootView.findViewById(R.id.charge_left_time);
        cleanInfoView = rootView.findViewById(R.id.clean_info);
        // The gift box check starts as soon as the views exist, so its visibility is decided each
        // time the view is built.
        initGiftBox();

        ImageView chargeSetting = rootView.findViewById(R.id.charge_setting);
        chargeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChargeSetting();
            }
        });
    }

    /**
     * Opens settings on tab 1 with the internal_start flag and reports the click. It then
     * dismisses the keyguard, using the dismiss-and-exit variant when the keyguard is secured.
     */
    private void openChargeSetting() {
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

    private void initGiftBox() {
        giftBoxView = rootView.findViewById(R.id.gift_box);
        giftBoxController = new GiftBoxController(activity, giftBoxView, 0);
        loadContent(MODE_GIFT_BOX);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. ACTION_BATTERY_CHANGED is sticky, so the receiver
        // gets the current battery state as soon as it is registered.
        registerBatteryReceiver();
        updateSlideHint();
    }

    // 更新滑块区域
    private void updateSlideHint() {
        // Skin state 0 shows the slide-up hint with its indication animation; any other value
        // shows the shimmering slide-right hint.
        if (PowerMasterUtils.getSkinState() == 0) {
            slideRightHint.setVisibility(View.GONE);
            slideUpHint.setVisibility(View.VISIBLE);
            slideUpHint.startIndicationAnimation();
        } else {
            slideUpHint.setVisibility(View.GONE);
            slideRightHint.setVisibility(View.VISIBLE);
            slideRightHint.start();
        }
    }

    @Override
    public void onStop() {
        stopHintAnimation();
        activity.unregisterReceiver(batteryReceiver);
        super.onStop();
    }

    // 停止滑块动画
    private void stopHintAnimation() {
        // Picks the animation to stop from whichever hint updateSlideHint made visible.
        if (slideUpHint.getVisibility() == View.VISIBLE) {
            slideUpHint.onFinishedGoingToSleep();
        } else {
            slideRightHint.end();
        }
    }

    @Override
    public void onDestroy() {
        // Removing every handler callback stops the pending refresh and the three-second
        // clean-message timer from touching views after destruction.
        super.onDestroy();
        chargeTimeHelper.removeListener(this);
        handler.removeCallbacksAndMessages(null);
        if (!isInternational) {
            ObserverManager.removeAdvDataObserver(this);
        }
        ObserverManager.clearAdvDataObserver(this);
        ObserverManager.clearIntentActionObserver(this);
    }

    /**
     * 注册电池充电广播接收器
     */
    private void registerBatteryReceiver() {
        batteryLevel = -1;
        // handle battery events
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getActivity().registerReceiver(batteryReceiver, batteryFilter);
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // The broadcast can arrive after the fragment is detached, when its views and
            // resources should no longer be used.
            if (!isAdded()) {
                return;
            }
            final String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                final BatteryStatus batteryStatus = new BatteryStatus(intent);
                int level = batteryStatus.getLevelPercent(); // 获取电量
                float levelFraction = batteryStatus.getLevelFraction();
                // When unplugged, the charge time is hidden; when plugged in, it is redrawn from
                // this broadcast's level before onBatteryChanged stores that level.
                charging = batteryStatus.isPlugged();
                if (!charging) { // 判断当前是否在充电
                    chargeLeftTimeView.setVisibility(View.GONE);
                } else {
                    updateChargeTime(level); // 更新充电剩余时间
                }
                onBatteryChanged(levelFraction, level); // 系统电量改变
            }
        }
    };

    /**
     * 系统断开充电
     */
    @Override
    public void onPowerDisconnect() {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentAdv == null) {
                    loadPowerBalance();
                }
                hideCleanInfo();
                chargeLeftTimeView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 电池余额
     */
    private void loadPowerBalance() {
        // Gated by a config switch. It builds a scene list in the configured order, keeps only the
        // items to show, estimates their usage into cards and passes them to showNoAdvData. A null
        // list or an empty map returns early and leaves noAdvItems unchanged.
        if (ConfigPreferences.getInstance(activity).getPowerBalanceSwitch()) { // 查看电池余额开关
            final String sceneOrder = ConfigPreferences.getInstance(activity).getPowerBalanceOrder();   // 场景的顺序
            ArrayList<SceneItem> sceneItems = powerDetailHelper.getListAdvItems(sceneOrder); // 广告和场景的顺序
            if (sceneItems == null) {
                Log.d(Constants.TAG, "cannot get adv config");
                return;
            }
            HashMap<String, SceneItem> mapInfoAdvItems = powerDetailHelper.getShowList(sceneItems);
            if (mapInfoAdvItems.size() == 0) {
                Log.d(Constants.TAG, "there no power usage item need to show");
                return;
            }
            noAdvItems = powerDetailHelper.initNoAdvData(powerUsageLoader, mapInfoAdvItems); // 电池使用查询
            showNoAdvData(noAdvItems);
        }
    }

    /**
     * 显示无广告数据
     */
    protected void showNoAdvData(ArrayList<SceneCard> advList) {

    }

    @Override
    public void onPowerConnect() {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noAdvItems = null;
                if (!isSkin || cleanInfoView.getVisibility() == View.GONE) {
                    chargeLeftTimeView.setVisibility(View.VISIBLE);
                }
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
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        screenOn = true;
        loadContent(MODE_CLEAN_INFO);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadContent(final int mode) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                if (mode == MODE_CLEAN_INFO) {
                    return getCleanInfo();
                } else {
                    // For the package checked here, the app-wall config switch decides; otherwise
                    // it depends on whether the gift skin is open for the current mode.
                    boolean show = "com.dalrira.powermasterintl".equals(activity.getPackageName()) ?
                            ConfigPreferences.getInstance(activity).getAppWallSwitch() :
                            PowerMasterUtils.isGiftSkinOpened(activity.getApplicationContext(),
                                    PowerMasterUtils.getMode());
                    return Boolean.toString(show);
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (mode == MODE_CLEAN_INFO) {
                    showCleanInfo(result);
                } else {
                    boolean show = Boolean.parseBoolean(result);
                    // If the SDK has not finished initialising, binding waits for its observer and
                    // then moves to the UI thread; if it has, the third card is bound now; a false
                    // result hides the gift box.
                    if (show && !app.isSdkInitDone()) {
                        app.addSdkInitObserver(new PowerMasterApplication.SdkInitStateObserver() {
                            @Override
                            public void onSdkInitDone() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        giftBoxController.bindAd(app.getThirdCard());
                                    }
                                });
                            }
                        });
                    } else if (show) {
                        giftBoxController.bindAd(app.getThirdCard());
                    } else {
                        giftBoxView.setVisibility(View.GONE);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @NonNull
    private String getCleanInfo() {
        long sizeToRelease = ProcessCleaner.cleanMemory(activity);
        float cleanM = (float) sizeToRelease / 1024 / 1024;
        if (Constants.DBG) {
            Log.d(Constants.TAG, "after clean: " + cleanM);
        }
        return cleanM <= 0.1? resources.getString(R.string.no_clean_info)
                : resources.getString(R.string.clean_info, cleanM);
    }

    @Override
    public void onScreenOff() {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        screenOn = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideCleanInfo();
            }
        });
    }

    @Override
    public void onUserPresent() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keyguardManager.isKeyguardSecure() || app.hasShownAd()) {
                    Log.d(Constants.TAG, "finger print unlock");
                    PowerMasterUtils.finishActivityQuietly(activity);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(refreshRunnable, 1000);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    /**
     * Shows a card parked on the application while the fragment was paused or the screen was off.
     * Null, already-loaded or hidden cards are skipped. If a type 2017 card is shown with a
     * pending index, that index is committed now.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            AdData adv = app.getFirstCard();
            if (adv == null || adv.isLoaded()) {
                return;
            }
            if (AdViewHelper.isHidden(adv)) {
                return;
            }
            showAdv(adv);

            if (adv.getAdType() == 2017 &&
                    pendingOperationIndex >= 0) {
                app.putKeyValue(PowerMasterUtils.getMode(), pendingOperationIndex);
                pendingOperationIndex = -1;
            }
            currentAdv = adv;
        }
    };

    /**
     * 主进程有广告数据返回显示广告
     */
    @Override
    public void onAdDataLoaded(final AdData adv) {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        if (null == adv) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constants.DBG) {
                    Log.i(Constants.TAG, String.format("Power connected: %s," +
                            "screen on:%s", PowerMasterUtils.isActive(), PowerMasterUtils.isScreenOn(activity)));
                }
                if (adv.getAdType() == 2018) {
                    if (PowerMasterUtils.isScreenOn(activity) && giftBoxView.getVisibility() == View.VISIBLE) {
                        giftBoxController.bindAd(adv);
                    }
                    return;
                }
                if (adv.isLoaded()) {
                    Log.i(Constants.TAG, "Already added.");
                    return;
                }
                // 当前界面是否可显示广告
                if (isResumed() && screenOn) {
                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "******* add adv into adapter ******");
                    }
                    showAdv(adv);
                    if (adv.getAdType() == 2017 &&
                            pendingOperationIndex >= 0) {
                        app.putKeyValue(PowerMasterUtils.getMode(), pendingOperationIndex);
                        pendingOperationIndex = -1;
                    }
                    currentAdv = adv;
                } else {
                    app.setFirstCard(adv);
                }
            }
        });
    }

    /**
     * No-op here; subclasses that display ads override it.
     */
    protected void showAdv(AdData adv) {}

    /**
     * 主进程广告返回失败时调用
     */
    @Override
    public void onAdFailLoaded(int error) {
        if (Constants.DBG) {
            Log.i(Constants.TAG, "On ad fail loaded, result code: " + error);
        }
        if (error == 7006) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (giftBoxView.getVisibility() == View.VISIBLE) {
                        giftBoxController.bindAd(null);
                    }
                }
            });
        } else if ((!screenOn && error == 7004) ||
                error == 7005) {
            // 加载自有广告数据
            loadOperationData();
        }
    }

    /**
     * 广告位没有广告时加载自有广告数据
     */
    private void loadOperationData() {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        final int mode = PowerMasterUtils.getMode();
        final List<OperationData2> items = AppDatabase.getInstance(activity)
                .operationDataDao().getOperationData(mode);
        if (items == null || items.size() <= 0) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Prevents a second operation card from replacing the current one and advancing
                // the rotation twice.
                if (currentAdv != null && currentAdv.getAdType() == 2017) {
                    Log.i(Constants.TAG, "Operation data already added.");
                    return;
                }
                int i = app.getKeyValue(mode) % items.size();
                OperationData2 data = items.get(i);
                if (!AdHelper.isAdValid(activity, data)) {
                    Log.i(Constants.TAG, "Operation data is invalid.");
                    // 无效则跳到下一条
                    app.putKeyValue(mode, (i + 1) % items.size());
                    return;
                }
                AdData card = new AdData();
                card.setAdType(2017);
                card.setDbRecord(data);
                if (isResumed() && screenOn) {
                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "Add operation data into adapter, index " + i);
                    }
                    showAdv(card);
                    app.putKeyValue(mode, (i + 1) % items.size());
                    currentAdv = card;
                } else {
                    pendingOperationIndex = (i + 1) % items.size();
                    app.setFirstCard(card);
                }
            }
        });
    }

    /**
     * 充电状态变化
     */
    @Override
    public void onChargeTypeChanged(boolean acChargeType) {
        if (!isAdded()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 刷新充电时间
                if (batteryLevel > 0 && charging) {
                    updateChargeTime(batteryLevel);
                }
            }
        });
    }

    /**
     * 更新充电剩余时间
     */
    private void updateChargeTime(int level) {
        String info = PowerMasterUtils.getChargingStatusText(activity, 0L, level);
        chargeLeftTimeView.setText(info);
        if (!isSkin || cleanInfoView.getVisibility() == View.GONE) {
            hideCleanInfo();
            chargeLeftTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示可清理内存信息
     */
    private void showCleanInfo(String cleanInfo) {
        hideCleanInfo();
        if (isSkin) {
            chargeLeftTimeView.setVisibility(View.GONE);
        }
        cleanInfoView.setSelected(true);
        cleanInfoView.setVisibility(View.VISIBLE);
        cleanInfoView.setText(cleanInfo);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSkin && charging) {
                    crossFade(cleanInfoView, chargeLeftTimeView, false);
                } else {
                    cleanInfoView.setVisibility(View.GONE);
                }
            }
        }, 3000);
    }

    /**
     * 隐藏内存信息
     */
    private void hideCleanInfo() {
        if (isSkin) {
            chargeLeftTimeView.clearAnimation();
            cleanInfoView.clearAnimation();
            cleanInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs in two steps. With show false, outView fades from 1 to 0 over 200 ms; when that ends it
     * is deselected and hidden, inView is made visible, and a second call fades inView from 0 to
     * 1. The second call's listener does nothing at its end, so the chain stops after about 400
     * ms.
     */
    private void crossFade(final View outView, final View inView, final boolean show) {
        AlphaAnimation alphaAnimation;
        if (!show) {
            alphaAnimation = new AlphaAnimation(1, 0);
        } else {
            alphaAnimation = new AlphaAnimation(0, 1);
        }

        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setDuration(200);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    outView.setSelected(false);
                    outView.setVisibility(View.GONE);
                    inView.setVisibility(View.VISIBLE);
                    crossFade(inView, outView, true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        outView.startAnimation(alphaAnimation);
    }

    /**
     * Keeps the latest percentage so that onChargeTypeChanged can redraw the charge time without a
     * new broadcast.
     */
    public void onBatteryChanged(float levelFraction, int level) {
        if (batteryLevel != level) { // 是否电池发生变化
            batteryLevel = level;
        }
    }

    public void refreshDisplay() {

    }

}

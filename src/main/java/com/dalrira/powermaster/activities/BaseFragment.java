/*
 * A lock-screen fragment base that turns battery, charge-time, ad and screen or keyguard events
 * into changes on its views. Drawing ads, power-usage lists and memory-clean messages is left to
 * subclass hooks, which are empty here. onCreate registers the fragment with ChargeTimeHelper, a
 * battery-changed receiver and RegisterCenter's observer lists, and onDestroy undoes each of those
 * registrations. onCreateView inflates the layout from getLayoutId once and keeps the root view.
 * Several callbacks repost their work through runOnUiThread or mHandler before touching views.
 * advViewData records the ad on screen: it is set when an ad is added and cleared when power is
 * unplugged or the screen turns off.
 */
package com.dalrira.powermaster.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.ListAdvItem;
import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.powerdetail.PowerDataRetriever;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.utils.MemoryCleaner;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.TimeCalculator;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.QKShimmerTextView;
import com.dalrira.powermaster.widgets.SlideIndicationView;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseFragment extends Fragment implements ChargeTimeHelper.ChargeTimeLeftListener,
        AdvDataObserver, IntentActionObserver {

    /**
     * 20 * 1000 = 20,000 ms, i.e. 20 seconds.
     */
    protected final static int HEAT_INFO_STAY_TIME = 20 * 1000;

    /**
     * 6 * 60 * 1000 = 360,000 ms, i.e. 6 minutes; the L suffix makes the constant a long.
     */
    protected final static long REPORT_HEAT_INTERVAL = 6 * 60 * 1000L;

    protected Activity mActivity;
    /**
     * Holds the last temperature from the battery receiver and stays 0 until the first
     * ACTION_BATTERY_CHANGED arrives.
     */
    protected int mLastTemperature;
    protected TextView mBatteryTemperature;
    protected int mPercentage;
    protected TextView mChargeLeftTime;
    protected ChargeTimeHelper mChargeTimeHelper;
    protected ViewGroup mAdvContainer;
    protected PowerMasterApplication mApp;
    protected QKShimmerTextView mSlideRightHint;
    protected SlideIndicationView mSlideUpHint;
    protected KeyguardManager mKeyguardManager;
    protected Resources mResources;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * CleanRunnable is posted to it.
     */
    protected Handler mHandler = new Handler();
    protected View mRootView;
    /**
     * Becomes true only once the no-ad power-usage list has been added, and is reset when power is
     * connected.
     */
    protected boolean isShowListData;
    protected PowerDataRetriever mDataRetriever;
    protected ArrayList<ListDataItem> mListData;
    protected TimeCalculator mTimeCalculator;
    protected boolean isManualStart;

    /**
     * Non-null only while an ad added through addAdv is on screen; cleanAdvData and onAdFailLoaded
     * reset it.
     */
    protected BackupData advViewData = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The cast requires the host activity to be a KeyguardActivity, otherwise it throws
        // ClassCastException; the flag decides whether onStart cleans memory.
        isManualStart = ((KeyguardActivity) mActivity).isManualStart();

        mApp = (PowerMasterApplication) mActivity.getApplication();
        mResources = getResources();
        mKeyguardManager = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);

        mDataRetriever = new PowerDataRetriever(mActivity);
        mTimeCalculator = new TimeCalculator(mActivity);

        mChargeTimeHelper = ChargeTimeHelper.getInstance(mActivity);
        // Paired with the unregister call in onDestroy, so the helper keeps no reference to a
        // destroyed fragment.
        mChargeTimeHelper.registerChargeTimeLeftListener(this);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver usually gets the current
        // battery state right after registering.
        registerBatteryInfoReceiver();

        RegisterCenter.addAdvDataObserver(this);
        RegisterCenter.addIntentActionObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and initialised only once; a later onCreateView returns the
        // same view without running initViews again.
        if (mRootView == null) {
            mRootView = inflater.inflate(getLayoutId(), container, false);
            initViews();
        }
        return mRootView;
    }

    /**
     * Returns 0 here, so a subclass must override it with a real layout, since inflating resource
     * id 0 fails.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected void initViews() {
        TextClock textClock = (TextClock) mRootView.findViewById(R.id.timeClock);
        // On API 17 only, the 24-hour pattern uses kk instead of HH.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textClock.setFormat24Hour("kk:mm");
        } else {
            textClock.setFormat24Hour("HH:mm");
        }

        mAdvContainer = (ViewGroup) mRootView.findViewById(R.id.adv_container);
        mSlideRightHint = (QKShimmerTextView) mRootView.findViewById(R.id.slide_right_hint);
        mSlideUpHint = (SlideIndicationView) mRootView.findViewById(R.id.slide_up_hint);
        mChargeLeftTime = (TextView) mRootView.findViewById(R.id.charge_left_time);
        initGiftBox();

        ImageView settingIcon = (ImageView) mRootView.findViewById(R.id.charge_setting);
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_DISMISS_KEYGUARD is added before launching so that a non-secure keyguard is
                // dismissed and the settings screen becomes reachable.
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                Intent intent = new Intent();
                intent.setClass(mActivity, SettingActivity.class);
                intent.putExtra("tab_index", 1);
                mActivity.startActivity(intent);
                StatsUtil.statsClickEvent(mActivity, "SettingClick");
            }
        });
    }

    private void initGiftBox() {
        final ImageView giftBoxView = (ImageView) mRootView.findViewById(R.id.gift_box);
        final boolean shouldOpen = ConfigSettings.getInstance(mActivity).getAppWallSwitch();
        // The gift box is set up at once when the app-wall switch is off or the SDK is already
        // initialised; otherwise setup waits for the SDK-init callback.
        if (shouldOpen == false || mApp.isSdkInitDone()) {
            DiversityTool.setGiftBox(mActivity, giftBoxView, shouldOpen, "GiftBoxClicked");
        } else {
            mApp.addSdkInitStateObserver(new PowerMasterApplication.SdkInitStateObserver() {
                @Override
                public void onSdkInitDone() {
                    // The SDK callback's thread is not known here, so the view update is moved to
                    // the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DiversityTool.setGiftBox(mActivity, giftBoxView, shouldOpen,
                                    "GiftBoxClicked");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startIndication();
        // A manual start triggers a memory clean on a background thread each time the fragment
        // starts.
        if (isManualStart) {
            cleanMemoryJob();
        }
    }

    /**
     * Start unlock view indication
     *
     * @return the unlock pattern
     */
    private int startIndication() {
        // Pattern 0 selects the slide-up hint and any other value selects the slide-right shimmer;
        // only the chosen hint is made visible.
        int pattern = LocalSettings.getInstance(mActivity).getUnlockPattern();
        if (pattern == 0) {
            mSlideRightHint.setVisibility(View.GONE);
            mSlideUpHint.setVisibility(View.VISIBLE);
            mSlideUpHint.startIndicationAnimation();
        } else {
            mSlideUpHint.setVisibility(View.GONE);
            mSlideRightHint.setVisibility(View.VISIBLE);
            mSlideRightHint.start();
        }
        return pattern;
    }

    private void cleanMemoryJob() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The clean runs on the worker thread, and its text is handed to mHandler so that
                // onMemoryCleaned runs on the handler's thread.
                String cleanInfo = doCleanMemory();
                mHandler.post(new CleanRunnable(cleanInfo));
            }
        });
        thread.start();
    }

    private class CleanRunnable implements Runnable {
        String info;

        CleanRunnable(String cleanInfo) {
            info = cleanInfo;
        }

        @Override
        public void run() {
            // When the result arrives after the activity has started finishing, the hook is
            // skipped.
            if (!mActivity.isFinishing()) {
                onMemoryCleaned(info);
            }
        }
    }

    /**
     * Hook for subclasses, called with the text built by doCleanMemory.
     */
    protected void onMemoryCleaned(String cleanInfo) {
    }

    @Override
    public void onStop() {
        stopIndication();
        super.onStop();
    }

    private void stopIndication() {
        // Reads the pattern again and stops whichever hint that value selects, matching the choice
        // made in startIndication.
        int pattern = LocalSettings.getInstance(mActivity).getUnlockPattern();
        if (pattern == 0) {
            mSlideUpHint.onFinishedGoingToSleep();
        } else {
            mSlideRightHint.end();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes each registration made in onCreate; the RegisterCenter remove calls take no
        // argument.
        mChargeTimeHelper.unregisterChargeTimeLeftListener(this);
        mActivity.unregisterReceiver(mBatteryInfoReceiver);
        RegisterCenter.removeAdvDataObserver();
        RegisterCenter.removeIntentActionObserver();
    }

    private void registerBatteryInfoReceiver() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getActivity().registerReceiver(mBatteryInfoReceiver, filter);
    }

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                BatteryStats bat = new BatteryStats(intent);
                int percentage = bat.getPercentage();
                float accurate = bat.getLevelAccurate();
                int temperature = bat.getTemperature();
                // All three values come from the BatteryStats wrapper built from the broadcast
                // intent.
                onBatteryLevelChanged(accurate, percentage, temperature);
            }
        }
    };

    /**
     * Keeps the latest percentage and temperature for subclasses; the accurate level is not stored
     * here.
     */
    public void onBatteryLevelChanged(float accurate, int percentage, int temperature) {
        if (mPercentage != percentage) {
            mPercentage = percentage;
        }

        if (mLastTemperature != temperature) {
            mLastTemperature = temperature;
        }
    }

    @Override
    public void onPowerDisconnect() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any ad on screen is removed before the power-usage list may be shown.
                cleanAdvData();
                launchListAdv();
                mChargeLeftTime.setVisibility(View.GONE);
            }
        });
    }

    private void launchListAdv() {
        // With the power-balance switch off, nothing is shown; the configured order string chooses
        // how the ad items are listed.
        boolean isOpen = ConfigSettings.getInstance(mActivity).getPowerBalanceSwitch();
        if (isOpen) {
            String order = ConfigSettings.getInstance(mActivity).getPowerBalanceOrder();
            //power用量的配置表
            ArrayList<ListAdvItem> listAdvList = mDataRetriever.getListAdvItems(order);
            // A null config list is only logged, and nothing is shown.
            if (null == listAdvList) {
                Log.d(Constants.TAG, "cannot get adv config");
            } else {
                //获取本地不为空的power项目
                HashMap<String, ListAdvItem> localPowerList = mDataRetriever.getShowList(listAdvList);
                if (localPowerList.size() == 0) {
                    Log.d(Constants.TAG, "there no power usage item need to show");
                } else {
                    //有广告的项目
                    ArrayList<ListAdvItem> hasAdv = mDataRetriever.getHasAdvList(listAdvList);
                    // If any item carries an ad, an ad request is started and no list is built
                    // here; only the no-ad path fills mListData and sets isShowListData.
                    if (hasAdv.size() > 0) {
                        mDataRetriever.doAdvRequest();
                    } else {
                        mListData = mDataRetriever.initNoAdvData(mTimeCalculator, localPowerList);
                        addPowerUsageList(mListData);
                        isShowListData = true;
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses to display the no-ad power-usage items.
     */
    protected void addPowerUsageList(ArrayList<ListDataItem> list) {
    }

    @Override
    public void onPowerConnect() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the list flag and shows the charge-time text again on reconnect.
                isShowListData = false;
                mChargeLeftTime.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onUserCloseKeyguard() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    @Override
    public void onScreenOn() {
        // Unlike cleanMemoryJob, this cleans on the calling thread and calls the hook without
        // checking whether the activity is finishing.
        onMemoryCleaned(doCleanMemory());
    }

    private String doCleanMemory() {
        long cleanMemory = MemoryCleaner.cleanMemory(mActivity);
        // The division is done in long arithmetic before converting to float, so the fraction is
        // dropped: 1,572,864 / 1,048,576 gives 1, stored as 1.0.
        float cleaned = cleanMemory / (1024 * 1024);
        if (Constants.DBG) {
            Log.d(Constants.TAG, "after clean: " + cleaned);
        }

        String cleanInfo;
        // Because of the truncation, any result below 1,048,576 becomes 0.0 and selects
        // no_clean_info, as does a negative result.
        if (cleaned <= 0.1) {
            cleanInfo = getResources().getString(R.string.no_clean_info);
        } else {
            // clean_info is formatted with the float value as its argument.
            cleanInfo = mResources.getString(R.string.clean_info, cleaned);
        }
        return cleanInfo;
    }

    @Override
    public void onScreenOff() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cleanAdvData();
            }
        });
    }

    private void cleanAdvData() {
        // removeAdv is called only when an ad is recorded, and advViewData is reset afterwards, so
        // a repeat call does nothing.
        if (advViewData != null) {
            removeAdv();
            if (Constants.DBG) {
                Log.d(Constants.TAG, "remove the old adv");
            }
            advViewData = null;
        }
    }

    protected void removeAdv() {
    }

    @Override
    public void onUserPresent() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The lock screen closes itself when the keyguard is secure or when the app
                // reports the camera as the top screen.
                if (mKeyguardManager.isKeyguardSecure() || mApp.isCameraTop()) {
                    Log.d(Constants.TAG, "finger print unlock");
                    mActivity.finish();
                }
            }
        });
    }

    @Override
    public void onAdDataLoaded(final BackupData data) {
        // A null ad is ignored.
        if (data != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ad is added only while the phone is charging and the screen is on;
                    // otherwise it is handed to the application, and advViewData is left
                    // unchanged.
                    if (Utils.isPhoneInCharging(mActivity) && Utils.isScreenOn(
                            mActivity)) {
                        if (Constants.DBG) {
                            Log.d(Constants.TAG, "******* add adv into adapter ******");
                        }
                        addAdv(data);
                        advViewData = data;
                    } else {
                        mApp.setAdViewData(data);
                    }
                }
            });
        }
    }

    /**
     * Hook for subclasses to place the ad views in the ad container.
     */
    protected void addAdv(BackupData data) {
    }

    @Override
    public void onAdFailLoaded(BackupData data) {
        // A failed load clears the record without calling removeAdv.
        advViewData = null;
    }

    @Override
    public void onChargeTimeChanged(long chargeLeftTime, int percentage, int plugType) {
        // Not reposted to the UI thread, so updating the TextView here depends on the helper
        // calling from the main thread.
        updateLeftTime(chargeLeftTime, percentage);
    }

    private void updateLeftTime(long chargeLeftTime, int percentage) {
        // The text comes from Utils.getChargeText, which uses both the remaining time and the
        // percentage.
        String leftTime = Utils.getChargeText(mActivity, chargeLeftTime, percentage);
        if (Constants.DBG) {
            Log.d(Constants.TAG, "***** charge left time updated: " + leftTime + " *****");
        }
        mChargeLeftTime.setText(leftTime);
    }

    @Override
    public void onChargeTypeChanged(final boolean isFastCharge,
                                    final long chargeLeftTime, final int percentage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text is refreshed only on a switch to fast charging; a switch away from it
                // leaves the current text in place.
                if (isFastCharge) {
                    updateLeftTime(chargeLeftTime, percentage);
                }
            }
        });
    }
}

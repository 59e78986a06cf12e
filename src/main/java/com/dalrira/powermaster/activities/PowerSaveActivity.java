/*
 * Runs a step-by-step battery optimization screen, then shows its result with links and a news
 * list. When Utils.isOverValidTime allows a run, an AsyncTask walks steps 0 to 7 on a pool thread.
 * For each step it posts to mHandler so the main thread animates a checklist, while the worker
 * changes screen settings, cleans listed apps and adds credited minutes to mExtendTime. The two
 * threads pace each other through mLock: the worker waits with a timeout, and the UI wakes it
 * early when an animation stage ends. When the loop ends, onPostExecute swaps to the result panel;
 * when no run is allowed, that panel is shown at once with a best-optimization message.
 */
package com.dalrira.powermaster.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.utils.MemoryCleaner;
import com.dalrira.powermaster.utils.NewsLoader;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.TimeCalculator;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.ExtendTimeView;

import java.util.List;
import java.util.Random;

/**
 * Supplies layout and title ids to BaseActivity and handles clicks on the two result-panel links
 * itself.
 */
public class PowerSaveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * arg1 values of step-1 messages, sent from doJobByStep and read by handleStep1; any other
     * arg1, such as NO_RUNNING_APP, ticks step 1 off at once.
     */
    private static final int SHOW_LIST = 1;
    private static final int CLEAN_MEMORY = 2;
    private static final int NO_RUNNING_APP = 3;
    /**
     * Each ratio is the share of mTotalTime credited to mExtendTime when its step changes
     * something; for example 600 minutes times 0.002 gives 1.2, which adds one minute because the
     * long compound addition truncates.
     */
    private static final float RATIO_OPTIMIZE_OPEN_KEYGUARD = 0.0025f;//打开锁屏桌面时间优化比率
    private static final float RATIO_OPTIMIZE_BRIGHTNESS = 0.002f;//亮度优化比率
    private static final float RATIO_OPTIMIZE_SCREEN_TIMEOUT = 0.002f;//时间优化比率
    private static final float RATIO_OPTIMIZE_MEMORY = 0.01f;//内存优化比率
    private static final float RATIO_FORBID_APP_AUTO_START = 0.012f;//应用限制自起动比率
    private static final float RATIO_FORBID_APP_CROSS_CALL = 0.012f;//应用限制互相唤醒比率
    /**
     * Both the fallback when the timeout setting is missing and the cap that
     * optimizeScreenOffTimeout writes.
     */
    private static final long DEFAULT_SCREEN_TIMEOUT = 30 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Three dot-separated integers that isLauncherSupport compares field by field against part of
     * the launcher's version name.
     */
    private static final String DEFENCE_VERSION = "2017.04.01";
    private static final String LAUNCHER_PACKAGE_NAME = "com.dalrira.android.launcher3";
    private static final String MOBILE_ASSISTANT_PACKAGE_NAME = "com.qihoo.appstore";
    private static final String MOBILE_GUARD_PACKAGE_NAME = "com.qihoo360.mobilesafe";

    private TimeCalculator mTimeCalculator;
    /**
     * The animation panel shows while a run is in progress and the result panel afterwards;
     * onDestroy uses the result panel's visibility to tell whether a run is still going.
     */
    private View mPowerSaveAnimate;
    private View mPowerSaveResult;
    private ExtendTimeView mExtendTimeView;
    private long mTotalTime;// minutes
    private long mExtendTime;//minutes
    private Random mRandom;
    private ScrollView mScrollView;
    private LinearLayout mAppContainer;
    private int mItemHeight;
    private TextView mRemainTime;
    private TextView mTimeExtendView;
    private TextView mTimeExtendSignView;
    private TextView mOptimizeResultView;
    private View mTimeExtendBgView;
    private boolean mOptimizing;
    private float mOptimizeMemoryRatio;//优化的内存的比率
    /**
     * Set on the main thread in onDestroy and polled by the worker loop in runTask; volatile makes
     * that write visible to the worker.
     */
    private volatile boolean mCanceled;
    private NewsListView mNewsListView;
    private boolean mLoaded;
    private List<MemoryCleaner.AppInfo> mRuleList;
    /**
     * The consume_state extra, passed on unchanged to StatsUtil.
     */
    private int mConsumeState;
    /**
     * Resource id of the view currently spinning, set by startAnimation; zero until the first
     * spinner starts.
     */
    private int mLastStep;
    /**
     * Whole minutes last shown by the animation, so updateExtendTime can display only the
     * increase.
     */
    private int mLastExtendTime;
    /**
     * Monitor used only by waitLock and releaseLock, letting the main thread cut the worker's
     * pauses short.
     */
    private final Object mLock = new Object();
    private boolean mHas360Guard;
    /**
     * Set by isFreezerOpen whenever the provider answers; launchFreezer builds its component from
     * it.
     */
    private String mLauncherPkgName;
    /**
     * Created while the activity is constructed on the main thread, so its messages run there; the
     * finishing and destroyed checks keep late worker messages from touching torn-down views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (!isFinishing() && !isDestroyed()) {
                showAnimate(msg.what, msg.arg1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnableOnCreate(false);
        // Reads the extras before initViews, since the no-run path in initResultView already
        // reports mConsumeState to stats.
        handleIntent(getIntent());
        initViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_power_save;
    }

    @Override
    public int getTitleId() {
        return R.string.save_power_text;
    }

    private void initViews() {
        // One check decides both which panel is visible and whether the worker starts; when it
        // fails, the result panel shows at once and nothing runs.
        boolean valid = Utils.isOverValidTime(this, 1);
        initAnimationView(valid);
        initResultView(valid);
        if (valid) {
            mRandom = new Random();
            // Set before the worker starts and cleared only when smoothIn's slide ends, so
            // onNewIntent cannot start a second run meanwhile.
            mOptimizing = true;
            runTask();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Updates mConsumeState from the new intent; battery_quantity is still read from
        // getIntent(), which this method does not replace.
        handleIntent(intent);
        if (Utils.isOverValidTime(this, 1) && !mOptimizing) {
            // A calculator is made only on the first valid run; when one already exists, the
            // remaining time from the earlier run is kept rather than recomputed.
            if (mTimeCalculator == null) {
                mTimeCalculator = new TimeCalculator(this);
                updateBatteryQuantity();
            }
            if (mRandom == null) {
                mRandom = new Random();
            }
            mOptimizing = true;
            // Swaps back from the result panel to the animation panel before the worker's first
            // message arrives.
            mPowerSaveResult.setVisibility(View.GONE);
            mPowerSaveAnimate.setVisibility(View.VISIBLE);
            runTask();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            mConsumeState = intent.getIntExtra("consume_state", 0);
            // Only the presence of this extra matters; its value is not read.
            if (intent.hasExtra("clear_notification")) {
                StatsUtil.statsResidentNotificationEvent(this, 0);
            }
        }
    }

    private void initAnimationView(boolean valid) {
        mPowerSaveAnimate = findViewById(R.id.power_save_animate);
        mPowerSaveAnimate.setVisibility(valid ? View.VISIBLE : View.GONE);
        mExtendTimeView = (ExtendTimeView) mPowerSaveAnimate.findViewById
                (R.id.extend_time_animation);
        mScrollView = (ScrollView) mPowerSaveAnimate.findViewById(R.id.scrollView);
        // Distance fadeOut scrolls the checklist for each finished step, keeping the next row in
        // view.
        mItemHeight = getResources().getDimensionPixelSize(R.dimen.battery_optimization_item_height);
        mAppContainer = (LinearLayout) mPowerSaveAnimate.findViewById(R.id.app_container);
        mRemainTime = (TextView) mPowerSaveAnimate.findViewById(R.id.remain_time);
        Utils.setFontDINProMedium(mRemainTime, getApplicationContext());
        if (valid) {
            mTimeCalculator = new TimeCalculator(this);
            updateBatteryQuantity();
        }
    }

    private void initRemainTime(int percentage) {
        // getRemainingTime takes a 0 to 1 fraction and returns hours, which mTotalTime stores as
        // whole minutes; for example 10.75 hours gives 645 minutes, shown as 10 hours 45 minutes.
        float time = mTimeCalculator.getRemainingTime(percentage * 0.01f);
        mTotalTime = (long) (time * 60);
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Total time is " + mTotalTime + " minutes,percentage is "
                    + percentage);
        }
        int hours = (int) time;
        int minutes = (int) ((time - hours) * 60);
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Init remain time " + hours + "==" + minutes);
        }
        mRemainTime.setText(Utils.getSpannableRemainingTime(this, hours, minutes));
    }

    private void updateRemainTime() {
        // Base time plus extension in minutes, split for display; 645 plus 12 gives 657, shown as
        // 10 hours 57 minutes.
        long restTime = mTotalTime + mExtendTime;
        int hours = (int) (restTime / 60);
        int minutes = (int) (restTime % 60);
        if (Constants.DBG) {
            Log.i(Constants.TAG, "updateRemainTime " + hours + "==" + minutes);
        }
        mRemainTime.setText(Utils.getSpannableRemainingTime(this, hours, minutes));
    }

    private void updateBatteryQuantity() {
        // Falls back to 100 percent when the intent is null or lacks the extra.
        int batteryQuantity = 100;
        Intent intent = getIntent();
        if (intent != null) {
            batteryQuantity = intent.getIntExtra("battery_quantity", 100);
        }
        initRemainTime(batteryQuantity);
    }

    private void initResultView(boolean valid) {
        // Counts the link rows made visible; with none, the top panel loses its padding below.
        int finishedStepCount = 0;
        mPowerSaveResult = findViewById(R.id.power_save_result);
        mPowerSaveResult.setVisibility(valid ? View.GONE : View.VISIBLE);
        mTimeExtendView = (TextView) mPowerSaveResult.findViewById(R.id.extend_time);
        mTimeExtendSignView = (TextView) mPowerSaveResult.findViewById(R.id.plus_sign);
        Utils.setFontDINProMedium(mTimeExtendView, getApplicationContext());
        mOptimizeResultView = (TextView) mPowerSaveResult.findViewById(R.id.optimize_result);
        mTimeExtendBgView = mPowerSaveResult.findViewById(R.id.plus_sign_bg_layout);
        // Short-circuit order matters: isFreezerOpen runs only when the launcher package is
        // installed, and it records mLauncherPkgName for launchFreezer.
        if (Utils.isApkInstalled(this, LAUNCHER_PACKAGE_NAME)
                && isFreezerOpen(LAUNCHER_PACKAGE_NAME) && isLauncherSupport()) {
            mPowerSaveResult.findViewById(R.id.link_container1).setVisibility(View.VISIBLE);
            TextView linkAction1 = (TextView) mPowerSaveResult.findViewById(R.id.link_action1);
            linkAction1.setOnClickListener(this);
            finishedStepCount++;
            StatsUtil.statsShowEvent(this, "FreezerShow");
        }
        // The second row is shown when either package has a launch intent; onClick then opens the
        // guard or, lacking it, the download dialog.
        mHas360Guard = hasLaunchIntent(MOBILE_GUARD_PACKAGE_NAME);
        boolean hasAssistant = hasLaunchIntent(MOBILE_ASSISTANT_PACKAGE_NAME);
        if (mHas360Guard || hasAssistant) {
            mPowerSaveResult.findViewById(R.id.link_container2).setVisibility(View.VISIBLE);
            ImageView imageView2 = (ImageView) mPowerSaveResult.findViewById(R.id.indicator_icon2);
            imageView2.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_guard));
            TextView linkResultView = (TextView) mPowerSaveResult.findViewById(R.id.link_action2);
            linkResultView.setOnClickListener(this);
            finishedStepCount++;
            StatsUtil.statsShowEvent(this, "SafetyProtectionShow");
        }
        mNewsListView = (NewsListView) findViewById(R.id.newsListView);
        mNewsListView.setVisibility(valid ? View.GONE : View.VISIBLE);
        addReactView(mNewsListView);
        // No-run path: show the finished state with no extension, record a zero-minute result and
        // load news at once.
        if (!valid) {
            setSwipeBackEnable(true);
            mTimeExtendSignView.setVisibility(View.GONE);
            mTimeExtendView.setText("");
            mTimeExtendBgView.setVisibility(View.GONE);
            mTimeExtendView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.bg_optimize_done), null, null, null);
            mOptimizeResultView.setText(getString(R.string.best_optimization));
            StatsUtil.statsPowerSaveEvent(this, 0, 0, mConsumeState);
            StatsUtil.statsShowEvent(this, "PowerSaveResultShow");
            loadNews();
        }
        LinearLayout topPanel = (LinearLayout) mPowerSaveResult.findViewById(R.id.top_panel);
        if(finishedStepCount == 0){
            topPanel.setPaddingRelative(0,0,0,0);
        }
    }

    @Override
    public void onClick(View view) {
        // Both link listeners are attached in initResultView only when their rows are made
        // visible.
        switch (view.getId()) {
            case R.id.link_action1:
                launchFreezer();
                StatsUtil.statsClickEvent(this, "FreezerClick");
                break;
            case R.id.link_action2:
                StatsUtil.statsClickEvent(this, "SafetyProtectionClick");
                // mHas360Guard was fixed at setup; the dialog path is reachable only when the
                // assistant had a launch intent instead.
                if (mHas360Guard) {
                    launch360MobileGuard();
                } else {
                    showCustomDialog();
                }
                break;
        }
    }

    private boolean isLauncherSupport() {
        boolean result = false;
        try {
            // getPackageInfo throws when the launcher is absent, and a non-numeric version field
            // throws in parseInt; the catch turns both into false.
            String packageVer = getPackageManager().getPackageInfo(LAUNCHER_PACKAGE_NAME, 0).versionName;
            String[] abc = null;
            if (Constants.DBG) {
                Log.d(Constants.TAG, "verifyFreezerPatch, versionName:" + packageVer);
            }
            // With more than three underscore parts, the third must be three dot-separated
            // integers compared against DEFENCE_VERSION: a larger first number passes, on a tie
            // the second decides, and on a tie of both the third must be at least the constant's.
            // With exactly three parts, the third passes only if it is 14 characters long;
            // anything else stays false.
            if (!TextUtils.isEmpty(packageVer) && packageVer.contains("_")) {
                abc = packageVer.split("_");
                if (abc.length > 3) {
                    String ver1 = abc[2];
                    String[] verNumber1 = ver1.split("\\.");
                    if (3 == verNumber1.length) {
                        String[] verNumber2 = DEFENCE_VERSION.split("\\.");
                        // build时间判断
                        if (Integer.parseInt(verNumber2[0]) < Integer
                                .parseInt(verNumber1[0])) {
                            result = true;
                        } else if (Integer.parseInt(verNumber2[0]) == Integer
                                .parseInt(verNumber1[0])
                                && Integer.parseInt(verNumber2[1]) < Integer
                                .parseInt(verNumber1[1])) {
                            result = true;
                        } else if (Integer.parseInt(verNumber2[0]) == Integer
                                .parseInt(verNumber1[0])
                                && Integer.parseInt(verNumber2[1]) == Integer
                                .parseInt(verNumber1[1])
                                && Integer.parseInt(verNumber2[2]) <= Integer
                                .parseInt(verNumber1[2])) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else if (abc.length == 3 && abc[2].length() == 14) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "verifyLauncherDefence, error:" + e.toString());
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // While a run is in progress this drops pending step messages, wakes a paused worker and
        // sets the flag that ends its loop at the next check; once results show, nothing is
        // needed.
        if (mPowerSaveResult.getVisibility() == View.GONE) {
            mHandler.removeCallbacksAndMessages(null);
            releaseLock();
            mCanceled = true;
        }
        super.onDestroy();
    }

    private boolean isFreezerOpen(String pkg) {
        boolean isFreezerOpen = false;
        try {
            // Asks the launcher's content provider for freezer status through
            // ContentResolver.call; an unknown provider throws, which is caught and leaves the
            // result false.
            String CONTENT_URI = "content://" + pkg + ".InterfaceProvider";
            Uri uri = Uri.parse(CONTENT_URI);
            Bundle bundle = getContentResolver().call(uri, "getFreezerStatus", null, null);
            if (bundle != null) {
                isFreezerOpen = bundle.getBoolean("isFreezerOpen");
                // Recorded whenever the provider answers, even when the freezer is reported
                // closed.
                mLauncherPkgName = pkg;
                if (Constants.DBG) {
                    Log.d(Constants.TAG, " getFreezerStatus, isFreezerOpen = " + isFreezerOpen);
                }
            }
        } catch (Exception e) {
            Log.d(Constants.TAG, e.toString());
        }
        return isFreezerOpen;
    }

    private void launchFreezer() {
        try {
            // Explicit component in the launcher package, with an extra naming the settings item
            // to open; a failed start is only logged.
            ComponentName component = new ComponentName(mLauncherPkgName, mLauncherPkgName + ".Launcher");
            Intent intent = new Intent();
            intent.setComponent(component);
            intent.putExtra("settings_item_key", "settings_item_open_freezer");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(Constants.TAG, e.toString());
        }
    }

    private void launch360MobileGuard() {
        // Reached only when hasLaunchIntent found this package at setup.
        Intent intent = getPackageManager().getLaunchIntentForPackage(MOBILE_GUARD_PACKAGE_NAME);
        // NEW_TASK starts the target in its own task; CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("itextra_key_from", 2004);
        intent.putExtra("from", 1);
        try {
            if (Constants.DBG) Log.i(Constants.TAG, "launch360MobileGuard " + intent);
            startActivity(intent);
        } catch (Exception e) {
            Log.d(Constants.TAG, e.toString());
        }
    }

    private boolean hasLaunchIntent(String pkg) {
        return getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    private void loadNews() {
        // Keeps the list from loading twice, whether from the no-run path, optimizeDone or later
        // runs.
        if (!mLoaded) {
            NewsLoader.loadNews(this, mNewsListView, 1);
            mLoaded = true;
        }
    }

    /**
     * The thread-pool executor lets this task run in parallel instead of queuing behind other
     * AsyncTasks on the default serial executor.
     */
    private void runTask() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                // Reset on the worker thread at the start of every run, so a rerun starts its
                // credit from zero.
                mExtendTime = 0;
                int step = 0;
                while (!mCanceled) {
                    // Step 1 posts its own messages from doJobByStep, so the generic one is
                    // skipped there. Every other step posts first, so the UI ticks off step n and
                    // starts step n+1's spinner before step n's job runs.
                    if (step != 1) {
                        sendMessage(step, 0);
                    }
                    doJobByStep(step);
                    // Step 7 has no job and showAnimate ignores its message; reaching it saves the
                    // results and ends the loop.
                    if (step > 6) {
                        saveOptimizeTime();
                        break;
                    }
                    ++step;
                    // Pauses up to a second; releaseLock on the main thread can end the pause
                    // sooner.
                    waitLock(1000L);
                }
                // Two more seconds when anything was credited, so the last increase stays on
                // screen before onPostExecute swaps panels.
                if (mExtendTime > 0) {
                    waitLock(2000L);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                Log.i(Constants.TAG, "onCancelled");
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread and is skipped if the activity is already going away.
                if (!isFinishing() && !isDestroyed()) {
                    optimizeDone();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void optimizeDone() {
        setSwipeBackEnable(true);
        mExtendTimeView.stopAnimation();
        mPowerSaveAnimate.setVisibility(View.GONE);
        mPowerSaveResult.setVisibility(View.VISIBLE);
        // Whole minutes; zero shows the done icon and best-optimization text instead of a
        // plus-sign figure.
        int minutes = (int) mExtendTime;
        if (minutes == 0) {
            mTimeExtendView.setText("");
            mTimeExtendSignView.setVisibility(View.GONE);
            mTimeExtendBgView.setVisibility(View.GONE);
            mTimeExtendView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().
                    getDrawable(R.drawable.bg_optimize_done), null, null, null);
            mOptimizeResultView.setText(getString(R.string.best_optimization));
        } else {
            mTimeExtendBgView.setVisibility(View.VISIBLE);
            mTimeExtendSignView.setVisibility(View.VISIBLE);
            mTimeExtendView.setText(getSpannableExtendTime(minutes));
            mOptimizeResultView.setText(getString(R.string.optimize_result_info, Integer.toString
                    (minutes)));
        }
        mNewsListView.setVisibility(View.VISIBLE);
        // Reports how many apps were cleaned, then drops the list so a later run with under 100
        // minutes left does not reuse it.
        StatsUtil.statsPowerSaveEvent(this, minutes, (mRuleList != null ? mRuleList.size() : 0),
                mConsumeState);
        StatsUtil.statsShowEvent(this, "PowerSaveResultShow");
        mRuleList = null;
        loadNews();
        smoothIn();

        if (Constants.DBG) {
            Log.i(Constants.TAG, "Extent time is " + minutes);
        }
    }

    private void smoothIn() {
        // Slides the result panel up from one screen height below to its place over 300 ms.
        ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(mPowerSaveResult, "translationY",
                getResources().getDisplayMetrics().heightPixels, 0);
        slideAnimation.setDuration(300);
        slideAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Only now can onNewIntent start another run.
                mOptimizing = false;
                mPowerSaveResult.setTranslationY(0.0f);
                super.onAnimationEnd(animator);
            }
        });
        slideAnimation.start();
    }

    private void doJobByStep(int step) {
        switch (step) {
            case 1:
                // Apps are listed only when at least 100 minutes remain; otherwise, or when none
                // are found, step 1 sends NO_RUNNING_APP, which ticks the step off and tries to
                // wake this thread.
                if (mTotalTime >= 100) {
                    mRuleList = MemoryCleaner.getAppList(this);
                }
                if (mRuleList == null || mRuleList.size() == 0) {
                    sendMessage(step, NO_RUNNING_APP);
                    waitLock(2000L);
                    break;
                }

                if (Constants.DBG) {
                    Log.i(Constants.TAG, "rule count is " + mRuleList.size());
                }
                // Shows the app rows, waits two seconds, then calls MemoryCleaner.cleanMemory for
                // each package in turn; each CLEAN_MEMORY message credits time and removes the top
                // row, and removing the last row moves the UI to step 2.
                sendMessage(step, 1);
                waitLock(2000L);
                int count = mRuleList.size();
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                for (int index = 0; index < count; index++) {
                    MemoryCleaner.cleanMemory(am, mRuleList.get(index).packageName);
                    sendMessage(step, 2);
                    waitLock(600L);
                }
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "clean count is " + count);
                }
                break;
            case 2:
                enableSmartKeyguard();
                break;
            case 3:
                optimizeScreenBrightness();
                break;
            case 4:
                optimizeScreenOffTimeout();
                break;
            case 5:
                forbidAppAutoStart();
                break;
            case 6:
                forbidAppCrossCall();
                break;
        }
    }

    private void enableSmartKeyguard() {
        // Runs only when the stored user setting is not 1.
        if (LocalSettings.getInstance(this).getUserSetting() != 1) {
            Utils.enableChargeScreen(this);
            QHStatAgent.b(this, "OpenKeyguard");
            // The compound assignment converts the sum to float and truncates it back to long; 600
            // minutes gives 1.5, adding 1.
            mExtendTime += mTotalTime * RATIO_OPTIMIZE_OPEN_KEYGUARD;
        }
    }

    private void optimizeScreenBrightness() {
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            Log.e(Constants.TAG, "Has no permission to write setting.");
        } else {
            try {
                int screenBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
                int screenMode = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
                // Manual brightness at or below 127 is switched to automatic mode, automatic mode
                // is left alone and earns nothing, and manual brightness above 127 is lowered to
                // 127. Both changes credit the same ratio; for example 2000 minutes adds 4.
                if (screenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                        || screenBrightness <= 127) {
                    if (Constants.DBG) {
                        Log.i(Constants.TAG, "screenMode is " + screenMode);
                    }
                    if (screenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        mExtendTime += mTotalTime * RATIO_OPTIMIZE_BRIGHTNESS;
                    }
                    if (Constants.DBG) {
                        screenMode = Settings.System.getInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE);
                        if (Constants.DBG)
                            Log.i(Constants.TAG, "screenMode is " + screenMode);
                    }
                } else {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, 127);
                    mExtendTime += mTotalTime * RATIO_OPTIMIZE_BRIGHTNESS;
                }
            } catch (Settings.SettingNotFoundException err) {
                Log.e(Constants.TAG, err.toString());
            }
        }
    }

    private void optimizeScreenOffTimeout() {
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            Log.e(Constants.TAG, "Has no permission to write setting.");
        } else {
            try {
                long screenOffTimeout = Settings.System.getLong(getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_SCREEN_TIMEOUT);
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "Before optimization timeout is " + screenOffTimeout);
                }
                // Only a timeout longer than 30 seconds is shortened and credited; a shorter one
                // is left alone.
                if (screenOffTimeout > DEFAULT_SCREEN_TIMEOUT) {
                    Settings.System.putLong(getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_SCREEN_TIMEOUT);
                    mExtendTime += mTotalTime * RATIO_OPTIMIZE_SCREEN_TIMEOUT;
                }
                if (Constants.DBG) {
                    long timeout = Settings.System.getLong(getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_SCREEN_TIMEOUT);
                    if (Constants.DBG)
                        Log.i(Constants.TAG, "After optimization timeout is " + timeout);
                }
            } catch (Exception err) {
                Log.e(Constants.TAG, err.toString());
            }
        }
    }

    /**
     * Changes no setting itself; it only adds to mExtendTime through updateTime.
     */
    private void forbidAppAutoStart() {
        updateTime(RATIO_FORBID_APP_AUTO_START);
    }

    private void forbidAppCrossCall() {
        long last = mExtendTime;
        updateTime(RATIO_FORBID_APP_CROSS_CALL);
        // The time is stored only when updateTime actually credited minutes; elapsedRealtime
        // counts from boot.
        if (last != mExtendTime) {
            LocalSettings.getInstance(this).setLastAppOptimizeTime(
                    SystemClock.elapsedRealtime());
        }
    }

    private void updateTime(float ratio) {
        // Credits nothing until the second validity check passes. A credit above 20 minutes is
        // replaced by a random 10 to 19; for example 600 minutes at 0.012 gives 7, while 2000
        // minutes gives 24 and so a random value.
        if (Utils.isOverValidTime(this, 4)) {
            long time = (long) (mTotalTime * ratio);
            mExtendTime += (time > 20 ? (10 + mRandom.nextInt(10) % 10) : time);
        }
    }

    /**
     * Blocks the calling worker for at most millis; an interruption is logged and returns early.
     */
    private void waitLock(long millis) {
        try {
            synchronized (mLock) {
                // wait gives up mLock while sleeping, so releaseLock can enter and notify.
                mLock.wait(millis);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void releaseLock() {
        try {
            // Wakes a worker that is waiting now; with none waiting the notify has no effect, and
            // the next wait runs its full time.
            synchronized (mLock) {
                mLock.notifyAll();
            }
        } catch (IllegalMonitorStateException e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(int what, int arg) {
        // arg1 carries the step-1 sub-action; arg2 is not read.
        Message msg = mHandler.obtainMessage(what, arg, -1);
        mHandler.sendMessage(msg);
    }

    /**
     * Each step n from 2 to 6 ticks off icon n, hides progress n and starts progress n+1. Step 6
     * passes its own progress as current, which fadeOut treats as the end. Unlisted steps such as
     * 7 leave every id zero, so updateByStep does nothing.
     */
    private void showAnimate(int step, int arg) {
        int lastProgressView = 0;
        int lastStepView = 0;
        int currentProgressView = 0;
        switch (step) {
            case 0:
                currentProgressView = R.id.progress_step1;
                // Shows the starting figures before the first spinner turns.
                updateExtendTime();
                startAnimation(currentProgressView);
                break;
            case 1:
                handleStep1(arg);
                break;
            case 2:
                lastProgressView = R.id.progress_step2;
                lastStepView = R.id.icon_step2;
                currentProgressView = R.id.progress_step3;
                break;
            case 3:
                lastProgressView = R.id.progress_step3;
                lastStepView = R.id.icon_step3;
                currentProgressView = R.id.progress_step4;
                break;
            case 4:
                lastProgressView = R.id.progress_step4;
                lastStepView = R.id.icon_step4;
                currentProgressView = R.id.progress_step5;
                break;
            case 5:
                lastProgressView = R.id.progress_step5;
                lastStepView = R.id.icon_step5;
                currentProgressView = R.id.progress_step6;
                break;
            case 6:
                lastProgressView = R.id.progress_step6;
                lastStepView = R.id.icon_step6;
                currentProgressView = lastProgressView;
                break;
        }
        updateByStep(lastStepView, lastProgressView, currentProgressView);
    }

    private void handleStep1(int arg) {
        int appCount;
        if (arg == SHOW_LIST) {
            appCount = mRuleList.size();
            for (int index = 0; index < appCount; index++) {
                View view = LayoutInflater.from(this).inflate(R.layout.app_item, null);
                ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
                icon.setImageDrawable(mRuleList.get(index).icon);
                TextView label = (TextView) view.findViewById(R.id.app_label);
                label.setText(mRuleList.get(index).name);
                mAppContainer.addView(view);
            }
            // Splits the one-percent memory ratio evenly among the listed apps; 4 apps give 0.0025
            // each.
            mOptimizeMemoryRatio = RATIO_OPTIMIZE_MEMORY / appCount;
            if (Constants.DBG) {
                Log.i(Constants.TAG, "Total time is " + mTotalTime + ",ratio is "
                        + mOptimizeMemoryRatio);
            }
        } else if (arg == CLEAN_MEMORY) {
            appCount = mAppContainer.getChildCount();
            // Per-app credit: above 10 it becomes a random 5 to 9, and at zero with at least 100
            // minutes left it becomes 1 or 2. For example 600 minutes and 4 apps give 1 each,
            // while 6000 minutes gives 15 and so a random value.
            long time = (long) (mTotalTime * mOptimizeMemoryRatio);
            if (time > 10) {
                time = 5 + mRandom.nextInt(5) % 5;
            } else if (time == 0 && mTotalTime >= 100) {
                time = 1 + mRandom.nextInt(2) % 2;
            }
            mExtendTime += time;
            // Removing the final row finishes step 1 in the UI and starts step 2's spinner.
            if (appCount > 0) {
                mAppContainer.removeViewAt(0);
                if (appCount == 1) {
                    updateByStep(R.id.icon_step1, R.id.progress_step1, R.id.progress_step2);
                }
            }
            updateExtendTime();
        } else {
            // NO_RUNNING_APP: tick step 1 off at once and wake the worker from its two-second
            // wait.
            updateByStep(R.id.icon_step1, R.id.progress_step1, R.id.progress_step2);
            releaseLock();
        }
    }

    private void startAnimation(int resId) {
        // One full turn per second around the view's center, repeated until clearAnimation.
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.scaleCurrentDuration(1.0f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        View view = mPowerSaveAnimate.findViewById(resId);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
        mLastStep = resId;
    }

    private void clearLastAnimation(int lastStepView, int lastProgressView, int currentProgressView) {
        // Nothing spins before step 0 starts a spinner, so clearing is skipped until then.
        if (mLastStep > 0) {
            mPowerSaveAnimate.findViewById(mLastStep).clearAnimation();
            fadeOut(mPowerSaveAnimate.findViewById(lastStepView), lastProgressView,
                    currentProgressView);
        }
    }

    private void updateByStep(int lastStepView, int lastProgressView, int currentProgressView) {
        // Zero means there is nothing to tick off, as for step-1 messages handled in handleStep1
        // and for steps past 6.
        if (lastStepView > 0) {
            clearLastAnimation(lastStepView, lastProgressView, currentProgressView);
            updateExtendTime();
        }
    }

    private void fadeOut(View view, int lastProgressView, int currentProgressView) {
        ((ImageView) view).setImageResource(R.drawable.ic_done);
        mPowerSaveAnimate.findViewById(lastProgressView).setVisibility(View.GONE);
        if (view.getId() == R.id.icon_step6) {
            releaseLock();
        } else {
            mScrollView.smoothScrollBy(0, mItemHeight);
            startAnimation(currentProgressView);
        }
    }

    private void updateExtendTime() {
        // Truncates to whole minutes, and only a change is animated; going from 3 to 7 shows an
        // increase of 4 and refreshes the remaining time.
        int newExtendTime = (int) mExtendTime;
        if (Constants.DBG) {
            Log.i(Constants.TAG, "updateExtendTime = " + newExtendTime);
        }
        if (newExtendTime != mLastExtendTime) {
            int delta = newExtendTime - mLastExtendTime;
            mExtendTimeView.updateProgress(getString(R.string.time_extend_summary,
                    String.valueOf(delta)), delta);
            mLastExtendTime = newExtendTime;
            updateRemainTime();
        }
    }

    private SpannableString getSpannableExtendTime(int extendTime) {
        String time = String.valueOf(extendTime);
        // Drops the first character of the formatted summary, then styles everything after the
        // first occurrence of the number with the small text appearance.
        String text = getString(R.string.time_extend_summary, time).substring(1);
        int start = text.indexOf(time);
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance_Small),
                start + time.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void saveOptimizeTime() {
        // Called on the worker thread once every step has run; the stored time counts from boot,
        // not wall-clock time.
        LocalSettings.getInstance(this).setRunningAppAfterOptimize(Utils.getRunningAppsNum(this));
        LocalSettings.getInstance(this).setLastBatteryOptimizeTime(SystemClock.elapsedRealtime());
        LocalSettings.getInstance(this).setLastExtendTime(mExtendTime);
    }

    private void showCustomDialog() {
        Dialog dialog;
        // Lollipop and later use the app's own builder, older versions the platform builder; both
        // offer the same two buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialogBuilder(this)
                    .setTitle(R.string.mobile_guard_not_installed)
                    .setMessage(getString(R.string.download_mobile_guard))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goto360Assistant();
                            dialog.dismiss();
                        }
                    }).create();
        } else {
            dialog = new AlertDialog.Builder(this, 5)
                    .setTitle(R.string.mobile_guard_not_installed)
                    .setMessage(getString(R.string.download_mobile_guard))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goto360Assistant();
                            dialog.dismiss();
                        }
                    }).create();
        }
        // Neither back nor an outside tap closes it; only the buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void goto360Assistant() {
        // Reachable only when link_container2 was shown and the guard had no launch intent, so the
        // assistant had one at setup.
        Intent intent = getPackageManager().getLaunchIntentForPackage(MOBILE_ASSISTANT_PACKAGE_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (Constants.DBG) Log.i(Constants.TAG, "launch360Assistant " + intent);
            startActivity(intent);
        } catch (Exception e) {
            Log.d(Constants.TAG, e.toString());
        }
    }
}

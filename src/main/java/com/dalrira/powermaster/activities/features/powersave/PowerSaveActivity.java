/*
 * Runs a one-tap battery optimization screen. When an optimization is due, it plays a step-by-step
 * animation while a background task kills cleanable apps, switches on a PowerMasterUtils feature
 * setting, shortens the screen-off timeout and credits estimated extra minutes; then it slides in
 * a result panel with news. When no optimization is due, the result panel is shown at once. An
 * AsyncTask walks steps 0 to 5 and posts each one to a main-thread Handler that drives the
 * animations and counters, pausing on a shared lock that onDestroy can wake. totalTime and
 * extendedTime, both in minutes, are shared by the task and the UI.
 */
package com.dalrira.powermaster.activities.features.powersave;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.features.BaseActivity;
import com.dalrira.powermaster.clean.BatteryEstimator;
import com.dalrira.powermaster.clean.NewsHelper;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.ProcessCleaner;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.widgets.CustomNewsContainer;
import com.dalrira.powermaster.widgets.ExtendTimeView;
import com.dalrira.powermaster.widgets.PowerSaveAnimationView;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PowerSaveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Step numbers double as Handler message codes: 0, 4 and 5 are used as bare literals in
     * runOptimizeStep and onStepMessage, so the step order there must stay in line with these
     * constants.
     */
    private static final int STEP_CLEAN_RULES = 1;
    private static final int STEP_KEYGUARD = 2;
    private static final int STEP_SCREEN_TIMEOUT = 3;
    private static final String LAUNCHER_PACKAGE = "com.dalrira.android.launcher3";
    private static final String QIHOO_SAFE_PACKAGE = "com.qihoo360.mobilesafe";
    private static final String APPSTORE_PACKAGE = "com.qihoo.appstore";
    /**
     * Screen-off timeout in milliseconds (30 s); longer settings are cut down to it in
     * optimizeScreenTimeout, and it is also the default when the setting is absent.
     */
    private static final long DEFAULT_SCREEN_OFF_TIMEOUT = 30 * 1000L;
    /**
     * Turns a battery percentage into a 0..1 fraction for the estimator, and is also the total
     * per-app share split across cleaned apps in updateAppList.
     */
    private static final float PERCENT_TIME_RATIO = 0.01f;
    /**
     * Fractions of totalTime credited as gained minutes per optimization step; e.g. a totalTime of
     * 1000 minutes gives about 2.5 minutes for the keyguard step.
     */
    private static final float KEYGUARD_TIME_FACTOR = 0.0025f;
    private static final float SCREEN_TIMEOUT_FACTOR = 0.002f;
    private static final float PROCESS_CLEAN_FACTOR = 0.012f;
    private static final float MEMORY_CLEAN_FACTOR = 0.012f;
    /**
     * Dotted year.month.day value that dated launcher versionNames are compared against in
     * isFreezerPatchVerified.
     */
    private static final String FREEZER_PATCH_DATE = "2017.04.01";
    /**
     * Monitor for sleepFor/notifyWaiter, so the background task's pauses can be cut short from the
     * UI thread.
     */
    private final Object lock = new Object();
    private LinearLayout appContainer;
    private CustomNewsContainer resultContainer;
    private TextView remainTimeText, extendTimeText, plusSignText;
    /**
     * Apps found in step 1; written on the background thread and read on the UI thread when list
     * messages arrive, then cleared in showResult after reporting their count.
     */
    private List<ProcessCleaner.CleanableApp> cleanItems;
    private View mobileGuardContainer;
    /**
     * Estimated remaining battery time in minutes, set once by updateBatteryEstimate and used as
     * the base for every extension factor.
     */
    private long totalTime;
    /**
     * Minutes gained so far; added to both by the background steps and by updateAppList on the UI
     * thread.
     */
    private long extendedTime;
    /**
     * Read by the background loop before each step, so it is volatile; set in onDestroy to end the
     * loop.
     */
    private volatile boolean stopped;
    private ExtendTimeView extendTimeView;
    private PowerSaveAnimationView currentAnimView;
    private float timePerApp;
    private int itemHeight;
    private NewsListView newsListView;
    private ScrollView scrollView;
    private View animateContainer;
    private View plusSignBg;
    /**
     * True from task start until the result slide-in animation ends, which stops onNewIntent from
     * starting a second run meanwhile.
     */
    private boolean optimizing;
    private Random random;
    private TextView optimizeResultText;
    /**
     * Taken from the "consume_state" intent extra (0 when absent) and only passed on to the
     * one-key-save stats report.
     */
    private int consumeState;
    private BatteryEstimator estimator;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing() && !isDestroyed()) {
                onStepMessage(msg.what, msg.arg1);
            }
        }
    };
    /**
     * Refreshed in onResume and read by onClick to choose between launching the guard app and
     * offering the download dialog.
     */
    private boolean mobileGuardInstalled;
    /**
     * Set only by queryFreezerStatus when its provider answers; openFreezerSettings builds its
     * component from it.
     */
    private String freezerPackage;
    /**
     * True for the Tibetan locale ("bo"), which gets different spans, line spacing and padding in
     * several views.
     */
    private boolean isBoLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swiping is turned on again by updateSwipeEnabled(true) once a result is shown.
        setSwipeEnabled(false);
        parseIntent(getIntent());
        // Despite its name, this builds both view groups and starts the optimization, so it must
        // run after the intent has been parsed.
        applyStatusBarStyle();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_power_save;
    }

    @Override
    public int getTitleResId() {
        return R.string.save_power_text;
    }

    private void applyStatusBarStyle() {
        Locale locale = getResources().getConfiguration().locale;
        // The locale is read once here; isBoLanguage does not change until the activity is
        // recreated.
        isBoLanguage = "bo".equals(locale.getLanguage());
        // The same due check decides which container is visible first and whether the Random and
        // background task are created; random is only created on this path.
        boolean due = PowerMasterUtils.isOptimizeDue(this, 1);
        initAnimateViews(due);
        initResultViews(due);

        if (due) {
            random = new Random();
            optimizing = true;
            startOptimizeTask();
        }
    }

    @Override
    protected void goBack() {
        resultContainer.goBack();
    }

    @Override
    public void onNewIntent(Intent intent) {
        parseIntent(intent);
        // A repeat launch restarts optimization only if one is due and none is running; it swaps
        // back to the animation container first.
        if (PowerMasterUtils.isOptimizeDue(this, 1)) {
            if (!optimizing) {
                optimizing = true;
                resultContainer.setVisibility(View.GONE);
                animateContainer.setVisibility(View.VISIBLE);
                startOptimizeTask();
            }
        }
    }

    private void parseIntent(Intent intent) {
        if (intent != null) {
            consumeState = intent.getIntExtra("consume_state", 0);
        }
    }

    private void initAnimateViews(boolean due) {
        // The animation container holds the step views and the remaining-time text; only its
        // visibility depends on due, so its views are always bound.
        animateContainer = findViewById(R.id.power_save_animate);
        animateContainer.setVisibility(due ? View.VISIBLE : View.GONE);
        extendTimeView = (ExtendTimeView) animateContainer.findViewById(R.id.extend_time_animation);
        scrollView = (ScrollView) animateContainer.findViewById(R.id.scrollView);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.battery_optimization_item_height);
        appContainer = (LinearLayout) animateContainer.findViewById(R.id.app_container);
        remainTimeText = (TextView) animateContainer.findViewById(R.id.remain_time);
        PowerMasterUtils.setMediumTypeface(remainTimeText, getApplicationContext());
        if (due) {
            // The estimator and the initial remaining-time figure are only needed, and only
            // created, when an optimization will run.
            estimator = new BatteryEstimator(this);
            primeDialogWindow();
        }
    }

    private void updateBatteryEstimate(int percentage) {
        // The percentage becomes a 0..1 fraction; e.g. an estimate of 5.5 hours gives totalTime
        // 330 minutes, shown as 5 h 30 min.
        float remainTimeInHour = estimator.estimateRemainingHours(percentage * 1.f * PERCENT_TIME_RATIO);
        totalTime = (long) (remainTimeInHour * 60);
        if (Constants.DBG)
            Log.i(Constants.TAG, "Total time is " + totalTime + " minutes," + "percentage is " + percentage);
        int hours = (int) remainTimeInHour;
        int minutes = (int) ((remainTimeInHour - hours) * 60);
        if (Constants.DBG) Log.i(Constants.TAG, "Init remain time " + hours + "==" + minutes);
        remainTimeText.setText(PowerMasterUtils.buildRemainTimeSpan(this, hours, minutes, isBoLanguage));
    }

    private void updateRemainTime() {
        // Adds the minutes gained so far; e.g. 330 + 12 = 342 minutes shows as 5 h 42 min.
        long totalTime = this.totalTime + extendedTime;
        int hours = (int) (totalTime / 60);
        int minutes = (int) (totalTime % 60);
        if (Constants.DBG) Log.i(Constants.TAG, "updateRemainTime " + hours + "==" + minutes);
        remainTimeText.setText(PowerMasterUtils.buildRemainTimeSpan(this, hours, minutes, isBoLanguage));
    }

    private void primeDialogWindow() {
        Intent intent = getIntent();
        // A missing intent or missing "battery_quantity" extra is treated as a full battery.
        int percentage = 100;
        if (null != intent) {
            percentage = intent.getIntExtra("battery_quantity", 100);
        }
        updateBatteryEstimate(percentage);
    }

    private void initResultViews(boolean due) {
        resultContainer = (CustomNewsContainer) findViewById(R.id.power_save_result);
        // The result container is visible only when no optimization is due; otherwise showResult
        // reveals it later.
        resultContainer.setReference(this);
        resultContainer.setVisibility(due ? View.GONE : View.VISIBLE);
        extendTimeText = (TextView) resultContainer.findViewById(R.id.extend_time);
        plusSignText = (TextView) resultContainer.findViewById(R.id.plus_sign);
        PowerMasterUtils.setMediumTypeface(extendTimeText, getApplicationContext());
        optimizeResultText = (TextView) resultContainer.findViewById(R.id.optimize_result);
        plusSignBg = resultContainer.findViewById(R.id.plus_sign_bg_layout);
        boolean launcherShown = false;
        // The && chain means the freezer provider is only queried when the launcher is installed,
        // and the link is shown only if the freezer is open and the version check passes.
        if (PowerMasterUtils.isPackageInstalled(this, LAUNCHER_PACKAGE) && queryFreezerStatus(LAUNCHER_PACKAGE) && isFreezerPatchVerified()) {
            View freezerContainer = resultContainer.findViewById(R.id.link_container1);
            launcherShown = true;
            freezerContainer.setVisibility(View.VISIBLE);
            freezerContainer.setOnClickListener(this);
            freezerContainer.setBackgroundResource(R.drawable.rect_circle_ripple_background);
            if (isBoLanguage) {
                TextView appFrezenSummary = (TextView) resultContainer.findViewById(R.id.app_freezing_summary);
                appFrezenSummary.setLineSpacing(getResources().getDimensionPixelSize(R.dimen.link_summary_line_space), 1);
                int padding = getResources().getDimensionPixelSize(R.dimen.link_summary_padding);
                appFrezenSummary.setPadding(0, padding, 0, padding);
            }
            resultContainer.findViewById(R.id.link_action1).setOnClickListener(this);
            StatsReporter.reportNamedEvent(this, "FreezerShow");
        }

        // This check counts a package as installed only if it has a launch intent, unlike the
        // PowerMasterUtils check used for the launcher.
        mobileGuardInstalled = isPackageInstalled(QIHOO_SAFE_PACKAGE);
        boolean appstoreInstalled = isPackageInstalled(APPSTORE_PACKAGE);
        mobileGuardContainer = resultContainer.findViewById(R.id.link_container2);
        mobileGuardContainer.setOnClickListener(this);
        mobileGuardContainer.setBackgroundResource(R.drawable.rect_circle_ripple_background);
        ((ImageView) resultContainer.findViewById(R.id.indicator_icon2)).setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_guard));
        resultContainer.findViewById(R.id.link_action2).setOnClickListener(this);
        boolean guardShown = false;
        // The guard link also shows when only the app store is installed; clicking it then opens
        // the download dialog instead of the guard app.
        if (mobileGuardInstalled || appstoreInstalled) {
            mobileGuardContainer.setVisibility(View.VISIBLE);
            guardShown = true;
            if (isBoLanguage) {
                TextView securitySummary = (TextView) resultContainer.findViewById(R.id.security_summary);
                securitySummary.setLineSpacing(getResources().getDimensionPixelSize(R.dimen.link_summary_line_space), 1);
            }
            StatsReporter.reportNamedEvent(this, "SafetyProtectionShow");
        }

        newsListView = (NewsListView) findViewById(R.id.newsListView);
        newsListView.setVisibility(due ? View.GONE : View.VISIBLE);
        addReactView(newsListView);
        // With nothing due, the result panel is filled straight away as "best optimization" and
        // reported with zero gained minutes and zero apps.
        if (!due) {
            updateSwipeEnabled(true);
            plusSignText.setVisibility(View.GONE);
            extendTimeText.setText("");
            plusSignBg.setVisibility(View.GONE);
            extendTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.bg_optimize_done), null,
                    null, null);
            optimizeResultText.setText(getString(R.string.best_optimization));
            StatsReporter.reportOneKeySave(PowerSaveActivity.this,0,0,consumeState);
            StatsReporter.reportNamedEvent(this, "PowerSaveResultShow");
            loadNews();
        }
        // When neither link is shown, the top panel's padding is removed.
        boolean linkShown = launcherShown || guardShown;
        LinearLayout topPanel = (LinearLayout) resultContainer.findViewById(R.id.top_panel);
        if (!linkShown) {
            topPanel.setPaddingRelative(0, 0, 0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Packages may have been installed or removed while away, so the guard link is shown or
        // hidden again and the show event is reported only when it becomes visible.
        mobileGuardInstalled = isPackageInstalled(QIHOO_SAFE_PACKAGE);
        boolean appstoreInstalled = isPackageInstalled(APPSTORE_PACKAGE);
        boolean alreadyShown = mobileGuardContainer.getVisibility() == View.VISIBLE;
        boolean shouldShow = mobileGuardInstalled || appstoreInstalled;
        if (shouldShow) {
            if (!alreadyShown) {
                mobileGuardContainer.setVisibility(View.VISIBLE);
                StatsReporter.reportNamedEvent(PowerSaveActivity.this, "SafetyProtectionShow");
            }
        } else {
            if (alreadyShown) {
                mobileGuardContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.link_container1:
            case R.id.link_action1:
                openFreezerSettings();
                StatsReporter.reportEvent(this, "FreezerClick");
                break;
            case R.id.link_container2:
            case R.id.link_action2:
                StatsReporter.reportEvent(this, "SafetyProtectionClick");
                // mobileGuardInstalled is only as fresh as the last onResume or initResultViews.
                if (mobileGuardInstalled) {
                    launchMobileGuard();
                } else {
                    showMobileGuardDialog();
                }
                break;
        }
    }


    /**
     * Accepts a launcher versionName with underscore-separated parts. With more than three parts,
     * the third must be a dotted year.month.day no earlier than FREEZER_PATCH_DATE. With exactly
     * three parts, the third must be 14 characters long. Any other shape, a missing package or a
     * non-numeric date part ends in false.
     */
    private boolean isFreezerPatchVerified() {
        String version = null;
        boolean verified = false;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(LAUNCHER_PACKAGE, 0);
            version = info.versionName;
            if (Constants.DBG) Log.d(Constants.TAG, "verifyFreezerPatch, versionName:" + version);

            // A null or empty versionName, or one with no underscore, fails before any splitting.
            if (TextUtils.isEmpty(version) || !version.contains("_")) {
                return false;
            }

            String[] strs = version.split("_");
            /* Dated version: the third part is a yyyy.MM.dd date, compared with the patch date */
            if (strs.length > 3) {
                strs = strs[2].split("\\.");

                if (3 == strs.length) {
                    String[] basedate = FREEZER_PATCH_DATE.split("\\.");

                    // Later year, or same year with a later month, passes here; same year and
                    // month passes only through the day check below.
                    verified = ((Integer.parseInt(basedate[0]) < Integer.parseInt(strs[0]))
                            || (Integer.parseInt(basedate[0]) == Integer.parseInt(strs[0])
                            && Integer.parseInt(basedate[1]) < Integer.parseInt(strs[1])));

                    if ((Integer.parseInt(basedate[0]) == Integer.parseInt(strs[0])
                            && Integer.parseInt(basedate[1]) == Integer.parseInt(strs[1])
                            && Integer.parseInt(basedate[2]) <= Integer.parseInt(strs[2]))) {
                        verified = true;
                    }
                }
                /* Three-part version: accepted when the third part is 14 characters long */
            } else if (strs.length == 3) {
                // For three parts, only the length of the third part is checked, not its content.
                if (strs[2].length() == 14) {
                    verified = true;
                } else {
                    verified = false;
                }
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "verifyLauncherDefence, error:" + e.toString());
        }
        return verified;
    }

    @Override
    public void onStop() {
        // Only the extend-time animation is stopped here; the background task keeps running until
        // onDestroy.
        if (extendTimeView != null) {
            extendTimeView.stopAnimation();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A hidden result container means the task may still be running, so pending step messages
        // are dropped, any sleepFor wait is woken and the loop is told to stop.
        if (resultContainer.getVisibility() == View.GONE) {
            handler.removeCallbacksAndMessages(null);
            notifyWaiter();
            stopped = true;
        }
        super.onDestroy();
    }

    private boolean queryFreezerStatus(String freezerPkg) {
        boolean isFreezerOpen = false;

        try {
            // The freezer state comes from a ContentProvider call on
            // "<package>.InterfaceProvider"; a missing provider or a null Bundle leaves the
            // freezer treated as closed.
            Uri uri = Uri.parse("content://" + freezerPkg + ".InterfaceProvider");
            Bundle result = getContentResolver().call(uri, "getFreezerStatus", null, null);

            if (result != null) {
                isFreezerOpen = result.getBoolean("isFreezerOpen");
                this.freezerPackage = freezerPkg;
                if (Constants.DBG) Log.d(Constants.TAG, " getFreezerStatus, isFreezerOpen = " + isFreezerOpen);
            }
        } catch (Exception e) {
            Log.d(Constants.TAG, e.toString());
        }

        return isFreezerOpen;
    }

    private void openFreezerSettings() {
        try {
            // Targets the "<package>.Launcher" activity, with an extra naming the settings item to
            // open; a failed start is only logged.
            ComponentName cn = new ComponentName(freezerPackage, freezerPackage + ".Launcher");
            Intent intent = new Intent();
            intent.setComponent(cn);
            intent.putExtra("settings_item_key", "settings_item_open_freezer");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(Constants.TAG, e.toString());
        }

    }

    private void launchMobileGuard() {
        // Does nothing when the guard package has no launch intent; the intent is given new-task
        // flags and two source extras before starting.
        Intent guardIntent = getPackageManager().getLaunchIntentForPackage(QIHOO_SAFE_PACKAGE);
        if (guardIntent != null) {
            guardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            guardIntent.putExtra("itextra_key_from", 2004);
            guardIntent.putExtra("from", 1);
            try {
                if (Constants.DBG) Log.i(Constants.TAG, "launch360MobileGuard " + guardIntent);
                startActivity(guardIntent);
            } catch (Exception e) {
                Log.d(Constants.TAG, e.toString());
            }
        }
    }

    private boolean isPackageInstalled(String packageName) {
        // A package without a launcher activity counts as not installed here.
        return getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    private void loadNews() {
        NewsHelper.loadNews(this, newsListView, 1);
    }

    @SuppressLint("StaticFieldLeak")
    private void startOptimizeTask() {
        // Runs on the thread pool so it does not queue behind other AsyncTasks; the optimization
        // itself happens in doInBackground, and the UI is driven only through Handler messages.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Reset here so a repeat run from onNewIntent does not keep the previous run's
                // minutes.
                extendedTime = 0;
                // Steps 0..5, one second apart, until the activity is destroyed
                for (int step = 0; step <= 5; ++step) {
                    if (stopped) break;
                    // Step 1 posts its own messages with sub-states from inside runOptimizeStep,
                    // so the generic zero-arg message is skipped for it.
                    if (step != STEP_CLEAN_RULES) sendStep(step, 0);
                    // Each step's message is posted before its work runs, so the UI's
                    // updateExtendTime may not yet include that step's minutes.
                    runOptimizeStep(step);
                    if (step >= 5) {
                        // Only reached when step 5 has run, not when the loop is stopped early.
                        recordOptimizeTimes();
                        break;
                    } else {
                        sleepFor(1000L);
                    }
                }
                // A further 2 s pause before onPostExecute swaps in the result, taken only if some
                // minutes were gained.
                if (extendedTime > 0) {
                    sleepFor(2000L);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A destroyed or finishing activity gets no result panel.
                if (!isFinishing() && !isDestroyed()) showResult();
            }

            @Override
            protected void onCancelled() {
                Log.i(Constants.TAG, "onCancelled");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showResult() {
        updateSwipeEnabled(true);
        extendTimeView.stopAnimation();
        animateContainer.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
        // Zero minutes gives the "best optimization" look with the done drawable; otherwise the
        // plus sign and the formatted minute summary are shown.
        int extend = (int) extendedTime;
        if (extend == 0) {
            extendTimeText.setText("");
            plusSignText.setVisibility(View.GONE);
            plusSignBg.setVisibility(View.GONE);
            extendTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.bg_optimize_done), null,
                    null, null);
            optimizeResultText.setText(getString(R.string.best_optimization));
        } else {
            plusSignBg.setVisibility(View.GONE);
            plusSignText.setVisibility(View.VISIBLE);
            extendTimeText.setText(formatExtendSummary(extend));
            optimizeResultText.setText(getString(R.string.optimize_result_info, Integer.toString(extend)));
        }
        newsListView.setVisibility(View.VISIBLE);
        // The cleaned-app count is reported before cleanItems is cleared, so a later run starts
        // without the old list.
        StatsReporter.reportOneKeySave(PowerSaveActivity.this,extend,cleanItems!=null ? cleanItems.size():0,consumeState);
        StatsReporter.reportNamedEvent(PowerSaveActivity.this, "PowerSaveResultShow");
        cleanItems = null;
        loadNews();
        animateResultIn();


        if (Constants.DBG) Log.i(Constants.TAG, "Extent time is " + extend);
    }

    private void animateResultIn() {
        // The panel starts one full real screen height below its place and slides up to 0 in 300
        // ms.
        DisplayMetrics dm = PowerMasterUtils.getRealMetrics2(this);
        float startY = dm.heightPixels;
        ObjectAnimator translationY = ObjectAnimator.ofFloat(resultContainer, "translationY", startY, 0);
        translationY.setDuration(300);
        translationY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing optimizing only here lets onNewIntent start another run only after the
                // result has fully appeared.
                optimizing = false;
                resultContainer.setTranslationY(0);
                super.onAnimationEnd(animation);
            }
        });
        translationY.start();
    }

    private void runOptimizeStep(int step) {
        switch (step) {
        case STEP_CLEAN_RULES:
            // only look for apps to clean when at least 100 minutes remain
            if (totalTime >= 100) cleanItems = ProcessCleaner.getCleanableApps(this);
            if (cleanItems == null || cleanItems.size() == 0) {
                // Sub-state 3 tells the UI there is nothing to clean; updateAppList then wakes
                // this 2 s sleep early through notifyWaiter.
                sendStep(step, 3);
                sleepFor(2000L);
                break;
            }
            if (Constants.DBG) Log.i(Constants.TAG, "rule count is " + cleanItems.size());
            // Sub-state 1 makes the UI list the apps; each kill then posts sub-state 2, which
            // removes one list row and credits minutes, 600 ms apart.
            sendStep(step, 1);
            sleepFor(2000L);
            int size = cleanItems.size();
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (int i = 0; i < size; i++) {
                ProcessCleaner.killPackage(am, cleanItems.get(i).packageName);
                sendStep(step, 2);
                sleepFor(600);
            }
            if (Constants.DBG) Log.i(Constants.TAG, "clean count is " + size);
            break;
        case STEP_KEYGUARD:
            optimizeKeyguard();
            break;
        case STEP_SCREEN_TIMEOUT:
            optimizeScreenTimeout();
            break;
        case 4:
            optimizeMemory();
            break;
        case 5:
            optimizeMemoryAndRecord();
            break;
        }
    }

    private void optimizeKeyguard() {
        boolean keyguardSet = PowerMasterUtils.isFeatureEnabled(this);
        // Only counts when the feature was off: it is switched on, the business service is told of
        // the setting change, and minutes are credited.
        if (!keyguardSet) {
            PowerMasterUtils.setUserSettingOn(this);
            PowerMasterUtils.startBusinessService(this, "com.dalrira.powermaster.SETTING_CHANGED", 1);
            StatsReporter.reportTrackedEvent(PowerSaveActivity.this, "OpenKeyguard");
            // Compound assignment truncates the float sum, so small totals gain nothing; e.g.
            // totalTime 330 adds 0.825, which rounds down to 0.
            extendedTime += totalTime * KEYGUARD_TIME_FACTOR;
        }
    }

    private void optimizeScreenTimeout() {
        // Without WRITE_SETTINGS the step is skipped and no minutes are credited.
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            Log.e(Constants.TAG, "Has no permission to write setting.");
            return;
        }
        try {
            long old = Settings.System.getLong(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_SCREEN_OFF_TIMEOUT);
            if (Constants.DBG) Log.i(Constants.TAG, "Before optimization timeout is " + old);
            // Only a timeout longer than 30 s is lowered and credited; e.g. totalTime 1000 minutes
            // adds 2.
            if (old > DEFAULT_SCREEN_OFF_TIMEOUT) {
                Settings.System.putLong(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_SCREEN_OFF_TIMEOUT);
                extendedTime += totalTime * SCREEN_TIMEOUT_FACTOR;
            }
            if (Constants.DBG) {
                long timeout = Settings.System.getLong(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        DEFAULT_SCREEN_OFF_TIMEOUT);
                if (Constants.DBG) Log.i(Constants.TAG, "After optimization timeout is " + timeout);
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    private void optimizeMemory() {
        addExtendTime(PROCESS_CLEAN_FACTOR);
    }

    private void optimizeMemoryAndRecord() {
        // The last-app-optimize time is saved only if this step actually added minutes.
        long lastTime = extendedTime;
        addExtendTime(MEMORY_CLEAN_FACTOR);
        if (lastTime != extendedTime) {
            UserSettings userSettings = UserSettings.getInstance(this);
            long now = SystemClock.elapsedRealtime();
            userSettings.setLastAppOptimizeTime(now);
        }
    }

    private void addExtendTime(float factor) {
        // Credits nothing unless the due check passes. Large results are capped to a random 10–19;
        // e.g. totalTime 330 × 0.012 = 3 minutes, while 2000 × 0.012 = 24 is replaced by 10–19.
        if (PowerMasterUtils.isOptimizeDue(this, 4)) {
            long time = (long) (totalTime * factor);
            if (time > 20) time = random.nextInt(10) % 10 + 10;
            extendedTime += time;
        }
    }

    private void sleepFor(long time) {
        try {
            synchronized (lock) {
                // A timed wait rather than Thread.sleep, so notifyWaiter can end it early; an
                // interrupt simply ends the pause.
                lock.wait(time);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void notifyWaiter() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void sendStep(int step, int arg) {
        // arg2 is unused (-1); the step goes in what and the sub-state in arg1.
        Message message = handler.obtainMessage(step, arg, -1);
        handler.sendMessage(message);
    }

    /**
     * Steps 0, 2, 3 and 4 start the next animation row; step 5 stops the last one; step 1 is
     * passed on to updateAppList by sub-state.
     */
    private void onStepMessage(int step, int arg) {
        switch (step) {
        case STEP_CLEAN_RULES:
            updateAppList(arg);
            break;
        case STEP_KEYGUARD:
            showAnimateStep(R.id.animate_step3);
            break;
        case STEP_SCREEN_TIMEOUT:
            showAnimateStep(R.id.animate_step4);
            break;
        case 4:
            showAnimateStep(R.id.animate_step5);
            break;
        case 5:
            currentAnimView.stopAnimation();
            updateExtendTime();
            break;
        case 0:
            updateExtendTime();
            showAnimateStep(R.id.animate_step1);
            break;
        }
    }

    private void showAnimateStep(int id) {
        // Each new step scrolls down by one item height and stops the previous row's animation, so
        // only one row animates at a time.
        if (currentAnimView != null) currentAnimView.stopAnimation();
        scrollView.smoothScrollBy(0, itemHeight);
        currentAnimView = (PowerSaveAnimationView) animateContainer.findViewById(id);
        currentAnimView.startAnimation();
        updateExtendTime();
    }

    private void updateAppList(int msg) {
        // Sub-state 1 inflates one row per cleanable app and splits the 1% share across them; e.g.
        // 4 apps give 0.0025 of totalTime per app.
        if (msg == 1) {
            int size = cleanItems.size();
            for (int i = 0; i < size; i++) {
                View item = LayoutInflater.from(this).inflate(R.layout.app_item, null);
                ((ImageView) item.findViewById(R.id.app_icon)).setImageDrawable(cleanItems.get(i).icon);
                ((TextView) item.findViewById(R.id.app_label)).setText(cleanItems.get(i).label);
                appContainer.addView(item);
            }
            timePerApp = PERCENT_TIME_RATIO / size;
            if (Constants.DBG) Log.i(Constants.TAG, "Total time is " + totalTime + ",ratio is " + timePerApp);
        } else if (msg == 2) {
            final int count = appContainer.getChildCount();
            // Per-app minutes: above 10 becomes a random 5–9, and 0 becomes a random 1–2 when
            // totalTime ≥ 100; e.g. totalTime 300 with 3 apps gives 0.99, which truncates to 0, so
            // 1 or 2 is credited.
            long value = (long) (totalTime * timePerApp);
            if (value > 10) value = random.nextInt(5) % 5 + 5;
            else if (value == 0) {
                if (totalTime >= 100) value = random.nextInt(2) % 2 + 1;
            }
            extendedTime += value;
            if (count > 0) {
                appContainer.removeViewAt(0);
                // Removing the last row moves the animation on to step 2's row.
                if (count == 1) {
                    showAnimateStep(R.id.animate_step2);
                }
            }
            updateExtendTime();
        } else {
            // Sub-state 3 (nothing to clean) moves straight to step 2's row and wakes the
            // background task from its 2 s pause.
            showAnimateStep(R.id.animate_step2);
            notifyWaiter();
        }
    }

    /**
     * Minutes already shown; only the difference is passed to the progress view.
     */
    private int lastExtendTime;

    private void updateExtendTime() {
        final int extend = (int) extendedTime;
        if (Constants.DBG) Log.i(Constants.TAG, "updateExtendTime = " + extend);
        // E.g. extendedTime 7 with 4 already shown passes "3" to the progress view and refreshes
        // the remaining time; no change does nothing.
        if (extend != lastExtendTime) {
            int add = extend - lastExtendTime;
            String text = getString(R.string.time_extend_summary, String.valueOf(add));
            extendTimeView.updateProgress(text, add);
            lastExtendTime = extend;
            updateRemainTime();
        }
    }

    private SpannableString formatExtendSummary(int time) {
        String timeString = String.valueOf(time);
        // The first character of the formatted summary is dropped. The smaller style covers the
        // text before the number for Tibetan, and the text after it otherwise.
        String summary = getString(R.string.time_extend_summary, timeString).substring(1);
        SpannableString summarySpan = new SpannableString(summary);
        if (isBoLanguage) {
            summarySpan.setSpan(new TextAppearanceSpan(PowerSaveActivity.this, R.style.TextAppearance_Small), 0, summary
                    .indexOf(timeString), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int index = summary.indexOf(timeString);
            summarySpan.setSpan(new TextAppearanceSpan(PowerSaveActivity.this, R.style.TextAppearance_Small), index + timeString.length(), summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return summarySpan;
    }

    private void recordOptimizeTimes() {
        UserSettings userSettings = UserSettings.getInstance(this);
        // Stores the running process count and the time since boot after a full run.
        userSettings.setRunningAppAfterOptimize(PowerMasterUtils.getRunningProcessCount(this));
        userSettings.setLastBatteryOptimizeTime(SystemClock.elapsedRealtime());
    }

    private void showMobileGuardDialog() {
        Dialog dialog;
        // From Lollipop on, the library builder is used; older versions use the platform builder
        // with a fixed theme argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(R.string.mobile_guard_not_installed).setMessage(getString(R.string.download_mobile_guard));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadMobileGuard();
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 5).setTitle(R.string.mobile_guard_not_installed).setMessage(
                    getString(R.string.download_mobile_guard));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadMobileGuard();
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
        }

        // The dialog is neither cancelable nor dismissed by outside touches, so only its two
        // buttons close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void downloadMobileGuard() {
        // Downloading means opening the app store's launcher activity; nothing happens if the
        // store has no launch intent.
        Intent appStoreIntent = getPackageManager().getLaunchIntentForPackage(APPSTORE_PACKAGE);
        if (appStoreIntent != null) {
            appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                if (Constants.DBG) Log.i(Constants.TAG, "launch360Assistant " + appStoreIntent);
                startActivity(appStoreIntent);
            } catch (Exception e) {
                Log.d(Constants.TAG, e.toString());
            }
        }
    }
}

/*
 * Shows a full-screen lock-screen activity over the keyguard and hosts one of three skin
 * fragments, picked from PowerMasterUtils.getMode() or from the skin saved before recreation.
 * onCreate and onNewIntent pass the launch intent to handleShowIntent, which either finishes the
 * activity or starts a background upgrade check whose result picks a dialog on the UI thread.
 * Window and system-UI flags are reapplied on attach, new intent and focus gain, and the
 * visibility listener restores them when the navigation bar comes back. A home-key receiver and a
 * local dismiss receiver end the screen, handler runnables report the show status and check for a
 * covered keyguard, and onDestroy undoes what onCreate registered.
 */
package com.dalrira.powermaster.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.dialog.PermissionDialog;
import com.dalrira.powermaster.activities.dialog.UpgradeDialog;
import com.dalrira.powermaster.activities.lockscreen.BaseFragment;
import com.dalrira.powermaster.activities.lockscreen.CityNightSkinFragment;
import com.dalrira.powermaster.activities.lockscreen.FullScreenSkinFragment;
import com.dalrira.powermaster.activities.lockscreen.SimpleSkinFragment;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.dataobserver.ObserverManager;
import com.dalrira.powermaster.dataobserver.UnlockObserver;
import com.dalrira.powermaster.upgrade.ApkUpgrader;

/**
 * Implements three callbacks: system UI visibility changes, the application's permission-granted
 * notification, and the unlock observer registered with ObserverManager.
 */
public class KeyguardActivity extends Activity implements View.OnSystemUiVisibilityChangeListener,
        PowerMasterApplication.PermissionGrantedObserver, UnlockObserver {

    /**
     * Fragment tags let initSkinFragment find a fragment that FragmentManager restored after
     * recreation, so it is reused instead of a second copy being added.
     */
    private static final String SKIN_SIMPLE_TAG = "simple";
    private static final String SKIN_CITY_NIGHT_TAG = "city_night";
    private static final String SKIN_FULL_SCREEN_TAG = "full_screen";
    /**
     * Suffix matched against the top activity's class name in keyguardCoveredRunnable.
     */
    private static final String USB_SETTINGS_NAME = "UsbSettings";

    /**
     * Bundle key for the skin id; initSkinFragment falls back to 1 (simple) when it is missing.
     */
    private static final String KEY_CURRENT_SKIN = "current_skin";

    /**
     * Received only through LocalBroadcastManager, and only when the keyguard was secured at
     * creation.
     */
    private static final String ACTION_DISMISSING_KEYGUARD = "com.norrinix.DISMISSING_KEYGUARD";

    private static final int SKIN_SIMPLE_ID = 1;
    private static final int SKIN_FULL_SCREEN_ID = 2;

    /**
     * 86,400,000 ms, the minimum gap between two upgrade decisions in doUpgradeCheck.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Last flags built by applySystemUiFlags; onSystemUiVisibilityChange compares incoming
     * visibility against them. Stays 0 below API 17.
     */
    private int systemUiFlags;
    private Context appContext;
    private PowerMasterApplication powerMasterApp;
    /**
     * Read from the "showStatus" extra, -1 when absent; showStatusRunnable resets it to -1 so one
     * intent is reported at most once.
     */
    private int showStatus;
    /**
     * True when showStatus is 5; skips the isElapsedSinceMark gate in handleShowIntent.
     */
    private boolean directShow;
    private PermissionDialog permissionDialog;
    /**
     * Only read on API 23 and up, and only when applySystemUiFlags runs next.
     */
    private boolean lightStatusBar;
    private BroadcastReceiver homeKeyReceiver;
    private BroadcastReceiver dismissReceiver;
    private Fragment currentFragment;

    /**
     * Created while the activity is constructed on the main thread, so both runnables run on the
     * UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted 2 s after each onStart and removed in onStop, so a status is reported only if the
     * screen stays started that long. Negative statuses are skipped.
     */
    private Runnable showStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (showStatus >= 0) {
                StatsReporter.reportLockScreenShow(KeyguardActivity.this, showStatus);
            }
            showStatus = -1;
        }
    };

    /**
     * Posted 500 ms after onStop. If the top activity's class name ends with "UsbSettings" while
     * the keyguard is still locked, it redraws the skin and starts the KEYGUARD_COVERED business
     * action.
     */
    private Runnable keyguardCoveredRunnable = new Runnable() {
        @Override
        public void run() {
            String topName = PowerMasterUtils.getTopClassName(KeyguardActivity.this);
            if (topName.endsWith(USB_SETTINGS_NAME) &&
                    PowerMasterUtils.isKeyguardLocked2(KeyguardActivity.this)) {
                if (currentFragment instanceof BaseFragment) {
                    ((BaseFragment)currentFragment).refreshDisplay();
                }
                PowerMasterUtils.startBusinessAction(KeyguardActivity.this,
                        "com.dalrira.powermaster.KEYGUARD_COVERED");
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        // Flags and listener are set before super so the first layout already has the immersive,
        // show-when-locked window.
        applySystemUiFlags();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onPermissionGranted() {
        // The dialog is touched only on the UI thread. Nulling the field makes dismiss run at
        // most once per dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                    permissionDialog = null;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);

        appContext = getApplicationContext();
        powerMasterApp = (PowerMasterApplication) getApplication();
        powerMasterApp.setBannerShown(true);

        // Receivers are registered before handleShowIntent. finish() there does not stop onCreate,
        // so the rest of setup still runs and onDestroy has matching registrations to undo.
        registerHomeKeyReceiver();
        // dismissReceiver stays null on an unsecured keyguard; onDestroy checks for that.
        if (PowerMasterUtils.isKeyguardSecured(this)) {
            registerDismissReceiver();
        }

        handleShowIntent(getIntent());
        initSkinFragment(savedInstanceState);
        setupPermissionObserver();

        powerMasterApp.registerLifecycle();

        // Makes unlock() reachable; onDestroy clears it again.
        ObserverManager.setUnlockObserver(this);
    }

    /**
     * The dialog is shown only when the forced link is not required. onPermissionGranted later
     * dismisses it.
     */
    private void setupPermissionObserver() {
        PowerMasterApplication app = (PowerMasterApplication) getApplication();
        if (!app.isForcedLinkRequired()) {
            app.addPermissionObserver(this);
            permissionDialog = new PermissionDialog(this);
            permissionDialog.show();
        }
    }

    /**
     * A first creation takes the skin from getMode(), a recreation from the bundle. Example:
     * bundle holds 2, so the "full_screen" tag is looked up and a new FullScreenSkinFragment is
     * added only if none was restored. Any value other than 0, 1 or 2 finishes the activity before
     * the transaction is committed.
     */
    private void initSkinFragment(Bundle savedInstanceState) {
        int skin;
        if (savedInstanceState == null) {
            skin = PowerMasterUtils.getMode();
        } else {
            skin = savedInstanceState.getInt(KEY_CURRENT_SKIN, 1);
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (Constants.DBG) {
            Log.d(Constants.TAG, "Init fragment, current skin: " + skin);
        }

        switch (skin) {
            case 0:
                currentFragment = fragmentManager.findFragmentByTag(SKIN_CITY_NIGHT_TAG);
                if (currentFragment == null) {
                    currentFragment = new CityNightSkinFragment();
                    transaction.add(R.id.fragment_container, currentFragment, SKIN_CITY_NIGHT_TAG);
                }
                break;
            case SKIN_SIMPLE_ID:
                currentFragment = fragmentManager.findFragmentByTag(SKIN_SIMPLE_TAG);
                if (currentFragment == null) {
                    currentFragment = new SimpleSkinFragment();
                    transaction.add(R.id.fragment_container, currentFragment, SKIN_SIMPLE_TAG);
                }
                break;
            case SKIN_FULL_SCREEN_ID:
                currentFragment = fragmentManager.findFragmentByTag(SKIN_FULL_SCREEN_TAG);
                if (currentFragment == null) {
                    currentFragment = new FullScreenSkinFragment();
                    transaction.add(R.id.fragment_container, currentFragment, SKIN_FULL_SCREEN_TAG);
                }
                break;
            default:
                finish();
                return;
        }
        // commitAllowingStateLoss allows the commit even after state was saved.
        // executePendingTransactions attaches the fragment immediately, before onCreate continues.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    private void handleShowIntent(Intent intent) {
        // A null intent leaves showStatus and directShow as they were.
        if (intent != null) {

            showStatus = intent.getIntExtra("showStatus", -1);
            directShow = showStatus == 5;
            // Example: showStatus 3 with isElapsedSinceMark() false finishes at once. Showing
            // requires a direct show or elapsed time, and then no alarm on top.
            if (directShow || PowerMasterUtils.isElapsedSinceMark()) {
                if (PowerMasterUtils.isAlarmOnTop(this)) {
                    PowerMasterUtils.setCompleted();
                    finish();
                } else {
                    checkUpgrade();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR so it does not wait behind serial AsyncTasks. The Integer
     * result is 0 for nothing, 1 for the upgrade dialog and 2 for the success dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private void checkUpgrade() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return doUpgradeCheck(params);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onUpgradeChecked(integer);
            }

            protected Integer doUpgradeCheck(Void... params) {
                final int NONE = 0;
                final int SHOW_UPGRADE = 1;
                final int SHOW_SUCCESS = 2;
                int nRet = NONE;
                ConfigPreferences configPreferences = ConfigPreferences.getInstance(appContext);
                // The success flag is cleared when it is read, so the success dialog appears once
                // per upgrade.
                if (configPreferences.isUpgradeSuccess()) {
                    configPreferences.setUpgradeState(false);
                    nRet = SHOW_SUCCESS;
                } else {
                    UserSettings userSettings = UserSettings.getInstance(appContext);
                    long lastTime = userSettings.getShowUpgradeInterval();
                    long curTime = System.currentTimeMillis();
                    // Example: last shown at T, now T + 90,000,000 ms exceeds one day, so now is
                    // stored and decideUpgradeAction decides. The time is stored before the
                    // decision, so even a result of 0 waits another day.
                    if (curTime - lastTime > ONE_DAY_MILLIS) {
                        UserSettings.getInstance(appContext).setShowUpgardeInterval(curTime);
                        nRet = decideUpgradeAction();
                    }
                }
                return nRet;
            }

            protected void onUpgradeChecked(Integer integer) {
                // The activity may have finished while the background work ran; no dialog is shown
                // then.
                if (!isFinishing() && !isDestroyed()) {
                    if (integer == 2) {
                        UpgradeDialog.showSuccessDialog(KeyguardActivity.this);
                    } else if (integer == 1) {
                        showUpgradeDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isDirectShow() {
        return directShow;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removed in onStop, so stop and restart cycles do not stack reports.
        handler.postDelayed(showStatusRunnable, 2000L);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Flags are reapplied because a relaunch can bring the window back with the system bars
        // shown. The new intent can still finish the activity.
        applySystemUiFlags();
        handleShowIntent(intent);
    }

    /**
     * Runs on the background thread of doUpgradeCheck. Example: remote -1 and compat 335 give 335
     * - 329 = 6 > 0, so the result is UPGRADE unless a forced install with a source other than 1
     * starts ApkUpgrader and returns NONE. Remote 329 gives 0 and NONE.
     */
    private int decideUpgradeAction() {
        final int NONE = 0;
        final int UPGRADE = 1;
        // version code of this build
        final int currentVersion = 329;
        int result = UPGRADE;
        int remoteVersion = UpgradePrefs.getInstance(appContext).getRemoteVersion();
        int compatVersion = UpgradePrefs.getInstance(appContext).getCompatRemoteVersion();
        if (Constants.DBG) {
            Log.i(Constants.TAG, String.format("Try to upgrade, " +
                            "remoteVersion is %d,current version is %d,compat remoteVersion is %d",
                    remoteVersion, currentVersion, compatVersion));
        }

        // The compat version replaces only a negative remote version; a remote of 0 stays 0.
        if (remoteVersion < 0 && compatVersion > 0) {
            remoteVersion = compatVersion;
        }
        remoteVersion = remoteVersion - currentVersion;
        if (remoteVersion <= 0) {
            result = NONE;
        } else {
            boolean needForceInstall = UpgradePrefs.getInstance(appContext).getUpgradeWay();
            int source = UpgradePrefs.getInstance(appContext).getUpgradeSource();
            if (!needForceInstall || source == 1) {
                result = UPGRADE;
            } else {
                new ApkUpgrader(appContext).checkAndDownload();
                result = NONE;
            }

        }
        return result;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The XOR keeps bits that differ from the stored flags. The branch runs only when
        // HIDE_NAVIGATION was requested and is now cleared, as after a swipe shows the navigation
        // bar, and then the stored flags are restored.
        if (((systemUiFlags ^ visibility) & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current mode, not the shown fragment's skin, so a restore uses the mode at
        // save time.
        int skin = PowerMasterUtils.getMode();
        outState.putInt(KEY_CURRENT_SKIN, skin);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(showStatusRunnable);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // setCompleted makes this fire once per active session. Removing before posting keeps a
        // single pending check.
        if (PowerMasterUtils.isActive() && !PowerMasterUtils.isCompleted()) {
            PowerMasterUtils.setCompleted();
            handler.removeCallbacks(keyguardCoveredRunnable);
            handler.postDelayed(keyguardCoveredRunnable, 500);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes, in one place, the app state, observers and receivers set in onCreate.
        powerMasterApp.unregisterLifecycle();
        powerMasterApp.setHasShownAd(false);
        powerMasterApp.setBannerShown(false);

        handler.removeCallbacks(keyguardCoveredRunnable);
        ObserverManager.clearUnlockObserver(this);
        powerMasterApp.removePermissionObserver(this);
        // Always non-null once onCreate has run; dismissReceiver may be null.
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
        if (dismissReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // The back key is consumed so it cannot leave the lock screen; other keys go to the
            // default handling.
            case KeyEvent.KEYCODE_BACK:
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, reapplies flags that the system may
        // have reset.
        if (hasFocus) {
            applySystemUiFlags();
        }
    }

    @Override
    public void unlock() {
        // Dismisses on the UI thread whatever thread the observer callback arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerMasterUtils.dismissKeyguard(KeyguardActivity.this);
            }
        });
    }

    /**
     * Three tiers. API 21+ uses a transparent status bar and immersive sticky, with the light
     * status bar bit on API 23+. API 17–20 sets the layout and hide-navigation flags, adding
     * translucent bars and immersive sticky on API 19–20. Below API 17 only FLAG_SHOW_WHEN_LOCKED
     * is added.
     */
    private void applySystemUiFlags() {
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both flags are cleared and navigation translucency is added back, so only the status
            // bar loses it. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS with a non-translucent status bar
            // lets setStatusBarColor take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (lightStatusBar) {
                    systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    systemUiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            }
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(systemUiFlags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            window.getDecorView().setSystemUiVisibility(systemUiFlags);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Does not reapply the flags; the value is used on the next applySystemUiFlags call.
     */
    public void setLightStatusBar(boolean light) {
        lightStatusBar = light;
    }

    private void showUpgradeDialog() {
        UpgradeDialog dialog = new UpgradeDialog(this);
        dialog.showDialog();
    }

    /**
     * Reacts to ACTION_CLOSE_SYSTEM_DIALOGS only when the "reason" extra is "homekey": it closes
     * the app wall and finishes. Other reasons, such as recent apps, are ignored. The receiver
     * object is reused, but each call registers it.
     */
    private void registerHomeKeyReceiver() {
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String reason = intent.getStringExtra("reason");
                        if (Constants.DBG) {
                            Log.i(Constants.TAG, "Action is " + intent.getAction() + ",reason is " + reason);
                        }
                        if ("homekey".equals(reason)) {
                            powerMasterApp.finishAppWall();
                            KeyguardActivity.this.finish();
                        }
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, intentFilter);
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this process reach
     * it.
     */
    private void registerDismissReceiver() {
        if (dismissReceiver == null) {
            dismissReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && ACTION_DISMISSING_KEYGUARD.equals(intent.getAction())) {
                        if (Constants.DBG) {
                            Log.i(Constants.TAG, "Dismiss keyguard" + intent.getAction());
                        }
                        // Hides the root view of BaseFragment skins before finishActivityQuietly,
                        // so the skin is not drawn while the activity ends.
                        if (currentFragment instanceof BaseFragment) {
                            View rootView = getWindow().getDecorView().findViewById(R.id.root_view);
                            if (rootView != null) {
                                rootView.setVisibility(View.GONE);
                            }
                        }
                        PowerMasterUtils.finishActivityQuietly(KeyguardActivity.this);
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DISMISSING_KEYGUARD);
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, intentFilter);
    }
}

/*
 * Hosts a two-page swipeable screen: a power-saving page and a charging page, switched by a tab
 * indicator and shown beneath an optional gift-box ad icon. onCreate fixes the order of setup. The
 * status bar is set first, then the permission state is read from the application, then the build
 * flavour is detected, and only then are the pager and app wall built, before the launching intent
 * picks the first page. Battery broadcasts fan out to listeners that pages register, and a single
 * receiver lives from the first registration until onDestroy. Tab selection, permission grant, ad
 * loading and home-key presses all arrive as callbacks that update shared fields, and most of them
 * hop to the UI thread before touching views.
 */
package com.dalrira.powermaster.activities;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrira.android.widget.QkSwipeBackBaseFragmentActivity;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.GiftBoxController;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.ads.AdViewHelper;
import com.dalrira.powermaster.activities.dialog.PermissionDialog;
import com.dalrira.powermaster.activities.dialog.UpgradeDialog;
import com.dalrira.powermaster.activities.features.main.ChargeFragment;
import com.dalrira.powermaster.activities.features.main.MainFragment;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.battery.BatteryStatus;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.ProcessCleaner;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.ObserverManager;
import com.dalrira.powermaster.widgets.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives permission-grant and ad-data callbacks, which may run off the UI thread, so each
 * handler posts its work through runOnUiThread.
 */
public class SettingActivity extends QkSwipeBackBaseFragmentActivity implements
        PowerMasterApplication.PermissionGrantedObserver, AdvDataObserver {
    public static final int TAB_POWER_SAVE = 0;
    public static final int TAB_CHARGE = 1;

    public static final String TAB_INDEX_KEY = "tab_index";
    /**
     * Used both as the page count and as the offscreen limit, so both pages stay alive once
     * created and never lose state when swiped away.
     */
    private static final int PAGE_LIMIT = 2;

    private static final String ACTION_LAUNCH_CHARGE_SETTING
            = "com.dalrira.powermaster.action.LAUNCH_CHARGE_SETTING";

    private ViewPager viewPager;
    /**
     * Starts at the power-save tab, is overwritten from the saved bundle in setupViewPager, and
     * serves as the fallback page in handleIntent when the intent carries no tab extra.
     */
    private int selectedTab = TAB_POWER_SAVE;
    /**
     * Kept per activity instance and not saved, so the usage-access settings screen opens at most
     * once per instance even though onStart runs on every return.
     */
    private boolean usageAccessRequested;
    private PermissionDialog permissionDialog;
    /**
     * Gates every analytics event sent by trackTabShow and the MainUIShow report, so no stats are
     * reported before the grant arrives.
     */
    private boolean permissionGranted;
    private List<OnBatteryInfoChangedListener> onBatteryInfoChangedListeners;

    private boolean batteryReceiverRegistered;

    private PowerMasterApplication application;
    private BroadcastReceiver closeDialogReceiver;

    private boolean isIntlBuild;

    public static final String INTERNAL_START_KEY = "internal_start";

    private ImageView appWallView;
    private GiftBoxController appWallController;

    /**
     * The listener list is read by index each time a broadcast arrives; because battery-changed is
     * a sticky broadcast, registering delivers the current status immediately, so the first
     * listener gets a value right away.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                return;
            }
            if (onBatteryInfoChangedListeners != null) {
                BatteryStatus batteryStatus = new BatteryStatus(intent);
                // The size is read once before the loop, so a listener added during dispatch is
                // not called until the next broadcast.
                for (int i = 0, size = onBatteryInfoChangedListeners.size(); i < size; i++) {
                    onBatteryInfoChangedListeners.get(i).onBatteryInfoChanged(batteryStatus);
                }
            }
        }
    };

    /**
     * A listener to receive battery info change events.
     */
    public interface OnBatteryInfoChangedListener {
        void onBatteryInfoChanged(BatteryStatus status);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(false);
        setContentView(R.layout.activity_main);
        setupStatusBar();
        initApplication();
        // Must be set before setupViewPager, because setupAppWall calls requestGiftBox, which
        // reads this flag.
        isIntlBuild = "com.dalrira.powermasterintl".equals(getPackageName());
        // Runs before handleIntent because handleIntent calls setCurrentItem on the pager and
        // reads selectedTab, which this call restores from the saved bundle.
        setupViewPager(savedInstanceState);
        handleIntent(getIntent(), true);

        // Only the build with the intl package name listens for home-key presses and registers the
        // application lifecycle; every other build instead subscribes to ad data, which onDestroy
        // removes again.
        if (isIntlBuild) {
            registerHomeKeyReceiver();
            application.registerLifecycle();
        } else {
            ObserverManager.addAdvDataObserver(this);
        }

        UpgradeDialog.showUpgradeResultIfSuccessful(this);
    }

    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // The layout flags let content draw under the status bar; the root view is then padded
            // by the status bar height so the content does not sit behind it.
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(getResources().getColor(R.color.bg_bottom_panel));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View view = w.getDecorView();
                // ORs the light-status-bar flag into the flags set above rather than replacing
                // them, so the fullscreen layout flags survive.
                int flag = view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                view.setSystemUiVisibility(flag);
            }
            int resId = Resources.getSystem().getIdentifier("status_bar_height", "dimen",
                    "android");
            // An id of zero means the system dimension was not found; the padding is then left as
            // it is.
            if (resId != 0) {
                int statusBarHeight = getResources().getDimensionPixelSize(resId);
                View view = findViewById(R.id.root_view);
                view.setPadding(0, statusBarHeight, 0, 0);
            }
        }
    }

    private void initApplication() {
        application = (PowerMasterApplication) getApplication();
        // When this is false, the activity registers as an observer and shows a blocking dialog;
        // onPermissionGranted later flips the flag and dismisses the dialog.
        permissionGranted = application.isForcedLinkRequired();
        if (!permissionGranted) {
            application.addPermissionObserver(this);
            permissionDialog = new PermissionDialog(this);
            permissionDialog.show();
        }
    }

    @Override
    public void onPermissionGranted() {
        // The grant may be signalled off the main thread, and the dialog can only be dismissed on
        // the UI thread. The dialog reference is nulled so a second callback does nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                permissionGranted = true;
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                    permissionDialog = null;
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or a settings screen closes, refreshes the
        // charge page's switch, but only when that page is the current one.
        if (hasFocus && viewPager != null) {
            Fragment fragment = getFragmentAt(viewPager.getCurrentItem());
            if (fragment != null && fragment instanceof ChargeFragment) {
                ((ChargeFragment) fragment).refreshSwitchState();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAB_INDEX_KEY, viewPager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();
        checkUsageStatsPermission();
    }

    private void checkUsageStatsPermission() {
        // Runs only when this is not the product that isMeProduct checks for and the app holds the
        // force-stop permission, and only from Android M upward.
        if (!PowerMasterUtils.isMeProduct() && ProcessCleaner.hasForceStopPermission(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean permGranted = false;
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(
                        Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), getPackageName());
                // MODE_DEFAULT leaves the decision to the manifest permission, so the check falls
                // back to PACKAGE_USAGE_STATS; any other mode is granted only when it is
                // MODE_ALLOWED.
                if (mode == AppOpsManager.MODE_DEFAULT) {
                    permGranted = (checkCallingOrSelfPermission(
                            Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
                } else {
                    permGranted = (mode == AppOpsManager.MODE_ALLOWED);
                }
                // Without the one-shot flag, returning from the settings screen would run onStart
                // again and reopen settings in a loop while access stays denied.
                if (!permGranted && !usageAccessRequested) {
                    usageAccessRequested = true;
                    try {
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        Log.e(Constants.TAG, e.toString());
                    }
                }
            }
        }
    }

    private void setupViewPager(Bundle savedInstanceState) {
        boolean isRtl = (getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL);
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Is RTL ? " + isRtl);
        }

        setupAppWall();
        viewPager = (ViewPager) findViewById(R.id.pager);
        // In right-to-left layouts the pager is mirrored so page 0 appears on the right.
        if (isRtl) {
            // For right-to-left layout direction, rotate the view pager Y-axis
            // to display the first page on right side.
            viewPager.setRotationY(180.0f);
        }
        TabPagerAdapter pageAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        viewPager.setOffscreenPageLimit(PAGE_LIMIT);
        // The adapter also acts as the page-change listener, so selecting a page updates
        // selectedTab, reports the tab and restarts the charge gauge.
        viewPager.setOnPageChangeListener(pageAdapter);

        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        int horizontalPadding = calcTabHorizontalPadding();
        if (horizontalPadding > 0) {
            indicator.setHorizontalPadding(horizontalPadding);
        }
        indicator.setViewPager(viewPager);

        // A restored bundle means a recreation rather than a fresh launch, so MainUIShow is
        // reported only on a fresh start and only when permission is already granted.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(TAB_INDEX_KEY);
        } else if(permissionGranted){
            StatsReporter.reportNamedEvent(this,"MainUIShow");
        }
    }


    private void setupAppWall() {
        appWallView = (ImageView) findViewById(R.id.link_appwall);
        appWallController = new GiftBoxController(this, appWallView, 1);
        boolean isHomeGiftBoxShow = false;
        // The intl build reads a stored switch, defaulting to a resource boolean; other builds ask
        // PowerMasterUtils with the argument 10.
        if ("com.dalrira.powermasterintl".equals(getPackageName())) {
            isHomeGiftBoxShow = ConfigPreferences.getInstance(this).getHomeGiftBoxSwitch(
                    getResources().getBoolean(R.bool.home_gift_box_default_switch));
        } else {
            isHomeGiftBoxShow = PowerMasterUtils.isGiftSkinOpened(getApplicationContext(), 10);
        }
        if (Constants.DBG) {
            Log.d(Constants.TAG, "is home gift box show: " + isHomeGiftBoxShow);
        }

        PowerMasterApplication pmApp = (PowerMasterApplication) getApplication();
        // If the ad SDK has not finished initialising, requesting and binding the ad is deferred
        // to the init callback on the UI thread; if the box is disabled, the icon is hidden, which
        // also makes the ad callbacks below ignore updates.
        if (isHomeGiftBoxShow && !pmApp.isSdkInitDone()) {
            pmApp.addSdkInitObserver(new PowerMasterApplication.SdkInitStateObserver() {
                @Override
                public void onSdkInitDone() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestGiftBox();
                            appWallController.bindAd(application.getThirdCard());
                        }
                    });
                }
            });
        } else if (isHomeGiftBoxShow) {
            requestGiftBox();
            appWallController.bindAd(application.getThirdCard());
        } else {
            appWallView.setVisibility(View.GONE);
        }
    }

    private void requestGiftBox() {
        AdData thirdCard = application.getThirdCard();
        // request gift box if it is not the international build and the ad info is null or expired
        if (!isIntlBuild && (thirdCard == null || AdViewHelper.isExpired(thirdCard))) {
            PowerMasterUtils.startBusinessAction(this,
                    "com.dalrira.powermaster.REQUEST_GIFT_BOX");
        }
    }

    @SuppressWarnings("deprecation")
    private int calcTabHorizontalPadding() {
        DisplayMetrics metrics = PowerMasterUtils.getRealMetrics2(this);
        Paint paint = new Paint();
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        float titleTextWidth = paint.measureText(getString(R.string.tab_title_main)
                + getString(R.string.tab_title_charge));
        // Extra tab padding is added only when both titles together take less than 60% of the
        // screen width. For example, on a 1080-pixel-wide screen the limit is 648 px, so titles
        // measuring 400 px get the margin, while titles of 700 px get none and the indicator keeps
        // its default padding.
        if (titleTextWidth < metrics.widthPixels * 0.6) {
            return getResources().getDimensionPixelSize(R.dimen.tab_horizontal_margin);
        } else {
            return 0;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, false);
    }

    private void handleIntent(Intent intent, boolean initializing) {
        try {
            if (intent != null) {
                // Report manual start if the request comes from outside.
                if (!intent.getBooleanExtra(INTERNAL_START_KEY, false)) {
                    PowerMasterUtils.setRemoteSkin(Process.myPid());
                    PowerMasterUtils.startBusinessAction(this,
                            "com.dalrira.powermaster.MANUAL_START_APP");
                }

                int pageIndex;
                String action = intent.getAction();
                // The charge-setting action always opens page 1, whatever tab extra the intent
                // carries.
                if (ACTION_LAUNCH_CHARGE_SETTING.equals(action)) {
                    pageIndex = 1;
                } else {
                    pageIndex = intent.getIntExtra(TAB_INDEX_KEY, selectedTab);
                }

                // ViewPager fires onPageSelected only when the item actually changes. On first
                // launch, page 0 is already current, so it is reported here; opening page 1
                // triggers onPageSelected, which reports it.
                if (initializing && pageIndex == TAB_POWER_SAVE) {
                    trackTabShow(pageIndex);
                }
                viewPager.setCurrentItem(pageIndex);
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * The list is created lazily; adding the same listener twice makes it receive each broadcast
     * twice.
     */
    public void addBatteryInfoListener(OnBatteryInfoChangedListener listener) {
        if (onBatteryInfoChangedListeners == null) {
            onBatteryInfoChangedListeners = new ArrayList<>();
        }
        onBatteryInfoChangedListeners.add(listener);
        // The receiver is registered once, when the first listener is added.
        if (!batteryReceiverRegistered) {
            registerBatteryReceiver();
        }
    }

    /**
     * Empties the list but keeps the receiver registered; later broadcasts find no listeners until
     * new ones are added.
     */
    public void clearBatteryInfoListeners() {
        if (onBatteryInfoChangedListeners != null) {
            onBatteryInfoChangedListeners.clear();
        }
    }

    private void registerBatteryReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, intentFilter);
        batteryReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if it was registered, because unregistering a
        // receiver that was never registered throws.
        if (batteryReceiverRegistered) {
            unregisterReceiver(batteryReceiver);
        }
        if (closeDialogReceiver != null) {
            unregisterReceiver(closeDialogReceiver);
        }
        if(!isIntlBuild){
            ObserverManager.removeAdvDataObserver(this);
        }
        application.unregisterLifecycle();
        clearBatteryInfoListeners();
        super.onDestroy();
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives its fragments. This works because getItemId
     * returns the position, so page 1 on a pager with id X is tagged "android:switcher:X:1". The
     * result is null if that page has not been created yet.
     */
    public Fragment getFragmentAt(int position) {
        // see android.support.v4.app.FragmentPagerAdapter#makeFragmentName
        String name = "android:switcher:" + viewPager.getId() + ":" + position;
        return getSupportFragmentManager().findFragmentByTag(name);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener {
        /**
         * Holds the last selected page, set in onPageSelected before refreshChargeFragment reads
         * it.
         */
        private int position;

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case TAB_POWER_SAVE:
                    fragment = new MainFragment();
                    break;
                case TAB_CHARGE:
                    fragment = new ChargeFragment();
                    break;
                default:
                    // Only positions 0 and 1 exist, matching getCount; any other position is a
                    // programming error.
                    throw new IllegalStateException("No fragment at position " + position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_LIMIT;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // selectedTab is updated as well, so onSaveInstanceState and later intents without a
            // tab extra return to this page.
            this.position = position;
            selectedTab = position;
            trackTabShow(position);
            refreshChargeFragment();
        }

        private void refreshChargeFragment() {
            Fragment fragment = getFragmentAt(position);
            // instanceof is false for null, so a page whose fragment is not created yet is
            // skipped.
            if (fragment instanceof ChargeFragment) {
                ((ChargeFragment) fragment).startGaugeAnimation();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case TAB_POWER_SAVE:
                    title = getString(R.string.tab_title_main);
                    break;
                case TAB_CHARGE:
                    title = getString(R.string.tab_title_charge);
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }
    }

    private void trackTabShow(int position) {
        String eventName = null;
        switch (position) {
            case TAB_POWER_SAVE:
                eventName = "PowerSaveTabShow";
                break;
            case TAB_CHARGE:
                eventName = "PowerChargeTabShow";
                break;
            default:
                break;
        }
        // Unknown positions and the time before the permission grant produce no event.
        if (eventName != null && permissionGranted) {
            StatsReporter.reportNamedEvent(SettingActivity.this, eventName);
        }
    }

    private void registerHomeKeyReceiver() {
        // The receiver object is created once and reused, and the registration follows it.
        if (closeDialogReceiver == null) {
            closeDialogReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String reason = intent.getStringExtra("reason");
                        if (Constants.DBG) {
                            Log.i(Constants.TAG, "Action is " + intent.getAction() + ",reason is " + reason);
                        }
                        // Only the home-key reason closes the app wall; other reasons for closing
                        // system dialogs are logged in debug builds and ignored.
                        if ("homekey".equals(reason)) {
                            application.finishAppWall();
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(closeDialogReceiver, filter);
    }

    @Override
    public void onAdDataLoaded(final AdData ad) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An ad is bound only while the gift-box icon is visible, so a box hidden in
                // setupAppWall stays hidden.
                if (appWallView.getVisibility() == View.VISIBLE) {
                    appWallController.bindAd(ad);
                }
            }
        });
    }

    @Override
    public void onAdFailLoaded(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only error code 7006 clears the gift box ad.
                if (errorCode == 7006 && appWallView.getVisibility() == View.VISIBLE) {
                    appWallController.bindAd(null);
                }
            }
        });
    }
}

package com.dalrira.powermaster.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.ads.AdRequestManager;
import com.dalrira.powermaster.ads.AdViewHelper;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.activities.web.NewsBrowserActivity;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.ReaperAdManager;
import com.dalrira.powermaster.battery.BatteryStatus;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.clean.ProcessCleaner;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.cloud.CloudConfigFetcher;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.ObserverManager;
import com.dalrira.powermaster.induction.CallStateListener;
import com.dalrira.powermaster.induction.InductionManager;
import com.dalrira.powermaster.induction.InductionPolicy;
import com.dalrira.powermaster.scene.MidCount;
import com.dalrira.powermaster.upgrade.ApkUpgrader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Long-lived service that moves screen, power, alarm and app-defined intents onto one
 * HandlerThread, where dispatchAction handles them one at a time. It also observes the application
 * so it learns when the app becomes initialized.
 */
public class BusinessManagerService extends Service implements PowerMasterApplication.PermissionGrantedObserver {
    public static final String EXTRA_SETTING = "setting_extra";
    public static final String ACTION_SETTING_CHANGED = "com.dalrira.powermaster.SETTING_CHANGED";
    public static final String ACTION_ALARM_ALERT = "com.android.deskclock.ALARM_ALERT";
    public static final String ACTION_MANUAL_START_APP = "com.dalrira.powermaster.MANUAL_START_APP";
    public static final String ACTION_UPGRADE_SUCCESS = "com.dalrira.powermaster.UPGRADE_SUCCESS";
    public static final String ACTION_KEYGUARD_COVERED = "com.dalrira.powermaster.KEYGUARD_COVERED";
    public static final String ACTION_PHONE_COMING = "com.dalrira.powermaster.PHONE_COMING";
    public static final String ACTION_SKIN_CHANGED = "com.dalrira.powermaster.SKIN_CHANGED";
    public static final String ACTION_WRITE_DOWNLOAD_DATA = "com.dalrira.app.upgrade.WRITE_DOWNLOAD_DATA";
    public static final String ACTION_REQUEST_GIFT_BOX = "com.dalrira.powermaster.REQUEST_GIFT_BOX";
    public static final String ACTION_REQUEST_ADV = "com.dalrira.powermaster.REQUEST_ADV";
    public static final String ACTION_APP_RESTART = "com.dalrira.powermaster.APP_RESTART";
    public static final String ACTION_DOWNLOAD_FAILED = "com.dalrira.app.upgrade.DOWNLOAD_FAILED";
    public static final String EXTRA_VERSION = "extra_version";
    public static final String EXTRA_APK_PATH = "extra_apk_path";

    /**
     * These actions are only created inside this class and posted to mWorkHandler; dispatchAction
     * treats them like received intents.
     */
    private static final String ACTION_ACCUMULATE_CHARGE_CURRENT = "accumulate_charge_current";
    private static final String ACTION_PERMISSION_GRANTED = "com.dalrira.powermaster.PERMISSION_GRANTED";
    private static final String ACTION_POWER_CONNECTED = "com.dalrira.powermaster.POWER_CONNECTED";
    private static final String ACTION_POWER_DISCONNECTED = "com.dalrira.powermaster.POWER_DISCONNECTED";
    private static final String ACTION_PERIOD_CACHE_ADV = "period_cache_adv";
    private static final int ONE_MINUTE_MS = 60 * 1000;
    private static final int FIVE_SECONDS_MS = 5 * 1000;
    private static final int TEN_MINUTES_MS = 10 * ONE_MINUTE_MS;
    private static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
    private static final long SIX_HOURS_MS = 6 * ONE_HOUR_MS;
    /**
     * Default hour window for periodic ad caching. Both ends are inclusive, so 20 and 22 cover
     * 20:00 through 22:59.
     */
    private static final int DEFAULT_QUIET_START_HOUR = 20;
    private static final int DEFAULT_QUIET_END_HOUR = 22;
    /**
     * On intl builds the service kills itself while the user is not eligible and the
     * power-connected day count is still at or below this.
     */
    private static final int MAX_POWER_CONNECTED_COUNT = 15;

    private static final int BATTERY_STATE_WHAT = 1002;
    /**
     * Same value as BATTERY_STATE_WHAT. removeMessages(POWER_STATE_WHAT) therefore also drops
     * queued battery-change messages, and the charge-current sampling messages use this value too.
     */
    private static final int POWER_STATE_WHAT = 1002;
    /**
     * Lets cancelPeriodicAdv remove the pending periodic cache message.
     */
    private static final int PERIOD_ADV_WHAT = 1001;
    private static final int WEEK_DAYS_COUNT = 7;

    private final Handler mMainHandler = new Handler();

    private PowerMasterApplication mApplication;
    private ConfigPreferences mConfigPrefs;
    private TelephonyManager mTelephonyManager;
    private CallStateListener mCallStateListener;
    private Handler mWorkHandler;
    private AdRequestManager mAdvRequester;
    private InductionManager mInductionScreen;
    private ChargeTimeHelper mChargeTimeHelper;
    private ExecutorService mAdvExecutor;

    /**
     * Stamps from SystemClock.elapsedRealtime used for throttling. Starting at 0 lets the first
     * request through once uptime exceeds the threshold.
     */
    private long mLastAdvRequestTime = 0;
    private long mLastGiftRequestTime = 0;
    private long mLastAdvCheckTime;
    /**
     * Power connects counted inside the 10 s window that recordUnlockCount opens. It is
     * incremented on the work thread and reset on the main thread by mResetUnlockTask.
     */
    private volatile int mUnlockCount;
    private int mFetchInterval;
    private int mChargeCurrentSum = 0;
    private int mChargeSampleCount = 0;
    private int mSkinType;
    private int mPid;
    /**
     * startId of the last action that scheduled the delayed stop. stopSelfResult does nothing if a
     * newer start has arrived since then.
     */
    private volatile int mStartId;
    private int mPeriodStartHour = DEFAULT_QUIET_START_HOUR;
    private int mPeriodEndHour = DEFAULT_QUIET_END_HOUR;
    private boolean mPowerKeyPressed;
    private boolean mInductionEnabled;
    private boolean mAppInitialized;
    private volatile boolean mAlarmActive;
    /**
     * Once set, nothing in this class clears it. It widens the request throttle to ten minutes and
     * stops unlock counting and discharge reporting.
     */
    private volatile boolean mUserOverLimit;
    private boolean mChargeTimeRunning;
    private boolean mInitialized;
    private boolean mCameraFree;
    /**
     * Last plugged state seen by mBatteryReceiver. It starts false, so a first broadcast showing
     * the device plugged produces a synthesized connect.
     */
    private boolean mCharging;
    /**
     * Guards against registering or unregistering mBatteryReceiver twice; unregisterReceiver
     * throws for a receiver that is not registered.
     */
    private volatile boolean mBatteryReceiverRegistered;
    /**
     * True for 1 s after a power connect, so the screen-on that follows does not issue a second ad
     * request.
     */
    private boolean mRecentPowerConnect = false;
    private boolean mIntlBuild;

    private CameraManager mCameraManager;
    /**
     * Typed as Object. It holds a CameraManager.AvailabilityCallback only on Lollipop and later,
     * and is cast back wherever it is used.
     */
    private Object mCameraCallback;

    private Handler.Callback mWorkCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            // Every message runs at background priority. arg1 carries the startId only for intents
            // from onStartCommand; messages posted internally leave it 0.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            dispatchAction(msg.arg1, (Intent)msg.obj);
            return true;
        }
    };

    /**
     * Posted with a 500 ms delay for ACTION_APP_RESTART. shouldProcessAction cancels it when a
     * later action passes the intl checks.
     */
    private Runnable mKillSelfTask = new Runnable() {
        @Override
        public void run() {
            killSelf();
        }
    };

    private Runnable mStopSelfTask = new Runnable() {
        @Override
        public void run() {
            // Stops only when not charging and no banner is showing; otherwise the service keeps
            // running until a later action schedules another stop.
            if (!PowerMasterUtils.isActive() && !mApplication.isBannerShown()) {
                boolean success = stopSelfResult(mStartId);
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "Stop result is " + success);
                }
            }
        }
    };

    private Runnable mResetUnlockTask = new Runnable() {
        @Override
        public void run() {
            // Runs 10 s after the first counted connect. Example: connects at 0, 2, 4, 6 and 8 s
            // give a count of 5, which marks the user over the limit for good.
            if (mUnlockCount >= 5) {
                mUserOverLimit = true;
            }
            mUnlockCount = 0;
        }
    };

    private Runnable mChargeTimeTask = new Runnable() {
        @Override
        public void run() {
            // Used on qcom hardware: 15 s after the charge timer starts, an HVDCP charger is taken
            // as proof of charging.
            if (PowerMasterUtils.isUsbHvdcpCharger()) {
                mChargeTimeHelper.setCharging(true);
            }
        }
    };

    private Runnable mAdvLoadTask = new Runnable() {
        @Override
        public void run() {
            // Run on mAdvExecutor, and at most once per 5 s, from handleScreenOff.
            ProcessCleaner.cleanMemory(mApplication);
        }
    };

    private Runnable mScreenOffTask = new Runnable() {
        @Override
        public void run() {
            // Skin 2 never shows the keyguard activity here; it only refreshes the ad when an
            // IntentActionObserver is registered. Other skins show it unless NewsBrowserActivity
            // is on top with its page disabled.
            if (mSkinType != 2) {
                String className = PowerMasterUtils.getTopClassName(mApplication);
                if (!className.equals(NewsBrowserActivity.class.getName())
                || mApplication.isPageEnabled()) {
                    PowerMasterUtils.showKeyguardActivity(mApplication, 3);
                    requestAdv(false);
                }


            } else if (ObserverManager.getIntentActionObserver() != null) {
                requestAdv(false);
            }
        }
    };

    private Runnable mScreenOnTask = new Runnable() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            // Runs 800 ms after screen on. It reports when the keyguard is locked but covered by
            // something other than this package, KeyguardActivity or a UsbSettings screen.
            if (PowerMasterUtils.isKeyguardLocked2(mApplication)
                    && ObserverManager.getIntentActionObserver() != null) {
                ComponentName topComponent = PowerMasterUtils.getTopComponent(mApplication);
                if(topComponent != null){
                    String topPkgName = topComponent.getPackageName();
                    String topClassName = topComponent.getClassName();
                    if (!topClassName.equals(KeyguardActivity.class.getName())
                            && !topPkgName.contains(getPackageName())
                            && !topClassName.endsWith("UsbSettings")) {

                        StatsReporter.reportKeyguardCovered(mApplication, topPkgName, topClassName);
                    }
                }

            }
        }
    };

    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers run on the main thread; forwarding keeps all handling serialized on the
            // work thread.
            if (intent != null) {
                postIntent(intent);
            }
        }
    };

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Only plug-state changes are turned into the private connect/disconnect actions.
                // Unlike the system broadcasts, these do not unregister this receiver.
                BatteryStatus status = new BatteryStatus(intent);
                boolean plugged = status.isPlugged();
                if (mCharging != plugged) {
                    mCharging = plugged;
                    Intent simulateIntent = new Intent(plugged ? ACTION_POWER_CONNECTED : ACTION_POWER_DISCONNECTED);
                    Message msg = mWorkHandler.obtainMessage();
                    msg.obj = simulateIntent;
                    msg.what = BATTERY_STATE_WHAT;
                    mWorkHandler.sendMessage(msg);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onPermissionGranted() {
        // May arrive off the work thread; posting keeps the state change in order with the other
        // actions.
        postIntent(new Intent(BusinessManagerService.ACTION_PERMISSION_GRANTED));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (PowerMasterApplication)getApplication();
        mConfigPrefs = ConfigPreferences.getInstance(getApplicationContext());

        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mCallStateListener = new CallStateListener(this);
        // Call state is read again in several handlers so nothing is shown during a call.
        mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        HandlerThread workThread = new HandlerThread(Constants.TAG + "-handlerThread");
        workThread.start();

        mWorkHandler = new Handler(workThread.getLooper(), mWorkCallback);

        // When the app is not yet initialized, onPermissionGranted later flips mAppInitialized
        // through ACTION_PERMISSION_GRANTED.
        mAppInitialized = mApplication.isForcedLinkRequired();
        if (!mAppInitialized) {
            mApplication.addPermissionObserver(this);
        }

        // Must come after mWorkHandler is created, because the receiver posts straight to it.
        registerScreenReceiver();
        // Kept for killSelf.
        mPid = Process.myPid();
        mIntlBuild = "com.dalrira.powermasterintl".equals(getPackageName());
    }

    private void registerAvailabilityCameraCallback() {
        // Registers at most once per instance. Callbacks run on mWorkHandler, so camera state
        // changes are handled in order with the intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                mCameraCallback == null) {
            mCameraManager = (CameraManager)mApplication.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cameraIdList = mCameraManager.getCameraIdList();
                mCameraCallback = new CameraManager.AvailabilityCallback() {
                    @Override
                    public void onCameraAvailable(String cameraId) {
                        super.onCameraAvailable(cameraId);
                        if (Constants.DBG) {
                            Log.i(Constants.TAG, "******** Camera is free ********");
                        }
                        mCameraFree = true;
                        // Induction alerts belong to the mode where mInductionEnabled is false,
                        // and appear only while charging, locked and not in a call.
                        if (!mInductionEnabled && !isDisplayBlocked() && PowerMasterUtils.isInductionControlOn(mApplication)) {
                            showInductionAlert();
                        }
                    }

                    @Override
                    public void onCameraUnavailable(String cameraId) {
                        super.onCameraUnavailable(cameraId);
                        if (Constants.DBG) {
                            Log.i(Constants.TAG, "******** Camera is in use ********");
                        }
                        mCameraFree = false;
                        resetInduction();
                    }
                };

                mCameraManager.registerAvailabilityCallback((CameraManager.AvailabilityCallback)mCameraCallback, mWorkHandler);
            } catch (Exception e) {
                e.printStackTrace();
            } catch(Throwable e){
                Log.e(Constants.TAG, e.toString());
            }
        }
    }

    private void unregisterAvailabilityCameraCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mCameraCallback != null) {
            try {
                mCameraManager.unregisterAvailabilityCallback((CameraManager.AvailabilityCallback)mCameraCallback);
                // Fields are cleared only after a successful unregister. A failure leaves
                // mCameraCallback set, so registerAvailabilityCameraCallback will not add a second
                // callback.
                mCameraManager = null;
                mCameraCallback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // The startId travels in arg1 so dispatchAction can pass it to the delayed
            // stopSelfResult.
            mWorkHandler.obtainMessage(0, startId, -1, intent).sendToTarget();
        }
        // Not restarted after the process dies until the next explicit start.
        return START_NOT_STICKY;
    }

    /**
     * Runs only on the work thread. shouldProcessAction may kill the process or disable the app
     * before any state is touched, and initPowerState then runs once for the service's lifetime.
     */
    private void dispatchAction(final int startId, final Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        boolean needStopTimer = false;
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Action is : " + action);
        }
        if (action == null || !shouldProcessAction(action)) {
            return;
        }
        initPowerState();
        switch (action) {
            case ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_CONNECTED:
                // A real system broadcast takes over from the synthesized one. It cancels queued
                // 1002 messages and stops listening for battery changes.
                if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    mWorkHandler.removeMessages(POWER_STATE_WHAT);
                    unregisterBatteryReceiver();
                }
                syncConfigIfStale();
                handlePowerConnected();
                break;
            case ACTION_POWER_DISCONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
                if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    mWorkHandler.removeMessages(POWER_STATE_WHAT);
                    unregisterBatteryReceiver();
                }
                handlePowerDisconnected();
                needStopTimer = true;
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                handleBootCompleted();
                needStopTimer = true;
                break;
            case ACTION_SETTING_CHANGED:
                handleSettingChanged(intent);
                break;
            case Intent.ACTION_SCREEN_OFF:
                handleScreenOff();
                break;
            case Intent.ACTION_SCREEN_ON:
                handleScreenOn();
                break;
            case Intent.ACTION_USER_PRESENT:
                handleUserPresent();
                break;
            case ACTION_ALARM_ALERT:
                handleAlarm();
                break;
            case ACTION_UPGRADE_SUCCESS:
                handleUpgradeSuccess();
                break;
            case ACTION_MANUAL_START_APP:
                // Battery changes are only watched on provisioned devices; the receiver's first
                // delivery carries the current plug state.
                if (PowerMasterUtils.isDeviceProvisioned(this)) {
                    registerBatteryReceiver();
                }
                int curSkinType = PowerMasterUtils.getScreenSkin(mApplication);
                if (curSkinType != mSkinType) {
                    PowerMasterUtils.setMode(curSkinType);
                    StatsReporter.reportSkinSelect(this, curSkinType);
                    mSkinType = curSkinType;
                }
                syncConfigIfStale();
                break;
            case ACTION_KEYGUARD_COVERED:
                PowerMasterUtils.showKeyguardActivity(this, 2);
                requestAdv(true);
                break;
            case ACTION_PHONE_COMING:
                resetInduction();
                break;
            case ACTION_ACCUMULATE_CHARGE_CURRENT:
                accumulateChargeCurrent();
                break;
            case ACTION_PERMISSION_GRANTED:
                mAppInitialized = true;
                if (mInductionScreen != null) {
                    mInductionScreen.setStatsEnabled(true);
                }
                startCoreServices();
                break;
            case ACTION_SKIN_CHANGED:
                // A new skin uses a different ad mid, so the cached first card is dropped and the
                // keyguard observer is closed.
                curSkinType = PowerMasterUtils.getScreenSkin(mApplication);
                if (curSkinType != mSkinType) {
                    mSkinType = curSkinType;
                    PowerMasterUtils.setMode(mSkinType);
                    StatsReporter.reportSkinSelect(this, mSkinType);
                    mApplication.setFirstCard((AdData)null);
                    IntentActionObserver observer = ObserverManager.getIntentActionObserver();
                    if (observer != null) {
                        observer.onUserCloseKeyguard();
                    }
                    needStopTimer = true;
                }
                break;
            case ACTION_PERIOD_CACHE_ADV:
                // Only in the mode where mInductionEnabled is true, and only on Wi-Fi. Skin 2
                // ignores the hour window; other skins need the hour within [start, end].
                if (mInductionEnabled
                        && PowerMasterUtils.isWifiConnected(this)) {
                    if (mSkinType == 2) {
                        requestAdv(false);
                    } else {
                        int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        if (curHour >= mPeriodStartHour && curHour <= mPeriodEndHour) {
                            requestAdv(false);
                        }
                    }
                }
                // Always reschedules, so the chain keeps running until cancelPeriodicAdv removes
                // it.
                schedulePeriodicAdv();
                break;
            case ACTION_WRITE_DOWNLOAD_DATA:
                // A missing extra gives version 0. When getUpgradeWay is false the install happens
                // right away; otherwise it waits for checkUpgradeReport on power disconnect.
                int version = intent.getIntExtra(EXTRA_VERSION, 0);
                String apkPath = intent.getStringExtra(EXTRA_APK_PATH);
                UpgradePrefs.getInstance(this).setDownloadedVersion(version);
                UpgradePrefs.getInstance(this).setApkPath(apkPath);
                UpgradePrefs.getInstance(this).save();
                if (!UpgradePrefs.getInstance(this).getUpgradeWay()) {
                    // Installs only an archive with this package name and identical signatures. On
                    // failure it reports (1, 2, 3) and deletes the APK.
                    boolean result = isOwnPackageArchive(apkPath)
                            && ApkUpgrader.installPackage(this, Uri.parse(apkPath));
                    if (result) {
                        UserSettings.getInstance(this).setInstallState("installing");
                    } else {
                        StatsReporter.reportAppUpgrade(mApplication, 1, 2, 3);
                        PowerMasterUtils.deleteApkFile(mApplication);
                    }
                }
                break;
            case ACTION_REQUEST_GIFT_BOX:
                requestGiftBoxAdv();
                needStopTimer = true;
                break;
            case ACTION_DOWNLOAD_FAILED:
                // Missing extras are reported as 0.
                int way = intent.getIntExtra("way", 0);
                int failReason = intent.getIntExtra("failReason", 0);
                StatsReporter.reportAppUpgrade(this, way, 2, failReason);
                break;
            case ACTION_REQUEST_ADV:
                // A user request drops the cached card and bypasses the throttle, so a new ad is
                // always fetched.
                mApplication.setFirstCard((AdData)null);
                requestAdv(true);
                break;
        }
        if (needStopTimer) {
            // Every action that sets needStopTimer pushes the stop back to 30 s after the latest
            // such action.
            mStartId = startId;
            mMainHandler.removeCallbacks(mStopSelfTask);
            mMainHandler.postDelayed(mStopSelfTask, 30 * 1000);
        }
    }

    private boolean shouldProcessAction(String action) {
        // Checks run only while the application's created flag is set. clearCreated makes every
        // later call return true at once, while the kill paths leave the flag set so the next
        // action checks again.
        if (mApplication.isCreated()) {
            boolean result = hasCompanionApp();
            // With the companion package installed, the whole app package is disabled and the
            // action is dropped.
            if (result) {
                disableSelfComponent();
                return false;
            }
            if (!PowerMasterUtils.isDeviceProvisioned(this)
                    && PowerMasterUtils.getRemoteSkin() <= 0) {
                killSelf();
                return false;
            }

            if (mIntlBuild) {
                UserSettings settings = UserSettings.getInstance(this);
                if (!PowerMasterUtils.isUserEligible(this, true)
                        && settings.getPowerConnectedCount() <= MAX_POWER_CONNECTED_COUNT) {
                    if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                        // The date string uses the default locale and time zone. The count rises
                        // at most once per calendar day, and only on the system connect broadcast;
                        // three connects on one day count as one.
                        String today = new SimpleDateFormat("yyyy-MM-dd").format(
                                new Date(System.currentTimeMillis()));
                        if (!today.equals(settings.getPowerConnectedDate())) {
                            int oldCount = settings.getPowerConnectedCount();
                            settings.setPowerConnectedDateAndCount(today, ++oldCount);
                        }
                    }
                    // Example: on the 16th day with a connect the count reaches 16, this test
                    // fails and the flag is cleared, so actions are processed from then on. A
                    // remote skin above 0 also lets actions through.
                    if (PowerMasterUtils.getRemoteSkin() <= 0
                            && settings.getPowerConnectedCount() <= MAX_POWER_CONNECTED_COUNT) {
                        if (ACTION_APP_RESTART.equals(action)) {
                            // For a restart the kill is delayed 500 ms, leaving time for a passing
                            // action to cancel it.
                            mMainHandler.postDelayed(mKillSelfTask, 500);
                            return false;
                        } else {
                            killSelf();
                            return false;
                        }
                    } else {
                        mApplication.clearCreated();
                        mMainHandler.removeCallbacks(mKillSelfTask);
                    }
                } else {
                    mApplication.clearCreated();
                }
            } else {
                mApplication.clearCreated();
            }
        }
        return true;
    }

    private void initPowerState() {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        // Active mirrors the current charging state only on provisioned devices.
        if (PowerMasterUtils.isDeviceProvisioned(BusinessManagerService.this)) {
            PowerMasterUtils.setActive(PowerMasterUtils.isCharging(mApplication));
        } else {
            PowerMasterUtils.setActive(false);
        }

        mInductionEnabled = PowerMasterUtils.isFeatureEnabled(mApplication);
        loadSkinType();
        mAdvRequester = new AdRequestManager(mApplication);

        // The two modes keep separate resources. When false: induction screen plus camera
        // callback. When true: the memory-clean executor (not on intl), the charge timer if
        // charging, and reaper init if the app is initialized.
        if (!mInductionEnabled) {
            ensureInductionScreen();
            registerAvailabilityCameraCallback();
        } else {
            if (!mIntlBuild && mAdvExecutor == null) {
                mAdvExecutor = Executors.newSingleThreadExecutor();
            }
            if (PowerMasterUtils.isActive()) {
                startChargeTimer();
            }
            if (mAppInitialized) {
                ReaperAdManager.initReaper(mApplication);
            }
        }
        startCoreServices();
    }

    private void loadSkinType() {
        mSkinType = PowerMasterUtils.getScreenSkin(mApplication);
        PowerMasterUtils.setMode(mSkinType);
    }

    private void startCoreServices() {
        // Runs once per application process because of isSdkInitDone, and only after the app is
        // initialized.
        if (mAppInitialized && !mApplication.isSdkInitDone()) {
            Context appContext = getApplicationContext();
            ReaperAdManager.initStatistics(appContext);
            ReaperAdManager.initReaper(mApplication);
            mApplication.notifySdkInitDone();
            if (PowerMasterUtils.isNetworkConnected(appContext)) {
                syncCloudConfig();
            }
            StatsReporter.reportKeyguardSwitch(this, mInductionEnabled ? 1 : 0);
            StatsReporter.reportSkinSelect(this, mSkinType);
            String advId = PowerMasterUtils.getAdvId(this);
            // A pending ad id is reported once, then cleared to an empty string so it is not
            // reported again.
            if (!TextUtils.isEmpty(advId)) {
                StatsReporter.reportAdRequest(this, "showAD", 3);
                PowerMasterUtils.saveAdvId(this, "");
            }

            StatsReporter.reportTrackedEvent(this, "StartCoreService");
            reportPendingUpgrade();
        }
    }

    private void syncCloudConfig() {
        new CloudConfigFetcher().sync(this);
    }

    private void syncConfigIfStale() {
        if (mAppInitialized) {
            long lastSyncTime = UserSettings.getInstance(this).getLastConfigSyncTime();
            // Example: a last sync 21,600,001 ms ago is past the six-hour limit and triggers a
            // sync.
            if (PowerMasterUtils.isNetworkConnected(this)
                    && System.currentTimeMillis() - lastSyncTime > SIX_HOURS_MS) {
                syncCloudConfig();
            }
        }
    }

    private void startChargeTimer() {
        if (mChargeTimeRunning) {
            return;
        }
        if (mChargeTimeHelper == null) {
            mChargeTimeHelper = ChargeTimeHelper.getInstance(this);
        }
        mChargeTimeRunning = true;
        // Sampling starts from zero. Removing mChargeTimeTask keeps the qcom check from being
        // posted twice.
        resetChargeAccumulation();
        mWorkHandler.removeCallbacks(mChargeTimeTask);
        checkChargeEstimator();
    }

    private void stopChargeTimer() {
        if (mChargeTimeRunning && mChargeTimeHelper != null) {
            mChargeTimeRunning = false;
            mChargeTimeHelper.init();
            mChargeTimeHelper.resetCharging();
        }
    }

    private void handlePowerConnected() {
        // Active is set before the call check, so charging is recorded even during a call.
        PowerMasterUtils.setActive(true);

        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Log.i(Constants.TAG, "In call, stop show.");
            return;
        }
        if (!PowerMasterUtils.isAlarmOnTop(this)) {
            if (mInductionEnabled) {
                // Must come before any screen-on triggered by this connect, so that screen-on
                // skips its own ad request.
                suppressScreenOn();
                recordUnlockCount();
                schedulePeriodicAdv();
                startChargeTimer();
                checkInstallState();
                IntentActionObserver observer = ObserverManager.getIntentActionObserver();
                if (observer != null) {
                    observer.onPowerConnect();
                }
            } else if (PowerMasterUtils.isInductionControlOn(this)
                    && PowerMasterUtils.isKeyguardLocked2(this)) {
                if (!mCameraFree) {
                    Log.i(Constants.TAG, "Top is camera, do not show");
                } else {
                    ensureInductionScreen();
                    int preState = mInductionScreen.getState();
                    updateInductionMode();
                    // If the view is already showing in the same state nothing changes. Otherwise
                    // the outgoing view is hidden before the new one is shown.
                    if (mInductionScreen.isShowing()) {
                        int newState = mInductionScreen.getState();
                        // Switch between the float view (1) and the tips view (2)
                        if (preState == 1 && newState == 2) {
                            mInductionScreen.hideFloat();
                        } else if (preState == 2 && newState == 1) {
                            mInductionScreen.hideTips();
                        } else {
                            return;
                        }
                    }
                    showInductionAlert();
                }
            } else {
                Log.i(Constants.TAG, "Induction is disabled or screen not locked.");
            }
        }
    }

    private void recordUnlockCount() {
        // Stops counting once the app is not initialized or the user is already over the limit.
        if (!mAppInitialized || mUserOverLimit) {
            return;
        }
        if (mUnlockCount == 0) {
            mMainHandler.postDelayed(mResetUnlockTask, 10 * 1000);
        }
        mUnlockCount++;
        StatsReporter.reportUserCharge(mApplication);
    }

    private void suppressScreenOn() {
        mRecentPowerConnect = true;
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecentPowerConnect = false;
            }
        }, 1000);
    }

    private void checkChargeEstimator() {
        String chip = PowerMasterUtils.getHardwareName();
        if (chip != null) {
            // "mt" hardware samples charge current; "qcom" checks the charger type after 15 s.
            // Other or null hardware names never mark charging here.
            if (chip.startsWith("mt")) {
                accumulateChargeCurrent();
            } else if (chip.startsWith("qcom")) {
                mWorkHandler.postDelayed(mChargeTimeTask, 15 * 1000);
            }
        }
    }

    private void updateInductionMode() {
        if (InductionPolicy.shouldShowInduction(this)) {
            mInductionScreen.setState(2);
        } else {
            mInductionScreen.setState(1);
        }
    }

    private void handlePowerDisconnected() {
        // Tears down everything started on connect. checkUpgradeReport may install a deferred
        // upgrade at this point.
        PowerMasterUtils.setActive(false);
        if (mAppInitialized && !mUserOverLimit) {
            StatsReporter.reportTrackedEvent(this, "UserDischarge");
        }
        mMainHandler.removeCallbacks(mResetUnlockTask);
        cancelPeriodicAdv();
        stopChargeTimer();
        resetInduction();
        checkUpgradeReport();
        resetChargeAccumulation();
        mWorkHandler.removeCallbacks(mChargeTimeTask);
        IntentActionObserver observer = ObserverManager.getIntentActionObserver();
        if (observer != null) {
            observer.onPowerDisconnect();
            requestAdv(false);
        }
    }

    private void handleBootCompleted() {
        if (mAppInitialized) {
            StatsReporter.reportTrackedEvent(this, "boot_complete");
            if (PowerMasterUtils.isActive()) {
                StatsReporter.reportUserCharge(mApplication);
            }
        }
        // Only the stats run while unplugged, unlocked or in a call.
        if (isDisplayBlocked()) {
            return;
        }

        if (mInductionEnabled) {
            PowerMasterUtils.showKeyguardActivity(this, 4);
            requestAdv(false);
        } else if (PowerMasterUtils.isInductionControlOn(this) && mCameraFree){
            showInductionAlert();
        }
    }

    private void handleSettingChanged(Intent intent) {
        // Options 1 and 2 enable; a missing extra defaults to 3, which disables. Nothing happens
        // unless the mode actually changes.
        int option = intent.getIntExtra(EXTRA_SETTING, 3);
        boolean enable = option == 1
                || option == 2;
        if (mInductionEnabled != enable) {
            if (mAppInitialized) {
                ReaperAdManager.initReaper(mApplication);
            }
            StatsReporter.reportKeyguardSwitch(this, !enable ? 0 : 1);
            mInductionEnabled = enable;
            if (enable) {
                if (!mIntlBuild && mAdvExecutor == null) {
                    mAdvExecutor = Executors.newSingleThreadExecutor();
                }
                // Hides any induction view before mInductionScreen is dropped, since nothing can
                // hide it afterwards.
                resetInduction();
                if (PowerMasterUtils.isActive()) {
                    recordUnlockCount();
                    schedulePeriodicAdv();
                    startChargeTimer();
                }
                if (option == 2) {
                    PowerMasterUtils.showKeyguardActivity(this, 5);
                    requestAdv(false);
                }
                unregisterAvailabilityCameraCallback();
                mInductionScreen = null;
            } else {
                IntentActionObserver observer = ObserverManager.getIntentActionObserver();
                if (observer != null) {
                    observer.onUserCloseKeyguard();
                }
                ensureInductionScreen();
                registerAvailabilityCameraCallback();
            }
        }
    }

    private void ensureInductionScreen() {
        if (mInductionScreen == null) {
            mInductionScreen = new InductionManager(this);
            mInductionScreen.setStatsEnabled(mAppInitialized);
        }
    }

    private void handleScreenOff() {
        // The observer hears every screen-off; the rest runs only while charging, in the
        // mInductionEnabled mode and not in a call.
        IntentActionObserver observer = ObserverManager.getIntentActionObserver();
        if (observer != null) {
            observer.onScreenOff();
        }
        if (!PowerMasterUtils.isActive() || !mInductionEnabled) {
            return;
        }
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Log.i(Constants.TAG, "In call, stop show.");
            return;
        }

        // A screen-off with the screen still on and unlocked is taken as a quick power-key press,
        // and nothing is shown.
        if (PowerMasterUtils.isScreenOn(this)
                && !PowerMasterUtils.isKeyguardLocked2(this)) {
            if (Constants.DBG) {
                Log.i(Constants.TAG, "Press power key quickly");
            }
            mPowerKeyPressed = true;
        } else {
            String topClass = PowerMasterUtils.getTopClassName(this);
            if (topClass.contains("com.android.camera.SecureCameraActivity")) {
                mPowerKeyPressed = true;
            } else {
                // Any other camera activity marks the ad as shown but still schedules the keyguard
                // below.
                if (observer != null && topClass.contains("com.android.camera.")) {
                    mPowerKeyPressed = true;
                    mApplication.setHasShownAd(true);
                }
                long delayTime = 0;
                // When the keyguard is not locked yet, the show waits for the lock-after timeout
                // so it appears after locking.
                if (!PowerMasterUtils.isKeyguardLocked2(this)) {
                    delayTime = PowerMasterUtils.getLockAfterTimeout(this);
                    if (Constants.DBG) {
                        Log.i(Constants.TAG, "Lock after timeout is " + delayTime);
                    }
                }

                if (!mIntlBuild && mInductionEnabled && mAdvExecutor != null) {
                    long now = SystemClock.elapsedRealtime();
                    // Memory cleaning is throttled to once per 5 s of elapsed realtime.
                    if (now - mLastAdvCheckTime > FIVE_SECONDS_MS) {
                        mAdvExecutor.execute(mAdvLoadTask);
                        mLastAdvCheckTime = now;
                    }
                }
                mWorkHandler.removeCallbacks(mScreenOffTask);
                mWorkHandler.postDelayed(mScreenOffTask, delayTime);
            }
        }
    }

    private void handleScreenOn() {
        // Cancelling first stops a quick off/on from showing the delayed screen-off task after the
        // screen is back on.
        mWorkHandler.removeCallbacks(mScreenOffTask);
        mWorkHandler.removeCallbacks(mScreenOnTask);
        if (isDisplayBlocked()) {
            return;
        }
        if (mInductionEnabled) {
            String topClass = PowerMasterUtils.getTopClassName(this);
            if (!topClass.contains("com.android.camera.")
                    && !topClass.equals(NewsBrowserActivity.class.getName())) {
                PowerMasterUtils.showKeyguardActivity(this, 2);
            }
            mPowerKeyPressed = false;
            IntentActionObserver observer = ObserverManager.getIntentActionObserver();
            if (observer != null) {
                observer.onScreenOn();
            }
            if (!mRecentPowerConnect) {
                requestAdv(false);
            }
            mWorkHandler.postDelayed(mScreenOnTask, 800);
        } else if (!PowerMasterUtils.isInductionControlOn(this)) {
            resetInduction();
            Log.i(Constants.TAG, "Induction is disabled.");
        } else {
            ensureInductionScreen();
            // An alarm within the last 3 s suppresses the alert; the flag is cleared either way.
            if (!mInductionScreen.isShowing() && !mAlarmActive) {
                showInductionAlert();
            }
            mAlarmActive = false;
        }
    }

    private void requestAdv(boolean userRequest) {
        AdvDataObserver observer = ObserverManager.getAdvDataObserver();
        AdData first = mApplication.getFirstCard();
        // No card: request one. Visible card: redeliver it. Hidden card: drop it, reporting code 4
        // if expired, then request again. Any code other than 7000 goes to the observer as a
        // failure.
        if (first == null) {
            int code = requestAdCode(userRequest);
            if (Constants.DBG) {
                Log.i(Constants.TAG, "Request code is " + code);
            }
            if (code != 7000 && observer != null) {
                observer.onAdFailLoaded(code);
            }
        } else if (!AdViewHelper.isHidden(first)) {
            if (Constants.DBG) {
                Log.i(Constants.TAG, "Adv is valid : " + (observer != null));
            }
            if (observer != null) {
                observer.onAdDataLoaded(first);
            }
        } else {
            if (AdViewHelper.isExpired(first)) {
                StatsReporter.reportAdRequestWithMid(this, "showAD", 4, first.getMid());
            }
            mApplication.setFirstCard((AdData)null);
            int code = requestAdCode(userRequest);
            if (Constants.DBG) {
                Log.i(Constants.TAG, "Request code is " + code);
            }
            if (code != 7000 && observer != null) {
                observer.onAdFailLoaded(code);
            }
        }
        // The gift box is refreshed on every ad request.
        requestGiftBoxAdv();
    }

    private void requestGiftBoxAdv() {
        // Never runs on intl builds. A visible third card goes to every registered observer.
        if (!mIntlBuild) {
            AdData third = mApplication.getThirdCard();
            if (third == null) {
                int code = requestGiftAdCode();
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "Request code is " + code);
                }
            } else if (!AdViewHelper.isHidden(third)) {
                List<AdvDataObserver> list = ObserverManager.getAdvDataObserverList();
                if (list != null) {
                    for (AdvDataObserver observer : list) {
                        observer.onAdDataLoaded(third);
                    }
                }
            } else {
                mApplication.setThirdCard((AdData)null);
                int code = requestGiftAdCode();
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "Request code is " + code);
                }
            }
        }
    }

    private boolean isDisplayBlocked() {
        // True when unplugged, not locked, or in a call.
        return !PowerMasterUtils.isActive()
                || !PowerMasterUtils.isKeyguardLocked2(this)
                || mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    private void handleUserPresent() {
        PowerMasterUtils.markElapsedTime();
        mPowerKeyPressed = false;
        if (mInductionScreen != null) {
            resetInduction();
            // Back to the float state, so the next alert starts from the float view.
            mInductionScreen.setState(1);
        }
        IntentActionObserver observer = ObserverManager.getIntentActionObserver();
        if (observer != null) {
            observer.onUserPresent();
        }
    }

    private void handleAlarm() {
        mAlarmActive = true;
        resetInduction();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAlarmActive = false;
            }
        }, 3000);
    }

    private void handleUpgradeSuccess() {
        mConfigPrefs.setUpgradeState(true);
        mConfigPrefs.save();
        // During a call nothing is shown; only the upgrade state is saved.
        if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (PowerMasterUtils.isActive()) {
                PowerMasterUtils.showKeyguardActivity(this, -1);
                requestAdv(false);
            } else {
                openSettingsActivity();
            }
        }
    }

    private void openSettingsActivity() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(this, SettingActivity.class);
        startActivity(intent);
    }

    private void resetInduction() {
        if (mInductionScreen != null) {
            mInductionScreen.hideFloat();
            mInductionScreen.hideTips();
        }
    }

    private void checkUpgradeReport() {
        final String pkgName = getPackageName();
        String topPackage = PowerMasterUtils.getTopPackageName(this);
        // Skipped while this app is in the foreground, so an install does not replace it in use.
        if (topPackage.equals(pkgName)) {
            return;
        }
        int downloadSource = UpgradePrefs.getInstance(this).getUpgradeSource();
        if (downloadSource == 1) {
            Log.i(Constants.TAG, "Upgrade from GP, just ignore.");
        } else {
            boolean simulateDownload = UpgradePrefs.getInstance(this).getUpgradeWay();
            if (simulateDownload) {
                applyPendingUpgrade();
            }
        }
    }

    private void applyPendingUpgrade() {
        int installedVersion = UpgradePrefs.getInstance(this).getDownloadedVersion();
        int remoteVersion = UpgradePrefs.getInstance(this).getRemoteVersion();
        int compatRemoteVersion = UpgradePrefs.getInstance(this).getCompatRemoteVersion();
        // The compat version is used only when the remote version is negative and the compat one
        // positive.
        if (remoteVersion < 0 && compatRemoteVersion > 0) {
            remoteVersion = compatRemoteVersion;
        }
        String apkPath = UpgradePrefs.getInstance(this).getApkPath();
        // Installs only when the remote version is above 329, the downloaded version matches it,
        // and a path is stored.
        if (remoteVersion > 329
                && installedVersion == remoteVersion
                && apkPath != null) {
            // Strip the "file://" scheme prefix
            String realPath = apkPath.substring(7);
            File apkFile = new File(realPath);
            if (apkFile.exists()) {
                boolean result = isOwnPackageArchive(apkPath)
                        && ApkUpgrader.installPackage(this, Uri.parse(apkPath));
                if (result) {
                    UserSettings.getInstance(this).setInstallState("installing");
                } else {
                    StatsReporter.reportAppUpgrade(mApplication, 0, 2, 3);
                    PowerMasterUtils.deleteApkFile(mApplication);
                }
            }
        }
    }

    /**
     * Takes a URI string. It returns false for a null path, an unreadable archive, another package
     * name, or signatures that differ; Arrays.equals is order-sensitive.
     */
    private boolean isOwnPackageArchive(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        String path = Uri.parse(apkPath).getPath();
        if (path == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Codes: 7000 issued, 7001 app not initialized, 7002 no network, 7003 refused by
     * canShowMagicAd, 7004 throttled.
     */
    private int requestAdCode(boolean userRequest) {
        if (!mAppInitialized) {
            return 7001;
        }
        if (!PowerMasterUtils.isNetworkConnected(this)) {
            StatsReporter.reportAdRequest(this, "requestAD", 3);
            return 7002;
        }
        // Checked before the throttle. canShowMagicAd can move the stored display time even when
        // this request is then throttled.
        if (!canShowMagicAd()) {
            return 7003;
        }
        long nowTime = SystemClock.elapsedRealtime();
        long threshold = mUserOverLimit ? TEN_MINUTES_MS : FIVE_SECONDS_MS;
        // Example: at the 5 s threshold, a call 5,000 ms after the last is rejected and one at
        // 5,001 ms goes through. User requests skip this but still update the stamp.
        if (!userRequest &&
                (nowTime - mLastAdvRequestTime <= threshold)) {
            return 7004;
        }
        mLastAdvRequestTime = nowTime;
        switch (mSkinType) {
            // Skin values other than 0–2 send nothing, yet still return 7000 and advance the
            // stamp.
            case 0:
                requestAdvForTheme(R.string.screen_lock_mid_night_city_theme);
                break;
            case 1:
                requestAdvForTheme(R.string.screen_lock_mid_simple_theme);
                break;
            case 2:
                requestAdvForTheme(R.string.screen_lock_mid_full_screen_theme);
                break;
            default:
                break;
        }
        return 7000;
    }

    /**
     * Request adv model with the mid from the specified string resource id
     */
    private void requestAdvForTheme(int resId) {
        String mid = getResources().getString(resId);
        if (Constants.DBG) {
            Log.i(Constants.TAG, String.format("Execute adv request, mid: %s", mid));
        }
        MidCount info = new MidCount(mid, 1);
        // Records the current skin even for gift-box requests, before the answer can arrive.
        mApplication.setType(mSkinType);
        mAdvRequester.requestAd(info);
    }

    private int requestGiftAdCode() {
        if (!mAppInitialized) {
            return 7001;
        }
        if (!PowerMasterUtils.isNetworkConnected(this)) {
            StatsReporter.reportAdRequest(this, "requestAD", 3);
            return 7002;
        }
        if (!canShowMagicAd()) {
            return 7003;
        }
        long nowTime = SystemClock.elapsedRealtime();
        long threshold = mUserOverLimit ? TEN_MINUTES_MS : FIVE_SECONDS_MS;
        // Has its own stamp, so gift and main requests do not throttle each other; there is no
        // user bypass.
        if (nowTime - mLastGiftRequestTime > threshold) {
            mLastGiftRequestTime = nowTime;
            requestAdvForTheme(R.string.gift_box_mid);
            return 7000;
        } else {
            return 7004;
        }
    }

    private boolean canShowMagicAd() {
        if (!PowerMasterUtils.isUserEligible(this, false)) {
            StatsReporter.reportAdRequest(this, "requestAD", 4);
            return false;
        }
        if (!PowerMasterUtils.isWifiOnlyAllowed(this)) {
            return false;
        }
        boolean isIntervalOverTime = PowerMasterUtils.isDisplayTimeExpired(this);

        if (Constants.DBG) {
            Log.d(Constants.TAG, "isIntervalOverTime: " + isIntervalOverTime);
        }

        if (isIntervalOverTime) {
            // Writes a new display time, so a true result uses up the interval whatever the magic
            // switch says.
            UserSettings.getInstance(this).setDisplayTime(System.currentTimeMillis());
            boolean magicSwitch = mConfigPrefs.getMagicSwitch();
            if (Constants.DBG) {
                Log.d(Constants.TAG, "whether should show magic AD: " + magicSwitch);
            }
            return magicSwitch;
        } else {
            return false;
        }
    }

    private void showInductionAlert() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the internal system-window permission is required as well as overlay
            // permission.
            if (checkCallingOrSelfPermission("android.permission.INTERNAL_SYSTEM_WINDOW") != PackageManager.PERMISSION_GRANTED) {
                Log.w(Constants.TAG, "Do not have internal alert permission.");
                return;
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)){
            Log.w(Constants.TAG, "Do not have alert permission.");
            return;
        }
        ensureInductionScreen();
        // State 2 shows tips; 1 or -1 shows the float view; any other state shows nothing.
        switch (mInductionScreen.getState()) {
            case 2 :
                mInductionScreen.showTips();
                break;
            case 1 :
            case -1:
                mInductionScreen.showFloat();
                break;
        }
    }

    private void checkInstallState() {
        // With the keyguard activity already on top, only the ad is refreshed.
        if (PowerMasterUtils.isKeyguardActivityOnTop(this)) {
            requestAdv(false);
            return;
        }
        if (PowerMasterUtils.isKeyguardLocked2(this)
                && UserSettings.getInstance(this).getInstallState().equals("idle")) {
            PowerMasterUtils.showKeyguardActivity(this, 2);
            requestAdv(false);
        }
    }

    @Override
    public void onDestroy() {
        if (Constants.DBG) {
            Log.d(Constants.TAG, "Service stop now");
        }
        // Cleared first so queued stop, kill and flag-reset tasks cannot run after teardown.
        // Quitting the looper drops any pending work messages.
        mMainHandler.removeCallbacksAndMessages(null);
        mWorkHandler.getLooper().quit();
        unregisterAvailabilityCameraCallback();
        unregisterBatteryReceiver();
        // Always registered in onCreate, so unregistering here cannot fail for a missing
        // registration.
        unregisterReceiver(mScreenReceiver);
        mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        // Screen on/off broadcasts reach only receivers registered at runtime, so this cannot move
        // to the manifest.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ACTION_ALARM_ALERT);
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mScreenReceiver, filter);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void postIntent(Intent intent) {
        Message msg = mWorkHandler.obtainMessage();
        String action = intent.getAction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && (Intent.ACTION_SCREEN_ON.equals(action)
                || Intent.ACTION_SCREEN_OFF.equals(action))) {
            // Asynchronous messages are not held behind sync barriers on the work looper.
            msg.setAsynchronous(true);
        }
        msg.obj = intent;
        mWorkHandler.sendMessage(msg);
    }

    private void schedulePeriodicAdv() {
        refreshFetchPeriod();
        Message msg = mWorkHandler.obtainMessage();
        msg.obj = new Intent(ACTION_PERIOD_CACHE_ADV);
        msg.what = PERIOD_ADV_WHAT;
        // Interval is in minutes; for example, 30 gives 1,800,000 ms.
        mWorkHandler.sendMessageDelayed(msg, mFetchInterval * ONE_MINUTE_MS);
    }

    private void refreshFetchPeriod() {
        mFetchInterval = mConfigPrefs.getFetchInterval();
        String fetchPeriod = mConfigPrefs.getFetchPeriod();
        if (Constants.DBG) {
            Log.i(Constants.TAG, String.format("Fetch interval is %d,fetch period is %s",
                    mFetchInterval,
                    fetchPeriod));
        }
        if ( !TextUtils.isEmpty(fetchPeriod) ) {
            try {
                // Expects "start-end", for example "8-22". Other part counts or non-numbers keep
                // the previous hours.
                String[] split = fetchPeriod.split("-");
                if (split.length == 2) {
                    mPeriodStartHour = Integer.parseInt(split[0]);
                    mPeriodEndHour = Integer.parseInt(split[1]);
                }
            } catch (NumberFormatException e) {
                Log.e(Constants.TAG, e.toString());
            }
        }
    }

    private void cancelPeriodicAdv() {
        mWorkHandler.removeMessages(PERIOD_ADV_WHAT);
    }

    private void accumulateChargeCurrent() {
        mChargeCurrentSum += PowerMasterUtils.getChargeCurrent();
        mChargeSampleCount++;

        // One sample per second until 30 samples are taken. Messages use what 1002 so
        // resetChargeAccumulation can cancel them.
        if (mChargeSampleCount < 30) {
            Message msg = mWorkHandler.obtainMessage();
            msg.obj = new Intent(ACTION_ACCUMULATE_CHARGE_CURRENT);
            msg.what = POWER_STATE_WHAT;
            mWorkHandler.sendMessageDelayed(msg, 1000);
        } else {
            // Example: a sum of -480,000 over 30 samples averages -16,000, which is at or below
            // -15,000 and marks charging. mChargeTimeHelper is set by startChargeTimer before
            // sampling begins.
            int current = mChargeCurrentSum / mChargeSampleCount;
            if (current <= -15 * 1000) {
                mChargeTimeHelper.setCharging(true);
            }
        }
    }

    private void resetChargeAccumulation() {
        mWorkHandler.removeMessages(POWER_STATE_WHAT);
        mChargeCurrentSum = 0;
        mChargeSampleCount = 0;
    }

    private void reportPendingUpgrade() {
        boolean pendingUpgrade = !UserSettings.getInstance(this).getInstallState().equals("idle");
        if (pendingUpgrade) {
            int downloadedVersion = UpgradePrefs.getInstance(this).getDownloadedVersion();
            int downloadSource = UpgradePrefs.getInstance(this).getUpgradeSource();
            // Reset to idle before reporting, so each pending install is reported at most once.
            UserSettings.getInstance(this).setInstallState("idle");
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Current version is 329,downloaded version is " + downloadedVersion
                        + ",source is " + downloadSource);
            }

            // Source 1 reports against the remote version. Otherwise a downloaded version of 0
            // means nothing to report.
            if (downloadSource == 1) {
                downloadedVersion = UpgradePrefs.getInstance(this).getRemoteVersion();
                if (downloadedVersion <= 0) {
                    return;
                }
            } else if (downloadedVersion == 0) {
                return;
            }
            reportUpgradeResult(329 == downloadedVersion ? 1 : 0);
        }
    }

    private void reportUpgradeResult(int result) {
        int way;
        boolean simulateDownload = UpgradePrefs.getInstance(mApplication).getUpgradeWay();
        // way is 2 for source 1, 0 for a deferred install, 1 for an immediate one. A result of 1
        // reports status 1 with reason 0, and anything else status 2 with reason 3.
        if (UpgradePrefs.getInstance(this).getUpgradeSource() == 1) {
            way = 2;
        } else {
            if (simulateDownload) {
                way = 0;
            } else {
                way = 1;
            }
        }
        int status = (result != 0 ? 1 : 2);
        int reason = (result != 0 ? 0 : 3);
        if (Constants.DBG) {
            Log.d(Constants.TAG, "************ do upgrade report ****************");
        }
        StatsReporter.reportAppUpgrade(mApplication, way, status ,reason);
        PowerMasterUtils.deleteApkFile(getApplicationContext());
    }

    private void registerBatteryReceiver() {
        if (!mBatteryReceiverRegistered) {
            mBatteryReceiverRegistered = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky, so registration delivers the current state at
            // once.
            registerReceiver(mBatteryReceiver, filter);
        }
    }

    private void unregisterBatteryReceiver() {
        if (mBatteryReceiverRegistered) {
            mBatteryReceiverRegistered = false;
            unregisterReceiver(mBatteryReceiver);
        }
    }

    private void killSelf() {
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Under novice protection, kill self.");
        }
        // Ends the process immediately; onDestroy does not run.
        Process.killProcess(mPid);
    }

    // Disables this application package through a reflective PackageManager call
    private void disableSelfComponent() {
        try {
            PackageManager pm = getPackageManager();
            java.lang.reflect.Method m = pm.getClass().getMethod("setApplication" + "EnabledSetting",
                    String.class, int.class, int.class);
            int value = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // Flags 0 omits DONT_KILL_APP. Failures, including a wrapped SecurityException, are
            // only printed.
            m.invoke(pm, getPackageName(), value, 0);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private boolean hasCompanionApp() {
        // && binds tighter than ||: the domestic package yields to "com.dalrira.advertisement", and
        // the intl package yields to the domestic one.
        return "com.dalrira.powermaster".equals(getPackageName())
                && PowerMasterUtils.isPackageInstalled(this, "com.dalrira.advertisement")
                || "com.dalrira.powermasterintl".equals(getPackageName())
                && PowerMasterUtils.isPackageInstalled(this, "com.dalrira.powermaster");
    }
}

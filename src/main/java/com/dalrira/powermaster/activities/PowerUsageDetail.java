/*
 * Shows details for one app passed in through intent extras and lets the user uninstall or
 * force-stop it. The extras are label, version, CPU and power usage, uid, and system and stopped
 * flags. In `onCreate`, a config switch decides whether recommended apps are requested and whether
 * this activity registers as their observer; results arrive through `onAdDataLoaded` and
 * `onAdFailLoaded`. Force-stop runs a confirmation dialog, then `doForceStop`, then
 * `checkForceStop`, which polls running processes on a background thread before updating the
 * button. A package-removed receiver closes the screen when the shown app is uninstalled.
 */
package com.dalrira.powermaster.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.advsource.AdvBusinessDelegate;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.RequestInfo;
import com.dalrira.powermaster.dataobserver.AdvRcmDataObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.recyclerview.RecyclerAdapter;
import com.dalrira.powermaster.utils.NewsLoader;
import com.dalrira.powermaster.utils.StatsUtil;

import java.lang.reflect.Method;
import java.util.List;

public class PowerUsageDetail extends BaseActivity
        implements View.OnClickListener, AdvRcmDataObserver {
    // the name of package
    public static final String EXTRA_PACKAGE_NAME = "pkg_name";
    // the label of application
    public static final String EXTRA_APP_LABEL = "app_label";
    // the version of application
    public static final String EXTRA_APP_VERSION = "app_version";
    // the cpu usage of application
    public static final String EXTRA_CPU_USAGE = "cpu_usage";
    // the power usage of application
    public static final String EXTRA_POWER_USAGE = "power_usage";
    // if the application is system
    public static final String EXTRA_IS_SYSTEM = "is_system";
    // the uid of application
    public static final String EXTRA_APP_UID = "app_uid";
    // if the application is stopped
    public static final String EXTRA_APP_STOPPED = "app_stopped";

    /**
     * Read from `EXTRA_PACKAGE_NAME`. It drives the icon lookup, the launcher check, uninstall,
     * force-stop, the process scan and the receiver match.
     */
    private String mPkgName;
    /**
     * Defaults to 0 when the extra is absent. It is only used to derive the user id for
     * `forceStopPackageAsUser`.
     */
    private int mUid;
    private ImageView mAppIconView;
    private TextView mAppLabelView;
    private TextView mAppVersionView;
    private TextView mCpuUsageValueView;
    private TextView mPowerUsageValueView;
    private Button mUninstallBtn;
    private Button mFcBtn;
    private DevicePolicyManager mDpm;
    private UserManager mUserManager;
    /**
     * Refreshed on every `onResume`. While true, `updateForceStopButton` disables the button
     * whatever result it is given.
     */
    private boolean mAppControlRestricted = false;
    /**
     * Becomes true once the user confirms a force stop. After that, every `onStart` re-runs the
     * state check so the button matches the app on return.
     */
    private boolean mDoStop;

    private AdvBusinessDelegate mAdvDelegate;
    private RecyclerView mRecyclerView;
    private RecyclerAdapter mAdapter;
    private View mRecommendedAppDivider;
    private TextView mRecommendedAppTitle;
    /**
     * Cached config switch. It gates delegate creation, observer registration, the ad request and
     * observer removal, so `mAdvDelegate` stays null when the switch is off.
     */
    private boolean mShowApp;
    private NewsListView mNewsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnableOnCreate(true);

        mShowApp = ConfigSettings.getInstance(this).getDetailRecommendAppSwitch(getResources().getBoolean(R.bool.detail_recommend_app_default_switch));
        if (mShowApp) {
            mAdvDelegate = new AdvBusinessDelegate((PowerMasterApplication) getApplication(), 3);
            mAdvDelegate.initDelegate();
            RegisterCenter.addAdvRcmDataObserver(this);
        }

        mDpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        mUserManager = (UserManager) getSystemService(USER_SERVICE);
        // `initViews` must run before `handleIntent`, because `handleIntent` writes into the views
        // it looks up.
        initViews();
        handleIntent(getIntent());
        registerReceiver();

        loadNews();
        requestAdvInfo();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_power_usage_detail;
    }

    @Override
    public int getTitleId() {
        return R.string.power_usage_detail_title;
    }

    private void initViews() {
        mAppIconView = (ImageView) findViewById(R.id.app_icon);
        mAppLabelView = (TextView) findViewById(R.id.app_label);
        mAppVersionView = (TextView) findViewById(R.id.app_version);

        mPowerUsageValueView = (TextView) findViewById(R.id.power_usage_value);
        mCpuUsageValueView = (TextView) findViewById(R.id.cpu_usage_value);

        mUninstallBtn = (Button) findViewById(R.id.uninstall);
        mUninstallBtn.setOnClickListener(this);
        mFcBtn = (Button) findViewById(R.id.force_stop);
        mFcBtn.setOnClickListener(this);

        initRecyclerView();

        mRecommendedAppDivider = findViewById(R.id.recommended_app_divider);
        mRecommendedAppTitle = (TextView) findViewById(R.id.recommended_app_title);

        mNewsListView = (NewsListView) findViewById(R.id.newsListView);
        // The news list is always made visible; `loadNews` fills it at the end of `onCreate`.
        mNewsListView.setVisibility(View.VISIBLE);
        addReactView(mNewsListView);
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new RecyclerAdapter(this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        // A fixed size lets `RecyclerView` skip re-measuring itself when adapter items change.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // Stays hidden until the first successful recommended-app load in `onAdDataLoaded`.
        mRecyclerView.setVisibility(View.GONE);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            mPkgName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

            mAppLabelView.setText(intent.getStringExtra(EXTRA_APP_LABEL));
            String appVersion = intent.getStringExtra(EXTRA_APP_VERSION);
            mAppVersionView.setText(getString(R.string.app_version, appVersion));
            mCpuUsageValueView.setText(intent.getStringExtra(EXTRA_CPU_USAGE));
            mPowerUsageValueView.setText(intent.getStringExtra(EXTRA_POWER_USAGE));

            Drawable icon = getAppIcon();
            mAppIconView.setImageDrawable(icon);

            // Falls back to uid 0 when the extra is missing.
            mUid = intent.getIntExtra(EXTRA_APP_UID, 0);

            initButtonState(intent);
        }
    }

    private void initButtonState(Intent intent) {
        boolean isSystem = intent.getBooleanExtra(EXTRA_IS_SYSTEM, false);
        boolean isStopped = intent.getBooleanExtra(EXTRA_APP_STOPPED, false);
        // For a system app, or one that provides a home-screen activity, the uninstall button's
        // parent view is hidden. Otherwise the force-stop button starts disabled when the stopped
        // extra is true.
        boolean shouldUninstall = isSystem || isLauncher();

        if (shouldUninstall) {
            View parent = (View) mUninstallBtn.getParent();
            parent.setVisibility(View.GONE);
        } else {
            mFcBtn.setEnabled(!isStopped);
        }
    }

    private boolean isInWhiteList() {
        String[] whiteList = getResources().getStringArray(R.array.force_stop_white_list);
        if (whiteList != null && whiteList.length > 0) {
            for (String pkg : whiteList) {
                if (pkg.equals(mPkgName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isLauncher() {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Lists every activity answering the HOME intent. The check is a substring test, so a
        // launcher in package `com.a.launcher2` also matches `mPkgName` `com.a.launcher`.
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfos) {
            if (resInfo.activityInfo.packageName.contains(mPkgName)) {
                return true;
            }
        }

        return false;
    }

    private void requestAdvInfo() {
        if (mShowApp) {
            // Requests only when the switch is on; the delegate reports back through the observer
            // callbacks below.
            RequestInfo request = new RequestInfo("1038", 4);
            mAdvDelegate.doAdvRequest(request);
        }
    }

    private void loadNews() {
        NewsLoader.loadNews(this, mNewsListView, 3);
    }

    /**
     * Returns null when the package is not installed, and `setImageDrawable(null)` then leaves the
     * icon view empty.
     */
    private Drawable getAppIcon() {
        Drawable icon = null;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pkgInfo = null;
            pkgInfo = pm.getPackageInfo(mPkgName, 0);
            icon = pkgInfo.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Constants.TAG, e.toString());
        }

        return icon;
    }

    @Override
    public void onStart() {
        super.onStart();
        // `mDoStop` is false on the first start. The check therefore only runs once a force stop
        // has been confirmed, and again each time the user comes back to this screen.
        if (mDoStop) {
            checkForceStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mAppControlRestricted =
                mUserManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.uninstall:
                doUninstall();
                // Button clicks log 0; the dialog's OK handler logs the same event with 1.
                StatsUtil.statsPowerUsageEvent(this, "clickUninstallBtn", 0);
                break;

            case R.id.force_stop:
                showConfirmDialog();
                StatsUtil.statsPowerUsageEvent(this, "clickCloseBtn", 0);
                break;

            default:
                break;
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        // Package broadcasts carry a `package:` URI, and a filter with actions but no data scheme
        // would not match them.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registrations made in `onCreate`; the observer is removed only when the
        // switch caused it to be added.
        unregisterReceiver(mReceiver);
        if (mShowApp) {
            RegisterCenter.removeAdvRcmDataObserver();
        }
        super.onDestroy();
    }

    private void doUninstall() {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // The package name is encoded into a `package:` URI for the system uninstall screen. If no
        // activity handles the intent, the error is only logged.
        intent.setData(Uri.parse("package:" + Uri.encode(mPkgName)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    private void doForceStop() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // The permission picks the path. With `FORCE_STOP_PACKAGES`, the package is stopped for
        // the user owning `mUid`; uid 1010123 gives user 10, since user ids are uid / 100000.
        // Without it, `killBackgroundProcesses` only ends processes that are in the background.
        boolean hasPermission = checkCallingOrSelfPermission("android.permission.FORCE_STOP_PACKAGES") == PackageManager.PERMISSION_GRANTED;
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Force stop " + mPkgName + "==" + hasPermission);
        }

        if (hasPermission) {
            final int userId =  UserHandle.getUserId(mUid);
            am.forceStopPackageAsUser(mPkgName, userId);
        } else {
            am.killBackgroundProcesses(mPkgName);
        }
    }

    private void checkForceStop() {
        // A package with an active device admin keeps the button disabled and is not polled.
        if (mDpm.packageHasActiveAdmins(mPkgName)) {
            // Disable the button
            updateForceStopButton(false);
        } else {
            checkAppState();
        }
    }

    private void checkAppState() {
        // Runs on the thread pool because the check sleeps between process scans.
        AsyncTask<Void, Void, Boolean> runningState =
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean running;

                        try {
                            // The first 100 ms pause gives the stop request time to take effect
                            // before the first scan.
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        // `checkAppClosed` returns false while a process still lists the package,
                        // so `running` holds "closed". Each time it reads false, the stop is
                        // retried and the task waits 100 ms, at most twice. If the first scan
                        // finds the app closed, the loop breaks and the task returns false,
                        // disabling the button. If both scans still find it, `count` reaches 2 and
                        // the task returns true, leaving the button enabled.
                        int count = 0;
                        do {
                            running = checkAppClosed();
                            if (!running) {
                                doForceStop();
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                count++;

                            } else {
                                break;
                            }
                        } while (count < 2);

                        return !running;
                    }

                    @Override
                    protected void onPostExecute(Boolean enabled) {
                        // The task can finish after the user has left; updating views of a
                        // finishing activity is skipped.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        updateForceStopButton(enabled);
                    }
                };
        runningState.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean checkAppClosed() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null or empty process list counts as closed.
        if(processes == null || processes.size() <= 0 ){
            return true;
        }

        for(ActivityManager.RunningAppProcessInfo p : processes){
            // Processes running under system uids below `FIRST_APPLICATION_UID` are ignored, so
            // only app-uid processes can show the package as running.
            if(p.uid < Process.FIRST_APPLICATION_UID){
                continue;
            }
            for(String pkg : p.pkgList) {
                if(pkg.equals(mPkgName)) {
                    return false;
                }
            }
        }

        return true;
    }

    private void updateForceStopButton(boolean enabled) {
        // The user restriction overrides the computed state.
        if (mAppControlRestricted) {
            mFcBtn.setEnabled(false);
        } else {
            mFcBtn.setEnabled(enabled);
        }
    }

    @Override
    public void onAdDataLoaded(BackupData data) {
        // Results can arrive after the activity is finishing; they are dropped.
        if (isFinishing() || isDestroyed()) return;
        mAdapter.addData(data);
        // Only the first successful load reveals the section and logs the show event; later loads
        // just add data to the adapter.
        if (mShowApp && mRecyclerView.getVisibility() != View.VISIBLE) {
            mRecommendedAppDivider.setVisibility(View.VISIBLE);
            mRecommendedAppTitle.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            StatsUtil.statsRecommendAppShowEvent(this, "showPage", 1);
        }
    }

    @Override
    public void onAdFailLoaded(BackupData data) {
        if (isFinishing() || isDestroyed()) return;
        mRecommendedAppDivider.setVisibility(View.GONE);
        mRecommendedAppTitle.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
    }

    private void showConfirmDialog() {
        Dialog dialog;
        // Both branches build the same dialog; only the builder class differs by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialogBuilder(this).setTitle(getText(R.string.force_stop_dlg_title))
                    .setMessage(getText(R.string.force_stop_dlg_text))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before stopping so that later `onStart` calls also
                            // re-check the app.
                            mDoStop = true;
                            doForceStop();
                            StatsUtil.statsPowerUsageEvent(PowerUsageDetail.this, "clickCloseBtn", 1);
                            // The check runs right away; the initial wait in `checkAppState`
                            // covers the lag of the stop request.
                            checkForceStop();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).create();
        } else {
            dialog = new AlertDialog.Builder(this, 5).setTitle(getText(R.string.force_stop_dlg_title))
                    .setMessage(getText(R.string.force_stop_dlg_text))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDoStop = true;
                            doForceStop();
                            StatsUtil.statsPowerUsageEvent(PowerUsageDetail.this, "clickCloseBtn", 1);
                            checkForceStop();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).create();
        }
        // The dialog cannot be dismissed by back or outside touch. Cancel has no listener, so it
        // only closes the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The URI's scheme-specific part is the removed package's name. The screen finishes
            // only when that name equals the app being shown.
            if ((intent != null) && (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))) {
                Uri uri = intent.getData();
                String pkgName = uri.getEncodedSchemeSpecificPart();
                if (mPkgName.equals(pkgName)) {
                    finish();
                }
            }
        }
    };

    private static boolean isQKShouldUninstall(String packageName) {
        try {
            Method shouldUninstall = null;
            Method shouldUninstallIntercept = null;
            IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
            if (pm != null) {
                shouldUninstall = pm.getClass().getDeclaredMethod("qiku_shouldUnstall", new Class[0]);
                if (shouldUninstall != null && !((Boolean) shouldUninstall.invoke(pm, new Object[0])).booleanValue()) {
                    shouldUninstallIntercept = pm.getClass().getDeclaredMethod("qiku_shouldUninstallIntercept", new Class[]{String.class});
                    if (shouldUninstallIntercept != null) {
                        return !((Boolean) shouldUninstallIntercept.invoke(pm, new Object[]{packageName})).booleanValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}

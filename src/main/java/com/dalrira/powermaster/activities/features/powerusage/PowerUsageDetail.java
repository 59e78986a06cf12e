/*
 * Shows details for one app whose package name, label, version, CPU and power figures, uid and
 * system/stopped flags arrive as intent extras, and lets the user uninstall or force stop it.
 * onCreate must find the views before applyIntentExtras writes into them and sets packageName,
 * which the receiver, the button logic and the force stop path all read. Force stop runs from a
 * confirmation dialog through forceStopApp and checkAndForceStop; the latter either disables the
 * button for packages with an active device admin or starts a background task that retries the
 * stop and then enables or disables the button. A package-removed receiver, registered in onCreate
 * and unregistered in onDestroy, closes the screen when the shown package is removed.
 */
package com.dalrira.powermaster.activities.features.powerusage;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.features.BaseActivity;
import com.dalrira.powermaster.clean.NewsHelper;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.widgets.CustomNewsContainer;

import java.lang.reflect.Method;
import java.util.List;

public class PowerUsageDetail extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_PACKAGE_NAME = "pkg_name";
    public static final String EXTRA_APP_LABEL = "app_label";
    public static final String EXTRA_APP_VERSION = "app_version";
    public static final String EXTRA_CPU_USAGE = "cpu_usage";
    public static final String EXTRA_POWER_USAGE = "power_usage";
    public static final String EXTRA_IS_SYSTEM = "is_system";
    public static final String EXTRA_APP_STOPPED = "app_stopped";
    public static final String EXTRA_APP_UID = "app_uid";
    // UI elements
    private ImageView appIcon;
    private TextView appLabelView;
    private TextView appVersionView;
    private TextView cpuUsageView;
    private TextView powerUsageView;
    private Button uninstallButton;
    private Button forceStopButton;
    private CustomNewsContainer newsContainer;
    private NewsListView newsListView;

    private String packageName;
    private int appUid;
    private DevicePolicyManager devicePolicyManager;
    private UserManager userManager;
    private boolean forceStopRequested;
    private boolean noControlApps = false;
    /**
     * Finishes this screen when the removed package is the one shown; the package name is the
     * scheme-specific part of a "package:" data URI, e.g. "package:com.example.app" gives
     * "com.example.app".
     */
    private BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				Uri data = intent.getData();
				if (data != null){
					String pn = data.getEncodedSchemeSpecificPart();
					if(packageName.equals(pn)){
						finish();
					}
				}
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups below must run before applyIntentExtras, which sets text and the icon
        // on those views and hides or enables the buttons.
        setSwipeEnabled(true);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        applyStatusBarStyle();
        applyIntentExtras(getIntent());
        registerPackageReceiver();
        initNewsList();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_power_usage_detail;
    }

    @Override
    public int getTitleResId() {
        return R.string.power_usage_detail_title;
    }
    @Override
		protected void goBack() {
			// Back navigation is handed to the news container rather than closing the activity
			// directly.
			newsContainer.goBack();
    }

    /**
     * Looks up every view the later steps write into, attaches this activity as click listener for
     * both buttons and makes the news list visible.
     */
    private void applyStatusBarStyle() {
        appIcon = (ImageView) findViewById(R.id.app_icon);
        appLabelView = (TextView) findViewById(R.id.app_label);
        appVersionView = (TextView) findViewById(R.id.app_version);
        powerUsageView = (TextView) findViewById(R.id.power_usage_value);
        cpuUsageView = (TextView) findViewById(R.id.cpu_usage_value);
        uninstallButton = (Button) findViewById(R.id.uninstall);
        uninstallButton.setOnClickListener(this);

        forceStopButton = (Button) findViewById(R.id.force_stop);
        forceStopButton.setOnClickListener(this);
		newsContainer = (CustomNewsContainer)super.findViewById(R.id.news_container);
		newsContainer.setReference(this);
        newsListView = (NewsListView)findViewById(R.id.newsListView);
		newsListView.setVisibility(View.VISIBLE);
        addReactView(newsListView);
    }

    /**
     * If the intent is null, packageName is never set and no view or button is updated. A missing
     * app uid extra falls back to 0, which makes forceStopApp work on user 0.
     */
    private void applyIntentExtras(Intent intent) {
        if (intent != null) {
            packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            appLabelView.setText(intent.getStringExtra(EXTRA_APP_LABEL));
            appVersionView.setText(getString(R.string.app_version, intent.getStringExtra(EXTRA_APP_VERSION)));
            cpuUsageView.setText(intent.getStringExtra(EXTRA_CPU_USAGE));
            powerUsageView.setText(intent.getStringExtra(EXTRA_POWER_USAGE));
            // loadAppIcon returns null when the package is not installed, so the image is then
            // cleared.
            appIcon.setImageDrawable(loadAppIcon());
            appUid = intent.getIntExtra(EXTRA_APP_UID, 0);
            updateActionButtons(intent);
        }
    }

    /**
     * For system apps and apps that provide a home screen, the uninstall button's parent view is
     * hidden and the force stop state is left untouched; otherwise force stop is enabled only when
     * the app is not already stopped.
     */
    private void updateActionButtons(Intent intent) {
        boolean isSystem = intent.getBooleanExtra(EXTRA_IS_SYSTEM, false);
        boolean isStopped = intent.getBooleanExtra(EXTRA_APP_STOPPED, false);

        if (isSystem || primeDialogWindow()) {
            ((View) uninstallButton.getParent()).setVisibility(View.GONE);
        } else {
            forceStopButton.setEnabled(isStopped ? false : true);
        }
    }

    private boolean setupTitleBar() {
        boolean isWhite = false;
        String[] whiteList = getResources().getStringArray(R.array.force_stop_white_list);
        for (String s : whiteList) {
            if (s.equals(packageName)) {
                isWhite = true;
                break;
            }
        }

        return isWhite;
    }

    /**
     * Returns true when any activity that resolves the home intent comes from a package whose name
     * contains packageName. It uses a substring match, so "com.a" also matches a home activity
     * from "com.a.launcher".
     */
    private boolean primeDialogWindow() {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Check whether a home screen activity belongs to this package.
        for (ResolveInfo info : packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo.packageName.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void initNewsList() {
		NewsHelper.loadNews(this, newsListView, 3);
    }

    /**
     * Loads the launcher icon via PackageManager; a NameNotFoundException is logged and null is
     * returned.
     */
    private Drawable loadAppIcon() {
        Drawable icon = null;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            icon = pi.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Constants.TAG, e.toString());
        }

        return icon;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once the user has confirmed a force stop, the flag stays set, so each later start
        // repeats the admin check and the background stop-and-verify pass.
        if (forceStopRequested) {
            checkAndForceStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume so that updateForceStopEnabled reflects the current app-control
        // restriction for the user.
        noControlApps = userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.uninstall:
                uninstallApp();
                // The last argument is 0 for a plain button press, while the dialog's OK handler
                // reports the same event with 1.
                StatsReporter.reportConsumption(this, "clickUninstallBtn", 0);
                break;

            case R.id.force_stop:
                showForceStopDialog();
                StatsReporter.reportConsumption(this, "clickCloseBtn", 0);
                break;

            default:
                break;
        }
    }
    
private void registerPackageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		// The "package" data scheme is needed because package broadcasts carry a package: URI;
		// without it the filter would not match them.
		registerReceiver(packageRemovedReceiver, filter);
	}
	
	@Override 
	public void onDestroy(){
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(packageRemovedReceiver);
		super.onDestroy();
	}

    private void uninstallApp() {
		
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // Uri.encode escapes any reserved characters in the package name before it is put into the
        // package: URI.
        intent.setData(Uri.parse("package:" + Uri.encode(packageName)));
		
        try {
            startActivity(intent);  
        } catch (ActivityNotFoundException e) {
            Log.e(Constants.TAG, e.toString());
        }
       
    }

    private void forceStopApp() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // With FORCE_STOP_PACKAGES granted, the package is fully stopped for the user that owns
        // appUid. Otherwise killBackgroundProcesses is used, which only ends the package's
        // background processes.
        boolean needForceStop = (checkCallingOrSelfPermission("android.permission.FORCE_STOP_PACKAGES") ==
                        PackageManager.PERMISSION_GRANTED);
        if(Constants.DBG) Log.i(Constants.TAG, "Force stop " + packageName + "==" + needForceStop);
        if (needForceStop) {
            // The user id is the uid divided by the per-user uid range of 100000, e.g. uid 1010123
            // gives user 10 and uid 10123 gives user 0.
            int userId = UserHandle.getUserId(appUid);
            am.forceStopPackageAsUser(packageName, userId);
        } else {
            am.killBackgroundProcesses(packageName);
        }
    }

    private void checkAndForceStop() {
        // Packages with an active device admin get the force stop button disabled and no
        // background stop attempt.
        boolean active = devicePolicyManager.packageHasActiveAdmins(packageName);
        if (active) {
            updateForceStopEnabled(false);
        } else {
            forceStopInBackground();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void forceStopInBackground() {
        // Runs on the thread pool so the sleeps and process scans stay off the main thread; the
        // Boolean result is true when the package was still seen running.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean running = true;
                int i = 0;
                try {
                    // The first sleep gives the stop that was just requested time to take effect
                    // before the first check.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Retry the force stop at most twice while the package still runs.
                while (i++ < 2 && running) {
                    // Trace: pass one checks, stops and sleeps if running; pass two checks again
                    // and may stop once more; the loop then ends because i reaches 2. The result
                    // is therefore the second check, taken before that last stop.
                    running = !isPackageStopped();
                    if (running) {
                        forceStopApp();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return running;
            }

            @Override
            protected void onPostExecute(Boolean stillRunning) {
                // The task can finish after the activity has closed, so the button is only touched
                // while the activity is still alive.
                if (!isFinishing() && !isDestroyed()) {
                    // True means still running, so the button stays enabled for another try; a
                    // stopped package leaves it disabled.
                    updateForceStopEnabled(stillRunning);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Counts the package as running when any process with an application uid (at or above
     * FIRST_APPLICATION_UID) lists it in pkgList, whatever that process's importance. A null or
     * empty process list means stopped.
     */
    private boolean isPackageStopped() {
        final ActivityManager am =
                (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        boolean hasForegroundProcess = false;
        if (procs != null && procs.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                int uid = proc.uid;
                if(uid >= Process.FIRST_APPLICATION_UID) {
                   for (String pkg : proc.pkgList) {
                        if (pkg.equals(packageName)) {
                            hasForegroundProcess = true;
                            break;
                        }
                    }
                }
            }
        }

        return !hasForegroundProcess;
    }

    private void updateForceStopEnabled(boolean enabled) {
		// The DISALLOW_APPS_CONTROL restriction read in onResume overrides the requested state and
		// keeps the button disabled.
		if(noControlApps){
			forceStopButton.setEnabled(false);
		}else{
			forceStopButton.setEnabled(enabled);
		}
    }

    private void showForceStopDialog() {
        Dialog dlg = null;

        // Both branches build the same dialog with the same OK action; only the builder class
        // differs by SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			
            dlg = new AlertDialogBuilder(this)
                    .setTitle(getText(R.string.force_stop_dlg_title))
                    .setMessage(getText(R.string.force_stop_dlg_text))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Setting the flag first makes onStart repeat the
                                    // check-and-stop pass when the activity comes back.
                                    forceStopRequested = true;
                                    forceStopApp();
                                    StatsReporter.reportConsumption(PowerUsageDetail.this,
                                            "clickCloseBtn", 1);
                                    // Runs after the immediate stop attempt, so the background
                                    // task only verifies and retries.
                                    checkAndForceStop();
                                }
                            })

                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        } else {
				
            dlg = new AlertDialog.Builder(this, 5)
				.setTitle(getText(R.string.force_stop_dlg_title))
				.setMessage(getText(R.string.force_stop_dlg_text))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								forceStopRequested = true;
								forceStopApp();
								StatsReporter.reportConsumption(PowerUsageDetail.this,
										"clickCloseBtn", 1);
								checkAndForceStop();
							}
						})
	
				.setNegativeButton(android.R.string.cancel, null)
				.create();
        }
		
        // Tapping outside and the back key do not dismiss the dialog; only OK or Cancel closes it,
        // and Cancel does nothing more.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }
	
	private static boolean shouldAllowUninstall(String pkg_name) {
		IPackageManager service = null;
		try {
			service = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
			if (service != null) {
				Method method = service.getClass().getDeclaredMethod("qiku_shouldUnstall");
				if (method != null && !(Boolean) method.invoke(service)) {
					method = service.getClass().getDeclaredMethod("qiku_shouldUninstallIntercept", String.class);
					if (method != null) {
						boolean shouldIntercept = (Boolean) method.invoke(service, pkg_name);
						return !shouldIntercept;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
    }

}

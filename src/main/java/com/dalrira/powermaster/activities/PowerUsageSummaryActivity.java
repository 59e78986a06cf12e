/*
 * Lists how much battery each installed app has used since the last full charge, with a menu that
 * switches between all apps and non-system apps. Each onResume deletes a battery history file and
 * starts a background task that refreshes BatteryStatsHelper, reads each app's drain and CPU time
 * from BatterySipper fields by reflection, resolves packages, and computes each app's share of the
 * total. The task copies its results into snapshots and hands them to DataAdapter on the UI
 * thread. The adapter checks mShowSystemApp on every call, so toggling the menu only needs
 * notifyDataSetChanged. Tapping a row opens PowerUsageDetail with the row's values as extras.
 */
package com.dalrira.powermaster.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.BatteryStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatteryStatsHelper;
import com.android.internal.os.PowerProfile;
import com.dalrira.android.widget.QkProgressView;
import com.dalrira.android.widget.QkSwipeBackBaseActivity;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.utils.StatsUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class PowerUsageSummaryActivity extends QkSwipeBackBaseActivity {
    private TextView mMenuTextView;
    /**
     * Created and restored in initViews, then used only from the background task through
     * refreshStats.
     */
    private BatteryStatsHelper mStatsHelper;
    private ListView mListView;
    private View mEmptyView;

    private ImageView mMenuExpandView;
    private ImageView mMenuShrinkView;
    private AnimationSet rotateInSet;
    private AnimationSet rotateOutSet;
    private View menuBg;
    private View menuBtn;
    /**
     * True makes the adapter show appInfoList, which includes system apps; false shows only
     * noSystemList. The value is loaded from and saved to LocalSettings.
     */
    private boolean mShowSystemApp;

    /**
     * Filled by refreshStats with one entry per sipper that has a uid object. The background task
     * also locks on this list so that overlapping runs, which share every working field, take
     * turns. Each run clears it again before it ends.
     */
    private List<UsageInfo> mUsageInfoList = new ArrayList<>();

    // Stats are skipped when the screen's full-brightness average power (mA) is below this
    private static final int MIN_AVERAGE_POWER_THRESHOLD_MILLI_AMP = 10;
    /**
     * Caps each displayed list at 20 rows. The all-apps list and the non-system list are capped
     * separately.
     */
    private static final int MAX_COUNT = 20;
    private DataAdapter mDataAdapter;

    /**
     * Deleted through BatteryStatsHelper.dropFile on every resume, before the refresh task starts.
     */
    private static final String BATTERY_HISTORY_FILE = "tmp_bat_history.bin";

    /**
     * The denominator for every percentage. It is reset to 0 at the start of each run and sums
     * totalMah over every entry whose uid maps to a package, listed or not.
     */
    private double mTotalMah;
    /**
     * Working lists for the current run only. They are copied into the task's snapshots and
     * cleared, so the adapter never holds them.
     */
    private List<UsageInfo> mAppInfoList = new ArrayList<>();
    private List<UsageInfo> mNoSystemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnableOnCreate(true);
        // setContentView must come first, because the three helpers below look up views in the
        // inflated layout.
        setContentView(R.layout.activity_power_usage_summary);
        customStatusBar();
        setupTitleBar();
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {
        mStatsHelper = new BatteryStatsHelper(this, true);
        mStatsHelper.create(savedInstanceState);
        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyView = findViewById(R.id.emptyView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads from whichever list the current mode selects, so position matches
                // the row the user tapped.
                UsageInfo info = (UsageInfo) mDataAdapter.getItem(position);
                if (info != null) {
                    viewDetailInfo(info);
                    StatsUtil.statsPowerUsageEvent(
                            PowerUsageSummaryActivity.this, "clickEntry", 1);
                }
            }
        });

        mMenuTextView = (TextView) findViewById(R.id.menu_text);
        menuBg = findViewById(R.id.menu_bg);
        menuBtn = findViewById(R.id.menu_btn);
        mShowSystemApp = LocalSettings.getInstance(this).shouldShowSystemApp();
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No reload is needed: the adapter reads mShowSystemApp in getCount, getItem and
                // getView. The null check covers a tap before the first task has finished, because
                // the adapter is created only in onPostExecute.
                mShowSystemApp = !mShowSystemApp;
                LocalSettings.getInstance(PowerUsageSummaryActivity.this)
                        .setShowSystemApp(mShowSystemApp);
                if (mDataAdapter != null) {
                    mDataAdapter.notifyDataSetChanged();
                }
                mMenuTextView.setText(mShowSystemApp ? R.string.hide_system_app : R.string.show_system_app);
                dismissMenu();
                // The event value is 0 when switching to show system apps and 1 when switching to
                // hide them.
                StatsUtil.statsPowerUsageEvent(
                        PowerUsageSummaryActivity.this, "clickMenu",
                        mShowSystemApp ? 0 : 1);
            }
        });

        menuBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
            }
        });
    }

    /**
     * Runs only on Lollipop and later. It makes the status bar transparent with the layout drawn
     * behind it, then pads root_view by the status bar height so the content starts below the bar.
     */
    private void customStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Transparent status bar with content laid out behind it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                /*
                 * Make icons' color of StatusBar to BLACK style,
                 * suited to a light status bar background.
                 * @see android.R.attr#windowLightStatusBar
                 */
                View decorView = window.getDecorView();
                // The current flags are read and ORed, because passing only the light-bar flag
                // would drop the layout flags set above.
                int vis = decorView.getSystemUiVisibility();
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(vis);
            }

            int resourceId = Resources.getSystem()
                    .getIdentifier("status_bar_height", "dimen", "android");

            int statusBarHeight = 0;
            // getIdentifier returns 0 when the dimension is not found; in that case no padding is
            // applied.
            if (resourceId != 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                findViewById(R.id.root_view).setPadding(0, statusBarHeight, 0, 0);
            }
        }
    }

    private void  setupTitleBar(){
        View titleBar = findViewById(R.id.title_bar);
        TextView titleView = (TextView) titleBar.findViewById(R.id.title);
        titleView.setText(R.string.power_usage_title);
        // ARGB color: black with alpha 0xCC, about 80 percent opacity.
        titleView.setTextColor(Color.parseColor("#CC000000"));

        ImageView imageView = (ImageView) titleBar.findViewById(R.id.indicator);
        imageView.setImageResource(R.drawable.auto_mirrored_back_black);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMenuExpandView = (ImageView) titleBar.findViewById(R.id.menu);
        mMenuShrinkView = (ImageView) titleBar.findViewById(R.id.menu_shrink);
        mMenuExpandView.setVisibility(View.VISIBLE);
        // The shrink icon starts out not clickable. Clickability is given back only when
        // rotateInSet ends, through its listener.
        mMenuShrinkView.setClickable(false);
        mMenuExpandView.setImageResource(R.drawable.statistics_menu);
        mMenuShrinkView.setImageResource(R.drawable.statistics_menu_dismiss);
        mMenuExpandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        mMenuShrinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
            }
        });
    }

    /**
     * Slides the menu button down from one of its own heights above (fromY -1 to 0, relative to
     * itself) and fades the background in, both over 200 ms. It then swaps the expand icon for the
     * shrink icon using the shared rotate sets.
     */
    private void showMenu() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0);

        animation.setDuration(200);
        menuBtn.startAnimation(animation);
        menuBtn.setClickable(true);
        menuBtn.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(200);
        menuBg.startAnimation(alphaAnimation);
        menuBg.setClickable(true);
        menuBg.setVisibility(View.VISIBLE);
        // The rotate sets are built lazily once and reused by both showMenu and dismissMenu.
        if (rotateInSet == null || rotateOutSet == null) {
            initAnimationSet();
        }

        mMenuExpandView.startAnimation(rotateOutSet);
        // The expand icon is disabled at once. Whichever icon rotates in becomes clickable only
        // when rotateInSet ends, which blocks double taps during the swap.
        mMenuExpandView.setClickable(false);
        mMenuExpandView.setVisibility(View.GONE);
        mMenuShrinkView.startAnimation(rotateInSet);
        mMenuShrinkView.setVisibility(View.VISIBLE);
        // Sets the label from the current mode so the menu offers the opposite action.
        mMenuTextView.setText(mShowSystemApp ? R.string.hide_system_app : R.string.show_system_app);
    }

    /**
     * Mirrors showMenu: the button slides up from 0 to -1 of its own height and the background
     * fades from 1 to 0. It is reached from the shrink icon, the background tap and the menu
     * button tap.
     */
    private void dismissMenu() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1);

        animation.setDuration(200);
        menuBtn.startAnimation(animation);
        menuBtn.setClickable(false);
        menuBtn.setVisibility(View.GONE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(200);
        menuBg.startAnimation(alphaAnimation);
        menuBg.setClickable(false);
        menuBg.setVisibility(View.GONE);

        if (rotateInSet == null || rotateOutSet == null) {
            initAnimationSet();
        }

        mMenuShrinkView.startAnimation(rotateOutSet);
        mMenuShrinkView.setClickable(false);
        mMenuShrinkView.setVisibility(View.GONE);
        mMenuExpandView.startAnimation(rotateInSet);
        mMenuExpandView.setVisibility(View.VISIBLE);
    }

    /**
     * rotateIn turns from -90 to 0 degrees about the view's center while fading in with an
     * accelerating curve. rotateOut turns from 0 to 90 while fading out with a decelerating curve.
     * Passing false to AnimationSet lets each child keep its own interpolator.
     */
    private void initAnimationSet() {
        RotateAnimation rotateIn = new RotateAnimation(-90, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateIn.setDuration(200);
        AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
        alphaIn.setInterpolator(new AccelerateInterpolator());
        alphaIn.setDuration(200);
        rotateInSet = new AnimationSet(false);
        rotateInSet.addAnimation(rotateIn);
        rotateInSet.addAnimation(alphaIn);
        rotateInSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // rotateInSet is shared by both directions, so its listener decides by visibility.
                // showMenu and dismissMenu set visibility right after starting the animation, so
                // by the time it ends the visible icon is the one that rotated in.
                if (mMenuExpandView.getVisibility() == View.VISIBLE) {
                    mMenuExpandView.setClickable(true);
                } else {
                    mMenuShrinkView.setClickable(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        RotateAnimation rotateOut = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateOut.setDuration(200);
        AlphaAnimation alphaOut = new AlphaAnimation(1, 0);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        alphaOut.setDuration(200);
        rotateOutSet = new AnimationSet(false);
        rotateOutSet.addAnimation(rotateOut);
        rotateOutSet.addAnimation(alphaOut);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stats are rebuilt on every resume, not only on creation.
        BatteryStatsHelper.dropFile(this,BATTERY_HISTORY_FILE);
        runTask();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on the background thread while the task holds the mUsageInfoList lock. When the
     * profile's full-screen power is below the threshold, it returns before touching
     * mUsageInfoList. That list is empty at that point, since each run clears it, so the screen
     * shows the empty view.
     */
    private void refreshStats() {
        mStatsHelper.clearStats();
        double averagePower = mStatsHelper.getPowerProfile().getAveragePower(
                PowerProfile.POWER_SCREEN_FULL);
        if (averagePower < MIN_AVERAGE_POWER_THRESHOLD_MILLI_AMP) {
            return;
        }

        mUsageInfoList.clear();

        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        // Update the UsageInfo for all concerned apps.
        mStatsHelper.refreshStats(BatteryStats.STATS_SINCE_CHARGED, um.getUserProfiles());

        final List<BatterySipper> usageList = mStatsHelper.getUsageList();
        final int N = usageList.size();
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Sippers number: " + N);
        }

        for (int i = 0; i < N; i++) {
            BatterySipper sipper = usageList.get(i);
            getPowerUsageInfo(sipper);
        }
    }

    /**
     * Only sippers with a uid object are kept. If a field is missing or inaccessible, the
     * exception is logged and nothing is added, because the entry is added only after both reads
     * succeed.
     */
    private void getPowerUsageInfo(BatterySipper sipper) {
        try {
            if (sipper.uidObj != null) {
                UsageInfo usageInfo = new UsageInfo();
                usageInfo.uid = sipper.uidObj.getUid();

                // BatterySipper field names differ before API 23
                String powerMemberName;
                String cpuTimeMemberName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    powerMemberName = "totalPowerMah";
                    cpuTimeMemberName = "cpuTimeMs";
                } else {
                    powerMemberName = "value";
                    cpuTimeMemberName = "cpuTime";
                }
                Field field = BatterySipper.class.getDeclaredField(powerMemberName);
                field.setAccessible(true);
                usageInfo.totalMah = field.getDouble(sipper);

                field = BatterySipper.class.getDeclaredField(cpuTimeMemberName);
                field.setAccessible(true);
                // Stored as milliseconds; viewDetailInfo divides it by 1000 to get seconds.
                usageInfo.cpuTime = field.getLong(sipper);
                if (Constants.DBG) {
                    Log.i(Constants.TAG, usageInfo.totalMah + ":" + usageInfo.cpuTime);
                }

                mUsageInfoList.add(usageInfo);
            }
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * Each call starts a new AsyncTask on the thread pool, so runs from quick resumes can overlap.
     * The synchronized block makes them run one at a time, and each run's snapshots carry its own
     * results to onPostExecute after the shared lists are cleared.
     */
    private void runTask() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private List<UsageInfo> mAppSnapshot;
            private List<UsageInfo> mNoSystemSnapshot;

            @Override
            protected Void doInBackground(Void... params) {
                synchronized (mUsageInfoList) {
                    mTotalMah = 0.0;
                    mAppInfoList.clear();
                    mNoSystemList.clear();
                    refreshStats();
                    List<UsageInfo> infoList = new ArrayList<>();
                    if (mUsageInfoList.size() > 0) {
                        PackageManager pm = getPackageManager();
                        for (UsageInfo info : mUsageInfoList) {
                            if (info.packageName == null) {
                                // When several packages share a uid, only the first one is used to
                                // label the entry.
                                String[] pkgArray = pm.getPackagesForUid(info.uid);
                                if (pkgArray != null) {
                                    info.packageName = pkgArray[0];
                                    PackageInfo packageInfo;
                                    try {
                                        // The total also counts this app and non-application uids,
                                        // which are not listed.
                                        mTotalMah += info.totalMah;

                                        // Leaves out this app's own entry and uids below
                                        // FIRST_APPLICATION_UID, which belong to the system rather
                                        // than to apps.
                                        if (info.packageName.equals(getPackageName()) || info.uid < Process.FIRST_APPLICATION_UID) {
                                            continue;
                                        }

                                        packageInfo = pm.getPackageInfo(info.packageName, 0);
                                        info.appIcon = packageInfo.applicationInfo.loadIcon(pm);
                                        info.appLabel = packageInfo.applicationInfo.loadLabel(pm).toString();
                                        // An app counts as system if it has the system or
                                        // updated-system flag, or if its code lives under
                                        // /system/.
                                        info.isSystem = (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                                                || packageInfo.applicationInfo.sourceDir.startsWith("/system/");
                                        info.version = packageInfo.versionName;
                                        if (Constants.DBG) {
                                            Log.i(Constants.TAG, "Package name is " + info.packageName + ",label is "
                                                    + info.appLabel + ",uid is " + info.uid + "==="
                                                    + packageInfo.applicationInfo.sourceDir);
                                        }
                                        infoList.add(info);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        Log.e(Constants.TAG, e.toString());
                                    }
                                }
                            }
                        }
                    }
                    // Cleared so that a later early return from refreshStats finds an empty list
                    // instead of stale entries.
                    mUsageInfoList.clear();
                    int N = infoList.size();
                    int systemCount = 0;
                    HashSet<String> runningList = getRunningAppList();
                    float percent;
                    UsageInfo info;
                    for (int i = 0; i < N; i++) {
                        info = infoList.get(i);
                        // Example: an app at 30 mAh with mTotalMah at 120 gets (30 / 120) * 100 =
                        // 25.0. Entries keep the order the helper returned them in; nothing here
                        // sorts them.
                        percent = (float) (info.totalMah / mTotalMah * 100.0);
                        // An app is marked stopped when no running process with an app uid lists
                        // its package.
                        info.stopped = !runningList.contains(info.packageName);
                        info.percent = percent;
                        // The all-apps cap uses the entry's index, but the non-system cap uses its
                        // own counter, systemCount, which counts non-system entries. So the
                        // non-system list can include apps that fall past the 20th overall entry.
                        if (i < MAX_COUNT) {
                            mAppInfoList.add(info);
                        }

                        if (!info.isSystem) {
                            if (systemCount < MAX_COUNT) {
                                mNoSystemList.add(info);
                            }
                            systemCount++;
                        }

                    }
                    // Copied inside the lock, before the shared lists are cleared, so
                    // onPostExecute reads only this run's own copies.
                    mAppSnapshot = new ArrayList<>(mAppInfoList);
                    mNoSystemSnapshot = new ArrayList<>(mNoSystemList);
                    mAppInfoList.clear();
                    mNoSystemList.clear();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The task can outlive the activity, so results are dropped once it is finishing
                // or destroyed.
                if (isFinishing() || isDestroyed())
                    return;

                // The adapter and the empty view are set up on the first result. After that, each
                // run only replaces the adapter's data.
                if (mDataAdapter == null) {
                    mListView.setEmptyView(mEmptyView);
                    mDataAdapter = new DataAdapter();
                    mListView.setAdapter(mDataAdapter);
                }
                mDataAdapter.setAppInfoList(mAppSnapshot);
                mDataAdapter.setNoSystemList(mNoSystemSnapshot);
                mDataAdapter.notifyDataSetChanged();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Collects the package names of every running process whose uid is in the app range. It
     * returns an empty set when the system returns no list, and then every app is shown as
     * stopped.
     */
    private HashSet<String> getRunningAppList() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        HashSet<String> runningPkgs = new HashSet<>();
        if (list != null && list.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.uid >= Process.FIRST_APPLICATION_UID){
                    Collections.addAll(runningPkgs, info.pkgList);
                }
            }
        }

        return runningPkgs;
    }

    /**
     * These extras are the values PowerUsageDetail receives. CPU time goes from milliseconds to
     * seconds before formatting, and the percentage is formatted with two decimals, for example
     * "25.00%".
     */
    private void viewDetailInfo(UsageInfo info) {
        Intent intent = new Intent();
        intent.setClass(this, PowerUsageDetail.class);
        intent.putExtra("pkg_name", info.packageName);
        intent.putExtra("is_system", info.isSystem);
        intent.putExtra("app_label", info.appLabel);
        intent.putExtra("app_uid", info.uid);
        intent.putExtra("app_stopped", info.stopped);
        intent.putExtra("app_version", info.version);
        intent.putExtra("cpu_usage", formatCpuUsageTime(info.cpuTime / 1000));
        intent.putExtra("power_usage", String.format("%.2f%%", info.percent));
        startActivity(intent);
    }

    /**
     * For 3600 seconds or more, hour takes the whole hours and minute briefly holds the leftover
     * seconds, which the block below splits. Example: 3725 gives hour 1 with 125 left over, then
     * second 5 and minute 2. Under an hour, 125 gives minute 2 and second 5 directly, and the
     * split below is skipped.
     */
    private String formatCpuUsageTime(long timeInSec) {
        long hour = 0;
        int minute = 0;
        long second;
        if (timeInSec >= 3600) {
            hour = timeInSec / 3600;
            // Holds the remaining seconds until split below
            minute = (int) (timeInSec % 3600);
            second = 0;
        } else {
            minute = (int) (timeInSec / 60);
            second = timeInSec % 60;
        }

        if (minute >= 60) {
            second = minute % 60;
            minute /= 60;
        }

        String time = getString(R.string.cpu_usage_time,
                Integer.toString((int) hour),
                Integer.toString(minute),
                Integer.toString((int) second));

        // The text is cut so that leading zero fields are dropped. With no hours, it starts at the
        // first occurrence of the minute digits. With neither hours nor minutes, it starts at the
        // last occurrence of the second digits.
        if (hour > 0) {
            return time;
        } else if (minute > 0) {
            return time.substring(time.indexOf(Integer.toString(minute)));
        } else {
            return time.substring(time.lastIndexOf(Integer.toString((int) second)));
        }
    }

    /**
     * Holds its own copies of the lists. The setters copy contents, so the lists passed in can
     * change later without affecting the rows. Which list backs the rows is decided on each call
     * by mShowSystemApp.
     */
    private class DataAdapter extends BaseAdapter {
        private List<UsageInfo> appInfoList = new ArrayList<>();
        private List<UsageInfo> noSystemList = new ArrayList<>();

        void setAppInfoList(List<UsageInfo> list) {
            appInfoList.clear();
            appInfoList.addAll(list);
        }

        void setNoSystemList(List<UsageInfo> list) {
            noSystemList.clear();
            noSystemList.addAll(list);
        }

        @Override
        public int getCount() {
            if (mShowSystemApp) {
                return appInfoList.size();
            } else {
                return noSystemList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (mShowSystemApp) {
                return appInfoList.get(position);
            } else {
                return noSystemList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its ViewHolder stored as the tag only
            // when there is no view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).
                        inflate(R.layout.power_usage_item, null, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.labelView = (TextView) convertView.findViewById(R.id.app_label);
                holder.stateView = (TextView) convertView.findViewById(R.id.app_state);
                holder.usagePercent = (TextView) convertView.findViewById(R.id.usage_percent);
                holder.progressView = (QkProgressView) convertView.findViewById(R.id.linearProgress);
                holder.progressView.setHasAnimation(false);
                holder.progressView.setStrokeSize(30);
                holder.progressView.setTravelSpeed(60);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UsageInfo info;
            if (mShowSystemApp) {
                info = appInfoList.get(position);
            } else {
                info = noSystemList.get(position);
            }
            holder.iconView.setImageDrawable(info.appIcon);
            holder.labelView.setText(info.appLabel);
            // The state label appears only for apps marked stopped.
            holder.stateView.setVisibility((info.stopped) ? View.VISIBLE : View.GONE);
            holder.usagePercent.setText(String.format("%.2f%%", info.percent));
            // The progress bar takes a fraction, so 25.0 percent becomes 0.25.
            holder.progressView.setProgress(info.percent / 100);
            return convertView;
        }
    }

    private static class ViewHolder {
        private ImageView iconView;
        private TextView labelView;
        private TextView stateView;
        private TextView usagePercent;
        private QkProgressView progressView;
    }

    /**
     * uid, totalMah and cpuTime (in milliseconds) come from the sipper. The package, label, icon,
     * version and isSystem come from PackageManager. stopped and percent are set in the task's
     * final pass.
     */
    public static class UsageInfo {
        String appLabel;
        String packageName;
        String version;
        double totalMah;
        Drawable appIcon;
        boolean isSystem;
        int uid;
        long cpuTime;
        boolean stopped;
        float percent;
    }
}

/*
 * Lists apps by their battery use since the last charge and lets the user open a detail screen for
 * any of them. Each resume starts a background task that refreshes `BatteryStatsHelper`, turns
 * each app-attributed sipper into a `UsageEntry`, resolves its package, icon and label, and
 * computes each entry's share of the total. The task hands two capped snapshots to `UsageAdapter`:
 * one with every visible app and one without system apps. A drop-down menu flips `showSystemApp`,
 * stores it in `UserSettings`, and the adapter picks its list from that flag on every call. The
 * `entries` list doubles as the lock for the background work.
 */
package com.dalrira.powermaster.activities.features.powerusage;

import android.annotation.SuppressLint;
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
import android.os.UserHandle;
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
import com.dalrira.android.widget.QkProgressView;
import com.dalrira.android.widget.QkSwipeBackBaseActivity;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.UserSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class PowerUsageSummaryActivity extends QkSwipeBackBaseActivity {

    private View emptyView;
    private View menuButton;
    private ImageView menuIcon;
    private ImageView menuShrinkIcon;

    private View menuBackground;

    private TextView menuText;
    private ListView listView;
    private UsageAdapter adapter;
    private BatteryStatsHelper statsHelper;

    private AnimationSet showAnimation;
    private AnimationSet hideAnimation;

    /**
     * Sum of `powerMah` over every entry whose uid resolved to a package, including the hidden
     * ones; it is the denominator for each entry's percent, and it is reset at the start of each
     * reload.
     */
    private double totalPower;
    /**
     * Raw entries built by `addUsage`; it is only filled and cleared inside the background task,
     * and it is also the monitor that serialises overlapping reloads.
     */
    private final List<UsageEntry> entries = new ArrayList<>();
    private boolean showSystemApp;
    /**
     * Working lists filled under the `entries` lock, then copied into the task's snapshots and
     * cleared, so the adapter never holds these instances.
     */
    private List<UsageEntry> topEntries = new ArrayList<>();
    private List<UsageEntry> topUserEntries = new ArrayList<>();
    private static final String BATTERY_HISTORY_FILE = "tmp_bat_history.bin";

    /**
     * Cap applied separately to the full list and to the non-system list.
     */
    private static final int TOP_COUNT = 20;
    private static final int DEFAULT_TOP_COUNT = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_power_usage_summary);
        setupStatusBar();
        setupTitleBar();
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {
        // `create` must run before `loadUsageStats` calls `refreshStats` on this helper.
        statsHelper = new BatteryStatsHelper(this, true);
        statsHelper.create(savedInstanceState);

        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(R.id.emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // `getItem` reads from the full or the non-system list depending on
                // `showSystemApp`, so the position maps to whichever list is currently shown.
                UsageEntry entry = (UsageEntry) adapter.getItem(position);
                if (entry != null) {
                    openDetail(entry);
                    StatsReporter.reportConsumption(PowerUsageSummaryActivity.this,
                            "clickEntry", 1);
                }
            }
        });

        menuText = (TextView) findViewById(R.id.menu_text);
        menuBackground = findViewById(R.id.menu_bg);

        menuButton = findViewById(R.id.menu_btn);
        // Initial filter state comes from stored settings; the menu button below flips it and
        // writes it back.
        showSystemApp = UserSettings.getInstance(PowerUsageSummaryActivity.this)
                .shouldShowSystemApp();

        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the flag changes and the adapter is notified, so `getCount`/`getItem`
                // switch lists immediately without reloading statistics.
                showSystemApp = !showSystemApp;
                UserSettings.getInstance(PowerUsageSummaryActivity.this)
                        .setShowSystemApp(showSystemApp);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // The label names the action the next tap will perform, not the current state.
                menuText.setText(showSystemApp ? R.string.hide_system_app
                        : R.string.show_system_app);
                hideMenu();
                // Reports 0 when system apps are now shown and 1 when they are now hidden.
                StatsReporter.reportConsumption(PowerUsageSummaryActivity.this,
                        "clickMenu", showSystemApp ? 0 : 1);
            }
        });

        menuBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

    }

    /**
     * On Lollipop and later the content is laid out behind a transparent status bar, then the root
     * view is padded by the status bar height so nothing sits under it.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            );

            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

            View decor = window.getDecorView();
            // Light status bar icons exist only from M; below M the icons keep the system default
            // colour.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            Resources resources = Resources.getSystem();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            // `getIdentifier` returns 0 when the dimension is not found, and in that case no top
            // padding is applied.
            if(resourceId!=0){
                int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                View rootView = findViewById(R.id.root_view);
                rootView.setPadding(0,statusBarHeight,0,0);
            }

        }
    }

    private void setupTitleBar() {
        View titleBar = findViewById(R.id.title_bar);
        TextView title = (TextView) titleBar.findViewById(R.id.title);
        title.setText(R.string.power_usage_title);
        title.setTextColor(Color.parseColor("#CC000000"));

        ImageView backIndicator = (ImageView) titleBar.findViewById(R.id.indicator);
        backIndicator.setImageResource(R.drawable.auto_mirrored_back_normal);
        backIndicator.setVisibility(View.VISIBLE);
        backIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        menuIcon = (ImageView) titleBar.findViewById(R.id.menu);
        menuShrinkIcon = (ImageView) titleBar.findViewById(R.id.menu_shrink);
        menuIcon.setVisibility(View.VISIBLE);
        // The shrink icon starts out non-clickable; it becomes clickable only when `showAnimation`
        // ends while it is the visible icon.
        menuShrinkIcon.setClickable(false);

        menuIcon.setImageResource(R.drawable.statistics_menu);
        menuShrinkIcon.setImageResource(R.drawable.statistics_menu_dismiss);

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        menuShrinkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });
    }

    /**
     * Slides the menu button down from one of its own heights above, fades in the backdrop, and
     * swaps the menu icon for the shrink icon; all animations last 200 ms.
     */
    private void showMenu() {
        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(200);
        menuButton.startAnimation(translate);
        menuButton.setClickable(true);
        menuButton.setVisibility(View.VISIBLE);

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(200);
        menuBackground.startAnimation(alpha);
        menuBackground.setClickable(true);
        menuBackground.setVisibility(View.VISIBLE);

        // Icon animations are built lazily on the first open or close and reused afterwards.
        if (showAnimation == null || hideAnimation == null) {
            initAnimations();
        }

        menuIcon.startAnimation(hideAnimation);
        // Disabling the outgoing icon at once, while the incoming one waits for `showAnimation` to
        // end, stops a second tap during the swap.
        menuIcon.setClickable(false);
        menuIcon.setVisibility(View.GONE);

        menuShrinkIcon.startAnimation(showAnimation);
        menuShrinkIcon.setVisibility(View.VISIBLE);

        menuText.setText(showSystemApp ? R.string.hide_system_app
                : R.string.show_system_app);
    }

    /**
     * Mirror of `showMenu`: slides the button back up by its own height, fades out the backdrop,
     * hides the shrink icon and brings back the menu icon.
     */
    private void hideMenu() {
        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        translate.setDuration(200);
        menuButton.startAnimation(translate);
        menuButton.setClickable(false);
        menuButton.setVisibility(View.GONE);

        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(200);
        menuBackground.startAnimation(alpha);
        menuBackground.setClickable(false);
        menuBackground.setVisibility(View.GONE);

        if (showAnimation == null || hideAnimation == null) {
            initAnimations();
        }

        menuShrinkIcon.startAnimation(hideAnimation);
        menuShrinkIcon.setClickable(false);
        menuShrinkIcon.setVisibility(View.GONE);

        menuIcon.startAnimation(showAnimation);
        menuIcon.setVisibility(View.VISIBLE);
    }

    /**
     * `showAnimation` rotates from -90 to 0 degrees around the icon's centre while fading in;
     * `hideAnimation` rotates from 0 to 90 degrees while fading out. `AnimationSet(false)` lets
     * each child keep its own interpolator.
     */
    private void initAnimations() {
        RotateAnimation rotateShow = new RotateAnimation(-90.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateShow.setDuration(200);
        AlphaAnimation alphaShow = new AlphaAnimation(0.0f, 1.0f);
        alphaShow.setInterpolator(new AccelerateInterpolator());
        alphaShow.setDuration(200);
        showAnimation = new AnimationSet(false);
        showAnimation.addAnimation(rotateShow);
        showAnimation.addAnimation(alphaShow);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The same set is used for both icons, so the end handler re-enables whichever
                // icon is visible at that moment.
                if(menuIcon.getVisibility() == View.VISIBLE) {
                    menuIcon.setClickable(true);
                }else {
                    menuShrinkIcon.setClickable(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        RotateAnimation rotateHide = new RotateAnimation(0.0f, 90.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateHide.setDuration(200);
        AlphaAnimation alphaHide = new AlphaAnimation(1f, 0f);
        alphaHide.setInterpolator(new DecelerateInterpolator());
        alphaHide.setDuration(200);
        hideAnimation = new AnimationSet(false);
        hideAnimation.addAnimation(rotateHide);
        hideAnimation.addAnimation(alphaHide);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper's history file is dropped before every reload, so each resume recomputes from
        // current statistics.
        BatteryStatsHelper.dropFile(this, BATTERY_HISTORY_FILE);
        reloadUsageData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private static class ViewHolder {
        private ImageView icon;
        private TextView label;
        private TextView state;
        private TextView percent;
        private QkProgressView progress;
    }

    /**
     * Rebuilds `entries` from scratch: it clears the helper and the list, then refreshes
     * since-charged statistics for every profile of the current user and converts each sipper in
     * the helper's order.
     */
    private void loadUsageStats() {
        statsHelper.clearStats();
        entries.clear();
        final List<UserHandle> profiles = ((UserManager) getSystemService(Context.USER_SERVICE))
                .getUserProfiles();
        statsHelper.refreshStats(BatteryStats.STATS_SINCE_CHARGED, profiles);
        final List<BatterySipper> usages = statsHelper.getUsageList();
        final int sipperCount = usages.size();
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Sippers number: " + sipperCount);
        }
        for (int i = 0; i < sipperCount; i++) {
            addUsage((BatterySipper) usages.get(i));
        }
    }

    /**
     * Only sippers with a `uidObj` become entries; the rest are skipped. Power and CPU time are
     * read by reflection because the field names depend on the API level. If a field is missing or
     * inaccessible, the exception is logged and that sipper is dropped; nothing is added because
     * `entries.add` is the last step.
     */
    private void addUsage(BatterySipper sipper) {
        try {
            if (sipper.uidObj != null) {
                UsageEntry temp = new UsageEntry();
                temp.uid = sipper.uidObj.getUid();
                // BatterySipper field names changed in Android M
                String powerField = "value";
                String cpuField = "cpuTime";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    powerField = "totalPowerMah";
                    cpuField = "cpuTimeMs";
                }

                Field field = BatterySipper.class.getDeclaredField(powerField);
                field.setAccessible(true);
                temp.powerMah = field.getDouble(sipper);

                field = BatterySipper.class.getDeclaredField(cpuField);
                field.setAccessible(true);
                // The CPU time is in milliseconds and is divided to whole seconds before
                // formatting, so 125000 ms becomes 125 s.
                temp.cpuTimeText = formatDuration(field.getLong(sipper) / 1000);
                if (Constants.DBG) {
                    Log.i(Constants.TAG, temp.powerMah + ":" + temp.cpuTimeText);
                }

                entries.add(temp);
            }
        }catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
            Log.e(Constants.TAG, e.toString());
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void reloadUsageData() {
        new AsyncTask<Void, Void, Void>() {
            private List<UsageEntry> topSnapshot;
            private List<UsageEntry> topUserSnapshot;

            @Override
            protected Void doInBackground(Void... params) {
                // Each resume starts a task on the thread pool, so two reloads can overlap; the
                // lock makes the second wait until the first has copied its snapshots.
                synchronized (entries) {
                    totalPower = 0;
                    topEntries.clear();
                    topUserEntries.clear();
                    loadUsageStats();
                    final ArrayList<UsageEntry> temp = new ArrayList<>();
                    // Entries from `addUsage` start with a null package name, so each one goes
                    // through package resolution here.
                    if (entries.size() > 0) {
                        PackageManager pm = getPackageManager();
                        String[] pkgs;
                        for (UsageEntry entry : entries) {
                            if (entry.packageName == null) {
                                // A uid with no packages contributes nothing, not even to
                                // `totalPower`.
                                pkgs = pm.getPackagesForUid(entry.uid);
                                if (pkgs != null) {
                                    // A shared uid can map to several packages; only the first is
                                    // used for the label and icon.
                                    entry.packageName = pkgs[0];
                                    try {
                                        totalPower += entry.powerMah;
                                        // Uids below the first application uid and this app's own
                                        // package are counted in the total but never shown.
                                        if (!entry.packageName.equals(getPackageName())
                                                && entry.uid >= Process.FIRST_APPLICATION_UID) {
                                            PackageInfo pkgInfo = pm.getPackageInfo(entry.packageName, 0);
                                            entry.icon = pkgInfo.applicationInfo.loadIcon(pm);
                                            entry.label = pkgInfo.applicationInfo.loadLabel(pm).toString();
                                            // An app counts as system if it has the system or
                                            // updated-system flag, or if its APK lives under
                                            // /system/.
                                            entry.isSystem = (pkgInfo.applicationInfo.flags &
                                                    (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 ||
                                                    pkgInfo.applicationInfo.sourceDir.startsWith("/system/");
                                            entry.version = pkgInfo.versionName;
                                            if (Constants.DBG) {
                                                Log.i(Constants.TAG,
                                                        "Package name is " + entry.packageName
                                                                + ",label is " + entry.label
                                                                + ",uid is " + entry.uid + "==="
                                                                + pkgInfo.applicationInfo.sourceDir);
                                            }
                                            temp.add(entry);
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {
                                        Log.e(Constants.TAG, e.toString());
                                    }
                                }
                            }
                        }
                    }
                    // After this point only `temp` holds the visible entries; `entries` is empty
                    // until the next reload.
                    entries.clear();
                    int length = temp.size();
                    double percent;
                    int j = 0;
                    HashSet<String> runningSet = getRunningPackages();
                    for (int i = 0; i < length; i++) {
                        UsageEntry entry = temp.get(i);
                        // Percent of the total including hidden entries; for example, 30 mAh out
                        // of a 600 mAh total gives 5.0.
                        percent = entry.powerMah / totalPower * 100.0;
                        // An entry is marked stopped when its package is not in any running app
                        // process.
                        entry.stopped = !runningSet.contains(entry.packageName);
                        entry.percent = (float) percent;
                        // The full list takes the first 20 visible entries in helper order.
                        if (i < TOP_COUNT) {
                            topEntries.add(entry);
                        }

                        // The non-system list keeps its own counter `j`, so it takes the first 20
                        // non-system entries wherever they sit; if positions 0–14 are system apps,
                        // it starts at position 15 and can hold entries beyond the full list's
                        // cap.
                        if (!entry.isSystem) {
                            if (j < TOP_COUNT) {
                                topUserEntries.add(entry);
                                j++;
                            }
                        }
                    }
                    // The snapshots belong to this task alone, so `onPostExecute` can hand them to
                    // the adapter after the lock is released.
                    topSnapshot = new ArrayList<>(topEntries);
                    topUserSnapshot = new ArrayList<>(topUserEntries);
                    topEntries.clear();
                    topUserEntries.clear();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Results that arrive after the activity is finishing or destroyed are dropped
                // without touching any views.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The adapter and the empty view are attached on the first completed load only;
                // later loads refill the same adapter.
                if(adapter == null){
                    listView.setEmptyView(emptyView);
                    adapter = new UsageAdapter();
                    listView.setAdapter(adapter);
                }
                adapter.setEntries(topSnapshot);
                adapter.setNonSystemEntries(topUserSnapshot);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Collects every package name hosted by running processes with application uids; processes
     * below `FIRST_APPLICATION_UID` are ignored. A null process list yields an empty set, which
     * marks every entry as stopped.
     */
    private HashSet<String> getRunningPackages(){
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> activities = activityManager.getRunningAppProcesses();
        HashSet<String> packages = new HashSet<>();
        if(activities != null && activities.size()>0){
            for (ActivityManager.RunningAppProcessInfo info:activities) {
                if(info.uid < Process.FIRST_APPLICATION_UID) continue;
                Collections.addAll(packages, info.pkgList);
            }
        }
        return packages;
    }

    /**
     * One app row; `percent` is on a 0–100 scale and `cpuTimeText` is already formatted for
     * display.
     */
    public static class UsageEntry {
        int uid;
        String packageName;
        String label;
        String version;
        double powerMah;
        float percent;
        String cpuTimeText;
        Drawable icon;
        boolean stopped;

        boolean isSystem;
    }

    /**
     * Holds copies of both snapshots and reads the outer `showSystemApp` on every call, so any
     * flag change needs `notifyDataSetChanged` to keep the count and rows in step.
     */
    private class UsageAdapter extends BaseAdapter {
        private List<UsageEntry> allEntries = new ArrayList<>();
        private List<UsageEntry> nonSystemEntries = new ArrayList<>();

        void setEntries(List<UsageEntry> entries){
            allEntries.clear();
            allEntries.addAll(entries);
        }

        void setNonSystemEntries(List<UsageEntry> entries){
            nonSystemEntries.clear();
            nonSystemEntries.addAll(entries);
        }

        @Override
        public int getCount() {
            return showSystemApp ? allEntries.size() : nonSystemEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return showSystemApp ? allEntries.get(position) : nonSystemEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated once per recycled view with a `ViewHolder` cached in the tag;
                // inflating with a null parent means the row's root layout parameters from XML are
                // not applied.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.power_usage_item, null, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.label = (TextView) convertView.findViewById(R.id.app_label);
                holder.state = (TextView) convertView.findViewById(R.id.app_state);
                holder.percent = (TextView) convertView.findViewById(R.id.usage_percent);
                holder.progress = (QkProgressView)convertView.findViewById(R.id.linearProgress);
                holder.progress.setHasAnimation(false);
                holder.progress.setStrokeSize(30);
                holder.progress.setTravelSpeed(60);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            UsageEntry entry;
            if(showSystemApp){
                entry = allEntries.get(position);
            }else {
                entry = nonSystemEntries.get(position);
            }
            holder.icon.setImageDrawable(entry.icon);
            holder.label.setText(entry.label);
            holder.state.setVisibility(entry.stopped ? View.VISIBLE : View.GONE);
            // Two decimals with a literal percent sign; for example, 7.5 is shown as "7.50%".
            holder.percent.setText(String.format("%.2f%%", entry.percent));
            // The progress view gets a fraction, so 7.5 percent becomes 0.075.
            holder.progress.setProgress(entry.percent/100);
            return convertView;
        }
    }

    /**
     * Passes the row's fields as extras to `PowerUsageDetail`, with power formatted the same way
     * as in the list.
     */
    private void openDetail(UsageEntry entry) {
        Intent detail = new Intent();
        detail.setClass(this, PowerUsageDetail.class);
        detail.putExtra("pkg_name", entry.packageName);
        detail.putExtra("is_system", entry.isSystem);
        detail.putExtra("app_label", entry.label);
        detail.putExtra("app_uid", entry.uid);
        detail.putExtra("app_stopped", entry.stopped);
        detail.putExtra("app_version", entry.version);
        detail.putExtra("cpu_usage", entry.cpuTimeText);
        detail.putExtra("power_usage", String.format("%.2f%%", entry.percent));
        startActivity(detail);
    }

    /**
     * Takes a duration in whole seconds and picks one of three formats. At one hour or more, all
     * three parts go into `cpu_usage_time`; for example, 3725 gives 1, 2 and 5. From 60 seconds to
     * under an hour, the same string is built with hours 0 and cut from the first occurrence of
     * the minutes number onward; for example, 125 keeps the text from "2". Under 60 seconds, only
     * the seconds go into `cooling_title`.
     */
    private String formatDuration(long duration) {
        int hours, minutes, seconds;
        if (duration >= 3600) {
            hours = (int) (duration / 3600);
            minutes = (int) (duration % 3600 / 60);
            seconds = (int) (duration % 60);
        } else {
            minutes = (int) (duration / 60);
            seconds = (int) (duration % 60);
            hours = 0;
        }
        if (hours > 0) {
            return getString(R.string.cpu_usage_time, Integer.toString(hours),
                    Integer.toString(minutes), Integer.toString(seconds));
        } else if (minutes > 0) {
            String string = getString(R.string.cpu_usage_time, Integer.toString(hours),
                    Integer.toString(minutes), Integer.toString(seconds));
            String temp = Integer.toString(minutes);
            String display = string.substring(string.indexOf(temp));
            return display;
        } else {
            return getString(R.string.cooling_title, Integer.toString(seconds));
        }
    }
}

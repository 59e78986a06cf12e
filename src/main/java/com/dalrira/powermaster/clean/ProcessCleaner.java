package com.dalrira.powermaster.clean;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.data.prefs.CleanListPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProcessCleaner {

    private static final long ONE_HOUR = 60 * 60 * 1000L;

    /**
     * -1 means not yet checked, 1 means FORCE_STOP_PACKAGES is granted, 0 means it is not. The
     * check runs once per process and is then reused. The field is volatile so a value stored on
     * one thread is seen by others; a race only repeats the same check.
     */
    private static volatile int sPermissionState = -1;

    public static class CleanableApp {
        public Drawable icon;
        public String label;
        public String packageName;
    }

    /**
     * True when the force-stop permission is held. It also fills the cached permission state as
     * a side effect.
     */
    public static boolean hasForceStopPermission(Context context) {
        if (sPermissionState == -1) {
            sPermissionState = context.checkCallingOrSelfPermission("android.permission.FORCE_STOP_PACKAGES")
                    == PackageManager.PERMISSION_GRANTED ? 1 : 0;
        }
        return sPermissionState == 1;
    }

    /**
     * Returns the change in available memory in bytes across the clean. Other activity in the
     * meantime can make it zero or negative.
     */
    public static long cleanMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final long beforeMemory = getAvailMemoryInfo(am);

        if (sPermissionState == -1) {
            sPermissionState = context.checkCallingOrSelfPermission("android.permission.FORCE_STOP_PACKAGES")
                    == PackageManager.PERMISSION_GRANTED ? 1 : 0;
        }

        if (Constants.DBG) {
            Log.i(Constants.TAG, "Has system signature ? " + (sPermissionState == 1));
        }

        // Without the force-stop permission, from Lollipop on, candidates come from usage stats.
        // Otherwise, including unprivileged pre-Lollipop devices, the recent-task list is walked.
        if (sPermissionState != 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            killBackgroundProcesses(am, context);
        } else {
            cleanMemory(am, context);
        }

        long afterMemory = getAvailMemoryInfo(am);

        return afterMemory - beforeMemory;
    }

    @SuppressWarnings("deprecation")
    private static void cleanMemory(ActivityManager am, Context context) {
        // At most 100 recent tasks are examined.
        List<ActivityManager.RecentTaskInfo> recentTaskInfos = am.getRecentTasks(100, 15);
        HashSet<String> whiteList = getOsWhiteList(context);
        Set<String> appWhiteList = CleanListPreferences.getWhiteList(context);

        int size = recentTaskInfos.size();
        if (Constants.DBG) Log.i(Constants.TAG, "Recent task size is " + size);

        ActivityManager.RecentTaskInfo taskInfo;
        String currentPkgName;
        String myPkgName = context.getPackageName();
        // The top package is resolved before the loop and excluded, so the app the user is looking
        // at survives the clean.
        String topPkgName = getTopPackageName(context);
        List<String> homes = getHomes(context);
        List<String> inputMethodPkgs = getInputMethodPkgs(context);
        String[] cleanWhiteList = context.getResources().getStringArray(R.array.clean_white_list);

        // When this screen-locker package is on top, the keyguard activity is started and the
        // locker stays protected as the top package.
        if("cn.falconnect.screenlocker".equals(topPkgName)){
            PowerMasterUtils.showKeyguardActivity(context, 2);
        }else {
            // When this app itself is on top, the app beneath it is protected instead, since our
            // own package is excluded separately. An empty second name matches no package.
            if (myPkgName.equals(topPkgName)) {
                topPkgName = getSecondPackageName(context);
            }
        }

        PackageManager pManager = context.getPackageManager();

        for (int i = 0; i < size; i++) {
            taskInfo = recentTaskInfos.get(i);
            if(taskInfo.baseIntent == null) {
                continue;
            }
            ComponentName componentName = taskInfo.baseIntent.getComponent();
            if(componentName == null) {
                continue;
            }
            currentPkgName = componentName.getPackageName();
            // A package is stopped only when its task id is not positive and it is on none of the
            // exclusion lists: self, top, input methods, OS white list, launchers, system
            // packages, the bundled white list and the cloud white list, which may be
            // null.
            if (taskInfo.id <= 0 && !myPkgName.equals(currentPkgName) && !topPkgName.equals(currentPkgName)
                    && !inputMethodPkgs.contains(currentPkgName)
                    && !whiteList.contains(currentPkgName) && !homes.contains(currentPkgName)
                    && !isSystemPackage(pManager, currentPkgName)
                    && !isInWhiteList(cleanWhiteList, currentPkgName)
                    && !(appWhiteList !=null && appWhiteList.contains(currentPkgName))) {

                // Force-stop needs the permission; without it only background processes are
                // killed.
                if (sPermissionState == 1) {
                    am.forceStopPackage(currentPkgName);
                } else {
                    am.killBackgroundProcesses(currentPkgName);
                }
            }
        }
    }

    /**
     * Merges package names from two config provider tables. A missing provider gives a null cursor
     * and is skipped. Any exception stops the merge and returns whatever was collected, possibly
     * an empty set.
     */
    private static HashSet<String> getOsWhiteList(Context context) {
        HashSet<String> filteList = new HashSet<String>();
        try {
            Uri usb = Uri.parse("content://com.dalrira.android.config/oneKeyClean");
            Cursor cursor = context.getContentResolver().query(usb, new String[] { "c_pkg_name","c_value" }, null, null, null);
            if (null != cursor) {
                try {
                    if (Constants.DBG) Log.i(Constants.TAG, "White list count is " + cursor.getCount());
                    while (cursor.moveToNext()) {
                        filteList.add(cursor.getString(cursor.getColumnIndex("c_pkg_name")));
                    }
                } finally {
                    cursor.close();
                }
            }

            Uri cleanWhiteList = Uri.parse("content://com.dalrira.android.config/cleanWhitelist");
            Cursor whiteListCursor = context.getContentResolver().query(cleanWhiteList, null, null, null, null);
            if (null != whiteListCursor) {
                if (Constants.DBG) Log.i(Constants.TAG, "White list count is " + whiteListCursor.getCount());
                try {
                    while (whiteListCursor.moveToNext()) {
                        filteList.add(whiteListCursor.getString(whiteListCursor.getColumnIndex("c_pkg_name")));
                    }
                } finally {
                    whiteListCursor.close();
                }
            }
            if(Constants.DBG) {
                for (String pkgName : filteList) {
                    Log.i(Constants.TAG, "Package in white list:" + pkgName);
                }
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
        return filteList;
    }

    /**
     * Packages of every installed input method, so paths that check this list leave the keyboard
     * running.
     */
    private static List<String> getInputMethodPkgs(Context context) {
        List<String> pkgList = new ArrayList<>();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            List<InputMethodInfo> inputMethodInfoList = imm.getInputMethodList();
            if(inputMethodInfoList != null) {
                String pkgName;
                for(InputMethodInfo inputMethodInfo : inputMethodInfoList) {
                    pkgName = getInputMethodStr(inputMethodInfo.getId());
                    if(pkgName != null) {
                        pkgList.add(pkgName);
                    }
                }
            }
        }
        return pkgList;
    }

    /**
     * Input method ids have the form package/class: "com.example.ime/.ImeService" gives
     * "com.example.ime". Null input or an id with no slash gives null.
     */
    private static String getInputMethodStr(String inputId) {
        String pkg = null;
        if(inputId != null) {
            int pos = inputId.indexOf("/");
            if(pos > -1 && pos <= inputId.length() -1) {
                pkg = inputId.substring(0, pos);
            }
        }
        return pkg;
    }

    private static String getTopPackageName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo topTask = taskInfos.get(0);
        return topTask.topActivity.getPackageName();
    }

    /**
     * Returns the package of the second running task, or "" when there is none, so callers can
     * call equals on it without a null check.
     */
    private static String getSecondPackageName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(2);
        String secondPkgName = "";
        if (runningTasks != null && runningTasks.size() > 1) {
            ComponentName cn = runningTasks.get(1).topActivity;
            if (cn != null) {
                secondPkgName = cn.getPackageName();
            }
        }
        return secondPkgName;
    }

    private static long getAvailMemoryInfo(ActivityManager am) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * With the permission, running processes are listed; without it, usage stats or the process
     * library are used. Both paths return null rather than an empty list when nothing qualifies.
     */
    public static List<CleanableApp> getCleanableApps(Context context) {
        if (sPermissionState == -1) {
            sPermissionState = context.checkCallingOrSelfPermission("android.permission.FORCE_STOP_PACKAGES")
                    == PackageManager.PERMISSION_GRANTED ? 1 : 0;
        }

        if (sPermissionState == 1) {
            return getAppListHasSystemSignature(context);
        } else {
            return getAppListNoSystemSignature(context);
        }
    }

    private static List<CleanableApp> getAppListHasSystemSignature(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();

        // No process info means nothing to show, so callers must handle null.
        if (runningApps == null || runningApps.size() == 0) {
            return null;
        }

        PackageManager pManager = context.getPackageManager();
        List<String> homes = getHomes(context);
        // 后台运行的，不是system app或者白名单的应用包名集合
        HashSet<String> pkgSet = new HashSet<>();
        String[] cleanWhiteList = context.getResources().getStringArray(R.array.clean_white_list);
        HashSet<String> whiteList = getOsWhiteList(context);
        Set<String> appWhiteList = CleanListPreferences.getWhiteList(context);
        String myPkgName = context.getPackageName();
        List<String> inputMethodPkgs = getInputMethodPkgs(context);
        String secondPkgName = getSecondPackageName(context);
        // 决定不应该显示的包名集合
        HashSet<String> hiddenPkgSet = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo appProcess :runningApps) {
            // Uids below Process.FIRST_APPLICATION_UID belong to system processes and are skipped.
            if (appProcess.uid >= Process.FIRST_APPLICATION_UID) {
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "Process name  is " + appProcess.processName
                            + ",pid is " + appProcess.pid + ",uid is " + appProcess.uid
                            + "==" + appProcess.importance);
                }

                String[] pkgList = appProcess.pkgList;
                if (pkgList != null) {
                    for(String pkgName : pkgList) {
                        // importance = 100 ，前台运行的 Activity
                        // importance = 200 ，可见的
                        // importance = 130 ，ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                        if (appProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            // 正在运行的UI
                            hiddenPkgSet.add(pkgName);
                        } else {
                            // A package can reach pkgSet from a background process before a later
                            // process marks it foreground. The removeAll below takes it out again,
                            // so the loop order does not matter.
                            if (hiddenPkgSet.contains(pkgName) || myPkgName.equals(pkgName)
                                    || secondPkgName.equals(pkgName) || homes.contains(pkgName)
                                    || inputMethodPkgs.contains(pkgName) || whiteList.contains(pkgName)
                                    || isInWhiteList(cleanWhiteList, pkgName)
                                    || isSystemPackage(pManager, pkgName)
                                    || (appWhiteList !=null && appWhiteList.contains(pkgName))) {
                                continue;
                            }
                            // 启动的其他activity
                            pkgSet.add(pkgName);
                            if(Constants.DBG) Log.i(Constants.TAG, "Running package name is " + pkgName);
                        }
                    }
                }
            }
        }

        if(hiddenPkgSet.size() > 0) {
            // 已经在前台运行的包去除掉，只保留真正在后台运行的
            pkgSet.removeAll(hiddenPkgSet);
        }

        return generateAppInfoList(pManager, pkgSet);
    }

    /**
     * Returns null, not an empty list, when the set is empty. Packages uninstalled since they were
     * collected raise NameNotFoundException and are skipped.
     */
    private static List<CleanableApp> generateAppInfoList(PackageManager pManager, HashSet<String> pkgSet) {
        List<CleanableApp> processes = null;
        if (pkgSet.size() > 0) {
            processes = new ArrayList<>();
            CleanableApp appInfo;
            for (String pkgName : pkgSet) {
                try {
                    PackageInfo pInfo = pManager.getPackageInfo(pkgName, 0);
                    appInfo = new CleanableApp();
                    appInfo.packageName = pInfo.packageName;
                    appInfo.label = pInfo.applicationInfo.loadLabel(pManager).toString();
                    appInfo.icon = pInfo.applicationInfo.loadIcon(pManager);
                    processes.add(appInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(Constants.TAG, e.toString());
                }
            }
        }
        return processes;
    }

    private static List<CleanableApp> getAppListNoSystemSignature(Context context) {
        String[] cleanWhiteList = context.getResources().getStringArray(R.array.clean_white_list);
        PackageManager pManager = context.getPackageManager();
        // 后台运行的，不是system app或者白名单的应用包名集合
        HashSet<String> pkgSet = new HashSet<>();

        List<String> homes = getHomes(context);
        String myPkgName = context.getPackageName();

        // From Lollipop MR1 on, candidates are packages with usage-stats entries between one hour
        // ago and now. Without PACKAGE_USAGE_STATS the method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (context.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS") != PackageManager.PERMISSION_GRANTED) {
                Log.i(Constants.TAG, "Do not has usage permission, just return.");
                return null;
            }
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Daily buckets that overlap the last hour are returned, so one entry may cover more
            // than that hour.
            List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - ONE_HOUR, time);
            if (stats != null) {
                for (UsageStats usageStats : stats) {
                    String currentPkgName = usageStats.getPackageName();
                    if (currentPkgName.equals(myPkgName) || homes.contains(currentPkgName)
                            || isSystemPackage(pManager, currentPkgName)
                            || isInWhiteList(cleanWhiteList, currentPkgName)) {
                        continue;
                    }
                    pkgSet.add(currentPkgName);
                }
            }
        } else {
            // Older releases list processes through the bundled process library. Entries whose uid
            // is below FIRST_APPLICATION_UID are skipped.
            List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
            if (processes != null) {

                for (AndroidAppProcess p : processes) {
                    String pkgName = p.getPackageName();
                    if ((p.uid >= Process.FIRST_APPLICATION_UID)
                            && !pkgName.equals(myPkgName) && !homes.contains(pkgName)
                            && !isSystemPackage(pManager, pkgName)
                            && !isInWhiteList(cleanWhiteList, pkgName)) {
                        pkgSet.add(pkgName);
                    }
                }
            }
        }

        return generateAppInfoList(pManager, pkgSet);
    }

    /**
     * Uses the cached permission state without filling it. If no other method has checked yet, the
     * state is -1 and the background kill is used.
     */
    public static void killPackage(ActivityManager am, String pkgName) {
        if (sPermissionState == 1) {
            am.forceStopPackage(pkgName);
        } else {
            am.killBackgroundProcesses(pkgName);
        }
    }

    /**
     * Every activity that resolves the home intent counts, not only the default launcher, so all
     * installed launchers are protected.
     */
    private static List<String> getHomes(Context context) {
        List<String> names = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            names.add(resolveInfo.activityInfo.packageName);
        }
        return names;
    }

    /**
     * Non-privileged clean that kills each candidate with killBackgroundProcesses. On Lollipop MR1
     * and later it does nothing when usage access is missing.
     */
    private static void killBackgroundProcesses(ActivityManager am, Context context) {
        String[] cleanWhiteList = context.getResources().getStringArray(R.array.clean_white_list);
        PackageManager pManager = context.getPackageManager();
        List<String> homes = getHomes(context);
        String myPkgName = context.getPackageName();
        List<String> inputMethodPkgs = getInputMethodPkgs(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (context.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS") != PackageManager.PERMISSION_GRANTED) {
                Log.i(Constants.TAG, "Do not has usage permission, just return.");
                return;
            }
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - ONE_HOUR, time);
            if (stats != null) {
                for (UsageStats usageStats : stats) {
                    String currentPkgName = usageStats.getPackageName();
                    if (currentPkgName.equals(myPkgName) || homes.contains(currentPkgName)
                            || isInWhiteList(cleanWhiteList, currentPkgName)
                            || inputMethodPkgs.contains(currentPkgName)
                            || isSystemPackage(pManager, currentPkgName)) {
                        continue;
                    }

                    am.killBackgroundProcesses(currentPkgName);
                }
            }
        } else {
            List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
            if (processes != null) {
                for (AndroidAppProcess p : processes) {
                    String pkgName = p.getPackageName();
                    if ((p.uid >= Process.FIRST_APPLICATION_UID)
                            && !myPkgName.equals(pkgName) && !homes.contains(pkgName)
                            && !inputMethodPkgs.contains(pkgName)
                            && !isInWhiteList(cleanWhiteList, pkgName)
                            && !isSystemPackage(pManager, pkgName)) {
                        if (Constants.DBG) Log.i(Constants.TAG, "pkgName is " + pkgName);
                        am.killBackgroundProcesses(pkgName);
                    }
                }
            }
        }
    }

    // 如果是系统应用，忽略
    private static boolean isSystemPackage(PackageManager pManager, String pkgName) {
        // Updated system apps count as system. A package that cannot be found is reported as not
        // system.
        boolean rs = false;
        try {
            PackageInfo pInfo = pManager.getPackageInfo(pkgName, 0);
            rs = (pInfo.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Constants.TAG, e.toString());
        }
        return rs;
    }

    // 是否在白名单
    private static boolean isInWhiteList(String[] cleanWhiteList, String pkgName) {
        // Exact, case-sensitive match; a null array matches nothing.
        boolean rs = false;

        if (cleanWhiteList != null) {
            for (String s : cleanWhiteList) {
                if (s.equals(pkgName)) {
                    return true;
                }
            }
        }

        return rs;
    }
}

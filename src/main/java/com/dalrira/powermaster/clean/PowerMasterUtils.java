/*
 * Static helpers shared across the app: reading vendor system properties by reflection, checking
 * battery, network, keyguard and top-task state, formatting dates and styled text, and choosing
 * the lock-screen skin. Most decisions read the UserSettings and ConfigPreferences singletons,
 * with the user's own choices checked before configured values. The class also holds process-wide
 * static state that is never persisted: session flags, a mode, skin values, a cached provisioned
 * flag, a mark timestamp and a typeface cache. Calling setActive(false) clears the requested and
 * completed flags, so those flags only stay set while the session is active.
 */
package com.dalrira.powermaster.clean;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.dalrira.lib.noviceprotection.Novice;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.scene.SkinItem;
import com.dalrira.powermaster.services.BusinessManagerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class PowerMasterUtils {
    /**
     * Session lifecycle flags shared across threads; requested and completed only go back to false
     * through setActive(false).
     */
    private static volatile boolean active, requested, completed;
    private static volatile int mode;
    /**
     * Caches Settings.Global.DEVICE_PROVISIONED once it reads 1; any other value makes
     * isDeviceProvisioned query again on the next call.
     */
    private static int deviceProvisioned;
    private static int skinState;

    /**
     * Full activity class names compared against the class names of the top two tasks in
     * isAlarmOnTop.
     */
    private static final String alarmAlertYulong = "yulong.xtime.ui.alarmclock.AlarmAlert";
    private static final String alarmAlertQiku = "qiku.xtime.ui.alarmclock.AlarmAlert";
    /**
     * Prefix matched against the first line of the USB power-supply type file in
     * isUsbHvdcpCharger.
     */
    private static final String usbHvdcpType = "USB_HVDCP";

    /**
     * Timestamp in SystemClock.elapsedRealtime milliseconds; it stays 0 until markElapsedTime
     * runs, so isElapsedSinceMark is true whenever uptime exceeds the threshold.
     */
    private static long lastMarkTime = 0;
    private static final int elapsedThresholdMs = 1000;
    private static final String lockAfterTimeoutKey = "lock_screen_lock_after_timeout";
    /**
     * SharedPreferences file name and key used only by saveAdvId and getAdvId.
     */
    private static final String advRecordPrefs = "adv_record";
    private static final String advIdKey = "advId";

    private PowerMasterUtils() { }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection; the class object is passed
     * as the receiver because the method is static. Returns null when the class or method can't be
     * reached.
     */
    public static String getChannelNumber() {
        String channel = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            channel = (String) getMethod.invoke(clazz, "ro.vendor.channel.number");
        } catch (Exception e) { }

        return channel;
    }

    /**
     * An unset or non-numeric property makes parseInt throw, which is swallowed and leaves flag at
     * 0, so only the values 1 and 2 give true.
     */
    public static boolean isDefaultMode() {
        int flag = 0;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            String defaultMode = (String) getMethod.invoke(clazz, "persist.qiku.defaultmode");
            flag = Integer.parseInt(defaultMode);
        } catch (Exception e) {
        }
        return flag == 1 || flag == 2;
    }

    /**
     * Same reflective read as isDefaultMode, but only the value 1 enables the dialog; parse
     * failures give false.
     */
    public static boolean isExpressDialogEnabled() {
        int isExpressEnable = 0;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            String value = (String) getMethod.invoke(clazz, "persist.qiku.express.dialog");
            isExpressEnable = Integer.parseInt(value);
        } catch (Exception e) { }

        return isExpressEnable == 1;
    }

    public static String getOperatorsIsAbroad() {
        // The "0" default survives only when reflection throws; a successful call replaces it with
        // whatever the property holds.
        String isAbroad = "0";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            isAbroad = (String) getMethod.invoke(clazz, "persist.qiku.operators.isabroad");
        } catch (Exception e) { }

        return isAbroad;
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky broadcast
     * without registering anything. A missing EXTRA_PLUGGED gives -1, so the result is false; AC,
     * USB and wireless sources all count as charging.
     */
    public static boolean isCharging(Context context) {
        boolean isCharging = false;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = context.registerReceiver(null, filter);
        if (intent != null) {
            int state = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            isCharging = state == BatteryManager.BATTERY_PLUGGED_AC
                    || state == BatteryManager.BATTERY_PLUGGED_USB
                    || state == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        return isCharging;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no default network, so the method returns false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Passes -1 so that startBusinessService adds no extra.
     */
    public static void startBusinessAction(Context context, String action) {
        startBusinessService(context, action, -1);
    }

    /**
     * Builds an explicit intent for BusinessManagerService carrying the given action. The
     * "setting_extra" value is attached only when extra is zero or more, so 0 is still delivered.
     */
    public static void startBusinessService(Context context, String action, int extra) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        if (extra >= 0) {
            intent.putExtra("setting_extra", extra);
        }
        intent.setClass(context, BusinessManagerService.class);
        context.startService(intent);
    }

    public static void showKeyguardActivity(Context context, int status) {
        Intent intent = new Intent(context, KeyguardActivity.class);
        intent.putExtra("showStatus", status);
        // NEW_TASK lets this start from a non-activity context; SINGLE_TOP reuses a
        // KeyguardActivity already on top, which then receives the new status through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Chinese locales use the localized pattern from the date_format resource. Other locales build
     * "weekday, month day, year" from Formatter conversions: abbreviated weekday, abbreviated
     * month, unpadded day and four-digit year. Those conversions use the default locale, not the
     * resource locale.
     */
    public static String formatFullDate(Resources res) {
        String date;
        String language = res.getConfiguration().locale.getLanguage();
        if (language.startsWith("zh")) {
            date = new SimpleDateFormat(res.getString(R.string.date_format),
                    res.getConfiguration().locale)
                    .format(new Date());
        } else {
            final Date now = new Date();
            date = String.format("%s, %s %s, %s",
                    String.format("%ta", now),
                    String.format("%tb", now),
                    String.format("%te", now),
                    String.format("%tY", now));
        }
        return date;
    }

    public static String formatShortDate(Resources res) {
        String date;
        String language = res.getConfiguration().locale.getLanguage();
        if (language.startsWith("zh")) {
            // Removes the " E" weekday token and shortens a four-digit year; for example, a
            // pattern "yyyy-MM-dd E" would become "yy-MM-dd".
            String format = res.getString(R.string.date_format).replace(" E", "");
            if (format.contains("yyyy")) {
                format = format.replace("yyyy", "yy");
            }
            date = new SimpleDateFormat(format, res.getConfiguration().locale)
                    .format(new Date());
        } else {
            final Date now = new Date();
            date = String.format("%s %s, %s",
                    String.format("%tb", now),
                    String.format("%te", now),
                    String.format("%tY", now));
        }
        return date;
    }

    public static String formatWeekday(Resources res) {
        String weekday;
        String language = res.getConfiguration().locale.getLanguage();
        if (language.startsWith("zh")) {
            // The leading space in the pattern stays in the returned weekday text.
            weekday = new SimpleDateFormat(" E",
                    res.getConfiguration().locale).format(new Date());
        } else {
            weekday = String.format("%tA", new Date());
        }
        return weekday;
    }

    /**
     * True only for a connected active network whose type is TYPE_WIFI; mobile or other active
     * networks give false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isDeviceProvisioned(Context context) {
        // Once 1 has been cached, the settings lookup is skipped and true is returned directly.
        if (deviceProvisioned != 1) {
            try {
                deviceProvisioned = Settings.Global
                        .getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(Constants.TAG, e.toString());
            }
            if (Constants.DBG) {
                Log.i(Constants.TAG, "Device provisioned: " + deviceProvisioned);
            }
            return (deviceProvisioned == 1);
        }

        return true;
    }

    /**
     * A user setting other than -1 decides alone, so 0 means off and any other value means on.
     * Only when the user never chose does the configured switch apply, and -1 or 0 there mean off.
     */
    public static boolean isFeatureEnabled(Context context) {
        boolean isEnabled;
        int userSetting = UserSettings.getInstance(context).getUserSetting();
        if (userSetting != -1) {
            isEnabled = userSetting != 0;
        } else {
            int featureSetting = ConfigPreferences.getInstance(context).getSwitchValue();
            isEnabled = (featureSetting != -1) && (featureSetting != 0);
        }

        return isEnabled;
    }

    public static boolean isMeProduct() {
        boolean isMe = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            String productType = (String) getMethod.invoke(clazz, "ro.qiku.product.type");
            // Requires an exact, case-sensitive match; a null property value from a failed read
            // gives false.
            isMe = "ME".equals(productType);
        } catch (Exception e) { }

        return isMe;
    }

    private static boolean isTrialOverdue(Context context) {
        return UserSettings.getInstance(context).isOverDue();
    }

    /**
     * True when the clock reads earlier than the stored display time, or when more than
     * intervalTime hours have passed since it. For example, an interval of 24 gives a limit of
     * 86,400,000 ms.
     */
    public static boolean isDisplayTimeExpired(Context context) {
        long now = System.currentTimeMillis();
        long displayTime = UserSettings.getInstance(context).getDisplayTime();
        int intervalTime = ConfigPreferences.getInstance(context).getIntervalTime();

        return now < displayTime || now - displayTime > intervalTime * 60 * 60 * 1000;
    }

    /**
     * Passes when the wifi-only config is off, or when it is on and wifi is the connected active
     * network.
     */
    public static boolean isWifiOnlyAllowed(Context context) {
        return !ConfigPreferences.getInstance(context).getWifiOnly()
                || isWifiConnected(context);
    }

    public static void setUserSettingOn(Context context) {
        UserSettings.getInstance(context).setUserSetting(1);
    }

    public static void resetInductionShowTime(Context context) {
        UserSettings.getInstance(context).setInductionShowTime(0L);
    }

    public static boolean isInductionControlOn(Context context) {
        return ConfigPreferences.getInstance(context).getInductionControl();
    }

    /**
     * Reports only whether the keyguard is showing; it may be a swipe lock without security,
     * unlike isKeyguardSecured.
     */
    public static boolean isKeyguardLocked2(Context context) {
        KeyguardManager keyguard =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard.isKeyguardLocked();
    }

    /**
     * Compares the class name of the top task's top activity with KeyguardActivity;
     * getTopClassName returns "" when there are no tasks, which never matches.
     */
    public static boolean isKeyguardActivityOnTop(Context context) {
        String topActivity = getTopClassName(context);
        return KeyguardActivity.class.getName().equals(topActivity);
    }

    public static String getTopPackageName(Context context) {
        String  topId = "";
        ActivityManager activityManager =
                (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks is deprecated and restricted on newer Android releases, so the list may
        // contain only this app's own tasks.
        List <ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ActivityManager.RunningTaskInfo task = tasks.get(0);
            topId = task.topActivity.getPackageName();
        }

        return topId;
    }

    /**
     * Returns "" rather than null when no task is reported, so callers such as isAlarmOnTop can
     * call equals on the result directly.
     */
    public static String getTopClassName(Context context) {
        String topName = "";
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List <ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ActivityManager.RunningTaskInfo task = tasks.get(0);
            ComponentName top = task.topActivity;
            if (Constants.DBG)
                Log.i(Constants.TAG, "Top is " + top.getClassName()
                        + "==" + top.getPackageName());
            topName = top.getClassName();
        }

        return topName;
    }

    /**
     * Returns null when no running task is reported; callers must check before use.
     */
    public static ComponentName getTopComponent(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List <ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ActivityManager.RunningTaskInfo task = tasks.get(0);
            return task.topActivity;
        }

        return null;
    }

    public static boolean isKeyguardSecured(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Both conditions are needed: a secure lock that is currently dismissed gives false.
        return keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure();
    }

    /**
     * Existence is all that is checked; the GET_ACTIVITIES flag only makes the returned info
     * larger. An unknown package logs the error and gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Constants.TAG, e.toString());
        }

        return false;
    }

    public static void deleteApkFile(Context context) {
        String sFilePath = UpgradePrefs.getInstance(context).getApkPath();
        if (sFilePath != null) {
            // Strip the 7-character URI scheme prefix
            sFilePath = sFilePath.substring(7);
            File file = new File(sFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Uses the reflective SystemProperties.getInt with a default of 0, so both an unset property
     * and a reflection failure give 0.
     */
    public static int getUnlockPattern() {
        int pattern = 0;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("getInt", String.class, int.class);
            pattern = (int) getMethod.invoke(clazz, "ro.powermaster.unlock.pattern", 0);
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
            pattern = 0;
        }

        return pattern;
    }

    /**
     * Formats the remain_time_summary string with the hour and minute, then applies the small text
     * appearance to the text around the numbers, leaving the digits in the larger base style.
     */
    public static SpannableString buildRemainTimeSpan(Context context,
                                                      int hour, int minute,
                                                      boolean isFormatReversed) {
        String strHour = String.valueOf(hour);
        String strMin = String.valueOf(minute);
        String formatStr = context.getString(R.string.remain_time_summary, strHour, strMin);

        SpannableString sp = new SpannableString(formatStr);
        // The reversed layout assumes the formatted text ends with the minute digits. It styles
        // the text before the hour and the text between the hour and those trailing digits.
        if (isFormatReversed) {
            int firstIndex = formatStr.indexOf(strHour);
            sp.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_Small), 0, firstIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_Small), firstIndex + strHour.length(), formatStr.length() - strMin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int firstIndex = formatStr.indexOf(strHour);
            // The minute search starts at an offset equal to the hour's length, not after the
            // hour's position. For "3 hours 25 minutes", hour "3" is at 0 and "25" is found at 8,
            // so " hours " (1 to 8) and " minutes" (10 to end) become small.
            int lastIndex = formatStr.indexOf(strMin, strHour.length());
            // Skips the middle span when nothing separates the hour and minute digits, since the
            // span would be empty.
            if (firstIndex + strHour.length() < lastIndex) {
                sp.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_Small), firstIndex + strHour.length(), lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sp.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_Small), lastIndex + strMin.length(), formatStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sp;
    }

    /**
     * Styles everything from the first '%' to the end. A string without '%' gives -1 as the start,
     * which setSpan rejects with an exception.
     */
    public static SpannableString buildPercentSpan(Context context, String percentStr) {
        int firstIndex = percentStr.indexOf("%");
        SpannableString sp = new SpannableString(percentStr);
        sp.setSpan(new TextAppearanceSpan(context, R.style.BatteryTextAppearance_Small), firstIndex, percentStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sp;
    }

    public static SpannableString buildBatteryPercentSpan(Context context, String percentStr,
                                                          boolean isWhiteBackground) {
        int firstIndex = percentStr.indexOf("%");
        SpannableString sp = new SpannableString(percentStr);
        // The caller's background choice picks the white or black small battery style; the span
        // covers '%' through the end, as in buildPercentSpan.
        int styleId = isWhiteBackground ? R.style.BatteryTextAppearance_SmallWhite :
                R.style.BatteryTextAppearance_SmallBlack;
        sp.setSpan(new TextAppearanceSpan(context, styleId), firstIndex, percentStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sp;
    }

    public static void requestOverlayPermission(Context context) {
        // Opens the overlay permission screen only on API 23 to 25 and only when drawing over
        // other apps is not yet granted; on O and later nothing is requested.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O &&
                !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            // The package URI makes the settings screen open on this app's own entry; NEW_TASK is
            // needed because the context may not be an activity.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void saveAdvId(Context context, String advId) {
        // apply() writes asynchronously, so a read right after returns the in-memory value even
        // before it reaches disk.
        context.getSharedPreferences(advRecordPrefs, Context.MODE_PRIVATE)
                .edit().putString(advIdKey, advId).apply();
    }

    public static String getAdvId(Context context) {
        return context.getSharedPreferences(advRecordPrefs, Context.MODE_PRIVATE)
                .getString(advIdKey, "");
    }

    /**
     * Hashes the device id with MD5 and renders the 16 digest bytes as 32 lowercase hex
     * characters. Returns "" when there is no id or hashing fails.
     */
    public static String getMd5DeviceId(Context context) {
        String id = getDeviceId(context);
        if (TextUtils.isEmpty(id)) {
            return "";
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(id.getBytes());
            byte[] bt = md5.digest();
            StringBuilder builder = new StringBuilder("");
            for (byte b : bt) {
                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255; for example,
                // byte -1 becomes 255, giving "ff".
                int i = b;
                if (i < 0) {
                    i += 256;
                }
                // Pads single hex digits; byte 10 becomes "0a", so every byte adds exactly two
                // characters.
                if (i < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(i));
            }
            id = builder.toString();
        } catch (Exception e) {
            id = "";
            e.printStackTrace();
        }

        return id;
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        String id = null;

        // On Lollipop and later the method returns null without READ_PHONE_STATE, before touching
        // TelephonyManager.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            boolean hasPermission = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                Log.e(Constants.TAG, "Has no permission to read phone state");
                return null;
            }
        }

        TelephonyManager phoneManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            try {
                Method mMethod;
                // Both telephony calls go through reflection. Older releases use getDeviceId(),
                // newer ones use getImei(int) for slot 0. A missing method or any invoke failure
                // is logged and leaves id null.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mMethod = phoneManager.getClass().getMethod("getDeviceId");
                    id = (String) mMethod.invoke(phoneManager);
                } else {
                    mMethod = phoneManager.getClass().getMethod("getImei", int.class);
                    id = (String) mMethod.invoke(phoneManager, 0);
                }
            } catch (Exception e) {
                Log.e(Constants.TAG, "Exception is" + e.toString());
            }
        }

        return id;
    }

    public static void markElapsedTime() {
        lastMarkTime = SystemClock.elapsedRealtime();
    }

    /**
     * True only when strictly more than 1000 ms of elapsed realtime have passed since the last
     * mark; elapsedRealtime keeps counting during deep sleep.
     */
    public static boolean isElapsedSinceMark() {
        return SystemClock.elapsedRealtime() - lastMarkTime > elapsedThresholdMs;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isOn = false;
        // isInteractive replaces isScreenOn from API 20 onward; both report whether the device is
        // ready for user interaction.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            isOn = powerManager.isInteractive();
        } else {
            isOn = powerManager.isScreenOn();
        }
        return isOn;
    }

    /**
     * Loads the font through the shared cache; if loading fails the view keeps its current
     * typeface.
     */
    public static void setLightTypeface(TextView textView, Context context) {
        Typeface light = PowerMasterUtils.loadTypeface("font/DINPro-Light.otf", context);
        if (light != null) {
            textView.setTypeface(light);
        }
    }

    public static void setMediumTypeface(TextView textView, Context context) {
        Typeface mediummm = PowerMasterUtils.loadTypeface("font/DINPro-Medium.otf", context);
        if (mediummm != null) {
            textView.setTypeface(mediummm);
        }
    }

    /**
     * Reads the first line of the USB power-supply type file from sysfs. Returns true only when
     * that line starts with the HVDCP prefix; a missing, empty or unreadable file gives false.
     */
    public static boolean isUsbHvdcpCharger() {
        boolean isHvdcp = false;
        File type = new File("/sys/class/power_supply/usb/type");
        if (type.exists() && type.isFile()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(type));
                String charge_type = br.readLine();
                if (Constants.DBG)
                    Log.e(Constants.TAG, "Type is " + charge_type);
                if (TextUtils.isEmpty(charge_type)) {
                    // Returning here still runs the finally block, so the reader is closed on this
                    // path too.
                    return false;
                }
                isHvdcp = charge_type.startsWith(usbHvdcpType);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isHvdcp;
    }

    /**
     * Reads one integer line from the battery meter's current file. Returns 0 when the file is
     * missing, empty, unreadable or not a plain integer; the unit is whatever the driver writes.
     */
    public static int getChargeCurrent() {
        int current = 0;
        File type = new File("/sys/devices/platform/battery_meter/FG_Current");
        if (type.exists() && type.isFile()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(type));
                String charge_current = br.readLine();
                if (Constants.DBG)
                    Log.d(Constants.TAG, "Charge current is " + charge_current);
                if (!TextUtils.isEmpty(charge_current)) {
                    try {
                        current = Integer.parseInt(charge_current);
                    } catch (NumberFormatException e) {
                        if (Constants.DBG) {
                            Log.e(Constants.TAG, e.getMessage());
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return current;
    }

    /**
     * getRealMetrics reports the full display size, including areas taken by system bars;
     * getDefaultSkin compares its height against 800 pixels.
     */
    public static DisplayMetrics getRealMetrics2(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static String getHardwareName() {
        String hw_name = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            hw_name = (String) getMethod.invoke(clazz, "ro.hardware");
        } catch (Exception e) { }

        return hw_name;
    }

    /**
     * Picks a status label: 100 percent is always "completed". Otherwise, when ChargeTimeHelper
     * reports charging, up to 80 percent is "fast" and above that "protect". All other cases are
     * "normal". For example, 85 percent while the helper reports charging gives protect_charging.
     */
    @NonNull
    public static String getChargingStatusText(Context context, long mLeftTime, int percent) {
        if (percent == 100) {
            return context.getString(R.string.charge_completed);
        }
        if (ChargeTimeHelper.getInstance(context).getCharging()) {
            if (percent <= 80) {
                return context.getString(R.string.fast_charging);
            }
            return context.getString(R.string.protect_charging);
        }

        return context.getString(R.string.normal_charging);
    }

    /**
     * Uses the same status choice as getChargingStatusText, then appends two spaces and the
     * percent. The %% in the format emits a literal percent sign, so 85 gives "<status>  85%". At
     * 100 percent only the completed label is returned, without a number.
     */
    public static String getChargingStatusWithPercent(Context context, int percent) {
        if (percent == 100) {
            return context.getString(R.string.charge_completed);
        }

        String statusStr;
        if (ChargeTimeHelper.getInstance(context).getCharging()) {
            if (percent <= 80) {
                statusStr = context.getString(R.string.fast_charging);
            } else {
                statusStr = context.getString(R.string.protect_charging);
            }
        } else {
            statusStr = context.getString(R.string.normal_charging);
        }
        return String.format("%s  %s%%", statusStr, Integer.toString(percent));
    }

    /**
     * Counts processes by one of three routes. With FORCE_STOP_PACKAGES granted it lists running
     * app processes directly. Otherwise, on API 22 and later it needs PACKAGE_USAGE_STATS and
     * returns -1 without it. Below API 22 it uses a process-listing library.
     */
    public static int getRunningProcessCount(Context context) {
        String forceStopPackages = "android.permission.FORCE_STOP_PACKAGES";
        boolean forceStopPermission = context.checkCallingOrSelfPermission(forceStopPackages) ==
                PackageManager.PERMISSION_GRANTED;
        int processCount = 0;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses;
        if (forceStopPermission) {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                processCount = runningAppProcesses.size();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String packageUsageStats = "android.permission.PACKAGE_USAGE_STATS";
                int permissionCheck = context.checkCallingOrSelfPermission(packageUsageStats);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    Log.i(Constants.TAG, "not has usage permission, return -1.");
                    return -1;
                }
                UsageStatsManager usageStatsManager = (UsageStatsManager)
                        context.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // Counts usage-stats entries from daily buckets covering the last hour, which is a
                // count of packages with recorded usage rather than live processes.
                List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60, time);
                if (usageStatsList != null) {
                    processCount = usageStatsList.size();
                }
            } else {
                List<AndroidAppProcess> processes = com.jaredrummler.android.processes.AndroidProcesses.getRunningAppProcesses();
                if (processes != null) {
                    processCount = processes.size();
                }
            }
        }

        return processCount;
    }

    /**
     * Type 1 uses the battery time with a 5-minute gap, 2 the temperature time with 5 minutes, 3
     * the battery time with 2 hours, and 4 the app time with 30 minutes. Any other type leaves
     * lastOptimizeTime at -1 and returns false.
     */
    public static boolean isOptimizeDue(Context context, int type) {
        long lastOptimizeTime = -1;
        long minInterval = 0;
        UserSettings userSettings = UserSettings.getInstance(context);
        // Minimum intervals are in milliseconds
        switch (type) {
            case 1:
                lastOptimizeTime = userSettings.getLastBatteryOptimizeTime();
                minInterval = 300000L;
                break;
            case 4:
                lastOptimizeTime = userSettings.getLastAppOptimizeTime();
                minInterval = 1800000L;
                break;
            case 2:
                lastOptimizeTime = userSettings.getLastTemperatureOptimizeTime();
                minInterval = 300000L;
                break;
            case 3:
                lastOptimizeTime = userSettings.getLastBatteryOptimizeTime();
                minInterval = 7200000L;
            break;
        }

        // A negative stored time is treated as not due.
        if (lastOptimizeTime < 0) {
            return false;
        }

        // Stored times are compared with elapsedRealtime, so they must be recorded on that clock.
        // A stored 0 or a time ahead of now counts as due; for type 1, last 1,000,000 and now
        // 1,200,000 differ by 200,000, which is less than 300,000, so it is not due.
        long now = SystemClock.elapsedRealtime();
        // Not due while the last optimization lies within the minimum interval
        return !(lastOptimizeTime <= now && lastOptimizeTime != 0 && now - lastOptimizeTime < minInterval);
    }

    /**
     * Turning the session off also clears requested and completed, so a new session starts with
     * both false.
     */
    public static void setActive(boolean isActive) {
        active = isActive;
        if (!active) {
            requested = false;
            completed = false;
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isRequested() {
        return requested;
    }

    public static void setRequested() {
        requested = true;
    }

    public static boolean isCompleted() {
        return completed;
    }

    public static void setCompleted() {
        completed = true;
    }

    /**
     * Checks the top two tasks against both alarm-alert class names and returns true on any of the
     * four matches. Both helpers return "" instead of null, so equals is safe here.
     */
    public static boolean isAlarmOnTop(Context context) {
        String topClassName = getTopClassName(context);
        String secondClassName = getSecondTopClassName(context);

        if (topClassName.equals(alarmAlertQiku)
                || topClassName.equals(alarmAlertYulong)
                || secondClassName.equals(alarmAlertYulong)
                || secondClassName.equals(alarmAlertQiku)) {
            Log.i(Constants.TAG, "Alarm on top, do not show");
            return true;
        }

        return false;
    }

    private static String getSecondTopClassName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Requests two tasks and reads the second; returns "" when fewer than two are reported or
        // the second has no top activity.
        List <ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(2);
        if (taskInfos != null && taskInfos.size() > 1) {
            ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(1);
            ComponentName componentName = taskInfo.topActivity;
            if (componentName != null) {
                return componentName.getClassName();
            }
        }

        return "";
    }

    /**
     * Whether the trial period is over or the user is no longer under novice protection.
     * Unless isForce is true, a verbose log level for "power_master" skips the check.
     *
     * @param context app context
     * @param isForce if true the check is always performed
     * @return overdue or grown up
     */
    public static boolean isUserEligible(Context context, boolean isForce) {
        // The verbose check uses Log.isLoggable on the "power_master" tag; when it passes and
        // isForce is false, the method returns true without reading any settings.
        if (isForce || !Log.isLoggable("power_master", Log.VERBOSE)) {
            boolean isOverdue = isTrialOverdue(context);
            boolean isGrowup = Novice.hasGrownUp(context);
            if (Constants.DBG)
                Log.d(Constants.TAG, "isOverdue: " + isOverdue + ",hasGrownUp: " + isGrowup);
            // Either condition is enough; the user is ineligible only when the trial is still
            // running and novice protection still applies.
            return isOverdue || isGrowup;
        }

        return true;
    }

    /**
     * Resolves the lock-screen skin id. A user selection always wins. Otherwise, when a forced
     * link is required and the user is eligible, the configured show state and remote skin are
     * consulted. In all remaining cases the stored default skin is used.
     */
    public static int getScreenSkin(PowerMasterApplication app) {
        int skin = UserSettings.getInstance(app).getUserSelectedScreenSkin();
        // -1 means no skin has been selected yet
        if ((skin != -1)) {
            return skin;
        }

        if (app.isForcedLinkRequired() && isUserEligible(app, false)) {
            int show = ConfigPreferences.getInstance(app).getCityNightSkinShowState();
            if (Constants.DBG)
                Log.d(Constants.TAG, "------ SkinShowState: " + show + " -------");
            // A show state of 0 forces skin 1 before the remote skin is looked at.
            if (show == 0) {
                return 1;
            }

            skin = ConfigPreferences.getInstance(app).getRemoteLockScreenSkin();
            int defaultSkin = getDefaultSkin(app);
            // A remote skin is kept only when the local default equals the configured
            // remote-change default. For example, remote 5 with default 2 and change-default 2
            // gives 5; with change-default 1 it gives 2.
            if (skin != -1) {
                if (defaultSkin != ConfigPreferences.getInstance(app).getRemoteChangeDefaultScreenSkin()) {
                    skin = defaultSkin;
                }
            } else {
                skin = defaultSkin;
            }
        } else {
            skin = getDefaultSkin(app);
        }

        return skin;
    }

    /**
     * Computes the original default skin once and stores it in UserSettings, so later calls return
     * the stored value even if the screen or history changes.
     */
    private static int getDefaultSkin(Context context) {
        int currentDefault = UserSettings.getInstance(context).getOriginDefaultSkin();
        if (currentDefault == -1) {
            // Starts from 2. Any switch or sync history, a real height under 800 pixels, or a
            // large screen layout picks 1. Otherwise one specific package name gets 0. For
            // example, a 720-pixel-tall display gives 1.
            currentDefault = 2;
            DisplayMetrics metrics = getRealMetrics2(context);
            boolean isInstall = hasSwitchOrSyncHistory(context);
            if (isInstall || metrics.heightPixels < 800 || isLargeScreen(context)) {
                currentDefault = 1;
            } else {
                if ("com.dalrira.powermasterintl".equals(context.getPackageName())) {
                    currentDefault = 0;
                }
            }

            UserSettings.getInstance(context).setOriginDefaultSkin(currentDefault);
        }
        return currentDefault;
    }

    /**
     * True when any of three records exists: a configured switch value other than -1, or a
     * positive upgrade or config sync time.
     */
    private static boolean hasSwitchOrSyncHistory(Context context) {
        return ConfigPreferences.getInstance(context).getSwitchValue() != -1
                || UserSettings.getInstance(context).getUpgradSyncTime() > 0
                || ConfigPreferences.getInstance(context).getSyncTime() > 0;
    }

    /**
     * The mode is volatile, so a value set on one thread is visible to readers on others; its
     * meaning is defined by callers.
     */
    public static void setMode(int appMode) {
        mode = appMode;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Hashtable is synchronized, so concurrent loadTypeface calls can share it; entries live for
     * the process and are keyed by asset path.
     */
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    /**
     * Returns the cached typeface for the asset path or creates and caches it. A failed load
     * returns null and caches nothing, so the next call tries again.
     */
    public static Typeface loadTypeface(String fileName, Context context) {
        Typeface temp = typefaceCache.get(fileName);
        if (temp == null) {
            try {
                temp = Typeface.createFromAsset(context.getAssets(), fileName);
            } catch (Exception e) {
                Log.e(Constants.TAG, e.toString());
                return null;
            }
            typefaceCache.put(fileName, temp);
        }

        return temp;
    }

    private static final long FINISH_WITHOUT_ANIM_DELAY = 100L;

    /**
     * Dismisses the keyguard, reports the exit and finishes the activity without any animation.
     *
     * @param activity the activity to finish
     */
    public static void dismissKeyguardAndExit(final Activity activity) {
        // The show-when-locked flag is cleared before finishing so the window no longer stays
        // above the lock screen.
        dismissKeyguard(activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatsReporter.reportTrackedEvent(activity, "KeyguardExit");
            finishActivityQuietly(activity);
        } else {
            // Below O the report and finish are posted to the main looper after
            // FINISH_WITHOUT_ANIM_DELAY milliseconds; the activity reference is held until the
            // runnable runs.
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    StatsReporter.reportTrackedEvent(activity, "KeyguardExit");
                    finishActivityQuietly(activity);
                }
            }, FINISH_WITHOUT_ANIM_DELAY);
        }
    }

    /**
     * Moves the task back only when this activity is the task root, then finishes it, and
     * overridePendingTransition(0, 0) suppresses the exit animation. If any step throws, finish is
     * retried with the same transition override.
     */
    public static void finishActivityQuietly(final Activity activity) {
                try {
                    activity.moveTaskToBack(false);
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                } catch (Exception e) {
                    Log.e(Constants.TAG, e.getMessage());
                    if (activity != null) {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                }
    }

    @SuppressLint("NewApi")
	public static void dismissKeyguard(Activity activity) {
        // Always clears FLAG_SHOW_WHEN_LOCKED first. On O and later it then sends a broadcast with
        // the dismissing action and an empty nested intent under the "intent" extra. Earlier
        // releases add FLAG_DISMISS_KEYGUARD to the window instead.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (Constants.DBG) {
                Log.i(Constants.TAG, "Dismiss keyguard");
            }
            Intent intent = new Intent();
            intent.setAction("action.start.activity.dismissing.keyguard");
            intent.putExtra("intent", new Intent());
            activity.sendBroadcast(intent);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Whether the network allows loading news
     *
     * @return whether news is allowed
     */
    public static boolean isNewsAllowed(Context context) {
        // Allowed only with a connected active network, and, when the news wifi-only setting is
        // on, only if that network's type is wifi.
        boolean wifiOnly = ConfigPreferences.getInstance(context).isNewsWifiOnly();
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected && (!wifiOnly || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Parses a JSON array of SkinItem and collects their ids into a set, so duplicate ids
     * collapse. Null, empty or malformed JSON returns null instead of an empty set.
     */
    private static Set<Integer> parseSkinIds(String itemString) {
        try {
            Gson gson = new Gson();
            ArrayList<SkinItem> skins = gson.fromJson(itemString,
                    new TypeToken<ArrayList<SkinItem>>(){}.getType());
            if (skins != null && skins.size() != 0) {
                final int size = skins.size();
                Set<Integer> ids = new HashSet<>(size);
                for (int i = 0; i < size; i++) {
                    SkinItem item = skins.get(i);
                    ids.add(item.skinId);
                }

                return ids;
            }
        } catch (JsonSyntaxException e) {
            Log.w(Constants.TAG, e.getMessage());
        } catch (Exception e) {
            Log.w(Constants.TAG, e.getMessage());
        }

        return null;
    }

    /**
     * True only when the opened-skin JSON parses to a non-empty list that contains this id;
     * unparsable data counts as not opened.
     */
    public static boolean isGiftSkinOpened(Context context, int skinid) {
        ConfigPreferences prefs = ConfigPreferences.getInstance(context);
        String itemString = prefs.getGiftBoxOpenedSkin();
        Set<Integer> ids = parseSkinIds(itemString);
        return  ids != null && ids.contains(skinid);
    }

    /**
     * Reads the lock_screen_lock_after_timeout secure setting with a default of 0; any exception
     * is logged and also gives 0.
     */
    public static long getLockAfterTimeout(Context context) {
        long value = 0;
        try {
            value = Settings.Secure.getLong(context.getContentResolver(),
                    lockAfterTimeoutKey, 0);
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }

        return value;
    }

    /**
     * Volatile holder for a skin id, 0 until setRemoteSkin runs; this class only stores and
     * returns it.
     */
    private static volatile int remoteSkin = 0;

    public static void setRemoteSkin(int skin) {
        remoteSkin = skin;
    }

    public static int getRemoteSkin() {
        return remoteSkin;
    }

    public static int getNavigationBarHeight(Context context) {
        int height = 0;
        // Looks up the platform's navigation_bar_height dimension. A missing resource gives id 0
        // and a height of 0; otherwise the pixel value is truncated to int.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = (int) context.getResources().getDimension(resourceId);
        }
        return height;
    }

    /**
     * Does nothing while the secondary-request switch is off. Otherwise it starts
     * BusinessManagerService with the REQUEST_ADV action through an explicit intent.
     */
    public static void requestAdv(Context context) {
        ConfigPreferences prefs = ConfigPreferences.getInstance(context);
        if (!prefs.isSecondaryRequestSwitchOn()) {
            Log.i(Constants.TAG, "Secondary request switch is off.");
            return;
        }
        Intent intent = new Intent("com.dalrira.powermaster.REQUEST_ADV");
        intent.setClass(context, BusinessManagerService.class);
        context.startService(intent);
    }

    /**
     * Plain, non-volatile static store with no other use in this class.
     */
    public static void setSkinState(int skinState) {
        PowerMasterUtils.skinState = skinState;
    }

    public static int getSkinState() {
        return skinState;
    }

    /**
     * Checks that the package is installed and that its public APK file exists on disk. An unknown
     * package or any other failure logs a warning and gives false.
     */
    public static boolean isPackageApkExists(Context context, String packageName) {
        boolean isExist = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            File sourceFile = new File(ai.publicSourceDir);
            isExist = sourceFile.exists();
        } catch (Exception e) {
            Log.w(Constants.TAG, packageName + " not install");
        }

        return isExist;
    }

    public static boolean isLargeScreen(Context context) {
        // Masks the size bits of screenLayout; both LARGE and XLARGE compare at or above LARGE, so
        // either counts as a large screen.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

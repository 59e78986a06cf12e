/*
 * Keeps the app's persistent settings in one private SharedPreferences file and gives each key a
 * typed getter and setter. The first getInstance call builds one process-wide instance, which owns
 * the preferences handle that every method reads or writes through. Setters write with apply, so
 * the next getter sees the new value at once while the disk write runs in the background. A getter
 * returns its default whenever its key has never been written.
 */
package com.dalrira.powermaster.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrira.powermaster.utils.Utils;

public class LocalSettings
{
    /**
     * Name of the preferences file that holds every key below.
     */
    private static final String LOCAL_SETTING = "local_setting";
    private static final String DISPLAY_TIME = "display";
    private static final String FIRST_RUN_TIME = "first_run_time";
    private static final String IS_OVERDUE = "is_overdue";
    private static final String USER_SETTING = "user_setting";
    private static final String UPGRADE_SYNC_TIME = "upgrade_sync_time";
    private static final String SHOW_UPGARDE_INTERVAL = "show_upgrade_interval";
    private static final String UNLOCK_PATTERN = "unlock_pattern";
    private static final String IGNORE_DOWNLOAD_TIMES = "ignore_download_times";
    private static final String INSTALL_STATE = "install_state";
    private static final String LOW_BATTERY_HINT_INDEX = "low_battery_hint_index";
    private static final String LAST_BATTERY_OPTIMIZE_TIME = "last_battery_optimize_time";
    private static final String LAST_TEMPERATURE_OPTIMIZE_TIME = "last_temperature_optimize_time";
    private static final String TEMPERATURE_NOTIFICATION_SWITCH = "temperature_notification_switch";
    private static final String OVERHEAT_ALERT_SWITCH = "overheat_alert_switch";
    private static final String OVERHEAT_ALERT_THRESHOLD = "overheat_alert_threshold";
    private static final String LAST_CLICK_NOTIFICATION_TIME = "last_click_notification_time";
    private static final String LAST_APP_OPTIMIZE_TIME = "last_app_optimize_time";
    private static final String LAST_EXTEND_TIME = "last_extend_time";
    private static final String LAST_CONFIG_SYNC_TIME = "last_config_sync_time";
    private static final String SHOW_SYSTEM_APP = "show_system_app";
    private static final String RUNNING_APP_AFTER_OPTIMIZE = "running_app_after_optimize";
    private static final String PERMISSION_GRANTED = "permission_granted";
    /**
     * The only public key, so code outside this class can name the same entry.
     */
    public static final String LOCK_SCREEN_SKIN = "lock_screen_skin";
    /**
     * Cached singleton: set once by getInstance and never cleared.
     */
    private static LocalSettings instance = null;
    /**
     * Each key must be read with the same type it was written with, or SharedPreferences throws
     * ClassCastException on the getter.
     */
    private SharedPreferences mSP;

    private LocalSettings(Context context)
    {
        // The application context is stored so that this instance, which lives as long as the
        // process, does not keep the caller's context alive.
        this.mSP = context.getApplicationContext().getSharedPreferences(LOCAL_SETTING, Context.MODE_PRIVATE);
    }

    /**
     * The context is used only on the first call; later calls return the cached instance and
     * ignore their argument.
     */
    public static LocalSettings getInstance(Context context)
    {
        if (instance == null)
            instance = new LocalSettings(context);
        return instance;
    }

    /**
     * Like most long getters here, returns 0 until a value has been stored.
     */
    public long getDisplayTime()
    {
        return this.mSP.getLong(DISPLAY_TIME, 0);
    }

    public void setDisplayTime(long time)
    {
        // apply returns no result and does not wait for the disk write; the value is in memory as
        // soon as it returns.
        this.mSP.edit().putLong(DISPLAY_TIME, time).apply();
    }

    public long getFirstRunTime()
    {
        return this.mSP.getLong(FIRST_RUN_TIME, 0);
    }

    public void setFirstRunTime(long time)
    {
        this.mSP.edit().putLong(FIRST_RUN_TIME, time).apply();
    }

    public boolean isOverDue()
    {
        return this.mSP.getBoolean(IS_OVERDUE, false);
    }

    public void setOverdue(boolean value)
    {
        this.mSP.edit().putBoolean(IS_OVERDUE, value).apply();
    }

    public int getUserSetting()
    {
        // Returns -1 when never set.
        return this.mSP.getInt(USER_SETTING, -1);
    }

    public void setUserSetting(int setting)
    {
        this.mSP.edit().putInt(USER_SETTING, setting).apply();
    }

    public long getUpgradSyncTime()
    {
        return this.mSP.getLong(UPGRADE_SYNC_TIME, 0);
    }

    public void setUpgradeSyncTime(long time)
    {
        this.mSP.edit().putLong(UPGRADE_SYNC_TIME, time).apply();
    }

    public long getShowUpgradeInterval()
    {
        return this.mSP.getLong(SHOW_UPGARDE_INTERVAL, 0);
    }

    public void setShowUpgardeInterval(long interval)
    {
        this.mSP.edit().putLong(SHOW_UPGARDE_INTERVAL, interval).apply();
    }

    public int getUnlockPattern()
    {
        // Java evaluates the default argument first, so Utils.getDefaultUnlockPattern runs on
        // every call, even when a pattern is stored.
        return this.mSP.getInt(UNLOCK_PATTERN, Utils.getDefaultUnlockPattern());
    }

    public void setUnlockPattern(int pattern)
    {
        this.mSP.edit().putInt(UNLOCK_PATTERN, pattern).apply();
    }

    public int getIgnoreDownloadTimes()
    {
        return this.mSP.getInt(IGNORE_DOWNLOAD_TIMES, 0);
    }

    public void setIgnoreDownloadTimes(int times)
    {
        this.mSP.edit().putInt(IGNORE_DOWNLOAD_TIMES, times).apply();
    }

    public String getInstallState()
    {
        String str = "";
        return this.mSP.getString(INSTALL_STATE, str);
    }

    public void setInstallState(String state)
    {
        this.mSP.edit().putString(INSTALL_STATE, state).apply();
    }

    public void setLowBatteryHintIndex(int index)
    {
        this.mSP.edit().putInt(LOW_BATTERY_HINT_INDEX, index).apply();
    }

    public int getLowBatteryHintIndex()
    {
        // Returns 2 when no index has been stored.
        return this.mSP.getInt(LOW_BATTERY_HINT_INDEX, 2);
    }

    public void setLastBatteryOptimizeTime(long time)
    {
        this.mSP.edit().putLong(LAST_BATTERY_OPTIMIZE_TIME, time).apply();
    }

    public long getLastBatteryOptimizeTime()
    {
        return this.mSP.getLong(LAST_BATTERY_OPTIMIZE_TIME, 0);
    }

    public void setLastTemperatureOptimizeTime(long time)
    {
        this.mSP.edit().putLong(LAST_TEMPERATURE_OPTIMIZE_TIME, time).apply();
    }

    public long getLastTemperatureOptimizeTime()
    {
        return this.mSP.getLong(LAST_TEMPERATURE_OPTIMIZE_TIME, 0);
    }

    public void setTemperatureNotificationSwitch(boolean enabled)
    {
        this.mSP.edit().putBoolean(TEMPERATURE_NOTIFICATION_SWITCH, enabled).apply();
    }

    public boolean getTemperatureNotificationSwitch()
    {
        return this.mSP.getBoolean(TEMPERATURE_NOTIFICATION_SWITCH, false);
    }

    public void setOverheatAlertSwitch(boolean enabled)
    {
        this.mSP.edit().putBoolean(OVERHEAT_ALERT_SWITCH, enabled).apply();
    }

    public boolean getOverheatAlertSwitch()
    {
        // Unlike the other switches, this defaults to true, so it reads as on until set to false.
        return this.mSP.getBoolean(OVERHEAT_ALERT_SWITCH, true);
    }

    public void setOverheatAlertThreshold(int threshold)
    {
        this.mSP.edit().putInt(OVERHEAT_ALERT_THRESHOLD, threshold).apply();
    }

    public int getOverheatAlertThreshold()
    {
        // Returns 40 when no threshold has been stored.
        return this.mSP.getInt(OVERHEAT_ALERT_THRESHOLD, 40);
    }

    public void setLastClickNotificationTime(long time)
    {
        this.mSP.edit().putLong(LAST_CLICK_NOTIFICATION_TIME, time).apply();
    }

    public long getLastClickNotificationTime()
    {
        return this.mSP.getLong(LAST_CLICK_NOTIFICATION_TIME, 0);
    }

    public void setLastAppOptimizeTime(long time)
    {
        this.mSP.edit().putLong(LAST_APP_OPTIMIZE_TIME, time).apply();
    }

    public long getLastAppOptimizeTime()
    {
        return this.mSP.getLong(LAST_APP_OPTIMIZE_TIME, 0);
    }

    public void setLastExtendTime(long time)
    {
        this.mSP.edit().putLong(LAST_EXTEND_TIME, time).apply();
    }

    public long getLastExtendTime()
    {
        return this.mSP.getLong(LAST_EXTEND_TIME, 0);
    }

    public void setLastConfigSyncTime(long time)
    {
        this.mSP.edit().putLong(LAST_CONFIG_SYNC_TIME, time).apply();
    }

    public long getLastConfigSyncTime()
    {
        long time = System.currentTimeMillis();
        // The fallback is the current time. Before any value is stored, currentTimeMillis() minus
        // the result is therefore about 0, not the full epoch offset that a 0 default would give.
        return this.mSP.getLong(LAST_CONFIG_SYNC_TIME, time);
    }

    public void setShowSystemApp(boolean show)
    {
        this.mSP.edit().putBoolean(SHOW_SYSTEM_APP, show).apply();
    }

    public boolean shouldShowSystemApp()
    {
        return this.mSP.getBoolean(SHOW_SYSTEM_APP, false);
    }

    public void setRunningAppAfterOptimize(int value)
    {
        this.mSP.edit().putInt(RUNNING_APP_AFTER_OPTIMIZE, value).apply();
    }

    public int getRunningAppAfterOptimize()
    {
        return this.mSP.getInt(RUNNING_APP_AFTER_OPTIMIZE, 0);
    }

    public void setPermissionGrantedState(int state)
    {
        this.mSP.edit().putInt(PERMISSION_GRANTED, state).apply();
    }

    public int getPermissionGrantedState()
    {
        // Returns -1 when never set, as getUserSetting does.
        return this.mSP.getInt(PERMISSION_GRANTED, -1);
    }

    public void setLockScreenSkin(int skin)
    {
        this.mSP.edit().putInt(LOCK_SCREEN_SKIN, skin).apply();
    }

    public int getLockScreenSkin()
    {
        // Returns 0 when no skin has been stored.
        return this.mSP.getInt(LOCK_SCREEN_SKIN, 0);
    }
}

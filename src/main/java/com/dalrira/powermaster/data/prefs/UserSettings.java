/*
 * Persists app-wide user state in the private local_setting preferences through one lazily built
 * shared instance: optimization timestamps, upgrade prompt timing, skin choices, unlock pattern,
 * install and permission flags, and a daily power-connection tally. Each setter opens its own
 * editor and calls apply(), so writes are independent and return before the disk write. The
 * power-connection date and count are the only pair written together, and with commit(). Getters
 * return a fixed fallback when a key was never written.
 */
package com.dalrira.powermaster.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrira.powermaster.clean.PowerMasterUtils;

public class UserSettings {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile UserSettings sInstance = null;
    private SharedPreferences mSP;

    /**
     * A key inside local_setting, not a file name; the file opened is LOCAL_SETTING.
     */
    private static final String USER_SETTING = "user_setting";
    private static final String LOCAL_SETTING = "local_setting";
    private static final String UPGRADE_SYNC_TIME = "upgrade_sync_time";
    private static final String SHOW_UPGARDE_INTERVAL = "show_upgrade_interval";
    private static final String UNLOCK_PATTERN = "unlock_pattern";
    private static final String IGNORE_DOWNLOAD_TIMES = "ignore_download_times";
    private final String DISPLAY_TIME = "display";
    private static final String IS_OVERDUE = "is_overdue";
    private static final String INSTALL_STATE = "install_state";
    private static final String LAST_BATTERY_OPTIMIZE_TIME = "last_battery_optimize_time";
    private static final String LAST_TEMPERATURE_OPTIMIZE_TIME = "last_temperature_optimize_time";
    private static final String LAST_APP_OPTIMIZE_TIME = "last_app_optimize_time";
    private static final String LAST_CONFIG_SYNC_TIME = "last_config_sync_time";
    private static final String SHOW_SYSTEM_APP = "show_system_app";
    private static final String RUNNING_APP_AFTER_OPTIMIZE = "running_app_after_optimize";
    private static final String PERMISSION_GRANTED = "permission_granted";
    private static final String LOCK_SCREEN_SKIN = "lock_screen_skin";
    private static final String ORIGIN_DEFAULT_SKIN = "origin_default_skin";
    private static final String INDUCTION_SHOW_TIME = "induction_show_time";
    private static final String POWER_CONNECTED_DATE = "power_connected_date";
    private static final String POWER_CONNECTED_COUNT = "power_connected_count";


    private UserSettings(Context context) {
        // The preferences are opened from the application context, whichever context was passed.
        mSP = context.getApplicationContext().getSharedPreferences(LOCAL_SETTING, Context.MODE_PRIVATE);
    }

    public static UserSettings getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UserSettings.class) {
                if (sInstance == null) {
                    // Only the first call builds the instance; later calls get the same one,
                    // whatever context they pass.
                    sInstance = new UserSettings(context);
                }
            }
        }

        return sInstance;
    }


    public long getDisplayTime() {
        return mSP.getLong(DISPLAY_TIME, 0);
    }

    public void setDisplayTime(long time) {
        mSP.edit().putLong(DISPLAY_TIME, time).apply();
    }

    public boolean isOverDue() {
        // This class only reads IS_OVERDUE; it returns false when the key is absent.
        return mSP.getBoolean(IS_OVERDUE, false);
    }


    public int getUserSetting() {
        return mSP.getInt(USER_SETTING, -1);
    }

    public void setUserSetting(int value) {
        mSP.edit().putInt(USER_SETTING, value).apply();
    }

    public long getUpgradSyncTime() {
        // 0 until setUpgradeSyncTime stores a time.
        return mSP.getLong(UPGRADE_SYNC_TIME, 0);
    }

    public void setUpgradeSyncTime(long time) {
        mSP.edit().putLong(UPGRADE_SYNC_TIME, time).apply();
    }

    public long getShowUpgradeInterval() {
        return mSP.getLong(SHOW_UPGARDE_INTERVAL, 0);
    }

    public void setShowUpgardeInterval(long value) {
        mSP.edit().putLong(SHOW_UPGARDE_INTERVAL, value).apply();

    }

    public int getUnlockPattern() {
        // The fallback comes from PowerMasterUtils.getUnlockPattern() and is computed on every
        // call, so an unset pattern follows that method's current result.
        return mSP.getInt(UNLOCK_PATTERN, PowerMasterUtils.getUnlockPattern());
    }

    public void setUnlockPattern(int value) {
        mSP.edit().putInt(UNLOCK_PATTERN, value).apply();

    }

    public int getIgnoreDownloadTimes() {
        // Starts at 0; the setter stores whatever count it is given and nothing here increments
        // it.
        return mSP.getInt(IGNORE_DOWNLOAD_TIMES, 0);
    }

    public void setIgnoreDownloadTimes(int value) {
        mSP.edit().putInt(IGNORE_DOWNLOAD_TIMES, value).apply();
    }

    public String getInstallState() {
        // Empty string when no state was stored.
        return mSP.getString(INSTALL_STATE, "");
    }

    public void setInstallState(String value) {
        mSP.edit().putString(INSTALL_STATE, value).apply();
    }

    public void setLastBatteryOptimizeTime(long time) {
        mSP.edit().putLong(LAST_BATTERY_OPTIMIZE_TIME, time).apply();
    }

    public long getLastBatteryOptimizeTime() {
        return mSP.getLong(LAST_BATTERY_OPTIMIZE_TIME, 0);
    }

    public void setLastTemperatureOptimizeTime(long time) {
        mSP.edit().putLong(LAST_TEMPERATURE_OPTIMIZE_TIME, time).apply();
    }

    public long getLastTemperatureOptimizeTime() {
        return mSP.getLong(LAST_TEMPERATURE_OPTIMIZE_TIME, 0);
    }

    public void setLastAppOptimizeTime(long time) {
        mSP.edit().putLong(LAST_APP_OPTIMIZE_TIME, time).apply();
    }

    public long getLastAppOptimizeTime() {
        return mSP.getLong(LAST_APP_OPTIMIZE_TIME, 0);
    }

    public void setLastConfigSyncTime(long time) {
        mSP.edit().putLong(LAST_CONFIG_SYNC_TIME, time).apply();
    }

    public long getLastConfigSyncTime() {
        // When never set, returns the current time, so now minus this value gives about zero
        // elapsed, e.g. 5000 - 5000 = 0 ms.
        return mSP.getLong(LAST_CONFIG_SYNC_TIME, System.currentTimeMillis());
    }

    public void setShowSystemApp(boolean value) {
        mSP.edit().putBoolean(SHOW_SYSTEM_APP, value).apply();
    }

    public boolean shouldShowSystemApp() {
        // System apps are shown unless false was stored.
        return mSP.getBoolean(SHOW_SYSTEM_APP, true);
    }

    public void setRunningAppAfterOptimize(int value) {
        mSP.edit().putInt(RUNNING_APP_AFTER_OPTIMIZE, value).apply();
    }

    public int getRunningAppAfterOptimize() {
        // 0 when unset.
        return mSP.getInt(RUNNING_APP_AFTER_OPTIMIZE, 0);
    }

    public void setPermissionGrantedState(int value) {
        mSP.edit().putInt(PERMISSION_GRANTED, value).apply();
    }

    public int getPermissionGrantedState() {
        // -1 when no state was stored.
        return mSP.getInt(PERMISSION_GRANTED, -1);
    }

    public void setUserSelectedScreenSkin(int value) {
        mSP.edit().putInt(LOCK_SCREEN_SKIN, value).apply();
    }

    public int getUserSelectedScreenSkin() {
        // -1 when no skin was stored.
        return mSP.getInt(LOCK_SCREEN_SKIN, -1);
    }

    public void setOriginDefaultSkin(int value) {
        mSP.edit().putInt(ORIGIN_DEFAULT_SKIN, value).apply();
    }

    public int getOriginDefaultSkin() {
        return mSP.getInt(ORIGIN_DEFAULT_SKIN, -1);
    }

    public void setInductionShowTime(long time) {
        mSP.edit().putLong(INDUCTION_SHOW_TIME, time).apply();
    }

    public String getPowerConnectedDate() {
        return mSP.getString(POWER_CONNECTED_DATE, "");
    }

    public void setPowerConnectedDateAndCount(String date, int count) {
        SharedPreferences.Editor editor = mSP.edit();
        editor.putString(POWER_CONNECTED_DATE, date);
        editor.putInt(POWER_CONNECTED_COUNT, count);
        // commit() writes synchronously on the calling thread, and the date and count land in the
        // same write.
        editor.commit();
    }

    public int getPowerConnectedCount() {
        // 0 when no count was stored; the count belongs to the date read by getPowerConnectedDate,
        // since both were stored in one write.
        return mSP.getInt(POWER_CONNECTED_COUNT, 0);
    }

    public long getInductionShowTime() {
        // 0 when no time was stored by setInductionShowTime.
        return mSP.getLong(INDUCTION_SHOW_TIME, 0);
    }

}

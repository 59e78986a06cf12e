/*
 * Decides whether the guide is due by comparing the stored last-show time with a configured
 * interval given in hours. A true answer also records the current time as the new last-show time,
 * so every call that returns true restarts the interval.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UserSettings;

/**
 * 弹出引导界面时机的管理类
 */
public class InductionPolicy {

    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000L;

    /**
     * 距上次显示引导界面已超过配置的时间间隔时，记录本次时间并返回 true
     */
    public static boolean shouldShowInduction(Context context) {
        long inductionShowTime = UserSettings.getInstance(context).getInductionShowTime();
        long delta = System.currentTimeMillis() - inductionShowTime;
        // Hours are converted to milliseconds; for example, 24 gives 86,400,000. An interval of 0
        // always returns true. A stored time in the future makes delta negative and returns false.
        long intervalMills = ConfigPreferences.getInstance(context).getInductionInterval() * ONE_HOUR_MILLIS;
        if (Constants.DBG) Log.d(Constants.TAG, "the delta: " + delta);
        if (delta >= intervalMills) {
            UserSettings.getInstance(context).setInductionShowTime(System.currentTimeMillis());
            return true;
        } else {
            return false;
        }
    }

}

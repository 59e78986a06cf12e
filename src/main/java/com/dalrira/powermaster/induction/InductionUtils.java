/*
 * Rate-limits the tips: shouldShowTips returns true only once the configured number of hours has
 * passed since the stored time. It records the current time whenever it returns true, so each true
 * result restarts the wait.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.InductionSettings;

public class InductionUtils {

    private static final long HOUR_INTERVAL = 60 * 60 * 1000L;

    public static boolean shouldShowTips(Context ctx) {
        long interval;
        InductionSettings setting = InductionSettings.getInstance(ctx);
        long prevTime = setting.getInductionShowTime();
        long delta = System.currentTimeMillis() - prevTime;
        // For example, an interval setting of 24 gives 24 × 3,600,000 = 86,400,000 ms.
        interval = ConfigSettings.getInstance(ctx).getInductionInterval() * HOUR_INTERVAL; // 小时转换为毫秒
        // 判断是否需要显示tips
        if (Constants.DBG) {
            Log.d(Constants.TAG, "the delta: " + delta);
        }
        // Equality counts as due, so with an interval of 0 any non-negative delta returns true.
        if (delta >= interval) {
            setting.setInductionShowTime(System.currentTimeMillis());
            return true;
        } else {
            return false;
        }
    }
}

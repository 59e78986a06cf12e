/*
 * Turns the battery capacity reported by PowerProfile and a caller-supplied charge value into
 * runtime estimates. estimateRemainingHours divides capacity times charge by a fixed 80.
 * formatRemainingTime divides the same product by a drain picked from the usage scene and formats
 * whole hours and minutes through a string resource. Both methods replace a capacity below 100
 * with 2000 before using it. The standby drain is read from ConfigPreferences once, in the
 * constructor, so later preference changes reach only new instances.
 */
package com.dalrira.powermaster.clean;

import android.content.Context;
import android.util.Log;

import com.android.internal.os.PowerProfile;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;

public class BatteryEstimator {

    private final PowerProfile powerProfile;
    private Context context;
    /**
     * Divisor for STANDBY_SCENE; it is fixed for the life of this object.
     */
    private final int standbyPower;

    public static final String CALL_SCENE = "call";
    public static final String WIFI_SCENE = "wifi";
    public static final String VIDEO_SCENE = "video";
    public static final String MUSIC_SCENE = "music";
    public static final String NEWS_SCENE = "news";
    public static final String CMM_SCENE = "cmm";
    public static final String SHOPPING_SCENE = "shopping";
    public static final String GAME_SCENE = "game";
    public static final String STANDBY_SCENE = "standby";

    /**
     * Fixed per-scene divisors for formatRemainingTime; the wifi scene takes its divisor from
     * PowerProfile and the standby scene from preferences.
     */
    private static final int CALL_DRAIN_MA = 320;
    private static final int VIDEO_DRAIN_MA = 380;
    private static final int MUSIC_DRAIN_MA = 180;
    private static final int NEWS_DRAIN_MA = 220;
    private static final int SHOPPING_DRAIN_MA = 240;
    private static final int CMM_DRAIN_MA = 300;
    private static final int GAME_DRAIN_MA = 700;

    public BatteryEstimator(Context context) {
        powerProfile = new PowerProfile(context);
        this.context = context;
        standbyPower = ConfigPreferences.getInstance(this.context).getStandbyPowerConsume();
    }

    /**
     * Estimate the remaining hour to which battery volume could complete
     * @param chargeAmount charge capacity
     * @return hours
     */
    public float estimateRemainingHours(float chargeAmount) {
        double bc = powerProfile.getBatteryCapacity();
        if(Constants.DBG) Log.i(Constants.TAG, "bc is "+bc);
        // in case BatteryCapacity is less than 100mAh, assign it to default value
        if(bc < 100) {
            bc = 2000;
        }
        // Example: capacity 3000 and chargeAmount 0.5 give 3000 * 0.5 / 80 = 18.75.
        float remainingHour = (float) (bc * chargeAmount) / 80f;
        if(Constants.DBG) Log.i(Constants.TAG, "remainingHour is "+remainingHour);
        return remainingHour;
    }

    /**
     * Estimate the remaining time to which battery volume could complete
     * @param chargeQuantity charge capacity
     * @param scene usage scene
     * @return formatted remaining time
     */
    public String formatRemainingTime(float chargeQuantity, String scene) {
        double bc = powerProfile.getBatteryCapacity();
        // in case BatteryCapacity is less than 100mAh, assign it to default value
        if(bc < 100) {
            bc = 2000;
        }
        float remainingTime = (float)(bc * chargeQuantity);
        float chargeConsume;
        // A profile value outside roughly 160 to 240 is replaced by 200 before it can serve as the
        // wifi divisor.
        float wifiDrain = (float) powerProfile.getAveragePower("wifi.active");
        if (wifiDrain < 160.00001f || wifiDrain > 240.00002f)
            wifiDrain = 200.0f;

        // A null scene throws NullPointerException here, as any string switch does. An unmatched
        // scene returns the literal "0h 0m" without using the string resource.
        switch (scene) {
        case CALL_SCENE:
            chargeConsume = CALL_DRAIN_MA;
            break;
        case VIDEO_SCENE:
            chargeConsume = VIDEO_DRAIN_MA;
            break;
        case MUSIC_SCENE:
            chargeConsume = MUSIC_DRAIN_MA;
            break;
        case NEWS_SCENE:
            chargeConsume = NEWS_DRAIN_MA;
            break;
        case SHOPPING_SCENE:
            chargeConsume = SHOPPING_DRAIN_MA;
            break;
        case CMM_SCENE:
            chargeConsume = CMM_DRAIN_MA;
            break;
        case GAME_SCENE:
            chargeConsume = GAME_DRAIN_MA;
            break;
        case WIFI_SCENE:
            chargeConsume = wifiDrain;
            break;
        case STANDBY_SCENE:
            chargeConsume = standbyPower;
            break;
        default:
            return "0h 0m";
        }

        // Example: capacity 3000, charge 0.5 and the video scene give 1500 / 380 = 3.947, so 3
        // hours and 0.947 * 60 = 56.8, cut to 56 minutes; both parts are truncated, never rounded.
        float remainingHour = remainingTime / chargeConsume;
        int hour = (int) remainingHour;
        int minute = (int) ((remainingHour - hour) * 60f);
        return context.getString(R.string.remain_time_summary, String.valueOf(hour),
                String.valueOf(minute));
    }

}

package com.dalrira.powermaster.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class aggregates information about the device's battery from an ACTION_BATTERY_CHANGED
 * {@link android.content.Intent}, i.e.: level, scale, plugged, status etc.
 */
public class BatteryStatus {
    /**
     * In the Context constructor, registerReceiver returns null when no sticky battery intent
     * exists. Every getter then throws NullPointerException.
     */
    private Intent batteryIntent;

    /**
     * Private, so every instance comes from one of the public constructors.
     */
    @SuppressWarnings("unused")
    private BatteryStatus() {
    }

    public BatteryStatus(Intent intent) {
        batteryIntent = intent;
    }
    // A null receiver only returns the current sticky battery intent.
    public BatteryStatus(Context context) {
        batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * 电池状态改变的广播Intent表示电池的状态：使用下面getter方法获取具体的状态值
     * @return 电池状态改变时的广播Intent
     */
    public Intent getIntent() {
        return batteryIntent;
    }


    public static final String TEMPERATURE_UNIT = "°";

    /**
     * Integer containing the current battery level
     * @return Integer containing the current battery level
     */
    public int getLevel() {
        // Returns 0 when the level extra is absent.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    /**
     * Fraction (level/scale) of total current charge (<=1.0).
     *
     * @return Fraction (level/scale) of total current charge (<=1.0)
     * @see #getLevel
     * @see #getScale
     */
    public float getLevelFraction() {
        // The float cast comes before the division: level 45 with scale 100 gives 0.45 rather than
        // 0.
        return (float) getLevel() / getScale();
    }

    /**
     * Percentage of charge level ( 0 <= n <= 100 ).
     *
     * @return percentage of charge level
     */
    public int getLevelPercent() {
        // Multiplying before the integer division keeps precision: level 45, scale 200 gives 4500
        // / 200 = 22, truncated.
        return getLevel() * 100 / getScale();
    }

    /**
     * The default for a missing scale, plug or health extra.
     */
    public static final int UNKNOWN_VALUE = -1;

    /**
     * Integer containing the value used as the denominator of the maximum battery level
     * @return Integer containing the value used as the denominator of the maximum battery level
     */
    public int getScale() {
        // Returns UNKNOWN_VALUE (-1) when the scale extra is absent.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, UNKNOWN_VALUE);
    }

    /**
     * String containing the battery technology
     * @return String containing the battery technology
     */
    public String getTechnology() {
        return batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
    }


    /**
     * These are this class's own codes, not the BatteryManager constants; getPlugType maps one
     * onto the other.
     */
    public static final int PLUGGED_AC = 0;
    public static final int PLUGGED_USB = 1;
    public static final int PLUGGED_WIRELESS = 2;
    public static final int PLUGGED_NONE = 3;

    /**
     * Integer containing the type of charging that is plugged into the battery
     * @return Integer containing the type of charging that is plugged into the battery
     */
    public int getPlugType() {
        // Every value other than AC, USB or wireless becomes PLUGGED_NONE. That includes 0 and a
        // missing extra (-1).
        int pluggedState = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, UNKNOWN_VALUE);
        int returnValue;

        if (pluggedState == BatteryManager.BATTERY_PLUGGED_AC) {
            returnValue = PLUGGED_AC;
        } else if (pluggedState == BatteryManager.BATTERY_PLUGGED_USB) {
            returnValue = PLUGGED_USB;
        } else if (pluggedState == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            returnValue = PLUGGED_WIRELESS;
        } else {
            returnValue = PLUGGED_NONE;
        }

        return returnValue;
    }

    /**
     * Raw plugged value of the battery intent
     * @return Raw plugged value of the battery intent
     */
    public int getPluggedRaw() {
        // Unmapped: the BatteryManager value as sent, or -1 when absent.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, UNKNOWN_VALUE);
    }

    /**
     * True if the device is plugged in to a power source, false otherwise
     * @return True if the device is plugged in to a power source, false otherwise
     */
    public boolean isPlugged() {
        // Exact equality, so a value that combines several source bits counts as not plugged.
        int pluggedType = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, UNKNOWN_VALUE);

        return pluggedType == BatteryManager.BATTERY_PLUGGED_AC ||
                pluggedType == BatteryManager.BATTERY_PLUGGED_USB ||
                pluggedType == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    /**
     * Again this class's own codes. OVER_VOLTAGE maps to HEALTH_BAD and OVERHEAT to HEALTH_HOT.
     */
    public static final int HEALTH_COLD = 0;
    public static final int HEALTH_DEAD = 1;
    public static final int HEALTH_GOOD = 2;
    public static final int HEALTH_BAD = 3;
    public static final int HEALTH_HOT = 4;
    public static final int HEALTH_NA = 5;

    /**
     * Integer containing the type of health the battery is in
     * @return Integer containing the type of health the battery is in
     */
    public int getHealthType() {
        int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, UNKNOWN_VALUE);
        int returnValue;

        if (health == BatteryManager.BATTERY_HEALTH_COLD) {
            returnValue = HEALTH_COLD;
        } else if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
            returnValue = HEALTH_DEAD;
        } else if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
            returnValue = HEALTH_GOOD;
        } else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
            returnValue = HEALTH_BAD;
        } else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
            returnValue = HEALTH_HOT;
        } else if (health == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
            returnValue = HEALTH_NA;
        } else {
            // Any other health value, and a missing extra, give UNKNOWN_VALUE, which getHealthText
            // shows as "FAIL".
            returnValue = UNKNOWN_VALUE;
        }

        return returnValue;
    }

    /**
     * Fixed English text, not taken from resources.
     */
    public String getHealthText() {
        String healthText;
        int health = getHealthType();

        if (health == HEALTH_COLD) {
            healthText = "Cold";
        } else if (health == HEALTH_DEAD) {
            healthText = "Dead";
        } else if (health == HEALTH_GOOD) {
            healthText = "Good";
        } else if (health == HEALTH_BAD) {
            healthText = "Bad";
        } else if (health == HEALTH_HOT) {
            healthText = "Hot";
        } else if (health == HEALTH_NA) {
            healthText = "N/A";
        } else {
            healthText = "FAIL";
        }

        return healthText;
    }

    /**
     * Voltage in Volts
     * @return Voltage in Volts
     */
    public double getVoltage() {
        // Conversion to Volts
        double voltage = 1.0 * batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)/ 1000;
        // EXTRA_VOLTAGE is in millivolts: 4123 becomes 4.123, is formatted as "4.12", and is
        // parsed back as 4.12. English symbols force a '.' separator that Double.valueOf can
        // parse. A missing extra gives 0.0.
        DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

        return Double.valueOf(decimalFormat.format(voltage));
    }

    /**
     * Voltage in Volts, rounded with the given DecimalFormat pattern
     */
    public double getVoltageFormatted(String formatterString) {
        // This starts from the already-rounded two-decimal value, so a longer pattern adds
        // nothing: "#.###" on 4123 mV still gives 4.12.
        double voltage = this.getVoltage();
        DecimalFormat decimalFormat = new DecimalFormat(formatterString, DecimalFormatSymbols.getInstance(Locale.ENGLISH));

        return Double.valueOf(decimalFormat.format(voltage));
    }

}

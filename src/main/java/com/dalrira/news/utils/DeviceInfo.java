package com.dalrira.news.utils;

import android.content.res.Resources;
import android.os.Build;

/**
 * Short descriptions of the device for debug logs.
 */
public class DeviceInfo {

    public static String getConfigInfo(Resources resources) {
        return String.valueOf(resources.getConfiguration());
    }

    public static String getBuildInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + Build.FINGERPRINT;
    }

    public static String getMetricsInfo(Resources resources) {
        return String.valueOf(resources.getDisplayMetrics());
    }
}

package com.dalrira.powermaster;

public final class Constants {
    public static final String TAG = "power_master";
    public static final boolean DBG = BuildConfig.DEBUG;
    public static final boolean ADV_TEST = false;
}

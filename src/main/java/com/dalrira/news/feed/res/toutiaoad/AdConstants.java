package com.dalrira.news.feed.res.toutiaoad;

import com.dalrira.news.common2.BinaryStringOp;

/**
 * Ad API endpoint and app ids, overwritten from the source's config through setStringOp.
 */
public class AdConstants {
    public static String BASE_URL = "http://360osapi.dftoutiao.com/";
    public static String CUSTOM_URL = "";
    public static boolean USE_CUSTOM_URL = false;
    public static String SLOT_ID = "YOUR_SLOT_ID";
    public static String SOFT_TYPE = "YOUR_SOFT_TYPE";
    public static String SOFT_NAME = "YOUR_SOFT_NAME";
    public static String APP_QID = "YOUR_QID";
    public static String APP_TYPE_ID = "YOUR_APP_TYPE_ID";
    public static String APP_VERSION = "YOUR_APP_VERSION";

    /**
     * Each value is looked up under its key with the current value as the default.
     */
    public static void setStringOp(BinaryStringOp op) {
        BASE_URL = op.combine("BASE_URL", BASE_URL);
        CUSTOM_URL = op.combine("CUSTOM_URL", CUSTOM_URL);
        USE_CUSTOM_URL = Boolean.parseBoolean(op.combine("USE_CUSTOM_URL", String.valueOf(USE_CUSTOM_URL)));
        SLOT_ID = op.combine("SLOT_ID", SLOT_ID);
        SOFT_TYPE = op.combine("SOFT_TYPE", SOFT_TYPE);
        SOFT_NAME = op.combine("SOFT_NAME", SOFT_NAME);
        APP_QID = op.combine("QID", APP_QID);
        APP_TYPE_ID = op.combine("TYPE_ID", APP_TYPE_ID);
        APP_VERSION = op.combine("APP_VERSION", APP_VERSION);
    }
}

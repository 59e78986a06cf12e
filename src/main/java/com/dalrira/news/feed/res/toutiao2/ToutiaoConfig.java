/*
 * Static settings for the service, with built-in values that loadRemoteConfig can replace. These
 * public mutable fields are shared by every factory instance.
 */
package com.dalrira.news.feed.res.toutiao2;

import com.dalrira.news.common2.BinaryStringOp;

public class ToutiaoConfig {
    public static String baseUrl = "http://360osapi.dftoutiao.com";
    public static String getCodeUrl = "http://360oscode.dftoutiao.com/newskey/code";
    public static String keySalt = "YOUR_KEY_SALT";
    public static String qid = "YOUR_QID";
    public static String typeId = "YOUR_APP_TYPE_ID";
    public static String defaultType = "toutiao";

    /**
     * Each field is passed to combine as the fallback, so a name with no remote value keeps the
     * field's current value.
     */
    public static void loadRemoteConfig(BinaryStringOp remoteConfig) {
        baseUrl = remoteConfig.combine("BASE_URL", baseUrl);
        getCodeUrl = remoteConfig.combine("GET_CODE_URL", getCodeUrl);
        keySalt = remoteConfig.combine("KEY_SALT", keySalt);
        qid = remoteConfig.combine("QID", qid);
        typeId = remoteConfig.combine("TYPE_ID", typeId);
        defaultType = remoteConfig.combine("DEFAULT_TYPE", defaultType);
    }
}

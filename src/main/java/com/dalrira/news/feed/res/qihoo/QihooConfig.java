/*
 * Holds the news service's endpoints and app credentials as mutable static fields that other
 * classes read when building requests and services.
 */
package com.dalrira.news.feed.res.qihoo;

import com.dalrira.news.common2.BinaryStringOp;

public class QihooConfig {
    public static String baseUrl = "http://openapi.look.360.cn/v2/";
    public static String appId = "YOUR_APP_ID";
    public static String appKey = "YOUR_APP_KEY";
    public static String appSecret = "YOUR_APP_SECRET";
    public static String appScene = "1";
    public static String appPackage = "YOUR_APP_PACKAGE";
    public static String reportUrl = "http://openapi.look.360.cn/srv/c/";

    /**
     * Each field becomes whatever the operation returns for its key when given the current value,
     * so an operation that echoes its second argument leaves the field unchanged.
     */
    public static void applyConfig(BinaryStringOp strOp) {
        appPackage = strOp.combine("APP_PACKAGE", appPackage);
        appId = strOp.combine("APP_ID", appId);
        appKey = strOp.combine("APP_KEY", appKey);
        appSecret = strOp.combine("APP_SECRET", appSecret);
        appScene = strOp.combine("APP_SCENE", appScene);
        baseUrl = strOp.combine("BASE_URL", baseUrl);
        reportUrl = strOp.combine("URL_REPORT_API", reportUrl);
    }
}

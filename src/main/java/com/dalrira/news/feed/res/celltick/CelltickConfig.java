/*
 * Holds the content service settings as static fields shared by every factory instance, with
 * defaults that remote configuration can overwrite through applyRemoteConfig.
 */
package com.dalrira.news.feed.res.celltick;

import com.dalrira.news.common2.BinaryStringOp;
import com.dalrira.news.utils.ParseUtils;

import java.util.concurrent.TimeUnit;

class CelltickConfig {
    static String baseUrl = "https://contentapi.celltick.com/";
    static String apiKey = "YOUR_API_KEY";
    static String publisherId = "YOUR_PUBLISHER_ID";
    static String contentPath = "mediaApi/v1.0/content";
    static long resetIntervalSeconds = TimeUnit.HOURS.toSeconds(2L);
    static String prefsName = "com.dalrira.news.prefer.CELLTICK_NEWS";

    /**
     * Each key is looked up with the current value as its default, so a missing key keeps whatever
     * was set before.
     */
    static void applyRemoteConfig(BinaryStringOp config) {
        baseUrl = config.combine("BASE_URL", baseUrl);
        apiKey = config.combine("KEY", apiKey);
        publisherId = config.combine("PUBLISHER_ID", publisherId);
        contentPath = config.combine("API_CONTENT_LIST", contentPath);
        // RESET_INTERVAL is in seconds; two hours (7200) is passed to the parser as its fallback.
        resetIntervalSeconds = ParseUtils.parseLong(config.combine("RESET_INTERVAL", String.valueOf(resetIntervalSeconds)), TimeUnit.HOURS.toSeconds(2L));
    }
}

package com.dalrira.news.feed.res.ad;

import com.dalrira.news.feed.BaseFeed;

/**
 * Loader of "hola" ads, whose SDK is not in this build: it reports the SDK unavailable, so
 * FeedFactory never serves the source.
 */
public abstract class HolaAdFactory extends BaseFeed<Object, Object> {
    public static boolean isAdSdkAvailable() {
        return false;
    }
}

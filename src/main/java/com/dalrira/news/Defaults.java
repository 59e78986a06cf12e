/*
 * Supplies the default ad and news source values used by NewsRequest.Builder; both are null.
 */
package com.dalrira.news;

public final class Defaults {
    public static final String DEFAULT_AD_SOURCE = null;
    public static final String DEFAULT_NEWS_SOURCE = null;
}

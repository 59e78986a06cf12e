/*
 * Built-in base URL lists used when no baseUrl is configured.
 */
package com.dalrira.news.api;

public interface ApiUrls {

    String[] defaultUrls = new String[]{"https://api.os.newsfeed.example"};
    String[] overseasUrls = new String[]{"https://api-en.os.newsfeed.example"};
}

/*
 * Stand-in (not part of the product): the web downloader's setup (see WebDownloaderManager): where its config
 * comes from, the channel and package it asks for, Wi-Fi only, the event and config callbacks and the URL white
 * list (regular expressions).
 */
package com.dalrira.lib.webdownloader;

import com.dalrira.lib.webdownloader.inter.ConfigUpdater;
import com.dalrira.lib.webdownloader.inter.EventCallback;

import java.util.Set;

public class Request {
    String configAppName;
    String configVersionName;
    String requestApi;
    String channel;
    String packageName;
    boolean wifiOnly;
    EventCallback eventCallback;
    ConfigUpdater configUpdater;
    Set<String> urlWhiteList;

    public static class Builder {
        private final Request request = new Request();

        public Builder setConfigAppName(String name) {
            request.configAppName = name;
            return this;
        }

        public Builder setConfigVersionName(String version) {
            request.configVersionName = version;
            return this;
        }

        public Builder setRequestApi(String api) {
            request.requestApi = api;
            return this;
        }

        public Builder setChannel(String channel) {
            request.channel = channel;
            return this;
        }

        public Builder setPackageName(String packageName) {
            request.packageName = packageName;
            return this;
        }

        public Builder setWifiOnly(boolean wifiOnly) {
            request.wifiOnly = wifiOnly;
            return this;
        }

        public Builder setEventCallback(EventCallback callback) {
            request.eventCallback = callback;
            return this;
        }

        public Builder setConfigUpdater(ConfigUpdater updater) {
            request.configUpdater = updater;
            return this;
        }

        public Builder setUrlWhiteList(Set<String> whiteList) {
            request.urlWhiteList = whiteList;
            return this;
        }

        public Request build() {
            return request;
        }
    }
}

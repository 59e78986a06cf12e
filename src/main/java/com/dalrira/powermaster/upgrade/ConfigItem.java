/*
 * Holds the three names that identify one upgrade check (the app, the API and the API version),
 * plus the feature keys shared by the handler and the settings store.
 */
package com.dalrira.powermaster.upgrade;

public class ConfigItem {
    public static final String VERSION_CODE = "version_code";
    static final String UPGRADE_WAY = "upgrade_way";
    static final String DOWNLOAD_URL = "download_url";
    static final String UPGRADE_DESC = "upgrade_desc";
    static final String UPGRADE_SOURCE = "upgrade_source";
    /**
     * Sent as a request filter key rather than matched as a feature.
     */
    static final String CHANNEL = "channel";

    private String appConfigName;
    private String apiConfigName;
    private String apiVersionName;

    public ConfigItem(String appConfig, String apiConfig, String apiVersion) {
        appConfigName = appConfig;
        apiConfigName = apiConfig;
        apiVersionName = apiVersion;
    }

    String getAppConfigName() {
        return appConfigName;
    }

    String getApiConfigName() {
        return apiConfigName;
    }

    String getApiVersionName() {
        return apiVersionName;
    }
}

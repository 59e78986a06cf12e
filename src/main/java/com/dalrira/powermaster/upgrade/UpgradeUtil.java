/*
 * Starts one upgrade check from a ConfigItem and a channel. It creates a ConfigDataHandler, in Gp
 * mode when the API name is "getUpgradeGPIntl", and wires it into a listener keyed by that API
 * name. It then builds the request and registers it through UpgradeController; each call creates a
 * fresh chain.
 */
package com.dalrira.powermaster.upgrade;

import android.content.Context;

import com.dalrira.configcenter.RequestInfo;

public class UpgradeUtil {
    private Context mContext;
    private ConfigItem mConfigItem;
    private String mChannel;

    public UpgradeUtil(Context ctx, ConfigItem item, String channel) {
        mContext = ctx;
        mConfigItem = item;
        mChannel = channel;
    }

    public void checkUpdates() {
        String api = mConfigItem.getApiConfigName();
        String appName = mConfigItem.getAppConfigName();
        String apiVersion = mConfigItem.getApiVersionName();
        ConfigDataHandler handler = new ConfigDataHandler(mContext, api.equals("getUpgradeGPIntl"));
        AppConfigStateListener listener = new AppConfigStateListener(handler, api);
        UpgradeController controller = new UpgradeController(mContext, listener);
        RequestInfo info = controller.buildRequest(appName, apiVersion, api, mChannel);
        controller.checkUpgrade(info);
    }
}

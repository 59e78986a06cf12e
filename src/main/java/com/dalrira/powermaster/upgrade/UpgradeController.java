/*
 * Builds the configuration-center request for an upgrade check and registers it with
 * ConfigManager, together with the listener that will receive the result.
 */
package com.dalrira.powermaster.upgrade;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dalrira.configcenter.ConfigManager;
import com.dalrira.configcenter.RequestInfo;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.clean.ChannelStore;
import com.dalrira.powermaster.utils.Utils;

class UpgradeController {
    private Context mContext;
    private ConfigManager manager;
    private AppConfigStateListener listener = null;

    UpgradeController(Context ctx, AppConfigStateListener l) {
        mContext = ctx;
        manager = ConfigManager.getInstance(mContext);
        listener = l;
    }

    void checkUpgrade(RequestInfo info) {
        Log.d(Constants.TAG, "*********** request update data *************");
        requestConfigData(info);
    }

    private void requestConfigData(RequestInfo info) {
        // Registering is the request itself; results arrive later through the listener's
        // onConfigChanged.
        manager.register(info, listener);
    }

    RequestInfo buildRequest(String appName, String version, String apiname, String channel) {
        RequestInfo info = new RequestInfo();
        info.setAppName(appName);
        info.setVersion(version);
        info.setSyncAllData(true);
        Bundle bdl = new Bundle();
        bdl.putString("mode", "all");
        bdl.putString(ConfigItem.CHANNEL, channel);
        bdl.putString("m1", Utils.getM1(mContext));
        // The app version sent is the fixed number 305 and is not read from the installed package.
        bdl.putString("app_version", Integer.toString(305));
        /* use the native android api */
        bdl.putString("android_version", Integer.toString(Build.VERSION.SDK_INT));
        bdl.putString("app_signature",
                ChannelStore.resolveSignature(mContext, ""));
        // Filters are keyed by the API name, the same key AppConfigStateListener uses to find its
        // entry in the returned configs.
        info.setApiFilters(apiname, bdl);
        return info;
    }
}

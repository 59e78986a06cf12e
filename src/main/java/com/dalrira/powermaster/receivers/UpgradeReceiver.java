/*
 * After the app package is replaced, reads two stored remote version numbers from UpgradePrefs and
 * picks one; if it equals 329, starts one of two business actions depending on the stored upgrade
 * way. Broadcasts with any other action are ignored.
 */
package com.dalrira.powermaster.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;

/**
 * Handles upgrade broadcast.
 */
public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            int remoteVersion = UpgradePrefs.getInstance(context).getRemoteVersion();
            int compatRemoteVersion = UpgradePrefs.getInstance(context).getCompatRemoteVersion();
            if (Constants.DBG) {
                Log.d(Constants.TAG, "After upgrade, remoteVersion is " + remoteVersion + "," +
                        "compat remote version is " + compatRemoteVersion + "," +
                        "current version is 329");
            }
            // The compat value is used only when the remote version is negative and the compat one
            // positive; for example remote -1 and compat 329 give 329, while remote 5 and compat
            // 329 give 5.
            int targetRemoteVersion = (remoteVersion < 0 && compatRemoteVersion > 0) ?
                    compatRemoteVersion : remoteVersion;
            if (329 == targetRemoteVersion) {
                // A false upgrade way starts the UPGRADE_SUCCESS action and a true one starts
                // MANUAL_START_APP, both through the application context.
                if (!UpgradePrefs.getInstance(context).getUpgradeWay()) {
                    PowerMasterUtils.startBusinessAction(context.getApplicationContext(),
                            "com.dalrira.powermaster.UPGRADE_SUCCESS");
                } else {
                    PowerMasterUtils.startBusinessAction(context.getApplicationContext(),
                            "com.dalrira.powermaster.MANUAL_START_APP");
                }
            }
        }
    }
}

/*
 * Fetches a remote permission-grant-dialog state through ConfigManager and applies it on the
 * device. requestConfigData stores the application context and registers mListener with a
 * full-sync request for a single API, sending the same device filters as the main config request.
 * On each callback, parseData passes every item's "value" string to handleValue, which decides
 * whether to store the new state or hand it to the application. unregister removes that same
 * listener instance, so it pairs with requestConfigData on the same helper.
 */
package com.dalrira.powermaster.config;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.dalrira.configcenter.ConfigManager;
import com.dalrira.configcenter.ConfigStateListener;
import com.dalrira.configcenter.RequestInfo;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.utils.Utils;

public class PermissionConfigHelper {
    private static final String API = "permissionGrantDialogSwitch";
    private Context mContext;
    /**
     * Kept in a field so that unregister passes the exact instance that was registered.
     */
    private ConfigStateListener mListener = new ConfigStateListener() {
        @Override
        public void onConfigChanged(Bundle bundle) {
            parseData(bundle);
        }

        @Override
        public Bundle getNewFilterInfo() {
            return null;
        }
    };

    /**
     * Must run before any callback, because handleValue reads mContext; the application context
     * stored here is the object handleValue later casts to PowerMasterApplication.
     */
    public void requestConfigData(Context context) {
        mContext = context.getApplicationContext();
        RequestInfo request = buildRequest(context);
        ConfigManager cm = ConfigManager.getInstance(context);
        cm.register(request, mListener);
    }

    public void unregister(Context context) {
        ConfigManager.getInstance(context).unregister(mListener);
    }

    private RequestInfo buildRequest(Context context) {
        RequestInfo request = new RequestInfo();
        String channel = DiversityTool.getChannel(context);

        request.setAppName("PowerMaster");
        request.setVersion("3.0.0");
        request.setSyncAllData(true);

        Bundle bd = new Bundle();
        bd.putString ("mode", "all");
        bd.putString ("channel", channel);
        bd.putString ("m1", Utils.getM1(context));
        bd.putString("app_version", Integer.toString(305));
        bd.putString("android_version", Integer.toString(Build.VERSION.SDK_INT));

        request.setApiFilters(API, bd);
        return request;
    }

    private void parseData(Bundle bundle) {
        Bundle data = (Bundle) bundle.get(API);
        if (data == null) {
            Log.i(Constants.TAG, "the data is null or empty");
            return;
        }

        Parcelable[] pls = data.getParcelableArray("data");
        if (pls != null) {
            for (int i = 0; i < pls.length; ++i) {
                Bundle bd = (Bundle) pls[i];
                // The key scan only checks whether a "value" entry exists; items without one are
                // skipped.
                String[] keys = bd.keySet().toArray(new String[0]);
                for (String key : keys) {
                    if ("value".equals(key)) {
                        handleValue(bd.getString(key));
                        break;
                    }
                }
            }
        }
    }

    /**
     * State 3 is final and blocks every remote update. A parsed value equal to the stored one does
     * nothing; 2 goes through the application's applyPermissionState, and any other number is
     * stored directly. For example, stored 1 with remote "2" calls applyPermissionState(2).
     * Non-numeric or null values throw NumberFormatException and are only logged.
     */
    private void handleValue(String value) {
        try {
            int state = LocalSettings.getInstance(mContext).getPermissionGrantedState();
            if (state == 3) {
                return;
            }
            int newState = Integer.parseInt(value);
            if (newState != state) {
                if (newState == 2) {
                    ((PowerMasterApplication) mContext).applyPermissionState(newState);
                } else {
                    LocalSettings.getInstance(mContext).setPermissionGrantedState(newState);
                }
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "Remote state is " + newState);
                }
            }
        } catch (NumberFormatException e) {
            Log.e(Constants.TAG, e.toString());
        }
    }
}

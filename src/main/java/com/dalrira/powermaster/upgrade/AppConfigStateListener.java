/*
 * Receives configuration-center results for one API and passes that API's entries on to a
 * ConfigDataHandler. The result bundle is looked up by the API name given at construction, which
 * is the same name the request filters were registered under.
 */
package com.dalrira.powermaster.upgrade;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.dalrira.configcenter.ConfigStateListener;
import com.dalrira.powermaster.Constants;

class AppConfigStateListener extends ConfigStateListener {
    private ConfigDataHandler dataHandler;
    private String mApiName;

    AppConfigStateListener(ConfigDataHandler handler, String apiname) {
        dataHandler = handler;
        mApiName = apiname;
    }

    @Override
    public void onConfigChanged(Bundle configs) {
        Bundle data = (Bundle) configs.get(mApiName);
        Log.d(Constants.TAG, "********** the returned data *************");
        if (data != null) {
            Log.d(Constants.TAG, "get config data");
            onAppConfigChange((Parcelable[]) data.get("data"));
        }
    }

    /**
     * Null or empty arrays are dropped, so the handler always gets at least one entry.
     */
    private void onAppConfigChange(Parcelable[] data) {
        if (data != null && data.length > 0) {
            Log.d(Constants.TAG,
                "the data length " + data.length);
            if (dataHandler != null) {
                dataHandler.handleConfigData(data);
            }
        }
    }
}

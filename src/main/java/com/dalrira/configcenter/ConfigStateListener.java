package com.dalrira.configcenter;

import android.os.Bundle;

/**
 * Receives the rows that the config center sends for a registered RequestInfo.
 */
public abstract class ConfigStateListener {

    /**
     * @param data for each API that answered, a Bundle whose "data" entry holds the rows as Bundles
     */
    public abstract void onConfigChanged(Bundle data);

    /**
     * Filters to send with the next request, or null to keep the registered ones.
     */
    public Bundle getNewFilterInfo() {
        return null;
    }
}

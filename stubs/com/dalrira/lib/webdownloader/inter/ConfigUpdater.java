/*
 * Stand-in (not part of the product): how the web downloader (see WebDownloaderManager) gets its config from the
 * host app's config center.
 */
package com.dalrira.lib.webdownloader.inter;

import android.os.Bundle;

public interface ConfigUpdater {
    void updateConfig(String appName, String version, String requestKey, Bundle extra, UpdateCallback callback);

    interface UpdateCallback {
        void onConfigUpdate(Bundle config);
    }
}

/*
 * Records download results and install progress on a background worker thread, one intent at a
 * time. A WRITE_DOWNLOAD_DATA intent saves the downloaded version and APK path, which
 * InstallHelper later compares with the remote version. A MONITOR_INSTALL intent marks the install
 * state as installing.
 */
package com.dalrira.powermaster.upgrade;

import android.app.IntentService;
import android.content.Intent;

import com.dalrira.powermaster.beans.LocalSettings;

public class UpdateDataService extends IntentService {
    public static final String WRITE_DOWNLOAD_DATA = "com.dalrira.app.upgrade.WRITE_DOWNLOAD_DATA";
    public static final String MONITOR_INSTALL = "com.dalrira.app.upgrade.MONITOR_INSTALL";
    public static final String EXTRA_APK_PATH = "extra_apk_path";
    public static final String EXTRA_VERSION = "extra_version";

    public UpdateDataService() {
        super("WriteData");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (WRITE_DOWNLOAD_DATA.equals(action)) {
            // A missing version extra is saved as 0.
            int downloadVerion = intent.getIntExtra(EXTRA_VERSION, 0);
            String apkPath = intent.getStringExtra(EXTRA_APK_PATH);
            UpgradeSettings.getInstance(this).setDownloadedVersion(downloadVerion);
            UpgradeSettings.getInstance(this).setApkPath(apkPath);
        } else if (MONITOR_INSTALL.equals(action)) {
            LocalSettings.getInstance(this).setInstallState("installing");
        }
    }
}

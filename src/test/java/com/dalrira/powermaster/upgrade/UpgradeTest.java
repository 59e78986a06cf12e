package com.dalrira.powermaster.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Self-upgrade: download of the APK the upgrade config names, its checks, the install and the report after it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ApkReadShadow.class)
public class UpgradeTest {
    private CoreTestSupport device;

    @Before
    public void setUp() throws Exception {
        device = new CoreTestSupport().provisionedAndCharging(false);
    }

    private void storeUpgradeConfig(int version, String url) {
        device.app.getSharedPreferences("upgrade_setting", Context.MODE_PRIVATE).edit()
                .putInt("version_code", version).putString("download_url", url)
                .putBoolean("upgrade_way", false).commit();
    }

    /** Plays the platform's download manager: fetches the enqueued request and announces it. */
    private File completeDownload() throws Exception {
        DownloadManager dm = (DownloadManager) device.app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        long id = 0;
        while (shadowDm.getRequest(id) == null) {
            id++;
        }
        TestDevice.completeDownloads(device.app, id);
        return new File(shadowOf(shadowDm.getRequest(id)).getDestination().getPath());
    }

    @Test
    public void downloadsChecksAndTriesTheInstall() throws Exception {
        // the device: the download provider, the app installed with the certificate of the stand-in's APK, system rights
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(device.app.getPackageManager()).installPackage(provider);
        TestDevice.signApp(device.app);
        shadowOf(device.app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        storeUpgradeConfig(330, StubServer.shared().baseUrl() + "/upgrade/app.apk");
        device.run(); // the service's first start

        new ApkUpgrader(device.app).checkAndDownload();
        device.run();
        File apk = new File(device.app.getExternalFilesDir("Download"), device.app.getPackageName() + ".apk");
        assertEquals(apk, completeDownload());
        device.run();

        // the service stored what was downloaded, then the host refused the hidden install API: reported, APK deleted
        assertEquals(330, device.app.getSharedPreferences("upgrade_setting", Context.MODE_PRIVATE)
                .getInt("downloaded_version", 0));
        assertFalse(apk.exists());
        assertTrue(ShadowLog.getLogsForTag(Constants.TAG).stream()
                .anyMatch(l -> l.msg.contains("NoSuchMethodException")));
        assertTrue(ShadowLog.getLogsForTag("QHStatAgent").stream()
                .anyMatch(l -> l.msg.contains("AppUpgrade") && l.msg.contains("result=2")));
        // the cloud config sync that the service started, whose thread would otherwise run on into the next test
        device.awaitConfigSync();
    }

    @Test
    public void anApkOfAnotherSignerIsNotHandedOn() throws Exception {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(device.app.getPackageManager()).installPackage(provider);
        // the app installed with another certificate than the stand-in's APK
        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(device.app.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{9})};
        storeUpgradeConfig(330, StubServer.shared().baseUrl() + "/upgrade/app.apk");

        new ApkUpgrader(device.app).checkAndDownload();
        device.run();
        completeDownload();
        device.run();

        assertEquals(0, device.app.getSharedPreferences("upgrade_setting", Context.MODE_PRIVATE)
                .getInt("downloaded_version", 0));
    }

    @Test
    public void replacedPackageReportsTheUpgrade() throws Exception {
        // the app ran and synced its cloud config before the upgrade
        PowerMasterUtils.startBusinessAction(device.app, "com.dalrira.powermaster.MANUAL_START_APP");
        device.run();
        device.awaitConfigSync();
        storeUpgradeConfig(329, null);

        device.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        // charging: the lock screen tells of the upgrade
        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertEquals(KeyguardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(-1, started.getIntExtra("showStatus", 0));
        assertTrue(ConfigPreferences.getInstance(device.app).isUpgradeSuccess());
    }
}

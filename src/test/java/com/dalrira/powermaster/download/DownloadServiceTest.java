package com.dalrira.powermaster.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.ads.AdHelper;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.db.entity.OperationData;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.stubs.server.StubServer;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** A tap on an app-download ad downloads the APK and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void downloadsTheAdvertisedAppAndOpensTheInstaller() throws Exception {
        CoreTestSupport device = new CoreTestSupport();
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // 2 GB free on the phone's storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        // the platform binds FileDownloader's service
        Intent bind = new Intent(device.app, FileDownloadService.SeparateProcessService.class);
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind)
                .create().get().onBind(bind);
        shadowOf(device.app).setComponentNameAndServiceForBindService(
                new ComponentName(device.app, FileDownloadService.SeparateProcessService.class), binder);
        Activity lockScreen = Robolectric.buildActivity(Activity.class).setup().get();
        OperationData2 ad = new OperationData2();
        ad.setType(1);
        ad.setApkName("Stand-in game");
        ad.setPackageName("com.example.standin");
        ad.setApkUrl(StubServer.shared().baseUrl() + "/news/app.apk");
        // the platform's package parser reads the downloaded archive
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.standin";
        shadowOf(device.app.getPackageManager()).setPackageArchiveInfo(
                new File(device.app.getCacheDir(), "downloadCache/app.apk").getPath(), archive);

        // FileDownloader posts its callbacks to the main thread in 10 ms batches, which would wait on
        // the test's paused clock: it posts each at once
        FileDownloader.disableAvoidDropFrame();
        AdHelper.onAdClick(lockScreen, ad);
        device.run();
        CoreTestSupport.await(() -> shadowOf(device.app).peekNextStartedActivity() != null);

        OperationData row = AppDatabase.getInstance(device.app).downloadDataDao().getDownloadData(ad.getApkUrl());
        assertEquals(-3, row.getStatus());
        assertTrue(new File(row.getLocalPath()).length() > 0);
        Intent install = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.dalrira.powermaster.provider", install.getData().getAuthority());
    }
}

package com.dalrira.powermaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.dalrira.stubs.server.StubServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device state that Android always has and the host (Robolectric) lacks: a set-up
 * (provisioned) device with an id, a screen timeout, free storage, a camera and the download
 * provider, the overlay right of the ROM's own app, and the system's sticky battery broadcast.
 */
public final class TestDevice {
    private TestDevice() {
    }

    public static void setUp(Context context, int level, boolean plugged) throws CameraAccessException {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7c0de1");
        if (Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT) == null) {
            // the settings provider's default
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(context.getPackageManager()).installPackage(downloads);
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameras.getCameraIdList().length == 0) {
            shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
    }

    /**
     * The settings that point the code at the stand-in server, as adb shell setprop would set them on
     * a device (see the README). Returns the server.
     */
    public static StubServer useStubServer() throws IOException {
        StubServer server = StubServer.shared();
        ShadowSystemProperties.override("debug.qiku.configcenter.url", server.baseUrl());
        ShadowSystemProperties.override("debug.qiku.news.url", server.baseUrl());
        ShadowSystemProperties.override("debug.qiku.report.url", server.baseUrl() + "/report");
        ShadowSystemProperties.override("debug.qiku.ntp.server", "127.0.0.1:" + server.ntpPort());
        ShadowSystemProperties.override("debug.powermaster.news.url",
                server.baseUrl() + "/screen_lock/realtime_screen_lock");
        return server;
    }

    /**
     * Installs the apps of a data file, a line each: package,label,running,system (true or false);
     * a running app has a background process, as this app has its foreground one.
     */
    public static void installApps(Context context, String path) throws IOException {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process(context.getPackageName(), Process.myUid(),
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        int uid = Process.FIRST_APPLICATION_UID + 100;
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String[] cols = line.split(",");
            if (line.startsWith("#") || cols.length < 4) {
                continue;
            }
            PackageInfo info = new PackageInfo();
            info.packageName = cols[0];
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = cols[0];
            info.applicationInfo.nonLocalizedLabel = cols[1];
            info.applicationInfo.uid = ++uid;
            boolean system = Boolean.parseBoolean(cols[3]);
            info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
            info.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + cols[0] + "/base.apk";
            shadowOf(context.getPackageManager()).installPackage(info);
            if (Boolean.parseBoolean(cols[2])) {
                processes.add(process(cols[0], uid, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED));
            }
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /**
     * The app as the ROM installed it: signed with the certificate of the project's own stand-in
     * upgrade APK (stubs/data/upgrade/app.apk, whatever data the server answers from), read as
     * Android reads it; needs {@link ApkReadShadow}.
     */
    public static void signApp(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo upgrade = pm.getPackageArchiveInfo(new File("stubs/data/upgrade/app.apk").getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).signatures = upgrade.signatures;
    }

    /**
     * Android maps an APK's signed parts into memory to check its signature, which the host cannot
     * (android.util.apk.MemoryMappedFileDataSource): it reads them, as Android does an incremental file's.
     */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ApkReadShadow {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /**
     * Android's download manager: each request enqueued from id next on is fetched from its URL into its
     * destination and announced. Returns the id after the last one.
     */
    public static long completeDownloads(Context context, long next) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (DownloadManager.Request request; (request = manager.getRequest(next)) != null; next++) {
            ShadowDownloadManager.ShadowRequest download = shadowOf(request);
            System.out.println("download " + download.getUri());
            File file = new File(download.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                download.setTotalSize(size);
                download.setBytesSoFar(size);
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, next));
        }
        return next;
    }

    private static ActivityManager.RunningAppProcessInfo process(String pkg, int uid, int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, uid, new String[]{pkg});
        process.uid = uid;
        process.importance = importance;
        return process;
    }

    /** Android tells a new availability callback of each free camera, on the handler it was registered with. */
    @Implements(CameraManager.class)
    public static class CameraShadow extends ShadowCameraManager {
        @Implementation
        @Override
        protected void registerAvailabilityCallback(final CameraManager.AvailabilityCallback callback, Handler handler) {
            super.registerAvailabilityCallback(callback, handler);
            try {
                for (final String id : getCameraIdList()) {
                    new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCameraAvailable(id);
                        }
                    });
                }
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A stopped app's processes end, as on Android. */
    @Implements(ActivityManager.class)
    public static class ProcessShadow extends ShadowActivityManager {
        @Implementation
        @Override
        protected void forceStopPackage(String pkg) {
            super.forceStopPackage(pkg);
            end(pkg);
        }

        @Implementation
        @Override
        protected void forceStopPackageAsUser(String pkg, int userId) {
            super.forceStopPackageAsUser(pkg, userId);
            end(pkg);
        }

        @Implementation
        @Override
        protected void killBackgroundProcesses(String pkg) {
            super.killBackgroundProcesses(pkg);
            end(pkg);
        }

        private void end(String pkg) {
            List<ActivityManager.RunningAppProcessInfo> left = new ArrayList<>();
            for (ActivityManager.RunningAppProcessInfo process : getRunningAppProcesses()) {
                if (!Arrays.asList(process.pkgList).contains(pkg)) {
                    left.add(process);
                }
            }
            setProcesses(left);
        }
    }
}

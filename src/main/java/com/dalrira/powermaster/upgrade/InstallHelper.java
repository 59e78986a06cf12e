/*
 * Decides whether the upgrade APK must be fetched, and installs a downloaded package. The
 * constructor snapshots the downloaded version, remote version, download URL and APK path from
 * UpgradeSettings. downloadOrInstall compares them and hands any download to UpgradeService by
 * intent. installPkg installs through a PackageManager method found by reflection, and its
 * observer resets the install state and removes the package when installation fails.
 */
package com.dalrira.powermaster.upgrade;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.utils.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InstallHelper {
    private int downloadedVersion;
    private int remoteVersion;
    private String downloadUrl;
    private String apkPath;
    private Context mContext;

    /**
     * Length of the scheme prefix stripped from the stored APK path, 7 characters.
     */
    private static final int SCHEMA_LEN = "file://".length();

    public InstallHelper(Context ctx) {
        downloadedVersion = UpgradeSettings.getInstance(ctx).getDownloadedVersion();
        remoteVersion = UpgradeSettings.getInstance(ctx).getRemoteVersion();
        int compatRemoteVersion = UpgradeSettings.getInstance(mContext).getCompatRemoteVersion();
        // Fall back to the compat "VersionCode" key when "version_code" is not set.
        if (remoteVersion < 0 && compatRemoteVersion > 0) {
            remoteVersion = compatRemoteVersion;
        }
        downloadUrl = UpgradeSettings.getInstance(ctx).getDownloadUrl();
        apkPath = UpgradeSettings.getInstance(ctx).getApkPath();
        mContext = ctx.getApplicationContext();
    }

    public void downloadOrInstall() {
        if (Constants.DBG) {
            Log.d(Constants.TAG, "downloaded: " + downloadedVersion
                    + "; remoteVersion: " + remoteVersion + " apkPath: " + apkPath);
        }

        // Matching versions mean the current remote version was already downloaded, so only a
        // missing file triggers a new download; a null path does nothing.
        if (downloadedVersion == remoteVersion) {
            if (apkPath != null) {
                apkPath = apkPath.substring(SCHEMA_LEN); // file://
                File apk = new File(apkPath);
                if (!apk.exists()) {
                    Log.d(Constants.TAG, "Apk file does not exist, download again");
                    downloadApk(downloadUrl, remoteVersion);
                }
            }
        } else {
            // Any mismatch, such as downloaded 0 against remote 305, requests the APK for the
            // remote version.
            downloadApk(downloadUrl, remoteVersion);
        }
    }

    public static void installPkg(Context ctx, Uri uri) {
        if (uri == null) {
            return;
        }

        // Installing without user interaction needs INSTALL_PACKAGES; without it the method
        // returns and nothing is installed.
        boolean isOwner = ctx.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES)
                == PackageManager.PERMISSION_GRANTED;
        if (!isOwner) {
            Log.i(Constants.TAG, "Do not has install permission, just return.");
            return;
        }

        PackageManager localPackageManager = ctx.getPackageManager();
        try {
            // The four-argument installPackage is not in the public SDK, so it is looked up by
            // reflection; if it is absent or throws, the error is only logged.
            Method method = localPackageManager.getClass()
                    .getMethod("installPackage",
                            new Class[]{
                                    Uri.class, IPackageInstallObserver.class,
                                    Integer.TYPE, String.class
                            });
            // The replace flag lets the package install over the version already present.
            method.invoke(localPackageManager, uri, new InstallObserver(ctx),
                    PackageManager.INSTALL_REPLACE_EXISTING, null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            Log.e(Constants.TAG, "Exception happened: " + e.toString());
        }
    }

    private static final class InstallObserver extends IPackageInstallObserver.Stub {
        private Context mContext;

        InstallObserver(Context ctx) {
            mContext = ctx;
        }

        public void packageInstalled(String packageName, int returnCode) {
            /* 1 is for success */
            if (returnCode != 1) {
                // On failure the install state goes back to "idle", undoing the "installing" state
                // set by UpdateDataService. The first stats argument is 0 when the upgrade way is
                // true and 1 otherwise.
                LocalSettings.getInstance(mContext).setInstallState("idle");
                if (UpgradeSettings.getInstance(mContext).getUpgradeWay()) {
                    StatsReporter.reportAppUpgrade(mContext, 0, 2, 3);
                } else {
                    StatsReporter.reportAppUpgrade(mContext, 1, 2, 3);
                }
                // If fail to install, delete the upgrade package
                Utils.deleteUpgradePkg(mContext);
            }

            if (Constants.DBG) {
                Log.d(Constants.TAG, "Install result: " + returnCode + ","
                        + "package name is " + packageName);
            }
        }
    }

    private void downloadApk(String url, int version) {
        // With no network connection no intent is sent, and the request is simply dropped.
        if (Utils.isNetworkConnected(mContext)) {
            Intent intent = new Intent(mContext, UpgradeService.class);
            intent.setAction("com.dalrira.powermaster.DOWNLOAD_APK");
            intent.putExtra("apk_url", url);
            intent.putExtra("remote_version", version);
            mContext.startService(intent);
        }
    }
}

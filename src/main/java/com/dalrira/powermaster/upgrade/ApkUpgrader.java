/*
 * Decides whether a newer APK must be fetched and installs a downloaded one. The constructor
 * snapshots versions, download URL and APK path from UpgradePrefs; checkAndDownload compares them
 * and, when a download is due and the network is up, starts UpgradeService with the URL and target
 * version. installPackage is independent of that state: it requires the INSTALL_PACKAGES
 * permission and calls PackageManager's installPackage through reflection with an InstallObserver.
 * On a failed install the observer resets the install state, reports the failure and deletes the
 * downloaded APK.
 */
package com.dalrira.powermaster.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApkUpgrader {
    /**
     * Version already downloaded and version advertised remotely; a download is started whenever
     * the two differ.
     */
    private int downloadedVersion;
    private int remoteVersion;
    private String downloadUrl;
    private String apkPath;

    /**
     * Length of the prefix removed from apkPath, 7 characters.
     */
    private static final int FILE_SCHEME_LENGTH = "file://".length();

    private Context appContext;

    public ApkUpgrader(Context context) {
        // These values are read once here, so changes written to UpgradePrefs later are not seen
        // by this instance.
        downloadedVersion = UpgradePrefs.getInstance(context)
                .getDownloadedVersion();
        remoteVersion = UpgradePrefs.getInstance(context).getRemoteVersion();
        int compatRemoteVersion = UpgradePrefs.getInstance(context)
                .getCompatRemoteVersion();
        // The older compat value is used only when the current one is unset (negative) and the
        // compat one is positive; for example remote -1 with compat 12 gives remoteVersion 12.
        if (remoteVersion < 0 && compatRemoteVersion > 0) {
            // this protection is for backward compatible.
            remoteVersion = compatRemoteVersion;
        }
        downloadUrl = UpgradePrefs.getInstance(context).getDownloadUrl();
        apkPath = UpgradePrefs.getInstance(context).getApkPath();
        appContext = context.getApplicationContext();
    }

    public void checkAndDownload() {
        if (Constants.DBG) {
            Log.d(Constants.TAG, "downloaded: " + downloadedVersion
                    + "; remoteVersion: " + remoteVersion
                    + " apkPath: " + apkPath);
        }

        // A version mismatch in either direction triggers a download of remoteVersion from
        // downloadUrl.
        if (downloadedVersion != remoteVersion) {
            // start download
            startDownload(downloadUrl, remoteVersion);
        } else {
            if (apkPath != null) {
                // remove prefix, such as file://
                apkPath = apkPath.substring(FILE_SCHEME_LENGTH);
                File file = new File(apkPath);
                if (!file.exists()) {
                    Log.d(Constants.TAG, "Apk file does not exist, download again");
                    // Same version but no file on disk, so the APK is downloaded again.
                    startDownload(downloadUrl, remoteVersion);
                }
            }
        }
    }

    private void startDownload(String downloadUrl, int version) {
        // Without a network connection nothing is started and nothing is recorded, so the next
        // checkAndDownload call simply tries again.
        boolean hasNetwork = PowerMasterUtils.isNetworkConnected(appContext);
        if (hasNetwork) {
            Intent intent = new Intent(appContext, UpgradeService.class);
            intent.setAction(UpgradeService.ACTION_DOWNLOAD_APK);
            intent.putExtra(UpgradeService.EXTRA_APK_URL, downloadUrl);
            intent.putExtra(UpgradeService.EXTRA_REMOTE_VERSION, version);
            appContext.startService(intent);
        }
    }

    /**
     * Install package.
     */
    public static boolean installPackage(Context context, Uri packageURI) {
        // Returns false for a null URI, a missing permission or any reflection failure; true only
        // means the install call was made, and the result arrives later in InstallObserver.
        if (packageURI == null) {
            return false;
        }
        // checkCallingOrSelfPermission also accepts the permission held by this app itself.
        boolean hasInstallPermission = context.checkCallingOrSelfPermission(
                "android.permission.INSTALL_PACKAGES")
                == PackageManager.PERMISSION_GRANTED;
        if (!hasInstallPermission) {
            Log.i(Constants.TAG, "Do not has install permission, just return.");
            return false;
        }

        PackageManager pm = context.getPackageManager();
        // Parameter types of the hidden installPackage overload, looked up at runtime on the
        // concrete PackageManager class; if the platform lacks it, NoSuchMethodException leads to
        // false.
        Class<?>[] parameterTypes = new Class<?>[] { Uri.class,
                IPackageInstallObserver.class, int.class, String.class };
        String methodName = "installPackage";
        try {
            Method m = pm.getClass().getMethod(methodName, parameterTypes);
            // The observer gets the caller's context so it can reach prefs and delete the APK once
            // the result is known.
            m.invoke(pm, packageURI,
                    new InstallObserver(context), 2, null);
            return true;
        } catch (NoSuchMethodException e) {
            Log.e(Constants.TAG, "Exception happened: " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Constants.TAG, "Exception happened: " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Constants.TAG, "Exception happened: " + e.toString());
        }
        return false;
    }

    /**
     * Implementation of IPackageInstallObserver.Stub
     * for client to receive installation result.
     */
    private static final class InstallObserver
            extends IPackageInstallObserver.Stub {
        private Context context;

        /**
         * Constructor.
         *
         * @param context
         *            context
         */
        InstallObserver(Context context) {
            this.context = context;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) {
            // Any return code other than 1 goes down the failure path; the debug log below runs
            // for every result.
            if (returnCode != 1) {
                    UserSettings.getInstance(context).setInstallState("idle");
                    //report install failure according to the upgrade way
                    if (UpgradePrefs.getInstance(context).getUpgradeWay()) {
                        StatsReporter.reportAppUpgrade(context, 0, 2, 3);
                    } else {
                        StatsReporter.reportAppUpgrade(context, 1, 2, 3);
                    }
                    //delete the downloaded apk file
                    PowerMasterUtils.deleteApkFile(context);
            }
            if (Constants.DBG) {
                Log.d(Constants.TAG,
                    "Install result: " + returnCode
                        + ",package name is " + packageName);
            }
        }
    }
}

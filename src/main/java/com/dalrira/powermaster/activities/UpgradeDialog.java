/*
 * Shows the upgrade prompt and carries out the chosen action. showDialog builds a non-cancelable
 * dialog from the stored upgrade description and routes both buttons through onClick. On confirm,
 * an upgrade source of 1 opens the app's store listing, through the Google Play app when it is
 * installed and through the web page otherwise. Any other source installs the downloaded APK when
 * its version matches the remote one and its file exists, and otherwise asks UpgradeService to
 * download it. showUpgradeSuccessDialogIfNeed is a separate static entry that shows a one-time
 * success message.
 */
package com.dalrira.powermaster.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.upgrade.InstallHelper;
import com.dalrira.powermaster.upgrade.UpgradeService;
import com.dalrira.powermaster.upgrade.UpgradeSettings;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;

import java.io.File;

class UpgradeDialog
        implements View.OnClickListener {
    private static final String MARKET_PACKAGE_WEB_URL = "https://play.google.com/store/apps/details?id=";
    private static final String MARKET_PACKAGE_INTENT_URL = "market://details?id=";
    private static final String PKG_GOOGLE_PLAY = "com.android.vending";
    /**
     * SCHEMA_LEN characters are cut from the front of the stored APK path to get a file-system
     * path for the existence check. The full string is still used as the install Uri.
     */
    private static final int SCHEMA_LEN = 7;
    /**
     * Set in showDialog, which creates the buttons, and dismissed by both onConfirm and onCancel.
     */
    private Dialog mDialog;
    private Context mContext;

    UpgradeDialog(Context context) {
        mContext = context;
    }

    void showDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.upgrade_dialog, null);
        TextView desc = (TextView) view.findViewById(R.id.upgrade_desc);
        desc.setText(UpgradeSettings.getInstance(mContext).getUpgradeDesc());

        TextView cancel = (TextView) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this);
        TextView confirm = (TextView) view.findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this);
        // Lollipop and newer use the library AlertDialogBuilder; older releases use the platform
        // builder with the device-default light theme.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mDialog = new AlertDialogBuilder(mContext).setView(view).create();
        } else {
            mDialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setView(view)
                    .create();
        }

        // Neither the back key nor a tap outside closes it, so only the two buttons end the
        // dialog.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                onCancel();
                break;
            case R.id.btn_confirm:
                onConfirm();
                break;
            default:
                break;
        }
    }

    private void onConfirm() {
        if (UpgradeSettings.getInstance(mContext).getUpgradeSource() == 1) {
            Log.i(Constants.TAG, "Upgrade from GP, jump to GP.");
            String packageName = mContext.getPackageName();
            Intent intent;
            // The market URI is tried first and is replaced by the https store page when the Play
            // Store package is not installed.
            Uri uri = Uri.parse(MARKET_PACKAGE_INTENT_URL + packageName);
            if (isPackageInstalled(mContext, PKG_GOOGLE_PLAY)) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(PKG_GOOGLE_PLAY);
            } else {
                uri = Uri.parse(MARKET_PACKAGE_WEB_URL + packageName);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            // If no activity handles the intent, the error is only logged and the dialog is still
            // dismissed below.
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(Constants.TAG, e.toString());
            }
        } else {
            int downloadedVersion = UpgradeSettings.getInstance(mContext).getDownloadedVersion();
            int remoteVersion = UpgradeSettings.getInstance(mContext).getRemoteVersion();
            int compatVersion = UpgradeSettings.getInstance(mContext).getCompatRemoteVersion();
            // A negative remote version with a positive compat version falls back to the compat
            // value. For example, remote -1 and compat 12 give 12, and a downloaded version of 12
            // then installs without downloading.
            if (compatVersion > 0 && remoteVersion < 0) {
                remoteVersion = compatVersion;
            }

            String downloadUrl = UpgradeSettings.getInstance(mContext).getDownloadUrl();
            String apkPath = UpgradeSettings.getInstance(mContext).getApkPath();
            Log.d(Constants.TAG, "downloaded: " + downloadedVersion + "; remoteVersion: " + remoteVersion
                    + " apkPath: " + apkPath + "," + "downloadUrl " + downloadUrl);
            if (downloadedVersion == remoteVersion) {
                // With matching versions but no stored path, nothing is installed or downloaded
                // and the dialog is just dismissed.
                if (apkPath != null) {
                    String filePath = apkPath.substring(SCHEMA_LEN);
                    File apkFile = new File(filePath);
                    if (apkFile.exists()) {
                        Log.d(Constants.TAG, "Try to install APK: " + apkPath);
                        // The full stored path, not the trimmed file path, is parsed as the
                        // install Uri.
                        InstallHelper.installPkg(mContext, Uri.parse(apkPath));
                    } else {
                        Log.d(Constants.TAG, "Apk file does not exist, download again.");
                        downloadApk(downloadUrl, remoteVersion);
                    }
                }
            } else {
                Log.d(Constants.TAG, "There are more new version available");
                downloadApk(downloadUrl, remoteVersion);
            }
        }

        // Dismissed on every confirm path, whether or not an install, download or store page
        // started.
        mDialog.dismiss();
    }

    private void onCancel() {
        StatsUtil.statsUpgradeEvent(mContext, 1, 2, 6);
        mDialog.dismiss();
    }

    private void downloadApk(String downloadUrl, int remoteVersion) {
        // Without a network connection, no download starts and nothing is reported to the user.
        if (!Utils.isNetworkConnected(mContext)) {
            return;
        }

        // UpgradeService receives the URL and target version through the DOWNLOAD_APK action and
        // its two extras.
        Intent downloadIntent = new Intent(mContext, UpgradeService.class);
        downloadIntent.setAction("com.dalrira.powermaster.DOWNLOAD_APK");
        downloadIntent.putExtra("apk_url", downloadUrl);
        downloadIntent.putExtra("remote_version", remoteVersion);

        mContext.startService(downloadIntent);
    }

    private static boolean isPackageInstalled(Context context, String pkgName) {
        // getPackageInfo throws for an unknown package, and that or any other exception leaves the
        // result false. A package that is found also needs its public APK file on disk to count as
        // installed.
        boolean installed = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            File file = new File(pi.applicationInfo.publicSourceDir);
            installed = file.exists();
        } catch (Exception e) {
            Log.w(Constants.TAG, pkgName + " not install");
        }
        return installed;
    }

    static void showUpgradeSuccessDialogIfNeed(Context context) {
        ConfigSettings settings = ConfigSettings.getInstance(context);
        // The flag is cleared before the dialog is shown, so each time the flag is set the message
        // appears once, even if the dialog is left unanswered.
        if (settings.isUpgradeSuccess()) {
            settings.setUpgradeState(false);
            Dialog dialog;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialogBuilder(context).setMessage(R.string.success_not)
                        .setPositiveButton(android.R.string.ok, null).create();
            } else {
                dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(R.string.success_not)
                        .setPositiveButton(android.R.string.ok, null).create();
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
}

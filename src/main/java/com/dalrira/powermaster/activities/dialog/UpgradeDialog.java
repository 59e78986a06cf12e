/*
 * Offers an app upgrade in a non-cancelable dialog whose text comes from stored upgrade
 * preferences, then carries out the user's choice. Confirming either opens the app's store listing
 * or, for other sources, compares the downloaded version with the remote one to install an APK
 * already on disk or start a download through UpgradeService. Cancelling reports a stats event.
 * Both buttons dismiss the dialog that showDialog() created, so showDialog() must run first. Two
 * static helpers show a plain success message, and one of them shows it only once for each time
 * the stored success flag is set.
 */
package com.dalrira.powermaster.activities.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;
import com.dalrira.powermaster.upgrade.ApkUpgrader;
import com.dalrira.powermaster.upgrade.UpgradeService;

import java.io.File;

public class UpgradeDialog implements View.OnClickListener {
    private static final String MARKET_PREFIX = "market://details?id=";
    private static final String PLAY_STORE_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    private static final int RETRY_LIMIT = 7;

    private Context context;
    private Dialog dialog;

    public UpgradeDialog(Context context) {
        this.context = context;
    }

    public void showDialog() {
        // Inflates the custom layout with no parent and wires both of its buttons to this object's
        // onClick; the dialog itself gets no builder buttons.
        View contentView = LayoutInflater.from(context).inflate(R.layout.upgrade_dialog,
                null);
        TextView upgradeDesc = (TextView) contentView.findViewById(R.id.upgrade_desc);
        String desc = UpgradePrefs.getInstance(context).getUpgradeDesc();
        upgradeDesc.setText(desc);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.btn_confirm).setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialogBuilder(context)
                    .setView(contentView)
                    .create();
        } else {
            dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setView(contentView)
                    .create();
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_cancel:
                cancelUpgrade();
                break;

            case R.id.btn_confirm:
                confirmUpgrade();
                break;
        }
    }

    private void confirmUpgrade() {
        int source = UpgradePrefs.getInstance(context).getUpgradeSource();
        // A stored source of 1 goes to the store listing instead of installing an APK directly.
        if (source == 1) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Upgrade from GP, jump to GP.");
            }
            String packageName = context.getPackageName();
            Uri marketUri = Uri.parse(MARKET_PREFIX + packageName);
            Intent marketIntent;
            // When the Play Store package is present, the market: URI is pinned to that package;
            // otherwise the https listing URL goes to whatever handles web links. If no activity
            // accepts the intent, the exception is only logged.
            if (PowerMasterUtils.isPackageApkExists(context, GOOGLE_PLAY_PACKAGE)) {
                marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                marketIntent.setPackage(GOOGLE_PLAY_PACKAGE);
            } else {
                Uri playStoreUri = Uri.parse(PLAY_STORE_PREFIX + packageName);
                marketIntent = new Intent(Intent.ACTION_VIEW, playStoreUri);
            }
            try {
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(Constants.TAG, e.toString());
            }
        } else {
            int compatRemoteVersion, downloadedVersion
                    = UpgradePrefs.getInstance(context).getDownloadedVersion();
            int remoteVersion = UpgradePrefs.getInstance(context).getRemoteVersion();
            int remoteCompatVersion
                    = UpgradePrefs.getInstance(context).getCompatRemoteVersion();
            // Picks the version to compare against: the compat value is used only when the remote
            // version is negative and the compat one is positive. E.g. remote -1 and compat 42
            // give 42, while remote 40 and compat 42 give 40.
            if (remoteVersion < 0 && remoteCompatVersion > 0) {
                compatRemoteVersion = remoteCompatVersion;
            } else {
                compatRemoteVersion = remoteVersion;
            }
            String url = UpgradePrefs.getInstance(context).getDownloadUrl();
            String path = UpgradePrefs.getInstance(context).getApkPath();

            if (Constants.DBG) {
                Log.d(Constants.TAG, "downloaded: " + downloadedVersion
                        + "; remoteVersion: " + compatRemoteVersion
                        + " apkPath: " + path + ",downloadUrl " + url);
            }
            // Equal versions mean the APK was already fetched, and only then is an install tried.
            // With equal versions and a null path, nothing is installed or downloaded.
            if (downloadedVersion == compatRemoteVersion) {
                if (path != null) {
                    String apkName = path.substring("file://".length());
                    File file = new File(apkName);
                    if (file.exists()) {
                        if (Constants.DBG) {
                            Log.d(Constants.TAG, "Try to install APK: " + path);
                        }
                        boolean success = ApkUpgrader.installPackage(context, Uri.parse(path));
                        if (!success) {
                            // Installation failed
                            StatsReporter.reportAppUpgrade(context, 1, 2, 3);
                            // After a failed install the APK is passed to deleteApkFile; if that
                            // removes the file, the next confirm takes the download branch.
                            PowerMasterUtils.deleteApkFile(context);
                        }
                    } else {
                        if (Constants.DBG) {
                            Log.d(Constants.TAG, "Apk file does not exist, download again.");
                        }
                        startDownload(url, compatRemoteVersion);
                    }
                }
            } else {
                if (Constants.DBG) {
                    Log.d(Constants.TAG, "There are more new version available");
                }
                startDownload(url, compatRemoteVersion);
            }
        }
        // Runs after every branch, so the dialog closes whether the store opened, an install
        // started or a download was requested.
        dialog.dismiss();
    }

    private void cancelUpgrade() {
        // Reports the cancel with its own code before closing.
        StatsReporter.reportAppUpgrade(context, 1, 2, 6);
        dialog.dismiss();
    }

    private void startDownload(String url, int version) {
        // Without a network connection the download request is dropped without notice.
        if (PowerMasterUtils.isNetworkConnected(context)) {
            // The service receives the URL and the chosen target version as extras under the
            // DOWNLOAD_APK action.
            Intent intent = new Intent(context, UpgradeService.class);
            intent.setAction("com.dalrira.powermaster.DOWNLOAD_APK");
            String apkUrl = url;
            intent.putExtra("apk_url", apkUrl);
            intent.putExtra("remote_version", version);
            context.startService(intent);
        }
    }

    /**
     * Whether show upgrade success dialog or not.
     */
    public static void showUpgradeResultIfSuccessful(Context context) {
        ConfigPreferences config = ConfigPreferences.getInstance(context);
        // The success flag is cleared before the dialog shows, so the message appears at most once
        // for each time the flag is set.
        if (config.isUpgradeSuccess()) {
            config.setUpgradeState(false);
            Dialog dialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialogBuilder(context)
                        .setMessage(R.string.success_not)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            } else {
                dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(R.string.success_not)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Unlike the method above, this shows the same message unconditionally and leaves the stored
     * flag as it is.
     */
    public static void showSuccessDialog(Context context) {
        Dialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialogBuilder(context)
                    .setMessage(R.string.success_not)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else {
            dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setMessage(R.string.success_not)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}

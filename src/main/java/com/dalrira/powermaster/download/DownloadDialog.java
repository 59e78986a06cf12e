package com.dalrira.powermaster.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.db.entity.OperationData2;

public class DownloadDialog {
    private static final int RESULT_CANCEL = 2;
    private static final int RESULT_DOWNLOAD = 1;
    private static final int RESULT_DISMISS = 3;

    private Activity activity;
    private Dialog dialog;

    private OperationData2 apkInfo;
    private boolean receiverRegistered;

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                unregisterScreenOffReceiver();
                dismissDialog();
                StatsReporter.reportDownloadGrant(activity, RESULT_DISMISS);
            }
        }
    };

    public DownloadDialog(Activity activity, OperationData2 apkInfo) {
        this.activity = activity;
        this.apkInfo = apkInfo;
        registerScreenOffReceiver();
    }

    /**
     * 显示对话框
     */
    public void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialogBuilder(activity).setMessage(activity.getString(com.dalrira.powermaster.R.string.download_confirm_message))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                }).setPositiveButton(com.dalrira.powermaster.R.string.download_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDownloadNow();
                    }
                }).create();
        } else {
            dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(com.dalrira.powermaster.R.string.permission_dialog_title)
                .setMessage(activity.getString(com.dalrira.powermaster.R.string.permission_dialog_message))
                .setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                .setPositiveButton(R.string.download_now,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDownloadNow();
                        }
                    })
                .create();
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onCancel() {
        dismissDialog();
        unregisterScreenOffReceiver();
        StatsReporter.reportDownloadGrant(activity, RESULT_CANCEL);
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void onDownloadNow() {
        dismissDialog();
        Intent intent = new Intent();
        intent.putExtra(DownloadService.PACKAGE_NAME_KEY, apkInfo.getPackageName());
        intent.putExtra(DownloadService.DOWNLOAD_URL_KEY, apkInfo.getApkUrl());
        intent.putExtra(DownloadService.APK_NAME_KEY, apkInfo.getApkName());
        intent.setClass(activity, DownloadService.class);
        activity.startService(intent);
        unregisterScreenOffReceiver();
        StatsReporter.reportDownloadGrant(activity, RESULT_DOWNLOAD);
    }

    private void registerScreenOffReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            activity.registerReceiver(screenOffReceiver, intentFilter);
        }
    }

    private void unregisterScreenOffReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            activity.unregisterReceiver(screenOffReceiver);
        }
    }
}

/*
 * Shows a non-cancelable dialog that asks the user to grant a permission. OK reports the grant to
 * the application with `permissionGranted(3)`. Cancel closes the dialog and finishes the hosting
 * activity. `showPermissionDialog` creates and stores the dialog. `dismissDialog` closes it and
 * forgets it.
 */
package com.dalrira.powermaster.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;

class PermissionGrantDialog {
    /**
     * Set by `showPermissionDialog` and cleared by `dismissDialog`. It is null before the first
     * show and after a dismiss.
     */
    private Dialog mDialog;
    private Activity mActivity;

    PermissionGrantDialog(Activity activity) {
        this.mActivity = activity;
    }

    @SuppressWarnings("deprecation")
    void showPermissionDialog() {
        // Both branches build the same title, message and buttons; only the builder class differs
        // by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDialog = new AlertDialogBuilder(mActivity)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(mActivity.getString(R.string.permission_dialog_message))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining finishes the hosting activity, so the user cannot stay on
                            // the screen without granting.
                            mActivity.finish();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The grant is reported to the application before the dialog is
                            // dismissed.
                            onConfirm();
                            dialog.dismiss();
                        }
                    }).create();
        } else {
            mDialog = new AlertDialog.Builder(mActivity, 5)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(mActivity.getString(R.string.permission_dialog_message))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mActivity.finish();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onConfirm();
                            dialog.dismiss();
                        }
                    }).create();
        }

        // The back key and outside taps are blocked, so the OK and Cancel buttons are the only
        // ways to close the dialog.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mDialog.show();
    }

    /**
     * Clearing the field after dismissing makes a second call do nothing.
     */
    void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void onConfirm() {
        ((PowerMasterApplication) mActivity.getApplication()).permissionGranted(3);
    }
}

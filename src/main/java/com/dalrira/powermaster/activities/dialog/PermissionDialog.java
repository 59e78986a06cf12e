/*
 * Shows a modal permission prompt over the given Activity with two outcomes: cancel dismisses the
 * prompt and finishes the Activity, while agree stores a permission state on the application
 * object and then dismisses the prompt. show() builds the dialog with the library builder on
 * Lollipop and newer, or with the platform builder and the light device theme otherwise, using the
 * same title, message and buttons in both cases. dismiss() tears down whatever show() last
 * created.
 */
package com.dalrira.powermaster.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;

public class PermissionDialog {
    private Activity activity;
    /**
     * Set by show() and cleared by dismiss(), so null means no dialog is currently held.
     */
    private Dialog dialog;

    public PermissionDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialogBuilder(activity)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(activity.getString(R.string.permission_dialog_message))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    })
                    .setPositiveButton(R.string.permission_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAgreed();
                            dialog.dismiss();
                        }
                    })
                    .create();
        } else {
            dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(activity.getString(R.string.permission_dialog_message))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    })
                    .setPositiveButton(R.string.permission_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAgreed();
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        // Back presses and outside taps can't close the prompt, so the user has to pick one of the
        // two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismiss() {
        // The null check makes dismiss() harmless before show() or when called twice in a row.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void onAgreed() {
        // The cast requires the app's Application class to be PowerMasterApplication, or a
        // ClassCastException is thrown; the value 3 is passed through unchanged.
        PowerMasterApplication application = (PowerMasterApplication) activity.getApplication();
        application.applyPermissionState(3);
    }
}

package com.dalrira.news.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.utils.ResourceUtils;

/**
 * A simple implementation of {@link DialogFactory}.
 */
@KeepSource
public class SimpleDialogFactory extends DialogFactory {
    @Override
    public Dialog create(Context context, int type, DialogInterface.OnClickListener listenerOK, DialogInterface.OnClickListener listenerCancel) {
        Dialog dialog = null;

        // This dialog is informational: both listeners are ignored and its button only dismisses.
        if (type == TYPE_DOWNLOAD_NO_NET) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(ResourceUtils.getString(context, R.string.tips_download_title))
                    .setMessage(ResourceUtils.getString(context, R.string.tips_download_no_net))
                    .setPositiveButton(ResourceUtils.getString(context, R.string.tips_download_ok), null)
                    .create();
        } else if (type == TYPE_DOWNLOAD_NO_WIFI) {
            // The continue button runs listenerOK. The no button has no listener and only
            // dismisses.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(ResourceUtils.getString(context, R.string.tips_download_title))
                    .setMessage(ResourceUtils.getString(context, R.string.tips_download_no_wifi))
                    .setNegativeButton(ResourceUtils.getString(context, android.R.string.no), null)
                    .setPositiveButton(ResourceUtils.getString(context, R.string.tips_download_continue), listenerOK)
                    .create();
        }

        // Null for unknown types; QikuAdFactory.showDialog then shows nothing.
        return dialog;
    }
}

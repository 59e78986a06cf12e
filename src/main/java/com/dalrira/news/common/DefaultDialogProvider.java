/*
 * Builds the stock AlertDialogs for the two network type codes declared in DialogProvider, reading
 * the title, message and button labels through ResourceUtils from app string resources.
 */
package com.dalrira.news.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.utils.ResourceUtils;

@KeepSource
public class DefaultDialogProvider extends DialogProvider {

    @Override
    public Dialog createDialog(@NonNull Context context, int type, DialogInterface.OnClickListener listener1,
            DialogInterface.OnClickListener listener2) {
        AlertDialog dialog = null;
        // The no-network dialog has a single positive button with a null listener, so both caller
        // listeners are ignored and tapping the button only dismisses it.
        if (type == TYPE_NO_NET) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(ResourceUtils.getString(context, R.string.tips_download_title))
                    .setMessage(ResourceUtils.getString(context, R.string.tips_download_no_net))
                    .setPositiveButton(ResourceUtils.getString(context, R.string.tips_download_ok), null)
                    .create();
        } else if (type == TYPE_NO_WIFI) {
            // The negative button uses the platform "no" string and listener2, and the "continue"
            // button gets listener1, so callers pass the proceed action first.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(ResourceUtils.getString(context, R.string.tips_download_title))
                    .setMessage(ResourceUtils.getString(context, R.string.tips_download_no_wifi))
                    .setNegativeButton(ResourceUtils.getString(context, android.R.string.no), listener2)
                    .setPositiveButton(ResourceUtils.getString(context, R.string.tips_download_continue), listener1).create();
        }
        // Any type other than TYPE_NO_NET or TYPE_NO_WIFI gives null, so callers must check the
        // result before showing it.
        return dialog;
    }
}

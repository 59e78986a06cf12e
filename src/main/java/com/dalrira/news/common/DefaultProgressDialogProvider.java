/*
 * Default ProgressDialogProvider: each call builds a new ProgressDialog for the given context and
 * leaves the message, showing and dismissal to the caller.
 */
package com.dalrira.news.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;

public class DefaultProgressDialogProvider extends ProgressDialogProvider {

    @Override
    public ProgressDialog createProgressDialog(@NonNull Context context) {
        return new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
    }
}

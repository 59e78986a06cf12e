package com.dalrira.news.common;

import android.app.ProgressDialog;
import android.content.Context;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public abstract class ProgressDialogFactory {
    /**
     * Returns the progress dialog to use for the given context.
     */
    public abstract ProgressDialog create(Context context);
}

package com.dalrira.news.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public abstract class DialogFactory {
    /**
     * Type values for create. SimpleDialogFactory returns null for any other.
     */
    public static final int TYPE_DOWNLOAD_NO_NET = 1;
    public static final int TYPE_DOWNLOAD_NO_WIFI = 2;

    public abstract Dialog create(Context context, int type, DialogInterface.OnClickListener listenerOK, DialogInterface.OnClickListener listenerCancel);
}

/*
 * Abstract factory for the network-state dialogs, where subclasses map a TYPE_ code to a Dialog.
 */
package com.dalrira.news.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalrira.news.annotation.KeepSource;

/**
 * 对话框接口
 */
@KeepSource
public abstract class DialogProvider {

    /**
     * 没网络
     */
    public static final int TYPE_NO_NET = 1;
    /**
     * 非wifi
     */
    public static final int TYPE_NO_WIFI = 2;

    /**
     * Both listeners may be null; the default implementation attaches listener1 to the positive
     * button and listener2 to the negative button.
     */
    public abstract Dialog createDialog(@NonNull Context context, int type,
            @Nullable DialogInterface.OnClickListener listener1,
            @Nullable DialogInterface.OnClickListener listener2);
}

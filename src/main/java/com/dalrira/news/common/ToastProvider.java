/*
 * Abstract hook that turns a message into a Toast for a context, with DefaultToastProvider
 * returning an unshown long Toast.
 */
package com.dalrira.news.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.dalrira.news.annotation.KeepSource;

/**
 * 提示框接口
 */
@KeepSource
public abstract class ToastProvider {

    public abstract Toast createToast(@NonNull Context context, String msg);
}

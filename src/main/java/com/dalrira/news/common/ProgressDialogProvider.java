/*
 * Abstract hook that supplies a ProgressDialog for a context, with DefaultProgressDialogProvider
 * returning a new one on each call.
 */
package com.dalrira.news.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.dalrira.news.annotation.KeepSource;

/**
 * 进度条接口
 */
@KeepSource
public abstract class ProgressDialogProvider {

    public abstract ProgressDialog createProgressDialog(@NonNull Context context);
}

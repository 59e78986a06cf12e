/*
 * Default ToastProvider: each call makes a new long-duration Toast with the given text, and the
 * caller must call show() itself.
 */
package com.dalrira.news.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

public class DefaultToastProvider extends ToastProvider {

    @Override
    public Toast createToast(@NonNull Context context, String msg) {
        return Toast.makeText(context, msg, Toast.LENGTH_LONG);
    }
}

package com.dalrira.news.common;

import android.content.Context;
import android.widget.Toast;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public abstract class ToastFactory {
    /**
     * QikuAdFactory calls show() on the result without a null check, so this must return a Toast.
     */
    public abstract Toast create(Context context, String msg);
}

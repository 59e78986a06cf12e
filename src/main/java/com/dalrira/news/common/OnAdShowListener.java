package com.dalrira.news.common;

import android.os.Bundle;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public interface OnAdShowListener {
    /**
     * Receives extras in a Bundle and returns a boolean result.
     */
    boolean onShow(Bundle extra);
}

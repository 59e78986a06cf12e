package com.dalrira.news.common;

import android.os.Bundle;

import com.dalrira.news.annotation.KeepSource;

/**
 * Lets the host open or show an item itself; true means the host handled it.
 */
@KeepSource
public interface OnHandleListener {
    boolean onOpen(Bundle extra);

    boolean onShow(Bundle extra);
}

package com.dalrira.news.common;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public interface OnRequestListener<T> {
    /**
     * Error codes passed to onFailure. Zero is an error here, not success.
     */
    int ERROR_RUNTIME = 0;
    int ERROR_BAD_RESPONSE = -1;
    int ERROR_BAD_NET = -2;

    void onResponse(T response);

    void onFailure(int errorCode, String errorMsg);
}

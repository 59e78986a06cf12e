/*
 * Abstract callback that delivers a typed FeedState through onResponse, or an int code and message
 * through onFailure.
 */
package com.dalrira.news.callback;

import com.dalrira.news.model.FeedState;

public abstract class LoadCallback<T extends FeedState> {
    public static int CODE_CANCELLED = -2;
    public static int CODE_FAILED = -1;
    public static int CODE_SUCCESS = 0;

    public abstract void onResponse(T response);

    public abstract void onFailure(int code, String msg);
}

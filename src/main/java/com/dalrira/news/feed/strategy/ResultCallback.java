package com.dalrira.news.feed.strategy;

/**
 * The result of one feed request of a loader.
 */
public interface ResultCallback<T> {
    void onResponse(int code, T data);

    void onFailure(int code, String message, Throwable throwable);
}

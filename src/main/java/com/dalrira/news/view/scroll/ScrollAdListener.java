/*
 * Callbacks for the scroll coming to rest and for a visibility change.
 */
package com.dalrira.news.view.scroll;

/**
 * 网页滚动监听
 */
public interface ScrollAdListener {
    void onScrollIdle();
    void onVisibilityChanged(boolean isVisible);
}

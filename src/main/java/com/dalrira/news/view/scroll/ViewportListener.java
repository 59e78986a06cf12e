/*
 * Receives the new and the previous left and top scroll offsets.
 */
package com.dalrira.news.view.scroll;

public interface ViewportListener {
    /**
     * 网页滑动监听
     */
    void onScrollChanged2(int left, int top, int oldLeft, int oldTop);
}

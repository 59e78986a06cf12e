package com.dalrira.android.widget;

/**
 * Told by QkSwipeBackLayout how a swipe-back gesture goes.
 */
public interface QkSwipeBackListener {
    /** A drag has started to move the page. */
    void onEdgeTouch();

    /** The page has been swiped out and is about to close. */
    void onScrollToClose();

    /**
     * @param percent how far the page is out, 0..1 of its width
     * @param edge    the edge the page is dragged from, Gravity.LEFT or Gravity.RIGHT (RTL)
     */
    void onScroll(float percent, int edge);

    /**
     * The orientation this listener works in (Configuration.ORIENTATION_*), or -1 for any. The
     * layout skips onScroll for a listener whose orientation differs from its own.
     */
    int getOrientation();
}

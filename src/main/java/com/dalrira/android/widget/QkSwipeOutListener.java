package com.dalrira.android.widget;

/**
 * Told when a page has been swiped out of the screen, just before it finishes.
 */
public interface QkSwipeOutListener {
    void onSwipeOut();
}

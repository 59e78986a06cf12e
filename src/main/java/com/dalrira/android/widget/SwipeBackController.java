/*
 * Swipe listener for one page that moves the page beneath it in SwipeBackHelper's stack sideways
 * as the swipe progresses, and puts it back at x 0 when the page closes. Only onScroll,
 * onScrollToClose and getOrientation act. They do nothing, or return -1, when there is no page
 * beneath.
 */
package com.dalrira.android.widget;

import android.util.DisplayMetrics;

class SwipeBackController implements QkSwipeBackListener {
    public SwipeBackBuilder builder;

    private int swipeDistance = 500;

    public SwipeBackController(SwipeBackBuilder builder) {
        this.builder = builder;
        if (builder.activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            builder.activity.getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
            // Example: a 1080 pixel wide screen gives (int)(1080 * 0.3) = 324. Without an
            // activity, the default of 500 stays.
            swipeDistance = (int) (metrics.widthPixels * 0.3F);
        }
    }

    public void setSwipeDistance(int distance) {
        swipeDistance = distance;
    }

    public void setListenerEnabled(boolean enable) {
        if (enable) {
            builder.addSwipeListener(this);
        } else {
            builder.removeSwipeListener(this);
        }
    }

    @Override
    public void onEdgeTouch() {
    }

    @Override
    public void onScrollToClose() {
        SwipeBackBuilder helper = SwipeBackHelper
                .getPreviousHelper(builder);
        if (helper != null) {
            helper.getLayout().setX(0);
        }
    }

    // moves the previous page along with the swipe (parallax)
    @Override
    public void onScroll(float percent, int edge) {
        SwipeBackBuilder helper = SwipeBackHelper
                .getPreviousHelper(builder);

        if (helper != null) {
            float x = 0F;
            // Progress near zero counts as rest and puts the page at 0. Otherwise, with a distance
            // of 324 and percent 0.5, the page goes to -162, or +162 for right-to-left; any
            // percent of 1 or more gives 0.
            if (percent > -0.001F && percent < 0.001F) {
                helper.getLayout().setX(x);
            } else {
                float max = Math.max(1.0F - percent, 0.0F);
                if (helper.getLayout().isLayoutRtl()) {
                    x = swipeDistance * max;
                } else {
                    x = -swipeDistance * max;
                }
                helper.getLayout().setX(x);
                helper.getLayout().invalidate();
            }
        }
    }

    @Override
    public int getOrientation() {
        SwipeBackBuilder helper = SwipeBackHelper
                .getPreviousHelper(builder);
        if (helper != null && helper.activity != null) {
            return helper.activity.getResources().getConfiguration().orientation;
        }
        return -1;
    }
}

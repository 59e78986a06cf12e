/*
 * A RecyclerView for the news list that pauses image loading while it scrolls and fires a
 * load-more callback when the user drags upward at the bottom. A scroll listener pauses loading on
 * drag and settle and resumes it on idle; onTouchEvent also resumes it during a slow drag. Each
 * move records whether the list sits at its last item, and on release an upward swipe long enough
 * from the first move point triggers onPullUp.
 */
package com.dalrira.news.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.dalrira.news.utils.ImageLoader;

/**
 * 新闻列表中的RecyclerView，主要行为：
 * 1.滚动时暂停图片加载，停止后恢复
 * 2.滚动到底部上拉后，触发加载更多
 *
 */

public class NewsRecyclerView extends RecyclerView {
    /**
     * Pause and resume calls go to the instance returned by ImageLoader.getInstance().
     */
    private ImageLoader scrollHelper = ImageLoader.getInstance();

    /**
     * Zero means unset; the first move event fills it, since ACTION_DOWN is not handled here.
     */
    private float touchDownY;
    private boolean pullingUp = false;

    private OnBottomPullUpListener bottomPullUpListener;

    private VelocityTracker velocityTracker;
    private ViewConfiguration viewConfig;

    public NewsRecyclerView(Context context) {
        this(context, null);
    }

    public NewsRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        viewConfig = ViewConfiguration.get(context);
        velocityTracker = VelocityTracker.obtain();

        addOnScrollListener(new ScrollListener(true,true));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Taken from the first move rather than the down event, and reset to 0 on release.
                if(touchDownY == 0) {
                    touchDownY = e.getY();
                }

                // Overwritten on each move, so only the position at the last move before release
                // counts.
                pullingUp = isAtBottom();

                velocityTracker.addMovement(e);
                // Units of 100 ms give pixels per 100 ms, so the check below means slower than 100
                // px per 100 ms, i.e. 1000 px/s.
                velocityTracker.computeCurrentVelocity(100);
                float velocityY = velocityTracker.getYVelocity();

                // A slow drag lets images load again even though the scroll listener paused them
                // when dragging began.
                if(getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING
                        && Math.abs(velocityY) < 100) {
                    scrollHelper.resume();
                }
                break;

            case MotionEvent.ACTION_UP:
                // The finger must end higher than where it was first tracked by at least touch
                // slop plus 50 px; with a slop of 8 px, a 58 px upward swipe at the bottom fires.
                if(e.getY() < touchDownY
                        && touchDownY - e.getY() >= viewConfig.getScaledTouchSlop() + 50
                        && pullingUp
                        && bottomPullUpListener != null){
                    bottomPullUpListener.onPullUp();
                }
                velocityTracker.clear();
                resetTouch();
                break;

            case MotionEvent.ACTION_CANCEL:
                velocityTracker.clear();
                break;
        }

        // The event always continues to RecyclerView so normal scrolling still works.
        return super.onTouchEvent(e);
    }

    private void resetTouch() {
        touchDownY = 0f;
        pullingUp = false;
    }

    /**
     * canScrollVertically(1) is true while content remains below, which already rules out the
     * bottom.
     */
    private boolean isAtBottom() {
        if(canScrollVertically(1)) {
            return false;
        }

        LayoutManager manager = getLayoutManager();
        int count = manager.getItemCount();

        // Bottom means the last visible adapter position is the last item, e.g. position 9 of 10
        // items.
        if(manager instanceof LinearLayoutManager && count > 0){
            int position = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
            return position == count-1;
        }else if(manager instanceof StaggeredGridLayoutManager){
            StaggeredGridLayoutManager grid = (StaggeredGridLayoutManager) manager;
            // Each span reports its own last visible position; the largest counts, e.g. [7, 9]
            // gives 9.
            int[] positions = grid.findLastVisibleItemPositions(null);
            int max = positions[0];
            for (int position : positions) {
                max = Math.max(max, position);
            }

            return max == count-1;
        }else {
            return false;
        }
    }

    /**
     * Both pause flags are set to true by the constructor above, so any active scroll pauses
     * loading and only the idle state resumes it.
     */
    private class ScrollListener extends OnScrollListener {
        private final boolean pauseOnSettle;
        private final boolean pauseOnDrag;

        public ScrollListener(boolean pauseOnDrag, boolean pauseOnSettle) {
            this.pauseOnDrag = pauseOnDrag;
            this.pauseOnSettle = pauseOnSettle;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    scrollHelper.resume();
                    break;
                case SCROLL_STATE_DRAGGING:
                    if (pauseOnDrag) {
                        scrollHelper.pause();
                    }
                    break;
                case SCROLL_STATE_SETTLING:
                    if (pauseOnSettle) {
                        scrollHelper.pause();
                    }
                    break;
            }
        }
    }

    public interface OnBottomPullUpListener {
        void onPullUp();
    }

    public OnBottomPullUpListener getOnBottomPullUpListener() {
        return bottomPullUpListener;
    }

    public NewsRecyclerView setOnBottomPullUpListener(OnBottomPullUpListener bottomPullUpListener) {
        this.bottomPullUpListener = bottomPullUpListener;
        return this;
    }
}

/*
 * A ViewPager that decides, for each touch gesture, whether its parent may intercept touches. It
 * hands the gesture over only when a drag passes the threshold toward the edge at the first or
 * last page. setCanSlide can switch paging off entirely. The threshold is the system touch slop
 * times a sensitivity factor. Right-to-left handling applies when RtlUtils.isRtl() and
 * setSwipeDirection(true) both hold, and it is recomputed on every layout.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class QkSwipeBackBaseViewPager extends ViewPager {

    private static final boolean DBG = false;
    private static final String TAG = "QkSwipeBackBaseViewPager";

    /**
     * X of the last ACTION_DOWN; drag distance is measured from here.
     */
    private float mX;
    private int mTouchSlop;
    /**
     * True from ACTION_DOWN until the gesture is handed to the parent, so the handoff happens at
     * most once per gesture.
     */
    private boolean bTouch = false;
    private boolean isCanScroll;
    private boolean isRtlEnable;
    private boolean mLayoutRtl;

    public QkSwipeBackBaseViewPager(Context context) {
        this(context, null);
    }

    public QkSwipeBackBaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setSensitivity(3.6f);
        isCanScroll = true;
    }

    public void setCanSlide(boolean isScroll) {
        isCanScroll = isScroll;
    }

    public void setSwipeDirection(boolean enable) {
        isRtlEnable = enable;
    }

    public void setSensitivity(float mvSss) {
        // For example, a scaled slop of 8 px with the default 3.6 gives 28 px, because the int
        // cast truncates 28.8.
        mTouchSlop = (int) (ViewConfiguration.get(getContext()).getScaledTouchSlop() * mvSss);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mLayoutRtl = RtlUtils.isRtl() && isRtlEnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With paging off, the pager neither consumes nor intercepts touches.
        if (isCanScroll) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isCanScroll) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getParent() == null) {
            return super.dispatchTouchEvent(ev);
        }
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            float curX = ev.getX();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    bTouch = true;
                    mX = curX;
                    // The starting page is index 0, or the last index when the layout is RTL.
                    if (getCurrentItem() == (mLayoutRtl ? getAdapter().getCount() - 1 : 0)) {
                        // We are at the starting page, so let the parent intercept the events
                        // and handle a swipe-back gesture.
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return super.dispatchTouchEvent(ev);
                    }
                    // On any other page, the pager keeps the gesture until a drag passes the slop
                    // toward an edge.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (bTouch) {
                        if (mLayoutRtl) {
                            // In RTL, a leftward drag beyond the slop hands off at the last index,
                            // and a rightward one hands off at index 0.
                            if (curX - mX < -mTouchSlop
                                    && getCurrentItem() == getAdapter().getCount() - 1) {
                                //We are at the Rtl mode last page(the first page), Ask parent to help swipe
                                bTouch = false;
                                getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            if (curX - mX > mTouchSlop
                                    && getCurrentItem() == 0) {
                                //We are at the Rtl mode first page(the last page), Ask parent to help swipe
                                bTouch = false;
                                getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        }
                        // With a slop of 28, a down at x=100 followed by a move to x=140 on page 0
                        // gives 40 > 28, so the parent may intercept. On the last page, a move to
                        // x=60 (-40) does the same.
                        if (curX - mX > mTouchSlop && getCurrentItem() == 0) {
                            //We are at the first page, Ask parent to help slip
                            bTouch = false;
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        if (curX - mX < 0 - mTouchSlop
                                && getCurrentItem() == getAdapter().getCount() - 1) {
                            // We are at the last page, Ask parent to help slip
                            bTouch = false;
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    break;
                default:
                    // Other actions pass straight through and leave the handoff state unchanged.
                    return super.dispatchTouchEvent(ev);
            }
        } else {
            // With no adapter or no pages, the parent may always intercept.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return super.dispatchTouchEvent(ev);
    }
}

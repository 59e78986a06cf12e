package com.dalrira.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalrira.android.widget.drawble.ColorUtils;
import com.dalrira.android.widget.drawble.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content (it takes the decor view's child) and lets the user drag the page
 * off the screen towards the end side (to the right, or to the left in RTL). Let go past the
 * threshold, the page slides out and the activity finishes; otherwise it springs back. While the
 * user moves the page the window is made translucent, so that the page below shows through, under
 * a scrim that fades as the page goes.
 * <p>
 * With full-screen swipe off a drag starts only within the edge size of the start edge, which is 0
 * unless setSwipeEdge or setSwipeOffset gave one: then no drag starts at all.
 */
public class QkSwipeBackLayout extends FrameLayout implements SwipeBackHelper.TranslucentListener {
    private static final int DEFAULT_SCRIM_COLOR = 0x99000000;
    private static final float DEFAULT_THRESHOLD = 0.3f;
    private static final int SETTLE_DURATION = 250;

    private final Activity mActivity;
    private final List<QkSwipeBackListener> mSwipeListeners = new ArrayList<>();
    private final List<QkSwipeOutListener> mSwipeOutListeners = new ArrayList<>();
    private final List<View> mIgnoredViews = new ArrayList<>();
    private final Paint mScrimPaint = new Paint();
    private final Rect mRect = new Rect();
    private final int mBaseTouchSlop;
    private View mContent;
    private int mTouchSlop;
    private boolean mFullScreenSwipe;
    private int mEdgeSize;
    private int mSwipeBackground;
    private int mScrimColor = DEFAULT_SCRIM_COLOR;
    private float mThreshold = DEFAULT_THRESHOLD;
    private float mFactor = 1f;
    private float mDistance;
    private float mProgress;
    private boolean mTranslucent;
    private boolean mCanSwipe;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private ValueAnimator mAnimator;

    public QkSwipeBackLayout(Activity activity) {
        super(activity);
        mActivity = activity;
        mBaseTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        mTouchSlop = mBaseTouchSlop;
    }

    /**
     * Moves the decor view's content into this layout and puts this layout in its place. The
     * content gets the window background, which SwipeBackBuilder.attach has cleared, or the swipe
     * background color. Does nothing once attached.
     */
    public void attachToActivity(Activity activity) {
        if (mContent != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContent = decor.getChildAt(0);
        if (mSwipeBackground != 0) {
            mContent.setBackgroundColor(mSwipeBackground);
        } else {
            TypedArray a = activity.getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.windowBackground});
            mContent.setBackground(a.getDrawable(0));
            a.recycle();
        }
        decor.removeView(mContent);
        addView(mContent);
        decor.addView(this);
    }

    public void attachSwipe() {
        attachToActivity(mActivity);
    }

    public void setFullScreenSwipe(boolean fullScreen) {
        mFullScreenSwipe = fullScreen;
    }

    /**
     * Width in pixels of the strip along the start edge where a drag may start while full-screen
     * swipe is off.
     */
    public void setSwipeEdge(int edge) {
        mEdgeSize = edge;
    }

    /** The same strip as setSwipeEdge, given in dp of the activity's display. */
    public void setSwipeOffset(Activity activity, float offset) {
        mEdgeSize = DensityUtils.dpToPx(activity, offset);
    }

    public void setSwipeBackground(int color) {
        mSwipeBackground = color;
        if (mContent != null) {
            mContent.setBackgroundColor(color);
        }
    }

    /** Higher is more sensitive: the finger must travel the touch slop divided by this. */
    public void setSwipeSensitivity(float sensitivity) {
        mTouchSlop = (int) (mBaseTouchSlop / sensitivity);
    }

    public void setScrimColor(int color) {
        mScrimColor = color;
        invalidate();
    }

    /** The part of the width (0..1) past which letting go closes the page. */
    public void setSwipeThreshold(float threshold) {
        mThreshold = threshold;
    }

    /** How far the page moves per pixel of finger travel. */
    public void setSwipeFactor(float factor) {
        mFactor = factor;
    }

    /** Pixels past which letting go also closes the page, whatever the threshold; 0 for none. */
    public void setSwipeDistance(float distance) {
        mDistance = distance;
    }

    public void addSwipeListener(QkSwipeBackListener listener) {
        if (!mSwipeListeners.contains(listener)) {
            mSwipeListeners.add(listener);
        }
    }

    public void removeSwipeListener(QkSwipeBackListener listener) {
        mSwipeListeners.remove(listener);
    }

    public List<QkSwipeBackListener> getSwipeListeners() {
        return mSwipeListeners;
    }

    public void addSwipeOutListener(QkSwipeOutListener listener) {
        mSwipeOutListeners.add(listener);
    }

    /** A drag that starts on a shown ignored view is left to that view. */
    public void addIgnoredView(View view) {
        mIgnoredViews.add(view);
    }

    public void removeIgnoredView(View view) {
        mIgnoredViews.remove(view);
    }

    /** Slides the page back to its place. */
    public void onResume() {
        settle(false);
    }

    /** Slides the page out of the screen and finishes the activity. */
    public void onPause() {
        settle(true);
    }

    public void finishActivity() {
        mActivity.finish();
        mActivity.overridePendingTransition(0, 0);
    }

    /**
     * Puts the page at progress (0 in place, 1 out of the screen) and tells the listeners whose
     * orientation matches. A move by the user first makes the window translucent.
     */
    public void setSwipeProgress(float progress, boolean fromUser) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        if (fromUser && !mTranslucent) {
            RtlUtils.convertToTranslucent(mActivity, this);
        }
        if (mContent != null) {
            mContent.setTranslationX(mProgress * getWidth() * (isLayoutRtl() ? -1 : 1));
        }
        invalidate();
        int orientation = getResources().getConfiguration().orientation;
        for (QkSwipeBackListener listener : new ArrayList<>(mSwipeListeners)) {
            int listenerOrientation = listener.getOrientation();
            if (listenerOrientation == -1 || listenerOrientation == orientation) {
                listener.onScroll(mProgress, isLayoutRtl() ? Gravity.RIGHT : Gravity.LEFT);
            }
        }
    }

    @Override
    public void onTranslucent() {
        mTranslucent = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onSwipeTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onSwipeTouch(ev);
        return mCanSwipe;
    }

    /**
     * Follows one gesture. A drag starts once the finger has gone the touch slop towards the end
     * side, more across than up or down; from then on the page follows it. Returns whether the
     * page is being dragged.
     */
    private boolean onSwipeTouch(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mDragging = false;
                mCanSwipe = canSwipeFrom(x, ev.getRawX(), ev.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = (x - mDownX) * (isLayoutRtl() ? -1 : 1);
                if (!mDragging && mCanSwipe && dx > mTouchSlop && dx > Math.abs(y - mDownY)) {
                    mDragging = true;
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    for (QkSwipeBackListener listener : new ArrayList<>(mSwipeListeners)) {
                        listener.onEdgeTouch();
                    }
                }
                if (mDragging) {
                    setSwipeProgress(dx * mFactor / getWidth(), true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    boolean out = mProgress >= mThreshold
                            || (mDistance > 0 && mProgress * getWidth() >= mDistance);
                    settle(out && ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                mDragging = false;
                mCanSwipe = false;
                break;
        }
        return mDragging;
    }

    private boolean canSwipeFrom(float x, float rawX, float rawY) {
        if (!SwipeBackSettings.isEnabled() || mContent == null || getWidth() == 0) {
            return false;
        }
        float fromEdge = isLayoutRtl() ? getWidth() - x : x;
        if (!mFullScreenSwipe && fromEdge >= mEdgeSize) {
            return false;
        }
        for (View view : mIgnoredViews) {
            if (view.isShown() && view.getGlobalVisibleRect(mRect)
                    && mRect.contains((int) rawX, (int) rawY)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Animates the page out (then tells the listeners and finishes the activity) or back in place
     * (then makes the window opaque again).
     */
    private void settle(final boolean out) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mProgress, out ? 1f : 0f).setDuration(SETTLE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSwipeProgress((Float) animation.getAnimatedValue(), false);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                if (out) {
                    for (QkSwipeOutListener listener : new ArrayList<>(mSwipeOutListeners)) {
                        listener.onSwipeOut();
                    }
                    for (QkSwipeBackListener listener : new ArrayList<>(mSwipeListeners)) {
                        listener.onScrollToClose();
                    }
                    finishActivity();
                } else if (mTranslucent) {
                    RtlUtils.convertFromTranslucent(mActivity);
                    mTranslucent = false;
                }
            }
        });
        mAnimator.start();
    }

    /** Darkens the uncovered part, where the page below shows, less as the page goes out. */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == mContent && mProgress > 0f) {
            mScrimPaint.setColor(ColorUtils.withAlpha(mScrimColor, 1f - mProgress));
            float left = child.getLeft() + child.getTranslationX();
            if (isLayoutRtl()) {
                canvas.drawRect(left + child.getWidth(), 0, getWidth(), getHeight(), mScrimPaint);
            } else {
                canvas.drawRect(0, 0, left, getHeight(), mScrimPaint);
            }
        }
        return result;
    }
}

package com.dalrira.news.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull-down refresh around one scrolling child: a drag down while the child is at its top pulls a
 * header view in; released past the header height it refreshes, otherwise it springs back. When
 * refreshing stops the header shows the result for a moment, then slides away.
 */
public class SwipeRefreshLayout extends ViewGroup {
    public interface OnPullDownRefreshListener {
        void onRefresh();

        void onProgress(int progress);

        void onResult();

        void onFinish();
    }

    private static final long RESULT_MILLIS = 800;

    private View header;
    private int offset;
    private boolean refreshing;
    private boolean pullToRefreshEnabled = true;
    private boolean dragging;
    private float downY;
    private final int touchSlop;
    private final Paint indicatorPaint = new Paint();
    private ValueAnimator animator;
    private OnPullDownRefreshListener listener;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setHeaderView(View view) {
        if (header != null) {
            removeView(header);
        }
        header = view;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderBackgroundColor(int color) {
        header.setBackgroundColor(color);
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setOnPullDownRefreshListener(OnPullDownRefreshListener listener) {
        this.listener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            animateTo(headerHeight(), null);
        } else {
            if (listener != null) {
                listener.onResult();
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!SwipeRefreshLayout.this.refreshing) {
                        animateTo(0, listener);
                    }
                }
            }, RESULT_MILLIS);
        }
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != header) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int headerHeight() {
        return header == null ? 0 : header.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        View target = target();
        if (target != null) {
            target.measure(width, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        if (header != null) {
            header.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = target();
        if (target != null) {
            target.layout(0, offset, getWidth(), offset + getHeight());
        }
        if (header != null) {
            header.layout(0, offset - headerHeight(), getWidth(), offset);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing && offset > 0) {
            canvas.drawRect(0, offset - 4, getWidth(), offset, indicatorPaint);
        }
    }

    private boolean canPull() {
        View target = target();
        return isEnabled() && pullToRefreshEnabled && !refreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canPull() && ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (dragging || canPull()) {
                    dragging = true;
                    setOffset((int) Math.max(0, (ev.getY() - downY) / 2));
                    if (listener != null && headerHeight() > 0) {
                        listener.onProgress(Math.min(offset, headerHeight()) * 180 / headerHeight());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= headerHeight() && headerHeight() > 0) {
                        refreshing = true;
                        animateTo(headerHeight(), null);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        animateTo(0, null);
                    }
                }
                return true;
        }
        return false;
    }

    private void setOffset(int value) {
        offset = value;
        requestLayout();
        invalidate();
    }

    private void animateTo(int end, final OnPullDownRefreshListener finishListener) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(offset, end).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
        });
        animator.start();
    }
}

package com.dalrira.powermaster.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.features.BaseActivity;

/**
 * A result panel above a news list that is as tall as this container. Dragging up scrolls the
 * panel away so the list fills the screen, and the title turns to the news title; goBack scrolls
 * back and restores the screen's own title.
 */
public class CustomNewsContainer extends LinearLayout {
    private BaseActivity activity;
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean newsShown;

    public CustomNewsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setReference(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The list below the panel gets the whole height, so it fills the screen once scrolled in.
        View news = getChildAt(getChildCount() - 1);
        news.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    private int panelHeight() {
        return getChildAt(0).getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (newsShown) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = lastY = event.getRawY();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && downY - event.getRawY() > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (newsShown) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int y = getScrollY() + (int) (lastY - event.getRawY());
                scrollTo(0, Math.max(0, Math.min(panelHeight(), y)));
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A drag past a third of the panel shows the news; a shorter one springs back.
                if (getScrollY() > panelHeight() / 3) {
                    showNews();
                } else {
                    scrollToPanel(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void showNews() {
        newsShown = true;
        scrollToPanel(panelHeight());
        activity.setTitleText(R.string.news_title);
    }

    /**
     * Scrolls the panel back into view and restores the screen's title.
     */
    public void goBack() {
        newsShown = false;
        scrollToPanel(0);
        activity.setTitleText(activity.getTitleResId());
    }

    private void scrollToPanel(int y) {
        ObjectAnimator.ofInt(this, "scrollY", y).setDuration(200).start();
    }
}

/*
 * Hides a tips view by animating the Y position of a companion top view back to zero, then removes
 * the tips view from layout. The animated value lives in topViewMarginTop and reaches the view
 * only through its setter, which an ObjectAnimator calls by property name. As a Runnable it can be
 * posted to the handler so the hide runs later. animateHide first clears that handler and any
 * running animators, so only one hide runs at a time.
 */
package com.dalrira.news.view.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;

import com.dalrira.news.annotation.KeepClass;
import android.animation.AnimatorListenerAdapter;

/**
 * 新闻列表的提示动画实现
 *
 */

public class TipsAnimController implements Runnable{
    private View tipsView;
    private View topView;
    private Handler handler;

    private ObjectAnimator pendingAnimator;
    private ObjectAnimator animator;

    private int duration;

    private int height;
    private float topViewMarginTop;

    private TimeInterpolator interpolator;

    /**
     * Read by the animator for its start value, because animateHide gives it only an end value.
     */
    @KeepClass
    public float getTopViewMarginTop() {
        return topViewMarginTop;
    }

    /**
     * Called on every animation frame; the name must stay matched to the "topViewMarginTop"
     * property string.
     */
    @SuppressLint("AnimatorKeep")
    @KeepClass
    public TipsAnimController setTopViewMarginTop(float topViewMarginTop) {
        this.topViewMarginTop = topViewMarginTop;
        topView.setY(topViewMarginTop);
        return this;
    }

    public void animateHide(){
        handler.removeCallbacksAndMessages(null);

        if(pendingAnimator != null){
            pendingAnimator.cancel();
        }

        if (animator != null) {
            animator.cancel();
        }

        height = tipsView.getMeasuredHeight();
        // With one value the animator runs from the current margin to 0, e.g. from 120 down to 0.
        animator = ObjectAnimator.ofFloat(this,"topViewMarginTop",0);
        animator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so a hide cut short still
                // removes the tips view.
                tipsView.setVisibility(View.GONE);
            }
        });
        animator.setDuration(duration).setInterpolator(interpolator);
        animator.start();
    }

    @Override
    public void run() {
        animateHide();
    }
}

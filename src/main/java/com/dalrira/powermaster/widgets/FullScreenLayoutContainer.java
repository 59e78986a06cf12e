/*
 * Turns drags on a full-screen container into two gestures, using raw screen coordinates. A drag
 * in the configured direction, up or right, moves the container with the finger and raises the
 * fragment's background alpha. Releasing past the unlock threshold hides the background view and
 * calls PowerMasterUtils.dismissKeyguardAndExit; otherwise the container animates back. A downward
 * drag instead opens the hint view, pushes the background view down and, if pulled far enough,
 * hands the touch points to the fragment on release. setReference must run before any touch, and
 * updateSlideDirection before a release.
 */
package com.dalrira.powermaster.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.lockscreen.FullScreenSkinFragment;
import com.dalrira.powermaster.clean.PowerMasterUtils;

public class FullScreenLayoutContainer extends RelativeLayout {
    private float mDownX;
    private float mUpX;
    private float mDownY;
    private float mUpY;
    /**
     * Set once a drag first goes below its start point, after which it owns the gesture until
     * release. mSliding prevents this once a directional slide is under way.
     */
    private boolean mIsSlideDown;
    private int mUnlockThreshold;
    private int mTopMarginMaxThreshold;
    private int mTopMarginMinThreshold;
    private FullScreenSkinFragment mFragment;
    private Activity mActivity;
    private View mFullScreenLayout;
    private TextView mHintView;
    private FrameLayout.LayoutParams mHintLp;
    private int mScreenHeight;
    private int mScreenWidth;
    private boolean mSlideUp;
    private View mBgView;
    private boolean mSliding;
    /**
     * Compared only with 0, 3 and 4. The default 2 falls outside them, so until updateState is
     * called the hint shows the no-detail text and no click target is forwarded.
     */
    private int mCurrentState = 2;
    /**
     * Twice the largest alpha value, so the background reaches 255 once the drag covers half the
     * screen. For example, 480 px on a 1920 px height gives 480 / 1920 * 510 = 127.
     */
    private static final int ALPHA_MAX = 510;

    public FullScreenLayoutContainer(Context context) {
        super(context);
    }

    public FullScreenLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReference(View rootView, FullScreenSkinFragment fragment) {
        mFragment = fragment;
        mActivity = mFragment.getActivity();
        mBgView = rootView.findViewById(R.id.bg_view);
        mFullScreenLayout = rootView.findViewById(R.id.full_screen_layout);
        mHintView = (TextView) rootView.findViewById(R.id.adv_hint);
        DisplayMetrics metrics = PowerMasterUtils.getRealMetrics2(mActivity);
        mScreenHeight = metrics.heightPixels;
        mScreenWidth = metrics.widthPixels;
        mHintLp = (FrameLayout.LayoutParams) mHintView.getLayoutParams();
        // With a 1920 px height, the hint must open at least 192 px to count as a pull and follows
        // the finger up to 384 px.
        mTopMarginMinThreshold = mScreenHeight / 10;
        mTopMarginMaxThreshold = mScreenHeight / 5;
    }

    public void updateSlideDirection(boolean slideUp) {
        mSlideUp = slideUp;
        if (mSlideUp) {
            // An upward unlock needs a quarter of the height, 480 px on a 1920 px screen. A
            // sideways unlock needs a third of the width.
            mUnlockThreshold = mScreenHeight / 4;
        } else {
            mUnlockThreshold = mScreenWidth / 3;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mDownY = rawY;
            mDownX = rawX;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsSlideDown = false;
            break;
        default:
            break;
        }
        // Always false, so children keep receiving events. This method only records the down point
        // and clears the downward-drag flag when a gesture ends.
        return false;
    }

    public void updateState(int state) {
        mCurrentState = state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        float interval;
        boolean intercept = true;
        // getAction is not masked, so multi-touch pointer actions fall into the default branch and
        // return false.
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mDownX = rawX;
            mDownY = rawY;
            clearAnimation();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mUpX = rawX;
            mUpY = rawY;
            mSliding = false;
            if (mIsSlideDown) {
                mIsSlideDown = false;
                triggerAdvClick();
            } else {
                if (mSlideUp) {
                    doTriggerEvent(rawY);
                } else {
                    doTriggerEvent(rawX);
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            interval = mDownY - rawY;
            if (interval < 0 && !mSliding) {
                mIsSlideDown = true;
                if (mHintView.getVisibility() == View.GONE) {
                    mHintView.setVisibility(View.VISIBLE);
                    if (mCurrentState == 0
                            || mCurrentState == 3
                            || mCurrentState == 4) {
                        mHintView.setText(R.string.pull_down_view_detail_info);
                    } else {
                        mHintView.setText(R.string.no_detail_info);
                    }
                }
                int topMargin = (int) -interval;
                // Past the maximum, the hint keeps its last height instead of growing further.
                if (topMargin <= mTopMarginMaxThreshold) {
                    updateTranslation(topMargin);
                }
            } else {
                // Once the drag has gone downward, moving back above the start collapses the hint
                // rather than sliding the container.
                if (mIsSlideDown) {
                    if (mHintLp.height != 0) {
                        updateTranslation(0);
                    }
                } else {
                    if (mSlideUp) {
                        if (interval > 0) {
                            mSliding = true;
                            setTranslationY(-interval);
                            mFragment.setBackgroundAlpha((int) (interval / mScreenHeight * ALPHA_MAX));
                        }
                    } else {
                        interval = rawX - mDownX;
                        if (interval > 0) {
                            mSliding = true;
                            setTranslationX(interval);
                            mFragment.setBackgroundAlpha((int) (interval / mScreenWidth * ALPHA_MAX));
                        }
                    }
                }
            }
            break;
        default:
            intercept = false;
            break;
        }
        return intercept;
    }

    private void updateTranslation(int topMargin) {
        mHintLp.height = topMargin;
        mBgView.setTranslationY(topMargin);
        mHintView.setLayoutParams(mHintLp);
    }

    private void doTriggerEvent(float upPosition) {
        if (mSlideUp) {
            if (mDownY - upPosition > mUnlockThreshold) {
                // With trigger true, moveView ignores the position and only hides the background
                // and dismisses.
                moveView(-(mScreenHeight - getTop()), true);
            } else {
                moveView(0, false);
            }
        } else {
            if (upPosition - mDownX > mUnlockThreshold) {
                moveView(mScreenWidth - getLeft(), true);
            } else {
                moveView(-getLeft(), false);
            }
        }
    }

    /**
     * A triggered move runs no animation. A cancelled one animates the translation over 100 ms and
     * resets the fragment's background alpha to 0 when it ends.
     */
    private void moveView(float position, boolean trigger) {
        if (trigger) {
            mBgView.setVisibility(View.GONE);
            PowerMasterUtils.dismissKeyguardAndExit(mActivity);
        } else {
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(FullScreenLayoutContainer.this, (mSlideUp? "translationY" : "translationX"),
                            position);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFragment.setBackgroundAlpha(0);
                    super.onAnimationEnd(animation);
                }
            });
            animator.setDuration(100).start();
        }
    }

    /**
     * Plays a pull without any touch. The hint grows to the minimum pull height over 1000 ms, then
     * the end listener calls this method with false to shrink it over another 1000 ms and hide it.
     */
    public void springingHint(final boolean up) {
        ValueAnimator valueAnimator;
        if (up) {
            valueAnimator = ValueAnimator.ofFloat(0, 1);
            mHintView.setVisibility(View.VISIBLE);
            if (mCurrentState == 0
                    || mCurrentState == 3
                    || mCurrentState == 4) {
                mHintView.setText(R.string.pull_down_view_detail_info);
            } else {
                mHintView.setText(R.string.no_detail_info);
            }
        } else {
            valueAnimator = ValueAnimator.ofFloat(1, 0);
        }
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                // The background view moves by the same height, so it stays just below the hint.
                mHintLp.height = (int) (val * mTopMarginMinThreshold);
                mHintView.setLayoutParams(mHintLp);
                mBgView.setTranslationY(mHintLp.height);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (up) {
                    springingHint(false);
                } else {
                    mHintView.setVisibility(GONE);
                }
                super.onAnimationEnd(animation);
            }
        });
        valueAnimator.start();
    }

    private void triggerAdvClick() {
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(300);
        // Captured before shrinking, because the end check must see how far the user pulled, not
        // the collapsed height.
        final int startHeight = mHintLp.height;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                mHintLp.height = (int) (val * startHeight);
                mHintView.setLayoutParams(mHintLp);
                mBgView.setTranslationY(mHintLp.height);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mHintView.setVisibility(View.GONE);
                // A pull shorter than the minimum only collapses the hint. Reaching it reports the
                // state as slideSource. In states 0, 3 and 4 it also forwards the down and up
                // points to handleClickTarget and reports triggerWay 0.
                if (startHeight >= mTopMarginMinThreshold) {
                    if (mCurrentState == 0
                            || mCurrentState == 3
                            || mCurrentState == 4) {
                        mFragment.handleClickTarget(mFullScreenLayout, (int) mDownX, (int) mDownY, (int) mUpX, (int) mUpY);
                        mFragment.reportTriggerEvent("triggerWay", 0);
                    }
                    mFragment.reportTriggerEvent("slideSource",
                            mCurrentState);
                    super.onAnimationEnd(animation);
                }
            }
        });
        animator.start();
    }
}

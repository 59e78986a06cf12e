/*
 * Routes each lifecycle callback of this FragmentActivity to SwipeBackHelper and exposes setters
 * that adjust the helper's builder. Full-screen swipe starts off in onCreate and is later set to
 * the stored mSwipeEnabled value, either by onEnterAnimationComplete or by a delayed runnable.
 * mActivity also serves as a liveness flag: it is set in onCreate and cleared in onDestroy, and
 * the setters check it before touching the helper.
 */
package com.dalrira.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class QkSwipeBackBaseFragmentActivity extends FragmentActivity {

    /**
     * Non-null from onCreate until onDestroy; the delayed runnable and the setters read it so they
     * skip work after teardown.
     */
    private Activity mActivity;
    /**
     * Desired full-screen swipe state, pushed to the helper only by the delayed runnable,
     * onEnterAnimationComplete and updateSwipeEnabled.
     */
    private boolean mSwipeEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.createWithState(this, savedInstanceState);
        mActivity = this;

        // Full-screen swipe is held off here. The runnable below applies mSwipeEnabled after 600
        // ms times the global transition animation scale: a scale of 1.0 gives 600 ms, 0.5 gives
        // 300 ms, and 0 gives 0 ms.
        SwipeBackHelper.getHelper(this).setFullScreenSwipe(false).setEnabledBuilder(true);
        // Re-apply the swipe state once the enter transition has had time to finish
        SwipeBackHelper
                .postDelayed(
                        this,
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The delay may outlast the activity, and onDestroy nulls
                                    // mActivity, so this check turns a late run into a no-op.
                                    if (mActivity != null && !mActivity.isDestroyed()
                                            && !mActivity.isFinishing()) {
                                        SwipeBackHelper.getHelper(mActivity)
                                                .setFullScreenSwipe(mSwipeEnabled);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        },
                        (long) (600 * Settings.Global.getFloat(QkSwipeBackBaseFragmentActivity.this.getContentResolver(),
                                        Settings.Global.TRANSITION_ANIMATION_SCALE, 1.0F)));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onDestroy() {
        // resetSwipeBack checks mActivity, so it must run before mActivity is cleared, and both
        // must run before the helper is torn down.
        resetSwipeBack();
        mActivity = null;
        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SwipeBackHelper.saveState(this, outState);
    }

    @Override
    public void onEnterAnimationComplete() {
        SwipeBackHelper.getHelper(this).setFullScreenSwipe(mSwipeEnabled);
    }

    /**
     * Only records the value, which takes effect at the next onEnterAnimationComplete or when the
     * delayed runnable fires.
     */
    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void updateSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
        if (mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            SwipeBackHelper.getHelper(this).setFullScreenSwipe(mSwipeEnabled);
        }
    }

    public void setGestureEnabled(boolean enabled) {
        if (mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            SwipeBackHelper.getHelper(this).setEnabledBuilder(enabled);
        }
    }

    public void setSwipeSensitivity(float sensitivity) {
        if (mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            SwipeBackHelper.getHelper(this).setSwipeSensitivity(sensitivity);
        }
    }

    public void addReactView(View view) {
        if (mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            try {
                SwipeBackBuilder mResp = SwipeBackHelper.getHelper(this);
                if (mResp != null) {
                    mResp.addIgnoredView(view);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks only that mActivity is set, not whether the activity is finishing or destroyed, so
     * this still runs while the activity is finishing.
     */
    public void removeReactView(View view) {
        if (mActivity != null) {
            try {
                SwipeBackBuilder mResp = SwipeBackHelper.getHelper(this);
                if (mResp != null) {
                    mResp.removeIgnoredView(view);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets swipe progress back to 0. onDestroy calls this while mActivity is still set.
     */
    public void resetSwipeBack() {
        if (mActivity != null) {
            try {
                SwipeBackBuilder mResp = SwipeBackHelper.getHelper(this);
                if (mResp != null) {
                    mResp.setSwipeProgress(0, false);
                }
            } catch (Exception e) {
            }
        }
    }

    public void addSwipeOutListener(QkSwipeOutListener listener) {
        try {
            SwipeBackBuilder mResp = SwipeBackHelper.getHelper(this);
            if (mResp != null) {
                mResp.addSwipeOutListener(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Delegates to the builder's onPauseBuilder and drops any exception. scrollToOrigin does the
     * same with onResumeBuilder.
     */
    public void scrollToFinish() {
        try {
            SwipeBackBuilder mResp = SwipeBackHelper.getHelper(this);
            if (mResp != null) {
                mResp.onPauseBuilder();
            }
        } catch (Exception ex) {
        }
    }

    public void scrollToOrigin() {
        try {
            SwipeBackBuilder mResp = SwipeBackHelper.getHelper(this);
            if (mResp != null) {
                mResp.onResumeBuilder();
            }
        } catch (Exception ex) {
        }
    }
}

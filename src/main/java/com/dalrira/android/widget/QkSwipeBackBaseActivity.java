/*
 * Ties this Activity into SwipeBackHelper across its lifecycle. onCreate creates and restores
 * helper state, and the post-create, save and destroy callbacks are forwarded to the helper.
 * Full-screen swipe starts disabled and is set to mSwipeEnabled by either onEnterAnimationComplete
 * or a delayed task scaled by the system transition animation scale. mActivity is set in onCreate
 * and cleared in onDestroy, and several methods check it, along with isDestroyed and isFinishing,
 * before touching the helper.
 */
package com.dalrira.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

public class QkSwipeBackBaseActivity extends Activity {
    /**
     * Desired full-screen swipe state; setSwipeEnabled only stores it, and it is applied by the
     * delayed task, onEnterAnimationComplete or updateSwipeEnabled.
     */
    private boolean mSwipeEnabled = true;
    /**
     * Non-null between onCreate and onDestroy; the guards use it to skip helper calls once the
     * activity is gone.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.createWithState(this, savedInstanceState);
        mActivity = this;
        SwipeBackHelper.getHelper(this)
                .setFullScreenSwipe(false) // 第一次关闭滑动
                .setEnabledBuilder(true);

        // 延迟，进去相应样式
        SwipeBackHelper.postDelayed(this, new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs after 600 ms times the transition animation scale, with 1 used when the
                    // setting is missing: a scale of 0.5 gives 300 ms and a scale of 0 gives no
                    // delay. Finishing or destroyed activities are skipped, and exceptions are
                    // swallowed.
                    if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) {
                        return;
                    }
                    SwipeBackHelper.getHelper(mActivity)
                            .setFullScreenSwipe(mSwipeEnabled);
                } catch (Exception e) {
                }
            }
        }, (long) (Settings.Global.getFloat(getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE, 1f) * 600));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onDestroy() {
        // resetSwipe must run before mActivity is cleared, because it does nothing once mActivity
        // is null.
        resetSwipe();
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
        // Applies the stored setting when the enter animation ends, without the destroyed or
        // finishing check.
        SwipeBackHelper.getHelper(this).setFullScreenSwipe(mSwipeEnabled);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    /**
     * Unlike setSwipeEnabled, this also applies the value at once while the activity is live.
     */
    public void updateSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;

        if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) return;

        SwipeBackHelper.getHelper(this)
                .setFullScreenSwipe(mSwipeEnabled);
    }

    public void setSwipeGestureEnabled(boolean enable) {
        if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) return;
        SwipeBackHelper.getHelper(this)
                .setEnabledBuilder(enable);
    }

    /**
     * The value goes to the builder's setSwipeSensitivity.
     */
    public void setSwipeProgress(float value) {
        if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) return;
        SwipeBackHelper.getHelper(this)
                .setSwipeSensitivity(value);
    }

    /**
     * Registers the view with the builder as ignored; removeReactView undoes this and, unlike this
     * method, still runs while the activity is finishing.
     */
    public void addReactView(View view) {
        if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) return;
        try {
            SwipeBackBuilder builder = SwipeBackHelper.getHelper(this);
            if (builder != null) {
                builder.addIgnoredView(view);
            }
        } catch (Exception e) {
        }

    }

    public void removeReactView(View v) {
        if (mActivity != null) {
            try {
                SwipeBackBuilder builder = SwipeBackHelper.getHelper(this);
                if (builder != null) {
                    builder.removeIgnoredView(v);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Returns swipe progress to 0; it is skipped only after onDestroy clears mActivity.
     */
    public void resetSwipe() {
        if (mActivity != null) {
            try {
                SwipeBackBuilder builder = SwipeBackHelper.getHelper(this);
                if (builder != null) {
                    builder.setSwipeProgress(0, false);
                }
            } catch (Exception e) {
            }
        }

    }

    public void setSwipeOutListener(QkSwipeOutListener listener) {
        try {
            SwipeBackBuilder builder = SwipeBackHelper.getHelper(this);
            if (builder != null) {
                builder.addSwipeOutListener(listener);
            }
        } catch (Exception e) {
        }

    }

    /**
     * This and scrollBackToPosition call the builder's onPauseBuilder and onResumeBuilder; like
     * setSwipeOutListener, they run without the activity-state check and swallow exceptions.
     */
    public void scrollOutOfScreen() {
        try {
            SwipeBackBuilder builder = SwipeBackHelper.getHelper(this);
            if (builder != null) {
                builder.onPauseBuilder();
            }
        } catch (Exception e) {
        }

    }

    public void scrollBackToPosition() {
        try {
            SwipeBackBuilder builder = SwipeBackHelper.getHelper(this);
            if (builder != null) {
                builder.onResumeBuilder();
            }
        } catch (Exception e) {
        }

    }
}

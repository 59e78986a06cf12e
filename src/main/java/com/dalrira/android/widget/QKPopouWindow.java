/*
 * Shows a PopupWindow with view-based enter and exit animations plus a separate dimming overlay
 * view that is added to a host Window's decor view. setWindow must supply that Window before
 * showing; otherwise the popup appears with no overlay and no enter animation. showAtBottom and
 * the four-argument showAsDropDown record the style used in mIsDropDown, add the overlay on the
 * side of the anchor the popup does not cover, and start both animations. dismiss picks the
 * matching exit animation and closes the real window only once that animation ends.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.dalrira.android.common.R;

public class QKPopouWindow extends PopupWindow {

    /**
     * Decor view of the host Window, captured on each show; dismiss removes the overlay from
     * whichever decor view was captured last.
     */
    FrameLayout mDecorView;
    Animation mShowAnimation;
    /**
     * Reloaded on every accepted dismiss, so it always matches the current mIsDropDown.
     */
    Animation mDismissAnimation;
    private Window mWindow;
    private Context mContext;
    private View mContentView;
    /**
     * True after the four-argument showAsDropDown and false after showAtBottom; decides which exit
     * animation dismiss loads.
     */
    private boolean mIsDropDown;
    /**
     * Current overlay view; each show removes it before building a new one, so repeated shows do
     * not stack overlays.
     */
    private View mShaderView;
    /**
     * Uptime in ms of the last dismiss that was accepted; starts at 0.
     */
    private long mLastDismissTime;
    /**
     * Reused buffer for the anchor's window coordinates, so a drop-down show does not allocate a
     * new array.
     */
    private int[] mLocation;

    /**
     * Does not call init, so mContext stays null until setWindow takes one from the Window.
     */
    public QKPopouWindow() {
        super();
        this.mLocation = new int[2];
    }

    public QKPopouWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context);
    }

    public QKPopouWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    public QKPopouWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public QKPopouWindow(Context context) {
        super(context);
        this.init(context);
    }

    public QKPopouWindow(Context context, int width, int height) {
        // Takes only sizes; mContentView stays null until setContentView is called.
        super(width, height);
        this.init(context);
    }

    public QKPopouWindow(Context context, View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.init(context);
    }

    public QKPopouWindow(Context context, View contentView, int width, int height) {
        super(contentView, width, height);
        this.init(context);
        this.mContentView = contentView;
    }

    /**
     * Style 0 turns off PopupWindow's own window animation, leaving the view animations started by
     * the show and dismiss methods as the only transition.
     */
    public void init(Context context) {
        this.mContext = context;
        this.setAnimationStyle(0);
        this.mLocation = new int[2];
    }

    public QKPopouWindow(Context context, View contentView) {
        super(contentView);
        this.init(context);
        this.mContentView = contentView;
    }

    public void showAtBottom(View anchor) {
        this.mIsDropDown = false;
        // Gravity 80 is BOTTOM, so the popup sits at the bottom of the anchor's window, lifted by
        // the anchor's height.
        this.showAtLocation(anchor, 80, 0, anchor.getHeight());
        if(this.mWindow != null) {
            this.mDecorView = (FrameLayout)this.mWindow.getDecorView();
            if(this.mShaderView != null) {
                this.mDecorView.removeView(this.mShaderView);
            }

            // translucent overlay that dims the window above the anchor
            this.mShaderView = new View(this.mContext);
            this.mShaderView.setBackgroundColor(1996488704);
            // Full-size overlay with a bottom margin equal to the anchor height; with a 48 px
            // anchor, the lowest 48 px of the decor view stay undimmed.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            params.bottomMargin = anchor.getHeight();
            this.mDecorView.addView(this.mShaderView, params);
            // Loaded only when nothing is cached, so whichever show method runs first fixes the
            // show animation that later shows of either kind use.
            if(this.mShowAnimation == null) {
                this.mShowAnimation = AnimationUtils.loadAnimation(this.mContext, R.anim.qkwidget_popou_view_rise_up_show);
            }

            this.mContentView.startAnimation(this.mShowAnimation);
            this.showShaderAnimation();
        }

    }

    /**
     * Passes straight to PopupWindow; the overlay and animations are set up only in the
     * four-argument overload.
     */
    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
    }

    /**
     * ORs the flags into the view's current system UI visibility, keeping the bits already set.
     */
    private void addSystemUiFlags(View view, int flags) {
        int visibility = view.getSystemUiVisibility() | flags;
        view.setSystemUiVisibility(visibility);
    }

    /**
     * enabled clears bit 32 (-33 is its complement) and disabled sets it; the drop-down show sets
     * that same bit through addSystemUiFlags, and dismiss clears it here.
     */
    private void setSystemUiFlagEnabled(View view, boolean enabled) {
        int visibility = view.getSystemUiVisibility();
        if(enabled) {
            visibility &= -33;
        } else {
            visibility |= 32;
        }

        view.setSystemUiVisibility(visibility);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        this.mIsDropDown = true;
        if(this.mWindow != null) {
            this.mDecorView = (FrameLayout)this.mWindow.getDecorView();
            if(this.mShaderView != null) {
                this.mDecorView.removeView(this.mShaderView);
            }

            // translucent overlay that dims the window below the anchor
            this.mShaderView = new View(this.mContext);
            this.mShaderView.setBackgroundColor(1996488704);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            // The overlay starts just under the anchor: an anchor at window y 200 with measured
            // height 48 gives a top margin of 248, so everything from 248 down is dimmed.
            anchor.getLocationInWindow(this.mLocation);
            params.topMargin = this.mLocation[1] + anchor.getMeasuredHeight();
            this.mDecorView.addView(this.mShaderView, params);
            if(this.mShowAnimation == null) {
                this.mShowAnimation = AnimationUtils.loadAnimation(this.mContext, R.anim.qkwidget_popou_view_drop_down_show);
            }

            // The listener is attached to the cached animation, so it stays on it for later shows
            // too; at start it sets system UI bit 32 on the popup's content view.
            this.mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    View contentView = QKPopouWindow.this.getContentView();
                    if(contentView != null) {
                        QKPopouWindow.this.addSystemUiFlags(contentView, 32);
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.mContentView.startAnimation(this.mShowAnimation);
            this.showShaderAnimation();
        }

    }

    /**
     * The only place mWindow is set, and its decor view hosts the overlay; it also supplies a
     * Context when none was given.
     */
    public void setWindow(Window window) {
        this.mWindow = window;
        if(this.mContext == null && window != null) {
            this.mContext = window.getContext();
        }
    }

    @Override
    public void dismiss() {
        long now = SystemClock.uptimeMillis();
        // ignore dismiss calls repeated within 185 ms
        if(now - this.mLastDismissTime >= 185L) {
            // Only accepted calls move the timestamp, so a burst of calls is measured from its
            // first one.
            this.mLastDismissTime = now;
            if(this.mIsDropDown) {
                this.mDismissAnimation = AnimationUtils.loadAnimation(this.mContext, R.anim.qkwidget_popou_view_drop_down_exit);
            } else {
                this.mDismissAnimation = AnimationUtils.loadAnimation(this.mContext, R.anim.qkwidget_popou_view_rise_up_exit);
            }

            // Fill-after keeps the content in its end state until super.dismiss removes the
            // window.
            this.mDismissAnimation.setFillAfter(true);
            this.mDismissAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if(QKPopouWindow.this.getContentView() != null) {
                        QKPopouWindow.this.setSystemUiFlagEnabled(QKPopouWindow.this.getContentView(), true);
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The window closes only here, after the exit animation; the overlay is then
                    // taken off the decor view captured at show time.
                    QKPopouWindow.super.dismiss();
                    if(QKPopouWindow.this.mShaderView != null) {
                        QKPopouWindow.this.mDecorView.removeView(QKPopouWindow.this.mShaderView);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The content and the overlay run their exit animations at the same time.
            this.mContentView.startAnimation(this.mDismissAnimation);
            this.hideShaderAnimation();
        }

    }

    /**
     * Keeps mContentView in step with PopupWindow's content, because the show and dismiss methods
     * animate mContentView directly.
     */
    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        this.mContentView = contentView;
    }

    /**
     * Does nothing without an overlay; fill-after holds the overlay at the animation's end state,
     * and hideShaderAnimation works the same way.
     */
    private void showShaderAnimation() {
        if(this.mShaderView != null) {
            Animation animation = AnimationUtils.loadAnimation(this.mContext, R.anim.qkwidget_popou_shader_show);
            animation.setFillAfter(true);
            this.mShaderView.startAnimation(animation);
        }

    }

    private void hideShaderAnimation() {
        if(this.mShaderView != null) {
            Animation animation = AnimationUtils.loadAnimation(this.mContext, R.anim.qkwidget_popou_shader_exit);
            animation.setFillAfter(true);
            this.mShaderView.startAnimation(animation);
        }

    }
}

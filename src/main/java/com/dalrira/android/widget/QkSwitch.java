/*
 * A switch button that draws itself with a SwitchDrawable and toggles on a tap or a horizontal
 * swipe. Every constructor runs init, which installs a fresh SwitchDrawable and then calls
 * setFocusable(true). onTouchEvent handles the gesture itself whenever the view is enabled,
 * clickable and focusable: it records the x of the down and of the latest move, and decides on the
 * up. The overridden setters for focusable, enabled and clickable each store their flag in isEnble
 * and pass it to the drawable's setChecked, so the drawable follows whichever of them was called
 * last. onLayout keeps the drawable's direction matched to the view's layout direction.
 */
package com.dalrira.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dalrira.android.widget.drawble.SwitchDrawable;

/**
 * 可拖动切换的switch控件，继承自QkCompoundButton。
 */
@SuppressLint("ClickableViewAccessibility")
public class QkSwitch extends QkCompoundButton {

    /**
     * Last value given to setFocusable, setEnabled or setClickable; it starts true.
     */
    private boolean isEnble = true;
    /**
     * True from a down or move event until the up event.
     */
    boolean isMove;
    /**
     * X of the down event and of the latest move, in view coordinates. The up event's own x is not
     * read, so a release without any move counts as a tap.
     */
    float lastDx = 0, curDx = 0;

    public QkSwitch(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public QkSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public QkSwitch(Context context, AttributeSet attrs, int rdrStyle) {
        super(context, attrs, rdrStyle);
        init(context, attrs, rdrStyle, 0);
    }

    public QkSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int def, int resid) {
        applyStyle(context, attrs, def, resid);
        // Goes through the overridden setFocusable below, so this also sets isEnble to true and
        // passes true to the drawable.
        setFocusable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void applyStyle(int resid) {
        // The style resource is not read. Every call replaces the button drawable with a new
        // SwitchDrawable.
        applyStyle(getContext(), null, 0, resid);
    }

    private void applyStyle(Context context, AttributeSet attrs, int def, int resid) {
        final SwitchDrawable drawable = new SwitchDrawable(context, this);
        // In the layout editor the drawable suppresses animation. Animation is off only while the
        // drawable is installed, and it is turned back on for later state changes.
        drawable.setSuppressAnimation(isInEditMode());
        drawable.setAnimationEnabled(false);
        setButtonDrawable(drawable);
        drawable.setAnimationEnabled(true);
        return;
    }

    /**
     * 设置按钮的状态，并且立刻完成转变，不需要动画。
     *
     * @param checked 按钮的状态。
     */
    public void setCheckedImmediately(boolean checked) {
        if (mButtonDrawable instanceof SwitchDrawable) {
            SwitchDrawable switchDrawable = (SwitchDrawable) mButtonDrawable;
            switchDrawable.setAnimationEnabled(false);
            // With animation off on the drawable, the new state is applied without its transition;
            // animation is then restored for later changes.
            setChecked(checked);
            switchDrawable.setAnimationEnabled(true);
        } else {
            setChecked(checked);
        }
        return;
    }

    public void setSelectedDrawable(int res) {
        getButtonDrawable().setSelectedResId(res);
    }

    public void setSelectedDrawable(Bitmap btm) {
        getButtonDrawable().setSelectedBitmap(btm);
    }

    public void setUnSelectedDrawable(int res) {
        getButtonDrawable().setUnselectedResId(res);
    }

    public void setUnSelectedDrawable(Bitmap btm) {
        getButtonDrawable().setUnselectedBitmap(btm);
    }

    @Override
    public SwitchDrawable getButtonDrawable() {
        // If the button drawable is not a SwitchDrawable, a new one is built and installed,
        // without this view passed in as applyStyle does. Callers such as setSelectedDrawable
        // therefore receive a SwitchDrawable to configure.
        if (mButtonDrawable instanceof SwitchDrawable) {
            return (SwitchDrawable) mButtonDrawable;
        } else {
            Log.e("QkSwitch", "getButtonDrawable new one!");
            final SwitchDrawable drawable = new SwitchDrawable(getContext());
            drawable.setSuppressAnimation(isInEditMode());
            drawable.setAnimationEnabled(false);
            setButtonDrawable(drawable);
            drawable.setAnimationEnabled(true);
            return (SwitchDrawable) mButtonDrawable;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean rtn = false;
        // When any of the three flags is off, the event goes to the superclass instead, and this
        // method returns that result.
        boolean isValid = isEnabled() && isClickable() && isFocusable();
        if (isValid) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastDx = event.getX();
                    curDx = lastDx;
                    isMove = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    curDx = event.getX();
                    isMove = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // a tap toggles; a swipe toggles only towards its direction
                    float subDx = curDx - lastDx;
                    // Example: a down at x 20 and a last move at x 80 give subDx 60, which turns
                    // an unchecked switch on and leaves a checked one unchanged. A move back to 20
                    // before release gives 0 and toggles like a tap.
                    if (subDx == 0) {
                        toggle();
                    } else if (subDx < 0 && isChecked()) {
                        toggle();
                    } else if (subDx > 0 && !isChecked()) {
                        toggle();
                    }
                    isMove = false;
                    break;
            }
            // While the view is valid, every action is consumed, including ones not listed in the
            // switch.
            rtn = true;
        } else {
            rtn = super.onTouchEvent(event);
        }
        return rtn;
    }

    @Override
    public void setFocusable(boolean isFocus) {
        super.setFocusable(isFocus);
        isEnble = isFocus;
        updataDrable(isEnble);
        return;
    }

    @Override
    public void setEnabled(boolean isEnble) {
        super.setEnabled(isEnble);
        this.isEnble = isEnble;
        updataDrable(this.isEnble);
        return;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        isEnble = clickable;
        updataDrable(isEnble);
        return;
    }

    /**
     * Passes the flag to the drawable's setChecked; does nothing if the drawable is not a
     * SwitchDrawable.
     */
    public void updataDrable(boolean isEnble) {
        if (mButtonDrawable instanceof SwitchDrawable) {
            ((SwitchDrawable) mButtonDrawable).setChecked(isEnble);
        }
        return;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // keep the drawable in line with the layout direction (RTL support)
        if (mButtonDrawable != null && mButtonDrawable instanceof SwitchDrawable) {
            SwitchDrawable drawable = (SwitchDrawable) mButtonDrawable;
            drawable.setDirection(getLayoutDirection());
        }
        return;
    }
}

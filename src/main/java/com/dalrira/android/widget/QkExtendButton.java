/*
 * Provides a QkCompoundButton whose button image is an ExpandArrowDrawable. setCheckedImmediately
 * changes state with the drawable's animation off. The color setter goes through
 * getButtonDrawable, which replaces a drawable of any other class.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.dalrira.android.widget.drawble.ExpandArrowDrawable;

public class QkExtendButton extends QkCompoundButton {
    public static final int STROKE_STYLE = 0;
    public static final int FILL_STYLE = 1;

    public QkExtendButton(Context context) {
        super(context);
        this.init(context, (AttributeSet)null, 0, 0);
    }

    public QkExtendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0, 0);
    }

    public QkExtendButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, 0);
    }

    public QkExtendButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.applyStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ExpandArrowDrawable drawable = new ExpandArrowDrawable(context);
        // Locked in edit mode; animation is off during setButtonDrawable and is turned back on
        // afterwards.
        drawable.setLocked(this.isInEditMode());
        drawable.setAnimateEnabled(false);
        this.setButtonDrawable(drawable);
        drawable.setAnimateEnabled(true);
    }

    /**
     * Animation is off for this one setChecked and is then set to true, even if it was off before.
     */
    public void setCheckedImmediately(boolean checked) {
        if(this.mButtonDrawable instanceof ExpandArrowDrawable) {
            ExpandArrowDrawable drawable = (ExpandArrowDrawable)this.mButtonDrawable;
            drawable.setAnimateEnabled(false);
            this.setChecked(checked);
            drawable.setAnimateEnabled(true);
        } else {
            this.setChecked(checked);
        }

    }

    /**
     * Unlike setCheckColor, this applies only when an ExpandArrowDrawable is already installed;
     * otherwise the type is dropped.
     */
    public void setType(int type) {
        if(this.mButtonDrawable instanceof ExpandArrowDrawable) {
            ((ExpandArrowDrawable)this.mButtonDrawable).setMode(type);
        }

    }

    public void setCheckColor(int color) {
        this.getButtonDrawable().setColor(color);
    }

    /**
     * Replaces a drawable of another class with a new ExpandArrowDrawable set up as in applyStyle,
     * logs an error, and returns the installed one.
     */
    @Override
    public ExpandArrowDrawable getButtonDrawable() {
        ExpandArrowDrawable drawable;
        if(this.mButtonDrawable instanceof ExpandArrowDrawable) {
            drawable = (ExpandArrowDrawable)this.mButtonDrawable;
        } else {
            Log.e("QkExtendButton", "getButtonDrawable new one!");
            drawable = new ExpandArrowDrawable(this.getContext());
            drawable.setLocked(this.isInEditMode());
            drawable.setAnimateEnabled(false);
            this.setButtonDrawable(drawable);
            drawable.setAnimateEnabled(true);
            drawable = (ExpandArrowDrawable)this.mButtonDrawable;
        }

        return drawable;
    }
}

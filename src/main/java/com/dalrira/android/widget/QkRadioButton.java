/*
 * Provides a QkCompoundButton that draws a RadioDrawable and acts like a radio button: toggling
 * can check it but never uncheck it. setCheckedImmediately changes state with the drawable's
 * animation off. The image setters go through getButtonDrawable, which installs a new
 * RadioDrawable when another class is present.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import com.dalrira.android.widget.drawble.RadioDrawable;

public class QkRadioButton extends QkCompoundButton {
    public QkRadioButton(Context context) {
        super(context);
        this.init(context, (AttributeSet)null, 0, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.applyStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        RadioDrawable drawable = new RadioDrawable(context);
        // Locked in edit mode; animation is off during setButtonDrawable and is turned back on
        // afterwards.
        drawable.setLocked(this.isInEditMode());
        drawable.setAnimateEnabled(false);
        this.setButtonDrawable(drawable);
        drawable.setAnimateEnabled(true);
    }

    @Override
    public void toggle() {
        // Only an unchecked button toggles, so tapping a checked one leaves it checked; unchecking
        // needs setChecked(false).
        if(!this.isChecked()) {
            super.toggle();
        }

    }

    /**
     * Animation is switched off just for this setChecked and then set back to true.
     */
    public void setCheckedImmediately(boolean checked) {
        if(this.mButtonDrawable instanceof RadioDrawable) {
            RadioDrawable drawable = (RadioDrawable)this.mButtonDrawable;
            drawable.setAnimateEnabled(false);
            this.setChecked(checked);
            drawable.setAnimateEnabled(true);
        } else {
            this.setChecked(checked);
        }

    }

    /**
     * Both overloads hand the image to the drawable through getButtonDrawable, which creates the
     * drawable first if needed.
     */
    public void setSelectedDrawable(int resId) {
        this.getButtonDrawable().setBitmapResource(resId);
    }

    public void setSelectedDrawable(Bitmap bitmap) {
        this.getButtonDrawable().setBitmap(bitmap);
    }

    /**
     * A replacement is set up as in applyStyle: locked in edit mode, with animation off while it
     * is installed, and an error is logged.
     */
    @Override
    public RadioDrawable getButtonDrawable() {
        RadioDrawable drawable;
        if(this.mButtonDrawable instanceof RadioDrawable) {
            drawable = (RadioDrawable)this.mButtonDrawable;
        } else {
            Log.e("QkRadioButton", "getButtonDrawable new one!");
            drawable = new RadioDrawable(this.getContext());
            drawable.setLocked(this.isInEditMode());
            drawable.setAnimateEnabled(false);
            this.setButtonDrawable(drawable);
            drawable.setAnimateEnabled(true);
            drawable = (RadioDrawable)this.mButtonDrawable;
        }

        return drawable;
    }
}

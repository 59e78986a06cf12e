/*
 * Provides a QkCompoundButton whose button image is a CheckBoxDrawable. The drawable is installed
 * at construction with a gravity callback that places it inside the view according to the view's
 * gravity and layout direction. The type and color setters all go through getButtonDrawable, which
 * installs a replacement if the current drawable is of another class. setCheckedImmediately
 * changes state with the drawable's enabled flag switched off.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dalrira.android.widget.drawble.CheckBoxDrawable;

public class QkCheckBox extends QkCompoundButton {
    public static final int NORMAL_TYPE = 0;
    public static final int GRAY_TYPE = 1;

    public QkCheckBox(Context context) {
        super(context);
        this.init(context, (AttributeSet)null, 0, 0);
    }

    public QkCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0, 0);
    }

    public QkCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, 0);
    }

    public QkCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.applyStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        CheckBoxDrawable checkBoxDrawable = new CheckBoxDrawable(context);
        checkBoxDrawable.setAnimating(this.isInEditMode());
        // The drawable's enabled flag is false while it is installed and is turned back on
        // afterwards; setCheckedImmediately wraps setChecked the same way.
        checkBoxDrawable.setEnabled(false);
        this.setButtonDrawable(checkBoxDrawable);
        checkBoxDrawable.setEnabled(true);
        // Only the drawable built here gets this callback; a replacement made in getButtonDrawable
        // does not.
        checkBoxDrawable.setGravityListener(new CheckBoxDrawable.GravityListener() {
            @Override
            public void calculateGravity(Drawable drawable, RectF bounds, RectF rect) {
                if(drawable != null && rect != null && bounds != null) {
                    // 112 and 7 are Gravity's vertical and horizontal masks; START and END keep
                    // their low bits after masking, so they land on the LEFT (3) and RIGHT (5)
                    // cases.
                    int verticalGravity = QkCheckBox.this.getGravity() & 112;
                    int horizontalGravity = QkCheckBox.this.getGravity() & 7;
                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    int intrinsicWidth = drawable.getIntrinsicWidth();
                    int offsetX = 0;
                    int offsetY = 0;

                    // Offsets stay 0 for TOP, for no gravity, and for any value not listed.
                    switch(verticalGravity) {
                        case 16:
                            // CENTER_VERTICAL: a 100 px tall view and a 40 px drawable give
                            // offsetY 30.
                            offsetY = (QkCheckBox.this.getHeight() - intrinsicHeight) / 2;
                            break;
                        case 80:
                            // BOTTOM puts the drawable flush with the bottom edge, then falls into
                            // the empty default, which changes nothing.
                            offsetY = QkCheckBox.this.getHeight() - intrinsicHeight;
                        default:
                    }

                    // LEFT moves to the right edge only when layout direction is 1 (RTL), and
                    // RIGHT moves there only when it is not, so START and END follow the reading
                    // direction.
                    switch(horizontalGravity) {
                        case 1:
                            offsetX = (QkCheckBox.this.getWidth() - intrinsicWidth) / 2;
                            break;
                        case 3:
                            if(QkCheckBox.this.getLayoutDirection() == 1) {
                                offsetX = QkCheckBox.this.getWidth() - intrinsicWidth;
                            }
                            break;
                        case 5:
                            if(QkCheckBox.this.getLayoutDirection() != 1) {
                                offsetX = QkCheckBox.this.getWidth() - intrinsicWidth;
                            }
                    }

                    // Offsets are added to the top-left of bounds; for example, bounds.top 10 with
                    // offsetY 30 puts the drawable's top at 40.
                    rect.offsetTo((float)offsetX + bounds.left, (float)offsetY + bounds.top);
                }

            }
        });
    }

    /**
     * The flag is switched off only for a CheckBoxDrawable and is set back to true afterwards,
     * whatever its earlier value.
     */
    public void setCheckedImmediately(boolean checked) {
        if(this.mButtonDrawable instanceof CheckBoxDrawable) {
            CheckBoxDrawable drawable = (CheckBoxDrawable)this.mButtonDrawable;
            drawable.setEnabled(false);
            this.setChecked(checked);
            drawable.setEnabled(true);
        } else {
            this.setChecked(checked);
        }

    }

    /**
     * setType and the color setters below each pass their argument to the drawable method they
     * call, reaching it through getButtonDrawable so a CheckBoxDrawable exists first.
     */
    public void setType(int type) {
        this.getButtonDrawable().setRippleSize(type);
    }

    public void setCheckColor(int color) {
        this.getButtonDrawable().setInnerPadding(color);
    }

    public void setUnCheckColor(int color) {
        this.getButtonDrawable().setOuterPadding(color);
    }

    public void setStrokeColor(int color) {
        this.getButtonDrawable().setTint(color);
    }

    public void setStrokeColor(ColorStateList colors) {
        this.getButtonDrawable().setTintList(colors);
    }

    /**
     * When mButtonDrawable is not a CheckBoxDrawable, this logs an error, builds one set up like
     * applyStyle except for the gravity callback, installs it, and returns what mButtonDrawable
     * then holds.
     */
    @Override
    public CheckBoxDrawable getButtonDrawable() {
        CheckBoxDrawable drawable;
        if(this.mButtonDrawable instanceof CheckBoxDrawable) {
            drawable = (CheckBoxDrawable)this.mButtonDrawable;
        } else {
            Log.e("QkCheckBox", "getButtonDrawable new one!");
            drawable = new CheckBoxDrawable(this.getContext());
            drawable.setAnimating(this.isInEditMode());
            drawable.setEnabled(false);
            this.setButtonDrawable(drawable);
            drawable.setEnabled(true);
            drawable = (CheckBoxDrawable)this.mButtonDrawable;
        }

        return drawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}

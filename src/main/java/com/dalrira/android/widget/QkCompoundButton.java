package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Base of the themed toggles. Keeps the installed button drawable in mButtonDrawable so that the
 * subclasses can reach their own drawable type.
 */
public class QkCompoundButton extends CompoundButton {
    protected Drawable mButtonDrawable;

    public QkCompoundButton(Context context) {
        super(context);
    }

    public QkCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QkCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {
        super.setButtonDrawable(drawable);
        mButtonDrawable = drawable;
    }

    /**
     * Applies a text appearance style; QkSwitch rebuilds its drawable instead.
     */
    public void applyStyle(int resid) {
        setTextAppearance(resid);
    }
}

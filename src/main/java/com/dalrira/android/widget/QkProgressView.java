/*
 * Shows progress through a drawable set as the view's background: a CircularProgressDrawable for
 * type 1 and a LineProgressDrawable otherwise. The type comes from the progressView_type style
 * attribute or from setType, and either path builds a new drawable. Most setters and getters
 * forward to that drawable. Animation starts and stops with attach, detach and visibility, but
 * only when autostart is on and getProgressMode returns 1.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dalrira.android.common.R;
import com.dalrira.android.widget.drawble.BaseProgressDrawable;
import com.dalrira.android.widget.drawble.CircularProgressDrawable;
import com.dalrira.android.widget.drawble.LineProgressDrawable;

public class QkProgressView extends View {

    // stroke sizes
    public static final int STOKE_SIZE_SMALL = 65536;
    public static final int STOKE_SIZE_NORMAL = 69632;
    public static final int STOKE_SIZE_BIG = 69888;
    public static final int STOKE_SIZE_XBIG = 69904;

    // progress types
    public static final int LINEAR = 0;
    public static final int CIRCULAR = 1;

    // travel speeds
    public static final int TRAVEL_SLOW = 1;
    public static final int TRAVEL_NORMAL = 2;
    public static final int TRAVEL_FALST = 3;

    // progress modes
    public static final int MODE_BUFFER = 2;
    public static final int MODE_QUERY = 3;

    /**
     * Assigned in the constructor and replaced whenever a style or type is applied; the forwarding
     * methods assume it is set.
     */
    private BaseProgressDrawable mProgressDrawable;
    /**
     * 0 for linear and 1 for circular, matching LINEAR and CIRCULAR.
     */
    private int mType = 0;
    private boolean mAutostart = true;

    public  QkProgressView(Context context) {
        this(context, (AttributeSet)null, 0, 0);
    }

    public QkProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QkProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public QkProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.applyStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reapplies a style resource with no XML attributes; this always creates a new drawable, even
     * when the type is unchanged.
     */
    public void applyStyle(int resid) {
        this.applyStyle(this.getContext(), (AttributeSet)null, 0, resid);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.qkwidget_QkProgressView, defStyleAttr, defStyleRes);
        // Defaults to 0 (linear) when the attribute is absent.
        this.mType = typedArray.getInt(R.styleable.qkwidget_QkProgressView_progressView_type, 0);

        if (this.mType == 1) {
            this.mProgressDrawable = new CircularProgressDrawable(context);
        } else {
            this.mProgressDrawable = new LineProgressDrawable(context);
        }

        // setBackground exists from API 16 (JELLY_BEAN); older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(this.mProgressDrawable);
        } else {
            setBackgroundDrawable(this.mProgressDrawable);
        }

    }


    @Override
    public void setVisibility(int visibility) {
        // Acts only on a real change: VISIBLE starts the animation, while GONE (8) and INVISIBLE
        // (4) stop it.
        if(this.getVisibility() != visibility) {
            super.setVisibility(visibility);
            if(this.getProgressMode() == 1 && this.mAutostart) {
                if(visibility != 8 && visibility != 4) {
                    this.start();
                } else {
                    this.stop();
                }
            }

        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Also called when an ancestor's visibility changes, so the animation follows the whole
        // hierarchy, not only this view.
        super.onVisibilityChanged(changedView, visibility);
        boolean autoAnimated = this.getProgressMode() == 1;
        if(autoAnimated && this.mAutostart) {
            if(visibility != 8 && visibility != 4) {
                this.start();
            } else {
                this.stop();
            }
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.getProgressMode() == 1 && this.mAutostart) {
            this.start();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before calling super, so the drawable is halted while the view is still attached.
        if(this.getProgressMode() == 1 && this.mAutostart) {
            this.stop();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Returns -1 without a drawable, 1 for the circular type, and otherwise the line drawable's
     * segment count; with 3 segments the result is 3, so auto start and stop stay off.
     */
    public int getProgressMode() {
        int segmentCount = 1;

        if (mProgressDrawable != null) {
            if (mType != CIRCULAR) {
                // The cast relies on mType and the drawable class being set together, as
                // applyStyle and setType do.
                segmentCount = ((LineProgressDrawable) mProgressDrawable).getSegmentCount();
            }
        } else {
            segmentCount = -1;
        }

        return segmentCount;
    }

    public float getProgress() {
        return mProgressDrawable.getProgress();
    }

    public float getSecondaryProgress() {
        return mProgressDrawable.getSecondaryProgress();
    }

    public void setProgress(float progress) {
        mProgressDrawable.setProgress(progress);
    }

    public void setSecondaryProgress(float secondaryProgress) {
        mProgressDrawable.setSecondaryProgress(secondaryProgress);
    }

    public void setStrokeSize(int stokeSize) {
        mProgressDrawable.setStrokeWidth(stokeSize);
    }

    public void setStrokeColors(int... colors) {
        mProgressDrawable.setColors(colors);
    }
    public void setTravelSpeed(int step) {
        mProgressDrawable.setStep(step);
    }

    /**
     * Takes effect at the next attach, detach or visibility change; it starts or stops nothing by
     * itself.
     */
    public void setAutoStart(boolean autostart) {
        this.mAutostart = autostart;
    }

    public void start() {
        if (this.mProgressDrawable != null) {
            this.mProgressDrawable.start();
        }
    }

    public void stop() {
        if (this.mProgressDrawable != null) {
            this.mProgressDrawable.stop();
        }
    }

    public BaseProgressDrawable getProgressDrawable() {
        return this.mProgressDrawable;
    }

    /**
     * Builds a fresh drawable for the new type, so progress, max, colors, stroke and speed set on
     * the old one are not carried over, and the new drawable is not started here.
     */
    public void setType(int type) {
        if(this.mType != type) {
            this.mType = type;
            if(this.mType == 1) {
                this.mProgressDrawable = new CircularProgressDrawable(this.getContext());
            } else {
                this.mProgressDrawable = new LineProgressDrawable(this.getContext());
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(this.mProgressDrawable);
            } else {
                this.setBackgroundDrawable(this.mProgressDrawable);
            }

        }
    }

    public void setMax(float value) {
        this.mProgressDrawable.setMaxProgress(value);
    }

    public float getMax() {
        return this.mProgressDrawable.getMaxProgress();
    }

    public void setHasAnimation(boolean hasAnimation) {
        this.mProgressDrawable.setIndeterminate(hasAnimation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Passes the layout direction to the drawable on every layout, so a direction change
        // reaches it on the next pass.
        this.mProgressDrawable.setDirection(getLayoutDirection());
    }
}

/*
 * Animates a stream of progress labels that rise from the bottom of the view to its top while
 * shrinking and fading. Each updateProgress call records a label with a horizontal slot and the
 * animation phase at that moment. It also starts a single repeating 2-second animator if none is
 * running. Every frame, drawText derives each label's height, size and alpha from how far the
 * shared phase has moved since the label was added, so each label makes one full trip per cycle.
 */
package com.dalrira.powermaster.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalrira.powermaster.R;

import java.util.ArrayList;

public class ExtendTimeView extends View {
    private Paint mTextPaint;
    private float mTextSize;
    private int mStartMargin;
    private int mScreenWidth;
    private int mTextY;
    private int mTextLength;
    private int mIndex;
    private ArrayList<TextItem> mTextList = new ArrayList<>();
    /**
     * Current animation phase, sweeping linearly from 1 to 0 every 2000 ms and then jumping back
     * to 1.
     */
    private float mRatio = 1.0f;
    private boolean mStart;
    private ValueAnimator mValueAnimator;

    public ExtendTimeView(Context context) {
        super(context);
        init();
    }

    public ExtendTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#FF08CA4B"));
        mTextPaint.setAntiAlias(true);
        mTextSize = getResources().getDimensionPixelSize(R.dimen.extend_time_text_size);
        mTextPaint.setTextSize(mTextSize);
        mStartMargin = getResources().getDimensionPixelSize(R.dimen.charge_info_start_margin);
    }

    public void updateProgress(String string, int percentage) {
        TextItem item = new TextItem();
        item.text = string;
        // Number of leading characters drawn at full size: the digit count of the percentage plus
        // one, so 85 gives 3.
        item.length = String.valueOf(percentage).length() + 1;
        item.ratio = mRatio;
        int size = mTextList.size();
        if (mTextLength == 0) {
            // Measured once, from the first label, at the paint size in effect then. All slots
            // share this width.
            mTextLength = getTextLength(string);
        }
        // Slots are one label-width apart, starting at the margin. Once a slot would run past the
        // screen, the number of slots that fit is stored in mIndex and later labels cycle through
        // them. With width 1080, margin 40 and label width 200, label 5 wraps to 40 and label 6
        // goes to 40 + (6 % 5) * 200 = 240.
        item.x = mTextLength * size + mStartMargin;
        if (item.x + mTextLength >= mScreenWidth) {
            item.x = mStartMargin;
            if (mIndex > 0) {
                item.x += size % mIndex * mTextLength;
            } else {
                mIndex = size;
            }
        }
        mTextList.add(item);
        startAnimation();
    }

    private void startAnimation() {
        if (!mStart) {
            mStart = true;
            ValueAnimator valueAnimator = ObjectAnimator.ofFloat(1.0f, 0.0f);
            ValueAnimator.setDurationScale(1);
            valueAnimator.setDuration(2000);
            // A null interpolator gives linear interpolation, and a repeat count of -1 repeats
            // forever.
            valueAnimator.setInterpolator(null);
            valueAnimator.setRepeatCount(-1);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mRatio = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mValueAnimator = valueAnimator;
            valueAnimator.start();
        }
    }

    public void stopAnimation() {
        if (mValueAnimator != null) {
            mStart = false;
            mValueAnimator.end();
            mValueAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStart) {
            drawText(canvas);
        }
    }

    private void drawText(Canvas canvas) {
        // The height is captured on the first draw and kept afterwards.
        if (mTextY == 0) {
            mTextY = getHeight();
        }
        for (int i = 0; i < mTextList.size(); i++) {
            TextItem item = mTextList.get(i);
            if (!item.finished) {
                // Positive while the phase is still below the label's start, negative after the
                // phase wraps back to 1. Both branches give the same value at the wrap. For
                // example, a label added at 0.4 has ratio 0.7 at phase 0.1 and 0.6 just after the
                // jump to 1, and reaches 0 when the phase returns to 0.4.
                float interval = item.ratio - mRatio;
                float ratio = interval >= 0 ? 1.0f - interval : -interval;
                float y = mTextY * ratio;
                // Finished labels stay in the list but are skipped on later frames.
                if (y <= 20) {
                    item.finished = true;
                }
                String text = item.text;
                float textSize = mTextSize * ratio;
                if (textSize < mTextSize / 2) {
                    textSize = mTextSize / 2;
                }
                mTextPaint.setTextSize(textSize);
                int alpha = (int) (ratio * 255);
                mTextPaint.setAlpha(alpha);
                CharSequence prefixText = text.subSequence(0, item.length);
                canvas.drawText(prefixText, 0, prefixText.length(), item.x, y, mTextPaint);
                // Measured after setTextSize, so the suffix starts exactly where the scaled prefix
                // ends. The suffix is then drawn at half the prefix size.
                int prefixTextLength = getTextLength(prefixText);
                mTextPaint.setTextSize(textSize / 2);
                CharSequence suffixText = text.subSequence(item.length, text.length());
                canvas.drawText(suffixText, 0, suffixText.length(), item.x + prefixTextLength, y, mTextPaint);
            }
        }
    }

    private int getTextLength(CharSequence text) {
        return (int) (mTextPaint.measureText(text.toString()) + 0.5f);
    }

    private static class TextItem {
        float ratio;
        float x;
        String text;
        boolean finished;
        int length;
    }
}

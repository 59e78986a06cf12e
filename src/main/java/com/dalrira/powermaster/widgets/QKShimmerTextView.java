/*
 * Draws one line of text with a bright band sweeping across it: each frame renders the text into
 * an offscreen layer, keeps only the part under a mask bitmap and clears the rest. initView loads
 * text, mask and paint and builds an endlessly restarting 3-second animator whose value places the
 * band. The animator runs only after start and stops on end.
 */
package com.dalrira.powermaster.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalrira.powermaster.R;

public class QKShimmerTextView extends View {

    private float sildeindication_totop;
    private float mTextWidth;
    private int maskWidth, maskHeight;
    private Bitmap mShimmermask;
    private Paint mPaint;
    private ValueAnimator animation;
    private float value;

    private int saveCount;
    private int mScreenWidth = 100;
    private Xfermode mXfermode;
    private String text;
    private static String RTL_UR = "ur";
    private static String RTL_AR = "ar";
    private PorterDuffXfermode pormode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private Context mContext;

    public QKShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        text = mContext.getResources().getString(R.string.unlock_pattern_slide_right);
        sildeindication_totop = getResources().getDimensionPixelSize(R.dimen.slide_bar_to_top_dimen);
        mShimmermask = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.sildeindication_mask)).getBitmap();

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        maskWidth = mShimmermask.getWidth();
        maskHeight = mShimmermask.getHeight();

        mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#B4FFFFFF"));
        mPaint.setDither(true);
        setTextSize(getResources().getDimensionPixelSize(R.dimen.widget_label_font_size));
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        String currentLanguage = mContext.getResources().getConfiguration().locale.getLanguage();
        // The ur and ar languages, or an RTL layout direction, run the value from 1 down to 0 so
        // the band sweeps right to left.
        if (RTL_UR.equals(currentLanguage) || RTL_AR.equals(currentLanguage) || (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL )) {
            animation = ValueAnimator.ofFloat(1, 0);
        } else {
            animation = ValueAnimator.ofFloat(0, 1);
        }
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setRepeatMode(ValueAnimator.RESTART);
        animation.setDuration(3000);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation1) {
                value = (float) animation1.getAnimatedValue();
                invalidate();
            }
        });
        // Measured once for the initial string and capped at the display width; onDraw uses it to
        // centre the text and size the band's travel.
        mTextWidth = mPaint.measureText(text);
        if (mTextWidth > mScreenWidth) {
            mTextWidth = mScreenWidth;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // From here on, the layer and right-hand clear use the view width instead of the display
        // width.
        mScreenWidth = w;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void start() {
        // The isStarted guard keeps a repeated start from restarting the sweep from its first
        // position.
        if (animation != null && !animation.isStarted()) {
            animation.start();
        }
    }

    public void end() {
        if (animation != null) {
            animation.end();
        }
    }

    public void setText(String s) {
        text = s;
        invalidate();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layer is as tall as the mask, so DST_IN and CLEAR act on the layer, not on what is
        // behind the view.
        saveCount = canvas.saveLayer(0, 0, mScreenWidth, maskHeight, null, Canvas.ALL_SAVE_FLAG);

        float text_x = (canvas.getWidth() - mTextWidth) / 2;
        // value 0 puts the mask just left of the text and 1 just right. Example: canvas 1080, text
        // 400, mask 200 gives text_x 340 and shader_x 140, 440, 740 at 0, 0.5, 1.
        float shader_x = text_x - maskWidth + value * (maskWidth + mTextWidth);

        canvas.drawText(text, text_x, sildeindication_totop, mPaint);
        // DST_IN keeps text only where the mask has alpha, and only within its bounds, hence the
        // two CLEAR rectangles either side.
        mPaint.setXfermode(pormode);
        canvas.drawBitmap(mShimmermask, shader_x, 0, mPaint);

        mPaint.setXfermode(mXfermode);
        canvas.drawRect(0, 0, shader_x, maskHeight, mPaint);
        canvas.drawRect(shader_x + maskWidth, 0, mScreenWidth, maskHeight, mPaint);

        // Resetting before restore keeps the next drawText from inheriting CLEAR.
        mPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }
}

/*
 * Shows a marquee text line and an icon, and plays a two-stage entrance: the icon rises into
 * place, then the text slides up from the screen bottom while the icon fades out upward. init
 * inflates the layout into this frame and applies text, size and color from XML attributes.
 * startIndicationAnimation runs the sequence, starting the second stage from the first animation's
 * end action. onFinishedGoingToSleep cancels both animators and hides the text.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.R;

public class SlideIndicationView extends FrameLayout {

    private TextView mIndicationText;
    private ImageView mIndicationImageView;

    /**
     * Shared linear interpolator, so every slide here moves at constant speed.
     */
    public static final LinearInterpolator INTOR = new LinearInterpolator();

    public SlideIndicationView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SlideIndicationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SlideIndicationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.indication_view, this, true);

        mIndicationText = (TextView) this.findViewById(R.id.keyguard_indication_text);
        // Single line plus MARQUEE ellipsize with a repeat limit of -1 makes long text scroll
        // endlessly; setSelected(true) is what lets the TextView marquee run without focus.
        mIndicationText.setSingleLine();
        mIndicationText.setMarqueeRepeatLimit(-1);
        mIndicationText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mIndicationText.setSelected(true);

        mIndicationImageView = (ImageView) this.findViewById(R.id.keyguard_indication_icon);

        int textSize = context.getResources().getDimensionPixelSize(R.dimen.indication_size);

        // Attribute indices: 1 sets the text, 2 the text size in pixels (falling back to the
        // indication_size dimension), 0 the text color (falling back to opaque white); unset
        // attributes keep the layout's values.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SlideIndicationView, defStyle, 0);
        if (a.hasValue(1)) {
            mIndicationText.setText(a.getText(1));
        }

        if (a.hasValue(2)) {
            mIndicationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(2, textSize));
        }

        if (a.hasValue(0)) {
            mIndicationText.setTextColor(a.getColor(0, 0xffffffff));
        }

        a.recycle();
    }

    public void setTextColor(int color) {
        mIndicationText.setTextColor(color);
    }

    public void updateImageResource(int id) {
        mIndicationImageView.setImageResource(id);
    }

    public void startIndicationAnimation() {
        final int[] location = new int[2];
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // Cancelling running animations first keeps a previous call's end actions from firing and
        // overriding the state set below.
        mIndicationText.animate().cancel();
        mIndicationText.setVisibility(View.GONE);
        mIndicationImageView.animate().cancel();
        mIndicationImageView.setVisibility(View.VISIBLE);
        mIndicationImageView.setAlpha(1.0F);
        mIndicationImageView.getLocationOnScreen(location);
        // The icon starts 300 px below its resting place and rises to it over 1000 ms; the text
        // stage begins only once this finishes.
        mIndicationImageView.setTranslationY(300);
        mIndicationImageView
                .animate()
                .translationY(0)
                .setDuration(1000)
                .setStartDelay(0)
                .setInterpolator(INTOR)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mIndicationText.animate().cancel();
                        mIndicationText.setVisibility(View.VISIBLE);
                        mIndicationText.getLocationOnScreen(location);
                        // Offset from the text's top to the screen bottom, so the text starts just
                        // off screen: with a 1920 px screen and the text at y 1500 it starts at
                        // 420 and slides back to 0.
                        float startTranslationY = screenHeight - location[1];
                        mIndicationText.setTranslationY(startTranslationY);
                        mIndicationText
                        .animate()
                        .translationY(0)
                        .setDuration(320)
                        .setStartDelay(500)
                        .setInterpolator(INTOR)
                        .withEndAction(null);

                        // Runs alongside the text slide with the same 500 ms delay and 320 ms
                        // duration, lifting the icon by its own height while fading it, then
                        // removing it from layout.
                        mIndicationImageView
                        .animate()
                        .alpha(0.0F)
                        .translationY(-mIndicationImageView.getHeight())
                        .setDuration(320)
                        .setStartDelay(500)
                        .setInterpolator(INTOR)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mIndicationImageView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    public void onFinishedGoingToSleep() {

        mIndicationText.animate().cancel();
        mIndicationImageView.animate().cancel();

        mIndicationText.setVisibility(View.GONE);
    }
}

/*
 * One row of a progress list: an indicator icon, a spinning progress image and a text label laid
 * out horizontally. startAnimation marks the row busy by hiding the indicator, spinning the
 * progress image and enlarging and selecting the label. stopAnimation reverses that and shows a
 * completed icon on the indicator. The label text comes from a styled attribute.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.powermaster.R;

public class PowerSaveAnimationView extends LinearLayout {
    /**
     * 动画开始后字体大小
     */
    private static final int HIGHLIGHT_TEXT_SIZE = 16;
    /**
     * 动画停止后字体大小
     */
    private static final int NORMAL_TEXT_SIZE = 15;
    /**
     * 选中状态
     */
    private ImageView mIndicatorView;
    /**
     * 进度条
     */
    private ImageView mProgressView;
    /**
     * 内容文本
     */
    private TextView mContentView;

    public PowerSaveAnimationView(Context context) {
        this(context, null);
    }

    public PowerSaveAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerSaveAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The label is read from index 0 of the PowerSaveItemView styleable, so content is null
        // without that attribute. The array is recycled at once since only the string is kept.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PowerSaveItemView, defStyle, 0);
        String content = typedArray.getString(0);
        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.powersave_animation_view, this, true);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mIndicatorView = (ImageView) findViewById(R.id.indicator);
        mProgressView = (ImageView) findViewById(R.id.progres);
        mContentView = (TextView) findViewById(R.id.content);
        mContentView.setText(content);
        mContentView.setTextColor(getResources().getColor(R.color.animate_text_color));
        // The label starts unselected; startAnimation and stopAnimation flip the selected state
        // together with the text size.
        mContentView.setSelected(false);
    }

    public void startAnimation() {
        mIndicatorView.setVisibility(GONE);
        doAnimation();
        mContentView.setSelected(true);
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, HIGHLIGHT_TEXT_SIZE);
    }

    private void doAnimation() {
        // Spins the progress image about its own centre, 0.5 of its width and height, one turn per
        // 1000 ms at constant speed, repeating until stopAnimation clears it.
        RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.scaleCurrentDuration(1.0f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        mProgressView.setVisibility(VISIBLE);
        mProgressView.startAnimation(animation);
    }

    public void stopAnimation() {
        // Clearing before hiding stops the endless rotation instead of leaving it attached to a
        // hidden view.
        mProgressView.clearAnimation();
        mProgressView.setVisibility(GONE);
        mIndicatorView.setVisibility(VISIBLE);
        mIndicatorView.setImageResource(R.drawable.ic_optimize_com); // 完成
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NORMAL_TEXT_SIZE);
        mContentView.setSelected(false);
    }
}

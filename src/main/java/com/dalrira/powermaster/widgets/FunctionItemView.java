/*
 * Wraps a row whose icon, title, summary, indicator and toggle are child views found by id once
 * inflation finishes. Its setters then show, hide, fill or enable those children. The constructors
 * inflate nothing, so the children must come from the layout that declares this view, and every
 * setter needs onFinishInflate to have run first.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrira.powermaster.R;

public class FunctionItemView extends RelativeLayout {
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mSummaryView;
    private TextView mIndicatorView;
    private ToggleButton mSwitchView;

    public FunctionItemView(Context context) {
        super(context);
    }

    public FunctionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunctionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (ImageView) findViewById(R.id.icon);
        mTitleView = (TextView) findViewById(R.id.title);
        mSummaryView = (TextView) findViewById(R.id.summary);
        mIndicatorView = (TextView) findViewById(R.id.indicator_icon);
        mSwitchView = (ToggleButton) findViewById(R.id.function_switch);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setSummary(CharSequence summary) {
        // A null or empty summary hides the view entirely so it takes no space in the row. Any
        // other text also makes it visible again.
        if (TextUtils.isEmpty(summary)) {
            mSummaryView.setVisibility(GONE);
        } else {
            mSummaryView.setText(summary);
            mSummaryView.setVisibility(VISIBLE);
        }
    }

    public void setIndicatorViewVisibility(int visibility) {
        mIndicatorView.setVisibility(visibility);
    }

    public void setIndicatorText(CharSequence text) {
        mIndicatorView.setText(text);
    }

    public void setSwitchViewVisibility(int visibility) {
        mSwitchView.setVisibility(visibility);
    }

    public void setSwitchState(boolean checked) {
        mSwitchView.setChecked(checked);
    }

    public boolean isSwitchChecked() {
        return mSwitchView.isChecked();
    }

    public void setImageViewVisibility(int visibility) {
        mImageView.setVisibility(visibility);
    }

    public void setImageViewResource(int resId) {
        // Positive ids show the image. Zero or a negative id hides it, leaving whatever image the
        // view already held.
        if (resId > 0) {
            mImageView.setImageResource(resId);
            mImageView.setVisibility(VISIBLE);
        } else {
            mImageView.setVisibility(GONE);
        }
    }

    /**
     * Unlike setImageViewResource, this leaves visibility unchanged.
     */
    public void setImageViewBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    public ToggleButton getSwitchView() {
        return mSwitchView;
    }

    public void setTextEnable(boolean enable) {
        mTitleView.setEnabled(enable);
        // A hidden summary keeps its previous enabled state.
        if (mSummaryView.getVisibility() == VISIBLE) {
            mSummaryView.setEnabled(enable);
        }
    }
}

/*
 * A FrameLayout that inflates an error panel with an icon and a reason line and switches between a
 * bad-network and a bad-request message. Tapping anywhere on it calls the retry listener if one is
 * set; none of the methods hide it automatically, so the caller calls gone when done.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.R;

public class NewsErrorView extends FrameLayout {

    private ImageView mImageView;
    private TextView mErrorTextView;
    private OnRetryClickListener mOnRetryClickListener;

    /**
     * Both shorter constructors chain to the three-argument one, so inflation and view lookup run
     * for every entry point.
     */
    public NewsErrorView(Context context) {
        this(context, null);
    }

    public NewsErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_layout_area_error, this);
        init();
    }

    private void init() {
        mImageView = (ImageView) findViewById(R.id.imgIcon);
        mErrorTextView = (TextView) findViewById(R.id.txtReason);
        // The listener sits on the whole panel; with no retry listener set, a tap does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnRetryClickListener != null) {
                    mOnRetryClickListener.onRetryClick();
                }
            }
        });
    }

    /**
     * Keeps whatever icon and reason were last set, or the layout's own.
     */
    public void show() {
        setVisibility(VISIBLE);
        requestFocus();
    }

    public void showBadNetError() {
        setVisibility(VISIBLE);
        requestFocus();
        mErrorTextView.setText(getContext().getString(R.string.tips_error_bad_net));
        mImageView.setImageResource(R.drawable.news_sdk_icon_bad_net);
    }

    public void showBadRequestError() {
        setVisibility(VISIBLE);
        requestFocus();
        mErrorTextView.setText(getContext().getString(R.string.tips_error_bad_request));
        mImageView.setImageResource(R.drawable.news_sdk_icon_request_failed);
    }

    public void gone() {
        setVisibility(GONE);
    }

    /**
     * Returns this for chaining after construction.
     */
    public NewsErrorView setOnRetryClickListener(OnRetryClickListener onRetryClickListener) {
        mOnRetryClickListener = onRetryClickListener;
        return this;
    }

    public interface OnRetryClickListener {
        void onRetryClick();
    }
}

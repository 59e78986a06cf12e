/*
 * Shows a full-area error state for the news list, with an icon and a reason text for a network or
 * request failure, and turns a tap anywhere on it into a retry. The constructor chain inflates the
 * error layout into the view itself and wires the click handler once. The show methods make the
 * view visible and swap the content, and hideError removes it from layout.
 */
package com.dalrira.news.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ResourceUtils;

/**
 * 新闻列表状态异常时的提示，例如网络不可用等。
 *
 */

public class NewsErrorView extends FrameLayout {
    private ImageView iconView;
    private TextView reasonView;
    private OnRetryListener retryListener;

    public NewsErrorView(Context context) {
        this(context, null);
    }

    public NewsErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attaches to this view as root, so the layout's children become direct children of this
        // FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_layout_area_error, this);
        initViews();
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.imgIcon);
        reasonView = (TextView) findViewById(R.id.txtReason);

        // The whole view is the click target; with no listener set, a tap only logs.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("NewsErrorView onClick");
                if(retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
    }

    public void showBadNet() {
        setVisibility(VISIBLE);
        // Focus is requested so the error view can take key and focus events once shown.
        requestFocus();
        reasonView.setText(ResourceUtils.getString(getContext(), R.string.tips_error_bad_net));
        iconView.setImageResource(R.drawable.news_sdk_icon_bad_net);
    }

    public void showBadRequest() {
        setVisibility(VISIBLE);
        requestFocus();
        reasonView.setText(ResourceUtils.getString(getContext(), R.string.tips_error_bad_request));
        iconView.setImageResource(R.drawable.news_sdk_icon_request_failed);
    }

    public void hideError() {
        setVisibility(GONE);
    }

    /**
     * Returns this so creation and listener setup can be chained; passing null turns taps into
     * log-only clicks.
     */
    public NewsErrorView setOnRetryListener(OnRetryListener listener) {
        this.retryListener = listener;
        return this;
    }

    public interface OnRetryListener {
        void onRetry();
    }
}

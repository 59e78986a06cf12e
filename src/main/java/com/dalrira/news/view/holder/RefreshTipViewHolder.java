/*
 * Shows a fixed refresh tip row and restyles its text view from the channel settings when they are
 * given.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.config.style.StyleBinder;
import com.dalrira.news.model.FeedData;

/**
 * 刷新提示
 */
class RefreshTipViewHolder extends BaseItemHolder {
    private TextView tipView;

    RefreshTipViewHolder(Context context, ViewGroup parent, int viewType) {
        super(context, R.layout.qk_news_sdk_item_news_refresh_index, parent, viewType);
        // Looked up here because bindViews below is empty; by this point the base constructor has
        // already inflated itemView.
        tipView = itemView.findViewById(R.id.txtPromote);
    }

    @Override
    public void bindViews(View itemView) {}

    @Override
    public void bindData(FeedData data, int position, boolean multiChannel, ChannelInfo channelInfo) {
        tipView.setText(R.string.tips_refresh_index);
        // A null channelInfo leaves the text color, size and background as they currently are.
        if (channelInfo != null) {
            StyleBinder.setTextColor(tipView, channelInfo.getTextColor());
            StyleBinder.setTextSize(tipView, channelInfo.getTextSize());
            StyleBinder.setBackgroundColor(tipView, channelInfo.getBackgroundColor());
        }
    }
}

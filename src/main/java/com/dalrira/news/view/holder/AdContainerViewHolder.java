/*
 * Renders an ad that draws its own content: the layout supplies only an empty container, and each
 * bind hands that container to FeedData.update together with the holder's context.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.R;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.model.FeedData;

class AdContainerViewHolder extends AdsViewHolder {

    private ViewGroup adContainer;


    AdContainerViewHolder(Context context, ViewGroup parent, int style) {
        super(context, R.layout.qk_news_sdk_item_ad_view, parent, style);
    }

    @Override
    public void bindViews(View itemView) {
        adContainer = itemView.findViewById(R.id.adContainer);

    }

    @Override
    void setSelected(boolean isOpen) {
    }

    @Override
    public void bindData(final FeedData data, final int position, final boolean viewed, final ChannelInfo style) {

        this.feedData = data;

        try {
            // Any exception from update is printed and swallowed, so one failing ad cannot break
            // binding of the whole list.
            data.update(context, adContainer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}

/*
 * Binds a text-only ad row, filling the title, origin and time views held by the StyleHelper, and
 * mirroring in the row's selected state whether the item was already viewed.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.R;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.TextViewUtils;
import com.dalrira.news.utils.TimeUtils;

class AdImageViewHolder extends AdsViewHolder {

    AdImageViewHolder(Context context, ViewGroup parent, int style) {
        super(context, R.layout.qk_news_sdk_item_ads_0_image, parent, style);
    }

    @Override
    public void bindViews(View itemView) {

    }

    @Override
    void setSelected(boolean isOpen) {
        itemView.setSelected(isOpen);
    }

    @Override
    public void bindData(final FeedData data, final int position, final boolean viewed, final ChannelInfo style) {

        itemView.setSelected(data.isViewed());

        // Title, description and an empty string are passed to Options.firstNonEmpty. The result
        // is trimmed and parsed as HTML, so it must not be null.
        String desc = Options.firstNonEmpty(data.getTitle(), data.getDescription(), "");
        helper.titleView.setText(Html.fromHtml(desc.trim()));

        TextViewUtils.setTextOrHide(helper.originView, data.getOrigin());

        // A time of zero hides the time view rather than formatting it.
        if (data.getTime() == 0) {
            helper.timeView.setVisibility(View.GONE);
        } else {
            TextViewUtils.setTextOrHide(helper.timeView, TimeUtils.formatTime(data.getTime()));
        }


    }

}

/*
 * Binds a news row with one large picture. It shows the title, origin, the first big image, a tag,
 * the time and promote text, and mirrors in the selected state whether the item was already
 * viewed. View lookup happens once in bindViews, called from the NewsViewHolder constructor, and
 * bindData only fills those views.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.ImageLoader;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.TextViewUtils;
import com.dalrira.news.utils.TimeUtils;

class NewsBigImageViewHolder extends NewsViewHolder {
    private TextView promoteView;
    private ImageView imageView;

    NewsBigImageViewHolder(Context context, ViewGroup parent, int style) {
        super(context, R.layout.qk_news_sdk_item_news_1_image_big, parent, style);
    }

    @Override
    public void bindViews(View itemView) {

        imageView = itemView.findViewById(R.id.image);

        promoteView = itemView.findViewById(R.id.txtPromote);

    }

    @Override
    void setSelected(boolean isOpen) {
        itemView.setSelected(isOpen);
    }

    @Override
    public void bindData(final FeedData data, final int position, final boolean viewed, final ChannelInfo style) {

        // The selected look mirrors whether the item was already viewed.
        itemView.setSelected(data.isViewed());
        // The result of Options.firstNonEmpty is trimmed and parsed as HTML, so it must not be
        // null.
        String desc = Options.firstNonEmpty(data.getTitle(), data.getDescription(), "");
        helper.titleView.setText(Html.fromHtml(desc.trim()));

        TextViewUtils.setTextOrHide(helper.originView, data.getOrigin());

        // Shows the first big image only. With none, a null URL is passed for this view.
        if (!CollectionUtils.isEmpty(data.getImageSet().getBigImageList())) {
            String url = data.getImageSet().getBigImageList().get(0).getSrc();

            ImageLoader.getInstance().displayImage(url, imageView);
        } else {
            ImageLoader.getInstance().displayImage(null, imageView);
        }

        // Unlike AdVideoViewHolder, an empty tag gets no fallback text here.
        TextViewUtils.setTextOrHide(helper.tagView, data.getTag());

        // A time of zero hides the time view instead of formatting it.
        if (data.getTime() == 0) {
            helper.timeView.setVisibility(View.GONE);
        } else {
            TextViewUtils.setTextOrHide(helper.timeView, TimeUtils.formatTime(data.getTime()));
        }


        // The promote text view is passed to TextViewUtils.setTextOrHide with the item's promote
        // text.
        TextViewUtils.setTextOrHide(promoteView, data.getPromoteTxt());


    }

}

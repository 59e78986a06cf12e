/*
 * Binds a news item with three images, taken in order from the image set's small image list. The
 * title, origin, tag and time are handled the same way as in the other news holders: the title
 * falls back to the description and a zero time is hidden.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrira.news.R;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.ImageLoader;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.TextViewUtils;
import com.dalrira.news.utils.TimeUtils;

import java.util.List;

/**
 * 3张图
 */
class ThreeImageViewHolder extends NewsViewHolder {
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    ThreeImageViewHolder(Context context, ViewGroup parent, int viewType) {
        super(context, R.layout.qk_news_sdk_item_news_3_image, parent, viewType);
    }

    @Override
    public void bindViews(View itemView) {
        imageView1 = itemView.findViewById(R.id.image1);
        imageView2 = itemView.findViewById(R.id.image2);
        imageView3 = itemView.findViewById(R.id.image3);
    }

    @Override
    void setSelected(boolean isSelected) {
        itemView.setSelected(isSelected);
    }

    @Override
    public void bindData(FeedData data, int position, boolean multiChannel, ChannelInfo channelInfo) {
        // The viewed flag drives the selected state, so already read items can be drawn
        // differently by the layout.
        itemView.setSelected(data.isViewed());

        // The title falls back to the description, then to an empty string, and is rendered
        // through Html.fromHtml.
        String title = Options.firstNonEmpty(data.getTitle(), data.getDescription(), "");
        helper.titleView.setText(Html.fromHtml(title.trim()));

        TextViewUtils.setTextOrHide(helper.originView, data.getOrigin());

        // Three-image items read the small image list from the image set, not getImageList as the
        // single-image holder does.
        List<FeedData.Image> imageList = data.getImageSet().getSmallImageList();
        if (CollectionUtils.isEmpty(imageList)) {
            return;
        }
        // Entries 0, 1 and 2 fill the three image slots in order.
        ImageLoader.getInstance().displayImage(imageList.get(0).getSrc(), imageView1);
        ImageLoader.getInstance().displayImage(imageList.get(1).getSrc(), imageView2);
        ImageLoader.getInstance().displayImage(imageList.get(2).getSrc(), imageView3);

        TextViewUtils.setTextOrHide(helper.tagView, data.getTag());
        // A time of 0 hides the time view instead of formatting it; any other value is formatted
        // and set, or the view is hidden.
        if (data.getTime() == 0) {
            helper.timeView.setVisibility(View.GONE);
        } else {
            TextViewUtils.setTextOrHide(helper.timeView, TimeUtils.formatTime(data.getTime()));
        }
    }
}

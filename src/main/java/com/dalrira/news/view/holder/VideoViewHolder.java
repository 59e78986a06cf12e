/*
 * Binds a video news item. The cover is the first entry of the image set's big image list. The
 * title falls back to the description and is rendered as HTML, origin, tag and promote text are
 * set or hidden, and a zero time hides the time view.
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

import java.util.List;

/**
 * 视频
 */
class VideoViewHolder extends NewsViewHolder {
    private ImageView imageView;
    private TextView promoteView;

    VideoViewHolder(Context context, ViewGroup parent, int viewType) {
        super(context, R.layout.qk_news_sdk_item_news_video, parent, viewType);
    }

    @Override
    public void bindViews(View itemView) {
        imageView = itemView.findViewById(R.id.image);
        promoteView = itemView.findViewById(R.id.txtPromote);
    }

    @Override
    void setSelected(boolean selected) {
        itemView.setSelected(selected);
    }

    @Override
    public void bindData(FeedData data, int position, boolean multiChannel, ChannelInfo channelInfo) {
        // The viewed flag drives the selected state, so already read items can be drawn
        // differently by the layout.
        itemView.setSelected(data.isViewed());

        // The title falls back to the description, then to an empty string.
        String title = Options.firstNonEmpty(data.getTitle(), data.getDescription(), "");
        helper.titleView.setText(Html.fromHtml(title.trim()));

        TextViewUtils.setTextOrHide(helper.originView, data.getOrigin());

        // Video items take their cover from the big image list and use only its first entry.
        List<FeedData.Image> imageList = data.getImageSet().getBigImageList();
        // Both branches hand imageView to the loader, so each bind sets the cover again, with a
        // null url when there is none.
        if (CollectionUtils.isEmpty(imageList)) {
            ImageLoader.getInstance().displayImage(null, imageView);
        } else {
            ImageLoader.getInstance().displayImage(imageList.get(0).getSrc(), imageView);
        }
        TextViewUtils.setTextOrHide(helper.tagView, data.getTag());
        // A time of 0 hides the time view outright instead of formatting it.
        if (data.getTime() == 0) {
            helper.timeView.setVisibility(View.GONE);
        } else {
            TextViewUtils.setTextOrHide(helper.timeView, TimeUtils.formatTime(data.getTime()));
        }

        // The promote text is set or hidden on its own view, separate from the helper's views.
        TextViewUtils.setTextOrHide(promoteView, data.getPromoteTxt());
    }
}

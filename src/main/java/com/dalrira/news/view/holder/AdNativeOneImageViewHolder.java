/*
 * Binds a native ad with one picture. The ad first gets its container through data.update. The
 * holder then fills the title, description, origin, time, action button, first image and optional
 * icon from the same FeedData. The action button goes through AdsViewHolder.bindDownloadState,
 * which may keep a live download-state subscription until the next bind or recycle.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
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

class AdNativeOneImageViewHolder extends AdsViewHolder {

    /**
     * Content container handed to FeedData.update on every bind.
     */
    private ViewGroup adContainer;
    private TextView descriptionView;
    private TextView actionButton;
    private ImageView imageView;
    private ImageView iconView;


    AdNativeOneImageViewHolder(Context context, ViewGroup parent, int style) {
        super(context, R.layout.qk_news_sdk_item_ad_native_1_image, parent, style);
    }

    @Override
    public void bindViews(View itemView) {

        adContainer = itemView.findViewById(R.id.adNativeContent);

        descriptionView = itemView.findViewById(R.id.txtDesc);
        imageView = itemView.findViewById(R.id.image);
        iconView = itemView.findViewById(R.id.icon);
        actionButton = itemView.findViewById(R.id.btnAction);

    }

    @Override
    void setSelected(boolean isOpen) {
        itemView.setSelected(isOpen);
    }

    @Override
    public void bindData(final FeedData data, final int position, final boolean viewed, final ChannelInfo style) {

        this.feedData = data;

        try {
            // A failure here is printed, and the rest of the fields are still bound.
            data.update(context, adContainer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        itemView.setSelected(data.isViewed());

        // Either subscribes the button to the item's download state or shows the item's action
        // text, as decided in AdsViewHolder.
        bindDownloadState(data, actionButton);

        TextViewUtils.setTextOrHide(helper.titleView, Options.firstNonEmpty(data.getTitle(), null));

        TextViewUtils.setTextOrHide(descriptionView, Options.firstNonEmpty(data.getDescription(), null));

        TextViewUtils.setTextOrHide(helper.originView, Options.firstNonEmpty(data.getOrigin(), null));

        // A zero time gets no special case here; it goes to formatTime like any other value.
        TextViewUtils.setTextOrHide(helper.timeView, TimeUtils.formatTime(data.getTime()));


        // Only the first entry of getImageList is shown, with an extra argument of 1. When the
        // list is empty, a null URL is passed for this view instead.
        if (!CollectionUtils.isEmpty(data.getImageList())) {
            String url = data.getImageList().get(0).getSrc();
            ImageLoader.getInstance().displayImage(url, imageView, 1);
        } else {
            ImageLoader.getInstance().displayImage(null, imageView);
        }

        // A resource id of zero means no icon and hides the view; any other id is shown.
        int icon = data.getIconRes();
        if (icon != 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }

    }
}

/*
 * Binds a native ad with three pictures. The ad first receives its content container through
 * data.update. The holder then fills text fields, the action button and the icon, and finally the
 * three image views from the image set's small image list. Binding of the download button is
 * shared with the other ad holders through AdsViewHolder.bindDownloadState.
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

import java.util.List;

class AdNativeThreeImageViewHolder extends AdsViewHolder {

    /**
     * Content container handed to FeedData.update on every bind.
     */
    private ViewGroup adContainer;

    private TextView descriptionView;

    private TextView actionButton;

    /**
     * The three image views are filled in order from the first three small images.
     */
    private ImageView imageView1;

    private ImageView imageView2;

    private ImageView imageView3;

    private ImageView iconView;

    AdNativeThreeImageViewHolder(Context context, ViewGroup parent, int style) {
        super(context, R.layout.qk_news_sdk_item_ad_native_3_image, parent, style);
    }

    @Override
    public void bindViews(View itemView) {

        adContainer = itemView.findViewById(R.id.adNativeContent);

        descriptionView = itemView.findViewById(R.id.txtDesc);

        imageView1 = itemView.findViewById(R.id.image1);
        imageView2 = itemView.findViewById(R.id.image2);
        imageView3 = itemView.findViewById(R.id.image3);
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
            // A failure here is printed, and the remaining fields are still bound.
            data.update(context, adContainer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        itemView.setSelected(data.isViewed());

        // Subscribes the action button to download state or shows the item's action text, as
        // decided in AdsViewHolder.
        bindDownloadState(data, actionButton);

        TextViewUtils.setTextOrHide(helper.titleView, Options.firstNonEmpty(data.getTitle(), null));

        TextViewUtils.setTextOrHide(descriptionView, Options.firstNonEmpty(data.getDescription(), null));

        TextViewUtils.setTextOrHide(helper.originView, Options.firstNonEmpty(data.getOrigin(), null));

        // A zero time gets no special case here; it goes to formatTime unchanged.
        TextViewUtils.setTextOrHide(helper.timeView, TimeUtils.formatTime(data.getTime()));

        // A resource id of zero hides the icon view; any other id is shown in it.
        int icon = data.getIconRes();
        if (icon != 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Reads the small image list of the image set, not the full image list that the one-image
        // holder uses.
        List<FeedData.Image> images = data.getImageSet().getSmallImageList();

        // At least three small images are needed. With fewer, the image views are cleared and the
        // method returns here, skipping the image loads below.
        if (CollectionUtils.isEmpty(images) || CollectionUtils.size(images) < 3) {
            imageView1.setImageDrawable(null);
            imageView2.setImageDrawable(null);
            imageView3.setImageDrawable(null);
            return;
        }

        // Entries past the third are ignored; for example, five small images show entries 0, 1 and
        // 2.
        ImageLoader.getInstance().displayImage(images.get(0).getSrc(), imageView1);
        ImageLoader.getInstance().displayImage(images.get(1).getSrc(), imageView2);
        ImageLoader.getInstance().displayImage(images.get(2).getSrc(), imageView3);


    }
}

package com.dalrira.news.config.style;

import android.view.View;
import android.widget.TextView;

import com.dalrira.news.R;

/**
 * 持有条目中的文字视图，并绑定频道样式
 * */
public class StyleHelper {

    public TextView titleView;
    public TextView timeView;
    public TextView tagView;
    public TextView originView;

    private View itemView;

    public StyleHelper(View view) {
        this.itemView = view;
        titleView = itemView.findViewById(R.id.txtText);
        originView = itemView.findViewById(R.id.txtOrigin);
        timeView = itemView.findViewById(R.id.txtTime);
        tagView = itemView.findViewById(R.id.txtTag);
    }

    /**
     * Views hidden at bind time are left untouched, so a reused item view keeps whatever style
     * they had before. The origin line takes the main text size and color, and the tag gets only a
     * size.
     */
    public void applyConfig(ChannelInfo info) {
        if(info == null) return;

        StyleBinder.setTextSize(titleView, info.getTextSize());
        StyleBinder.setTextColor(titleView, info.getTextColor());

        StyleBinder.setBackgroundColor(itemView, info.getBackgroundColor());

        if(originView.getVisibility() == View.VISIBLE) {
            StyleBinder.setTextSize(originView, info.getTextSize());
            StyleBinder.setTextColor(originView, info.getTextColor());
        }

        if(timeView.getVisibility() == View.VISIBLE) {
            StyleBinder.setTextSize(timeView, info.getTimeTextSize());
            StyleBinder.setTextColor(timeView, info.getTimeTextColor());
        }

        if(tagView.getVisibility() == View.VISIBLE) {
            StyleBinder.setTextSize(tagView, info.getTagTextSize());
        }
    }
}

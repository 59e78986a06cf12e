/*
 * Base for news rows, built like AdsViewHolder but without the download-button logic. The
 * constructor inflates the layout, builds a StyleHelper and calls bindViews. bind stores the item,
 * fills it through bindData and then applies the channel config. show reports the item with its
 * stored position when FeedsAdapter attaches the row.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.config.style.StyleHelper;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Logger;

abstract class NewsViewHolder extends BaseViewHolder {
    protected FeedData feedData;
    Context context;
    private int style = 1;
    protected StyleHelper helper = null;

    NewsViewHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        // bindViews runs inside this constructor, before context is assigned and before subclass
        // field initializers run.
        initViews();
    }

    NewsViewHolder(Context context, int res, ViewGroup parent, int style) {
        this(LayoutInflater.from(context).inflate(res, parent, false), style);
        this.context = context;
    }

    private void initViews() {
        helper = new StyleHelper(itemView);
        bindViews(itemView);
    }

    abstract void bindViews(View itemView);

    void show() {
        if (feedData != null) {
            Logger.debug("NewsViewHolder", "show feed=%s", feedData);
            feedData.show(context, itemView, feedData.getPosition());
        }
    }

    abstract void setSelected(boolean isOpen);

    void bind(FeedData feed, int position, boolean viewed, ChannelInfo style) {
        this.feedData = feed;
        bindData(feed, position, viewed, style);
        // Runs after bindData, so the channel config is applied to the views last.
        helper.applyConfig(style);
    }

    abstract void bindData(FeedData feed, int position, boolean viewed, ChannelInfo style);

    @Override
    public String toString() {
        return "NewsViewHolder{" +
                '}';
    }
}

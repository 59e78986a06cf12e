/*
 * Base for the feed list holders: the constructor inflates a layout without attaching it to the
 * parent, then calls bindViews so subclasses can look up child views. bindFeed stores the item
 * before it hands off to bindData.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.model.FeedData;

abstract class BaseItemHolder extends BaseViewHolder {
    protected Context context;
    protected FeedData feedData;
    private int viewType = 1;

    BaseItemHolder(View v, int type) {
        super(v);
        this.viewType = type;
        // bindViews runs inside this super constructor, before subclass field initializers and
        // constructor bodies run and before context is set, so overrides must not rely on any of
        // them.
        initViews();
    }

    BaseItemHolder(Context context, int layoutId, ViewGroup parent, int viewType) {
        this(LayoutInflater.from(context)
                .inflate(layoutId, parent, false), viewType);
        this.context = context;
    }

    private void initViews() {
        bindViews(itemView);
    }

    abstract void bindViews(View itemView);

    void bindFeed(FeedData data, int position, boolean multiChannel, ChannelInfo channelInfo) {
        this.feedData = data;
        bindData(data, position, multiChannel, channelInfo);
    }

    abstract void bindData(FeedData data, int position, boolean multiChannel, ChannelInfo channelInfo);

    @Override
    public String toString() {
        return "ToolsViewHolder";
    }
}

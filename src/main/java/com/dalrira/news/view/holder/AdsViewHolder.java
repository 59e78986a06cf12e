/*
 * Base for every ad row. The constructor inflates the layout, builds a StyleHelper and lets the
 * subclass find its views. bind stores the item, fills it through the subclass's bindData and then
 * applies the channel config. show reports the item when FeedsAdapter attaches the row. Ad holders
 * with an action button share bindDownloadState, which keeps at most one DownloadStateBinder per
 * holder and drops it on rebind or recycle.
 */
package com.dalrira.news.view.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.config.style.StyleHelper;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.TextViewUtils;

abstract class AdsViewHolder extends BaseViewHolder {
    /**
     * Set by bind before bindData runs; read by show and by FeedsAdapter's touch listener.
     */
    protected FeedData feedData;
    /**
     * Assigned only after the chained constructor returns, so it is still null while bindViews
     * runs.
     */
    protected Context context;

    private int style = 1;
    protected StyleHelper helper = null;

    /**
     * Binder for the current item's download text; cleared on each rebind and on recycle.
     */
    private ItemContract.DataLoader<FeedData.DownloadState> downloadListener;

    AdsViewHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        // initViews calls the subclass's bindViews inside this constructor, before subclass field
        // initializers run. Subclass view fields therefore must not have initializers, or those
        // would overwrite what bindViews found.
        initViews();
    }

    AdsViewHolder(Context context, int res, ViewGroup parent, int style) {
        this(LayoutInflater.from(context).inflate(res, parent, false), style);
        this.context = context;
    }

    private void initViews() {
        helper = new StyleHelper(this.itemView);
        bindViews(itemView);
    }

    abstract void bindViews(View itemView);

    void show() {
        if (feedData != null) {
            Logger.debug("AdsViewHolder", "show feed=%s", feedData);
            // Passes the position that FeedsAdapter stored on the data during binding.
            feedData.show(context, itemView, feedData.getPosition());
        }
    }

    abstract void setSelected(boolean isOpen);

    void bind(FeedData feed, int position, boolean viewed, ChannelInfo style) {
        this.feedData = feed;
        bindData(feed, position, viewed, style);
        // Runs after bindData, so whatever the config sets on the views is applied last.
        helper.applyConfig(style);
    }

    void bindDownloadState(FeedData data, TextView actionBtn) {
        if (actionBtn == null) {
            return;
        }
        // A binder left from the previous item is unsubscribed and detached from its view before
        // the new item is looked at.
        if (downloadListener != null) {
            downloadListener.refresh();
            // the old binder has released its text view, so a new one is needed
            downloadListener = null;
        }

        ItemContract.DataListener<FeedData.DownloadState> listener = data.getDownloadState();
        // With a download listener, a new binder for this button subscribes to it. Otherwise the
        // item's action text is shown and no subscription is kept.
        if (listener != null) {
            if (downloadListener == null) {
                downloadListener = new DownloadStateBinder(actionBtn);
            }
            downloadListener.setCallback(listener);
        } else {
            downloadListener = null;
            String action = Options.firstNonEmpty(data.getActionTxt(), null);
            TextViewUtils.setTextOrHide(actionBtn, action);
        }
    }

    abstract void bindData(FeedData feed, int position, boolean viewed, ChannelInfo style);

    @Override
    protected void recycle() {
        super.recycle();
        // Unsubscribes so a recycled row stops receiving download updates for its old item.
        if (downloadListener != null) {
            downloadListener.refresh();
            downloadListener = null;
        }
    }

    @Override
    public String toString() {
        return "AdsViewHolder";
    }
}

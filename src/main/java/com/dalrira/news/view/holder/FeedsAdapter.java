/*
 * Adapter for the news feed list, built on HeaderFooterAdapter. getItemViewType maps each FeedData
 * to a number, and onCreateItemViewHolder turns that number into a concrete holder.
 * onBindItemViewHolder picks the binding path by range: 10 to 19 for ad holders, 20 to 29 for news
 * holders and 1 for the refresh tip. Attach, click and recycle callbacks then drive reporting
 * through show, opening through FeedData.open, and release through recycle. One shared ChannelInfo
 * is passed to every holder it binds.
 */
package com.dalrira.news.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.view.widget.HeaderFooterAdapter;

import java.util.List;

public class FeedsAdapter extends HeaderFooterAdapter<FeedData> {

    // logging is disabled
    private static void log(String fmt, Object... args) {
    }

    private Context context;

    /**
     * When true, the list reports no rows at all, headers and footers included.
     */
    private boolean hidden = false;

    /**
     * Passed to every holder's bind; changing it through setAdConfig rebinds all rows.
     */
    private ChannelInfo adConfig = null;

    /**
     * Layout style given to each holder's constructor; nothing in this class changes it.
     */
    private int style = 1;

    private OnRefreshListener listener;

    public FeedsAdapter(List<FeedData> feedList, Context ctx) {
        super(feedList);

        Logger.debug("FeedsAdapter", "instant context=%s", ctx);

        this.context = ctx;
    }

    public boolean hasFooter() {
        return hidden;
    }

    /**
     * Returns true only when the flag actually changes, and then redraws the whole list. Setting
     * the same value again does nothing and returns false.
     */
    public boolean setHidden(boolean hidden) {
        boolean result = false;
        if (hidden != this.hidden) {
            this.hidden = hidden;
            notifyDataSetChanged();
            result = true;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        // Hidden mode bypasses the base count entirely, so no header, footer or item is shown.
        return hidden ? 0 : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = super.getItemViewType(position);
        if (itemType < 0) {
            //  header or footer
            return itemType;
        }

        // The three type checks run in order, and a later match overwrites an earlier one. An item
        // that matches none keeps the base type.
        FeedData item = getItem(position);
        if (item.isTypeAd()) {
            itemType = adViewType(item);
        }

        if (item.isTypeNews()) {
            itemType = newsViewType(item);
        }

        if (item.isTypeToolRefresh()) {
            itemType = 1;
        }

        return itemType;

    }

    /**
     * Video takes precedence over self-rendered, which takes precedence over the image count. By
     * count, 1 image gives 11 and 3 images give 12, while 0, 2 or 4 images all give 13.
     */
    private int adViewType(FeedData item) {
        int itemType;

        if (item.isVideoNews()) {
            // 视频新闻类型
            itemType = 16;
        } else if (item.isHasView()) {
            //  开发者自渲染广告
            itemType = 15;
        } else {
            switch (item.getImageSet().getLength()) {
                case 0:
                    itemType = 13;
                    break;
                case 1:
                    itemType = 11;
                    break;
                case 3:
                    itemType = 12;
                    break;
                default:
                    itemType = 13;
                    break;
            }
        }

        return itemType;

    }

    /**
     * Video comes first, and an empty full image list gives 21. Otherwise three or more small
     * images give 24 before big images are checked. For example, 4 small plus 1 big gives 24, 2
     * small plus 1 big gives 22, and 2 small alone gives 23. A non-empty list with neither kind
     * falls back to 21.
     */
    private int newsViewType(FeedData item) {
        int itemType;

        if (item.isVideoNews()) {
            itemType = 25;
        } else {
            if (CollectionUtils.isEmpty(item.getImageSet().getImageList())) {
                itemType = 21;
            } else {
                if (item.getImageSet().getSmallImageList().size() >= 3) {
                    //  三张图片
                    itemType = 24;
                } else if (item.getImageSet().getBigImageList().size() >= 1) {
                    // 一张大图
                    itemType = 22;
                } else if (item.getImageSet().getSmallImageList().size() >= 1) {
                    //  一张小图
                    itemType = 23;
                } else {
                    itemType = 21;
                }
            }

        }

        return itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // A type matched by none of the checks below returns null. A new type from getItemViewType
        // therefore needs its holder added here and a binding branch in onBindItemViewHolder.
        RecyclerView.ViewHolder holder = null;

        // 无图布局
        if (viewType == 21) {
            holder = new NewsImageViewHolder(parent.getContext(), parent, style);
        }

        // 一张小图
        if (viewType == 23) {
            holder = new SmallImageViewHolder(parent.getContext(), parent, style);
        }

        // 一张大图
        if (viewType == 22) {
            holder = new NewsBigImageViewHolder(parent.getContext(), parent, style);
        }

        // 三张图布局
        if (viewType == 24) {
            holder = new ThreeImageViewHolder(parent.getContext(), parent, style);
        }

        // 视频
        if (viewType == 25) {
            holder = new VideoViewHolder(parent.getContext(), parent, style);
        }

        // 广告 视频
        if (viewType == 16) {
            holder = new AdVideoViewHolder(parent.getContext(), parent, style);
        }

        // 开发者自渲染/原生  自渲染
        if (viewType == 15) {
            holder = new AdContainerViewHolder(parent.getContext(), parent, style);
        }

        // 开发者自渲染/原生  无图
        if (viewType == 13) {
            holder = new AdImageViewHolder(parent.getContext(), parent, style);
        }

        // 开发者自渲染/原生  一张图
        if (viewType == 11) {
            holder = new AdNativeOneImageViewHolder(parent.getContext(), parent, style);
        }

        // 开发者自渲染/原生  三张图布局
        if (viewType == 12) {
            holder = new AdNativeThreeImageViewHolder(parent.getContext(), parent, style);
        }

        if (viewType == 1) {
            holder = new RefreshTipViewHolder(parent.getContext(), parent, style);
        }

        log("onCreateViewHolder holder =%s", holder);
        return holder;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        log("onViewDetachedFromWindow holder =%s", holder);
    }

    /**
     * called when ViewHolder attach to Window
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        log("onViewAttachedToWindow holder =%s", holder);
        // Attaching a row is what triggers show on ad and news holders, which report the position
        // stored during bind.
        if (holder instanceof AdsViewHolder) {
            ((AdsViewHolder) holder).show();
        }
        if (holder instanceof NewsViewHolder) {
            ((NewsViewHolder) holder).show();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        log("onViewRecycled holder =%s", holder);
        // Lets holders release per-row state; AdsViewHolder uses it to drop its download
        // subscription.
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder) holder).recycle();
        }
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int
            headerCount, final int position, final FeedData data) {
        log("onBindViewHolder holder =%s", holder);
        if (holder != null) {
            // Stored on the data so that a later show call can report this position.
            data.setPosition(position);
            int viewType = holder.getItemViewType();

            // The cast follows the range. Any type from 10 to 19 must be created as an
            // AdsViewHolder and any from 20 to 29 as a NewsViewHolder, or the cast throws.
            if (viewType >= 10 && viewType < 20) {
                final AdsViewHolder viewHolder = (AdsViewHolder) (holder);
                viewHolder.bind(data, position, data.isViewed(), adConfig);

                // Listeners are set again on each bind, replacing the ones captured for the row's
                // previous item.
                viewHolder.itemView.
                        setOnTouchListener(new View.OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // The down point is stored on the holder's current FeedData. An up
                                // or cancel fills in its end coordinates only if a down point was
                                // recorded.
                                switch (motionEvent.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        FeedData.TouchPoint event =
                                                new FeedData.TouchPoint(motionEvent.getX(),
                                                        motionEvent.getY());
                                        viewHolder.feedData.setEvent(event);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        FeedData.TouchPoint upEvent =
                                                viewHolder.feedData.getEvent();
                                        if (upEvent != null) {
                                            upEvent.setUpX(motionEvent.getX()).
                                                    setUpY(motionEvent.getY());
                                        }
                                        break;
                                }
                                //允许执行点击事件
                                return false;
                            }
                        });

                viewHolder.itemView.
                        setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View itemView) {
                                // The item is marked viewed before it is opened, and then the
                                // selected look is applied; the next bind reads isViewed to
                                // restore that look.
                                data.setViewed(true);
                                data.open(context, viewHolder.itemView);
                                viewHolder.setSelected(true);
                            }
                        });


            } else if (viewType >= 20 && viewType < 30) {

                final NewsViewHolder viewHolder = (NewsViewHolder) holder;
                viewHolder.bind(data, position, data.isViewed(), adConfig);

                viewHolder.itemView.
                        setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View itemView) {
                                // Same steps as the ad path, except that the selected look is set
                                // before open is called.
                                data.setViewed(true);
                                viewHolder.setSelected(true);
                                data.open(context, viewHolder.itemView);
                            }
                        });


            } else if (viewType == 1) {

                // The refresh tip is bound through bindFeed rather than bind. A click only
                // forwards to the listener if one has been set.
                BaseItemHolder itemHolder = (BaseItemHolder) holder;

                itemHolder.bindFeed(data, position, data.isViewed(), adConfig);

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                });
            }

        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public FeedsAdapter setListener(OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Redraws every row so that visible holders are rebound with the new config.
     */
    public void setAdConfig(ChannelInfo adConfig) {
        this.adConfig = adConfig;
        notifyDataSetChanged();
    }

    /**
     * Called when the refresh tip row, type 1, is tapped.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }
}

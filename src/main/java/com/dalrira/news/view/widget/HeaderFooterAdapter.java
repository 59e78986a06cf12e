/*
 * Wraps a list of items for a RecyclerView, adding an optional header row at adapter position 0
 * and an optional footer row at the last position. Subclasses create and bind ordinary rows
 * through onCreateItemViewHolder and onBindItemViewHolder, and receive both the adapter position
 * and the index into items. Header and footer views come from ViewCreator callbacks and are built
 * lazily in onCreateViewHolder, then cached and reused. The footer slot shows the real footer only
 * after showLoadMore; until then it holds a one-pixel placeholder. Grid and staggered grid layouts
 * are told to stretch the header and footer across all columns.
 */
package com.dalrira.news.view.widget;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER_VIEW = -2;
    private static final int TYPE_FOOTER_VIEW = -3;
    private static final int TYPE_FOOTER_LOAD_MORE = -4;

    protected List<T> items = new ArrayList<>();

    private ViewCreator headerCreator;
    private ViewCreator footerCreator;
    private View headerView;
    private View footerView;

    /**
     * Placeholder for the footer slot while load-more is hidden: a full-width view one pixel tall,
     * so the slot stays in the list without visible content.
     */
    private ViewCreator loadingCreator = new ViewCreator() {
        @Override
        public View createView(ViewGroup parent) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return view;
        }
    };
    /**
     * When false, the footer position reports TYPE_FOOTER_LOAD_MORE (the placeholder);
     * showLoadMore and hideLoadMore flip it and rebind the last row.
     */
    private boolean loadMoreShown = false;

    /**
     * A null argument keeps the empty ArrayList from the field initializer, so getItemCount has a
     * list to size.
     */
    public HeaderFooterAdapter(List<T> items) {
        if (items != null) {
            this.items = items;
        }
    }

    /**
     * Replaces the list without any change notification; the caller has to notify the adapter
     * itself.
     */
    public HeaderFooterAdapter<T> setItems(List<T> items) {
        this.items = items;
        return this;
    }

    /**
     * Subtracts one only when headerView is set. For example, with a header view, adapter position
     * 3 reads items index 2.
     */
    protected T getItem(int position) {
        int realPosition = headerView != null ? position - 1 : position;
        return items.get(realPosition);
    }

    public void setFooterCreator(ViewCreator creator) {
        footerCreator = creator;
    }

    private boolean hasFooter() {
        return footerView != null || footerCreator != null;
    }

    private boolean hasHeader() {
        return headerView != null || headerCreator != null;
    }

    /**
     * Position 0 is checked before the footer. With an empty list plus a header and a footer, the
     * count is 2: position 0 is the header and position 1 is the footer. Every data row reports
     * type 0, which is what onCreateItemViewHolder receives.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasHeader()) {
            return TYPE_HEADER_VIEW;
        } else if (position == getItemCount() - 1 && hasFooter()) {
            // The footer's view type changes with loadMoreShown, so after notifyItemChanged
            // RecyclerView creates a holder of the new type rather than reusing the old one.
            if (loadMoreShown) {
                return TYPE_FOOTER_VIEW;
            }
            return TYPE_FOOTER_LOAD_MORE;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER_VIEW) {
            // The cached header view may still sit in an earlier parent. A View can have only one
            // parent, so it is detached first; otherwise adding it again would throw
            // IllegalStateException.
            if (headerView != null) {
                ViewGroup p = (ViewGroup)headerView.getParent();
                if (p != null) {
                    p.removeView(headerView);
                }
                holder = new FixedViewHolder(headerView);
            } else {
                // The first header holder builds the view from the creator and stores it in
                // headerView, so later holders reuse the same instance.
                headerView = headerCreator.createView(parent);
                holder = new FixedViewHolder(headerView);
            }
        } else if (viewType == TYPE_FOOTER_VIEW) {
            if (footerView != null) {
                ViewGroup p = (ViewGroup)footerView.getParent();
                if (p != null) {
                    p.removeView(footerView);
                }
                holder = new FixedViewHolder(footerView);
            } else {
                footerView = footerCreator.createView(parent);
                holder = new FixedViewHolder(footerView);
            }
        } else if (viewType == TYPE_FOOTER_LOAD_MORE) {
            // A fresh placeholder is built for every holder; unlike the header and footer, it is
            // not cached.
            holder = new FixedViewHolder(loadingCreator.createView(parent));
        } else {
            holder = onCreateItemViewHolder(parent, viewType);
        }
        return holder;
    }

    /**
     * Acts only when a footer exists and is currently shown. Rebinding the last position makes
     * getItemViewType return the placeholder type again.
     */
    public void hideLoadMore() {
        if (hasFooter() && loadMoreShown) {
            loadMoreShown = false;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * No footer check here. Without a footer, the last position is an ordinary data row, which is
     * simply rebound.
     */
    public void showLoadMore() {
        if (!loadMoreShown) {
            loadMoreShown = true;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header, footer and placeholder holders wrap fixed views and need no binding.
        int viewType = getItemViewType(position);
        if (viewType == TYPE_HEADER_VIEW || viewType == TYPE_FOOTER_VIEW || viewType == TYPE_FOOTER_LOAD_MORE) {
            return;
        }

        final int dataPosition = getDataPosition(position);
        final T item = items.get(dataPosition);
        onBindItemViewHolder(holder, position, dataPosition, item);
        // The listener captures dataPosition and item as they were at this bind, and a new
        // listener is attached on every bind.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(dataPosition, item);
                }
            });
        }
    }

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int adapterPosition, int dataPosition, T data);

    /**
     * This takes effect only if the RecyclerView already has its GridLayoutManager when the
     * adapter is attached. The header and the shown footer span the full span count; the
     * placeholder and data rows take one span.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int spanSize = 1;
                    if (getItemViewType(position) == TYPE_HEADER_VIEW) {
                        spanSize = gridManager.getSpanCount();
                    }
                    if (getItemViewType(position) == TYPE_FOOTER_VIEW) {
                        spanSize = gridManager.getSpanCount();
                    }
                    return spanSize;
                }
            });
        }
    }

    /**
     * For staggered grids, the header at position 0 (when headerView exists) and the last row
     * (when footerView exists) are marked full-span as they are attached.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams
                && holder.getLayoutPosition() == 0 && headerView != null) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
            p.setFullSpan(true);
        }

        if (getItemCount() >= 1) {
            if (footerView != null) {
                if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams
                        && holder.getLayoutPosition() == getItemCount() - 1) {
                    StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
                    p.setFullSpan(true);
                }
            }
        }
    }

    /**
     * Same one-step shift as getItem: it applies only once headerView is set.
     */
    public int getDataPosition(int position) {
        return headerView != null ? position - 1 : position;
    }

    /**
     * For example, 10 items with both a header and a footer give 12 rows.
     */
    @Override
    public int getItemCount() {
        int itemCount = items.size();
        if (hasHeader()) {
            itemCount += 1;
        }
        if (hasFooter()) {
            itemCount += 1;
        }
        return itemCount;
    }

    /**
     * Counts only data items, excluding the header and footer, and returns 0 when items is null.
     */
    public int getDataCount() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    /**
     * Protected so subclasses can assign it; when null, onBindViewHolder attaches no click
     * handler.
     */
    protected ItemClickListener<T> itemClickListener;

    public interface ItemClickListener<T> {
        void onItemClick(int position, T item);
    }

    /**
     * Builds the header or footer view, given the RecyclerView as parent, the first time that row
     * is created.
     */
    public interface ViewCreator {
        View createView(ViewGroup parent);
    }

    /**
     * Holder type used for the header, footer and placeholder rows, which carry no bound data.
     */
    public class FixedViewHolder extends RecyclerView.ViewHolder {
        public FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}

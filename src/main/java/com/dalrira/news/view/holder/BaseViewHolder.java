/*
 * Base holder whose recycle hook FeedsAdapter calls from onViewRecycled; here the hook does
 * nothing.
 */
package com.dalrira.news.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected void recycle() {

    }
}

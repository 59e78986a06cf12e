/*
 * Declares the callbacks a feed list host receives for item and ad clicks, with or without the
 * clicked view, and for an item shown at a list position.
 */
package com.dalrira.news.callback;

import android.content.Context;
import android.view.View;

import com.dalrira.news.model.FeedData;

public interface FeedActionListener {
    void onItemClick(Context context, FeedData data);

    void onAdClick(Context context, FeedData data);

    void onItemExposure(Context context, FeedData data, View convertView, int position);

    void onItemClickWithView(Context context, FeedData data, View clickView);

    void onAdClickWithView(Context context, FeedData data, View clickView);
}

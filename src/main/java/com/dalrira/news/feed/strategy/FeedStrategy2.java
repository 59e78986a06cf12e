package com.dalrira.news.feed.strategy;

import android.content.Context;
import android.os.Bundle;

import com.dalrira.news.model.FeedData;

/**
 * Opens a clicked feed item.
 */
public interface FeedStrategy2 {
    void open(Context context, FeedData data, Bundle params);
}

package com.dalrira.news.feed.strategy;

import android.content.Context;
import android.os.Bundle;

import com.dalrira.news.model.FeedData;

/**
 * For loaders whose SDK opens the clicked item itself: opens nothing more.
 */
public class DefaultFeedStrategy implements FeedStrategy2 {

    @Override
    public void open(Context context, FeedData data, Bundle params) {
    }
}

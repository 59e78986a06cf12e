/*
 * Implements the feed cache contract doing nothing: load always returns null, and save and clear
 * ignore their arguments.
 */
package com.dalrira.news.feed.strategy;

import com.dalrira.news.model.FeedData;

import java.util.List;

public class NoOpStrategy implements FeedStrategy{

    @Override
    public List<FeedData> load(String type, int size) {
        return null;
    }

    @Override
    public void save(String type, List<FeedData> list, boolean delayed) {

    }

    @Override
    public void clear() {

    }

}

/*
 * Contract for loading, saving and clearing cached feed lists keyed by feed type.
 */
package com.dalrira.news.feed.strategy;

import com.dalrira.news.model.FeedData;

import java.util.List;

public interface FeedStrategy {
    List<FeedData> load(String type, int size);

    void save(String type, List<FeedData> list, boolean delayed);

    void clear();
}

package com.dalrira.news.feed.strategy;

import java.util.List;

/**
 * A source's answer to one load: the item count, whether items is a list, the raw response and
 * its items; or the failure code and cause.
 */
public interface FeedCallback<RawType, Model> {
    void onResponse(int code, boolean list, RawType data, List<Model> items);

    void onFailure(int code, Throwable throwable);
}

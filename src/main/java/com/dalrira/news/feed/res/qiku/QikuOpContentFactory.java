package com.dalrira.news.feed.res.qiku;

import com.dalrira.news.feed.AbstractFeedLoader;

/**
 * Loader of "qiku_op", the operation content SDK, which is not in this build: it reports itself
 * unavailable, so FeedFactory never serves the source.
 */
public abstract class QikuOpContentFactory extends AbstractFeedLoader<Object, Object> {
    public static boolean isAvailable() {
        return false;
    }
}

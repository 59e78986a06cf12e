/*
 * Callbacks that report an ad's show, timeout, insertion, open and download-status events, each
 * for a single FeedData item.
 */
package com.dalrira.news.feed.res.toutiaoad.service;

import com.dalrira.news.feed.res.toutiaoad.bean.v2.AdStatus;
import com.dalrira.news.model.FeedData;

public interface AdEventListener {
    void reportShow(FeedData data);

    void reportOvertime(FeedData data);

    void reportInsert(FeedData data);

    void reportOpen(FeedData data);

    void reportDownload(AdStatus status, FeedData data);
}

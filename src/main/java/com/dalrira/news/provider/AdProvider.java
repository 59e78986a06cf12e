package com.dalrira.news.provider;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.callback.LoadCallback;
import com.dalrira.news.config.ConfigFactory;
import com.dalrira.news.feed.FeedFactory;
import com.dalrira.news.model.NewsItem;

/**
 * Loads the content-page ad of the news browser: its own FeedFactory, set up by ConfigFactory for
 * the ad source of the request that the feed last loaded with.
 */
public class AdProvider {
    private static NewsRequest sharedRequest;

    private final NewsRequest request;
    private final FeedFactory factory = new FeedFactory();

    public AdProvider(NewsRequest request) {
        this.request = request;
    }

    public static NewsRequest getSharedRequest() {
        return sharedRequest;
    }

    public static void setSharedRequest(NewsRequest request) {
        sharedRequest = request;
    }

    public NewsRequest getRequest() {
        return request;
    }

    public void init() {
        factory.configure(ConfigFactory.buildConfig(request));
        factory.start();
    }

    public void fetchAd(NewsItem item, LoadCallback<NewsItem> callback) {
        factory.requestFeeds(item, callback);
    }

    /**
     * Gives the items of a request that will not be shown back to their loader.
     */
    public void sendEvent(NewsItem item) {
        factory.returnFeeds(item);
    }

    public void destroy() {
        factory.destroy();
    }
}

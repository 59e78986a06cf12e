package com.dalrira.news.feed.res.toutiaoad.bean;

/**
 * Answer of an ad report; status 1 is success.
 */
public class Result {
    private int status;

    public int getStatus() {
        return status;
    }
}

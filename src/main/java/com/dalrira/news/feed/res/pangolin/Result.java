package com.dalrira.news.feed.res.pangolin;

/**
 * Answer of a show or click report URL; code 0 is success.
 */
public class Result {
    private int code;
    private String data;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}

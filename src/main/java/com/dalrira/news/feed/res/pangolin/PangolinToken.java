package com.dalrira.news.feed.res.pangolin;

/**
 * Device registration answer: ret 0 carries the access token and its lifetime in seconds.
 */
public class PangolinToken {
    private int ret;
    private String msg;
    private Token data;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public Token getData() {
        return data;
    }

    public static class Token {
        private String accessToken;
        private long expiresIn;

        public String getAccessToken() {
            return accessToken;
        }

        public long getExpiresIn() {
            return expiresIn;
        }
    }
}

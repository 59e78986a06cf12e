package com.dalrira.news.feed.res.qihoo;

/**
 * Access token answer: errno 0 carries the token and its lifetime in seconds.
 */
public class QihooToken {
    private int errno;
    private Token data;

    public int getErrno() {
        return errno;
    }

    public Token getData() {
        return data;
    }

    public static class Token {
        private String accessToken;
        private long expires;

        public String getAccessToken() {
            return accessToken;
        }

        public long getExpires() {
            return expires;
        }
    }
}

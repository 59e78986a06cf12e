package com.dalrira.news.feed.res.toutiaoad.bean.v2;

/**
 * A slot to fill on the client; adtype "union" takes a cached union ad.
 */
public class FillidxBean {
    private String adtype;

    public String getAdtype() {
        return adtype;
    }
}

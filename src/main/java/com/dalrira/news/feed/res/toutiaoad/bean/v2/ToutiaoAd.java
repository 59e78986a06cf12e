package com.dalrira.news.feed.res.toutiaoad.bean.v2;

import java.util.List;

/**
 * An ad answer; fillidx names the slots that the client fills itself.
 */
public class ToutiaoAd {
    private List<FillidxBean> fillidx;

    public List<FillidxBean> getFillidx() {
        return fillidx;
    }
}

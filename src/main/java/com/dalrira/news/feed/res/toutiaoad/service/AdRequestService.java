/*
 * Builds the call that fetches ads; the caller decides when to run or enqueue it.
 */
package com.dalrira.news.feed.res.toutiaoad.service;

import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoAd;
import retrofit2.Call;

public interface AdRequestService {
    <T extends ToutiaoAd>Call<T> request();
}

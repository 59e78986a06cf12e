/*
 * Retrofit interface for the news service: a GET to any URL, a token fetch and a list fetch, each
 * taking a query map.
 */
package com.dalrira.news.feed.res.qihoo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.Map;

interface QihooApi {
    @GET
    Call<String> fetchUrl(@Url String url, @QueryMap Map<String, String> params);

    @GET("access_token")
    Call<QihooToken> fetchToken(@QueryMap Map<String, String> params);

    @GET("list")
    Call<String> fetchNews(@QueryMap Map<String, String> params);

}

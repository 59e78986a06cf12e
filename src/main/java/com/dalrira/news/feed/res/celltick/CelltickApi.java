/*
 * Retrofit declaration of the paged news-content request.
 */
package com.dalrira.news.feed.res.celltick;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.Map;

interface CelltickApi {
    @GET
    Call<CelltickNews> fetchNews(@Url String share, @QueryMap Map<String, String> params, @QueryMap Map<String, String> extraParams, @Query("limit") int limit, @Query("offset") int offset, @Query("thumbImgWidth") int width, @Query("thumbImgHeight") int height, @Query("thumbImgQuality") int quality);
}

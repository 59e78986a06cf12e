/*
 * Retrofit declarations for the service. fetchUrl sends a GET to an absolute URL and is used for
 * the key code. fetchNews posts a form to newsapi/newspool, merging the shared device fields from
 * RequestParams with the per-request key, category, session keys, page, index, location, channel
 * and count. The relative path resolves against the base URL the service was created with.
 */
package com.dalrira.news.feed.res.toutiao2;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.util.Map;

interface NewsApi {
    @GET
    Call<String> fetchUrl(@Url String url);

    @FormUrlEncoded
    @POST("newsapi/newspool")
    Call<ToutiaoNews> fetchNews(@FieldMap Map<String, String> params,
                                  @Field("key") String key,
                                  @Field("type") String type,
                                  @Field("startkey") String startkey,
                                  @Field("newkey") String newkey,
                                  @Field("pgnum") int pgnum,
                                  @Field("idx") int idx,
                                  @Field("lat") double lat,
                                  @Field("lng") double lng,
                                  @Field("channel") String channel,
                                  @Field("newsnum") int newsnum);
}

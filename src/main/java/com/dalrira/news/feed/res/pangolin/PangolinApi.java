/*
 * Retrofit endpoints for an article service: device registration that returns an access token, a
 * form-posted article stream returned as a raw String for hand parsing, and a GET to any absolute
 * reporting URL.
 */
package com.dalrira.news.feed.res.pangolin;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.util.Map;

public interface PangolinApi {

    @FormUrlEncoded
    @POST("access_token/register/device/v1/")
    Call<PangolinToken> registerDevice(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("data/stream/v3/")
    Call<String> fetchStream(@FieldMap Map<String, String> params);

    @GET
    Call<Result> fetchUrl(@Url String url);
}

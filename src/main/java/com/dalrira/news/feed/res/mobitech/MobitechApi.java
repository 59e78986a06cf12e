/*
 * Retrofit interface for a news document endpoint: a single GET whose version and key fill the URL
 * path, with count, user, device and image-size options sent as query parameters.
 */
package com.dalrira.news.feed.res.mobitech;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface MobitechApi {

    @GET("{ver}/{key}/document/get")
    Call<MobitechNews> getNews(@Path("ver") String ver,
							   @Path("key") String key,
							   @Query("limit") int limit,
							   @Query("user_id") String user,
							   @Query("c") String device,
							   @Query("is_device_low") boolean lowDevice,
							   @Query("img_width") int imageWidth,
							   @Query("img_height") int imageHeight);
}

package com.dalrira.news.feed.res.toutiaoad;

import com.dalrira.news.feed.res.toutiaoad.bean.Result;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoAdResp;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoCacheAdResp;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * DSP and union (cache) ad requests, their show, click and event reports, and plain pings of
 * tracking URLs. Shows and events are GETs, clicks POST the same fields.
 */
public interface ToutiaoAdApi {
    @FormUrlEncoded
    @POST("advapi/dsp/list")
    Call<ToutiaoAdResp> requestDspAd(@Field("pgtype") String pgtype, @Field("newstype") String newstype,
                                     @Field("from") String from, @Field("pgnum") int pgnum,
                                     @Field("position") String position, @Field("lat") double lat,
                                     @Field("lng") double lng, @Field("slotid") String slotId,
                                     @Field("param") String param);

    @FormUrlEncoded
    @POST("advapi/union/cache")
    Call<ToutiaoCacheAdResp> requestCacheAd(@Field("slotid") String slotId, @Field("param") String param);

    @FormUrlEncoded
    @POST
    Call<ToutiaoCacheAdResp> requestCacheAdWithUrl(@Url String url, @Field("slotid") String slotId,
                                                   @Field("param") String param);

    @GET
    Call<Result> reportDspShow(@Url String url, @Query("softtype") String softtype, @Query("softname") String softname,
                               @Query("frurl") String frUrl, @Query("ggurl") String ggUrl, @Query("ggid") String ggId,
                               @Query("ime") String ime, @Query("appqid") String appqid,
                               @Query("apptypeid") String appTypeId, @Query("ver") String ver, @Query("os") String os,
                               @Query("ttaccid") String ttaccid, @Query("appver") String appver,
                               @Query("deviceid") String deviceid, @Query("pgtype") String pgtype,
                               @Query("adpgnum") int adpgnum, @Query("adidx") String adidx,
                               @Query("status") int status);

    @FormUrlEncoded
    @POST
    Call<Result> reportDspClick(@Url String url, @Field("softtype") String softtype, @Field("softname") String softname,
                                @Field("frurl") String frUrl, @Field("ggurl") String ggUrl, @Field("ggid") String ggId,
                                @Field("ime") String ime, @Field("appqid") String appqid,
                                @Field("apptypeid") String appTypeId, @Field("ver") String ver, @Field("os") String os,
                                @Field("ttaccid") String ttaccid, @Field("appver") String appver,
                                @Field("deviceid") String deviceid, @Field("pgtype") String pgtype,
                                @Field("adpgnum") int adpgnum, @Field("adidx") String adidx,
                                @Field("status") int status);

    @GET
    Call<Result> reportUnionEvent(@Url String url, @Query("softtype") String softtype, @Query("softname") String softname,
                                  @Query("position") String position, @Query("advid") String advId,
                                  @Query("imei") String imei, @Query("qid") String qid, @Query("typeid") String typeid,
                                  @Query("ver") String ver, @Query("ttaccid") String ttaccid,
                                  @Query("deviceid") String deviceid, @Query("os") String os,
                                  @Query("newstype") String newstype, @Query("from") String from,
                                  @Query("to") String to, @Query("idx") String idx, @Query("pgnum") int pgnum,
                                  @Query("refer") String refer, @Query("reporturl") String reporturl,
                                  @Query("reqtype") int reqtype, @Query("lat") String lat, @Query("lng") String lng,
                                  @Query("coortime") String coortime, @Query("useragent") String useragent,
                                  @Query("isclientreport") int isclientreport);

    @FormUrlEncoded
    @POST
    Call<Result> reportUnionClick(@Url String url, @Field("softtype") String softtype, @Field("softname") String softname,
                                  @Field("position") String position, @Field("advid") String advId,
                                  @Field("imei") String imei, @Field("qid") String qid, @Field("typeid") String typeid,
                                  @Field("ver") String ver, @Field("ttaccid") String ttaccid,
                                  @Field("deviceid") String deviceid, @Field("os") String os,
                                  @Field("newstype") String newstype, @Field("from") String from,
                                  @Field("to") String to, @Field("idx") String idx, @Field("pgnum") int pgnum,
                                  @Field("refer") String refer, @Field("reporturl") String reporturl,
                                  @Field("reqtype") int reqtype, @Field("lat") String lat, @Field("lng") String lng,
                                  @Field("coortime") String coortime, @Field("useragent") String useragent,
                                  @Field("isclientreport") int isclientreport);

    @GET("advapi/union/overtime")
    Call<Result> reportOvertime(@Query("qid") String qid, @Query("slotid") String slotid, @Query("advid") String advid,
                                @Query("imei") String imei, @Query("deviceid") String deviceid, @Query("mac") String mac,
                                @Query("os") String os, @Query("ver") String ver, @Query("appver") String appver,
                                @Query("typeid") String typeid, @Query("softtype") String softtype,
                                @Query("softname") String softname, @Query("ttaccid") String ttaccid,
                                @Query("pgnum") int pgnum, @Query("idx") String idx,
                                @Query("currentcache") int currentcache, @Query("type") int type,
                                @Query("adsource") String adsource, @Query("position") String position);

    @GET
    Call<Void> ping(@Url String url);
}

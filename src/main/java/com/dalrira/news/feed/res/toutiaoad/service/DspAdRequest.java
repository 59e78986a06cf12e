/*
 * Builds the call for the DSP ad endpoint. It reads the device location once and passes it both as
 * query arguments and inside the JSON body built by ToutiaoAdReq.
 */
package com.dalrira.news.feed.res.toutiaoad.service;

import android.content.Context;

import com.dalrira.news.feed.res.toutiao2.ToutiaoNewsFactory;
import com.dalrira.news.feed.res.toutiaoad.AdConstants;
import com.dalrira.news.feed.res.toutiaoad.ToutiaoAdApi;
import com.dalrira.news.feed.res.toutiaoad.bean.ToutiaoAdReq;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoAdResp;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.net.LocationUtil;
import retrofit2.Call;

public class DspAdRequest implements AdRequestService {
    private ToutiaoAdApi adApi;
    private Context context;
    private String placementId;

    public DspAdRequest(Context context,ToutiaoAdApi adApi, String placementid) {
        this.adApi = adApi;
        this.context = context;
        this.placementId = placementid;
    }

    @Override
    public Call<ToutiaoAdResp> request() {
        // Elements 1 and 2 of this array are used as latitude and longitude, so the array must
        // hold at least three entries.
        double[] location = LocationUtil.getLocation(context);
        String reqBody = buildRequestBody(location);
        // The page type is "list". The current feed page number locates the request, and the same
        // placement id is used on every call.
        return adApi.requestDspAd("list", null, null,
                ToutiaoNewsFactory.getCurrentPage(), "null", location[1], location[2], placementId, reqBody);
    }

    private String buildRequestBody(double[] location) {
        return new ToutiaoAdReq().setSofttype(AdConstants.SOFT_TYPE)
                .setSoftname(AdConstants.SOFT_NAME)
                .setIme(CodecUtils.md5(DeviceUtils.getDeviceIdOrAndroidId(context)))
                .setAppqid(AdConstants.APP_QID)
                .setApptypeid(AdConstants.APP_TYPE_ID)
                .setVer(AppUtils.getVersionName(context))
                .setOs(AppUtils.getOsVersionString())
                .setTtaccid("null")
                .setAppver(AppUtils.getVersionDigits(context))
                .setDeviceid(DeviceUtils.getAndroidId(context))
                .setLat(String.valueOf(location[1]))
                .setLng(String.valueOf(location[2]))
                .build();
    }
}

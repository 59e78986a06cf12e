/*
 * Builds the request for the cache ad endpoint. It collects slot, device, network, operator, app
 * and location fields into a ToutiaoCacheAdReq, serializes it to JSON with Gson, and returns an
 * unexecuted call for the caller to run. Each call to request builds a fresh body, so the
 * timestamp and location reflect that moment.
 */
package com.dalrira.news.feed.res.toutiaoad.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.dalrira.news.feed.res.toutiaoad.AdConstants;
import com.dalrira.news.feed.res.toutiaoad.ToutiaoAdApi;
import com.dalrira.news.feed.res.toutiaoad.bean.ToutiaoCacheAdReq;
import com.dalrira.news.feed.res.toutiaoad.bean.v2.ToutiaoCacheAdResp;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.net.LocationUtil;
import retrofit2.Call;

public class CacheAdRequest implements AdRequestService {

    private ToutiaoAdApi adApi;
    private Context context;
    /**
     * Placement id passed with every request, chosen when the object is constructed.
     */
    private String placementId;

    public CacheAdRequest(Context context,ToutiaoAdApi adApi, String placementId) {
        this.adApi = adApi;
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public Call<ToutiaoCacheAdResp> request() {
        ToutiaoCacheAdReq reqObj = buildCacheRequest();
        String reqStr = new Gson().toJson(reqObj);
        // the configured url variant passes an explicit url to the api
        return AdConstants.USE_CUSTOM_URL ? adApi.requestCacheAdWithUrl(AdConstants.CUSTOM_URL, placementId, reqStr) : adApi.requestCacheAd(placementId, reqStr);
    }

    @NonNull
    private ToutiaoCacheAdReq buildCacheRequest() {
        ToutiaoCacheAdReq bean = new ToutiaoCacheAdReq();
        bean.setSlotid(AdConstants.SLOT_ID);
        bean.setSlottype(ToutiaoCacheAdReq.SLOT_TYPE_LIST);
        // The slot size is fixed at 720 by 405 and sent as strings. The device size is sent as the
        // measured screen dimensions.
        bean.setSlotwidth("720");
        bean.setSlotheight("405");
        bean.setDeviceid(DeviceUtils.getAndroidId(context));
        bean.setDevicetype(DeviceUtils.isTablet(context) ? ToutiaoCacheAdReq.DEVICE_TYPE_TABLET : ToutiaoCacheAdReq.DEVICE_TYPE_PHONE);
        bean.setVendor(DeviceUtils.getManufacturer());
        bean.setModel(DeviceUtils.getModel());
        bean.setDeviceheight(DeviceUtils.getScreenHeight());
        bean.setDevicewidth(DeviceUtils.getScreenWidth());
        // Sends an MD5 hash of the device id or Android id, the same value the event reporters
        // send.
        bean.setImei(CodecUtils.md5(DeviceUtils.getDeviceIdOrAndroidId(context)));
        bean.setOs("Android");
        bean.setOsver(AppUtils.getOsRelease());
        bean.setMac(DeviceUtils.getMacAddress());
        bean.setNetwork(getNetworkType());
        bean.setOperatortype(getOperatorType());
        bean.setSofttype(AdConstants.SOFT_TYPE);
        bean.setSoftname(AdConstants.SOFT_NAME);
        bean.setPosition("null");
        bean.setSrcurl("null");

        bean.setQid(AdConstants.APP_QID);
        bean.setTypeid(AdConstants.APP_TYPE_ID);
        bean.setAppver(AdConstants.APP_VERSION);
        bean.setTtaccid("null");

        bean.setLat(LocationUtil.getLatitude(context));
        bean.setLng(LocationUtil.getLongitude(context));
        bean.setCoordtime(System.currentTimeMillis());
        bean.setUseragent(DeviceUtils.getUserAgent());
        // A fixed cache count sent with every request.
        bean.setCurrentcache(10);
        return bean;
    }

    private int getOperatorType() {
        return DeviceUtils.getOperatorType(context);
    }

    /**
     * Maps the network type name to the request's network constants. For example, "4G" maps to
     * NET_CELL_4G. Any name not listed, such as "5G", maps to NET_UNKNOWN.
     */
    private int getNetworkType() {
        int netWorkType;
        switch (NetworkUtils.getNetworkTypeName(context)) {
            case "WIFI":
                netWorkType = ToutiaoCacheAdReq.NET_WIFI;
                break;
            case "2G":
                netWorkType = ToutiaoCacheAdReq.NET_CELL_2G;
                break;
            case "3G":
                netWorkType = ToutiaoCacheAdReq.NET_CELL_3G;
                break;
            case "4G":
                netWorkType = ToutiaoCacheAdReq.NET_CELL_4G;
                break;
            default:
                netWorkType = ToutiaoCacheAdReq.NET_UNKNOWN;
        }
        return netWorkType;
    }
}

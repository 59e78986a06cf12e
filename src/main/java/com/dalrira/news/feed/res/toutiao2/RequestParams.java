/*
 * Holds the form fields sent with every news request. The app version code and an MD5 of the
 * device id are added at construction. getParams adds the type id and qid from ToutiaoConfig on
 * every call, so changed config is picked up, and it returns the same mutable map each time.
 */
package com.dalrira.news.feed.res.toutiao2;

import android.content.Context;

import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

class RequestParams {
    private Context context;
    private Map<String, String> params = new HashMap<>();

    RequestParams(Context context) {
        this.context = context;
        addDeviceParams();
    }

    /**
     * Also called on reconfiguration; the puts overwrite any earlier values.
     */
    void addDeviceParams() {
        put("appver", AppUtils.getVersionCode(context));
        put("ime", CodecUtils.md5(DeviceUtils.getDeviceIdOrAndroidId(context)));
    }

    Map<String, String> getParams() {
        put("apptypeid", ToutiaoConfig.typeId);
        put("qid", ToutiaoConfig.qid);

        return params;
    }

    /**
     * String.valueOf turns a null value into the text "null" instead of leaving the key out.
     */
    private void put(String key, Object value) {
        params.put(key, String.valueOf(value));
    }

}

/*
 * Builds the form parameters for an article service and keeps its access token in private shared
 * preferences. initParams gathers device and network values into baseParams. Every list request
 * merges baseParams on top of a fresh signed map holding timestamp, nonce, signature and partner.
 * The token request instead adds a fixed set of device fields to the signed map. getCachedToken
 * and saveToken form the token cache that PangolinNewsFactory reads before each request and clears
 * on a server code of 1.
 */
package com.dalrira.news.feed.res.pangolin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.dalrira.news.feed.res.pangolin.sign.Signer;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PangolinRequester {

    private Context context;
    private String partner;
    private Random random = new Random();
    private SharedPreferences prefs;
    /**
     * Shared device parameters filled by initParams. When it runs again, entries are overwritten
     * and never removed.
     */
    private Map<String, String> baseParams = new HashMap<>();

    private String udid;
    private String uuid;
    private String openudid;
    private String os;
    private String osVersion;
    private long osApi;
    private String deviceType;
    private String deviceModel;
    private String language;
    private String connType;
    private String ip;
    private String imei;
    private int networkType;
    private String userAgent;
    private String resolution;
    private String mobileCountry;


    public PangolinRequester(Context context) {
        this.context = context;
        // Token and expiry are kept in this private preferences file, so they persist beyond this
        // object.
        this.prefs = context.getSharedPreferences("com.dalrira.news.prefer.PANGOLIN_NEWS", Context.MODE_PRIVATE);
        initParams();
    }

    public void initParams() {
        Map<String, String> params = baseParams;
        // partner is read from the static config here, so a new key takes effect only after
        // initParams runs again.
        this.partner = PangolinConfig.appKey;
        putParam(params, "partner", partner);

        // udid is not put into baseParams; it is sent only with the token request.
        this.udid = DeviceUtils.getDeviceId(context);
        this.uuid = DeviceUtils.getUuid(context);
        putParam(params, "uuid", uuid);
        this.openudid = DeviceUtils.getAndroidId(context);
        putParam(params, "openudid", openudid);
        this.os = "Android";
        putParam(params, "os", os);
        this.osVersion = AppUtils.getOsRelease();
        putParam(params, "os_version", osVersion);
        this.osApi = AppUtils.getSdkVersion();
        this.deviceModel = DeviceUtils.getBrand();
        putParam(params, "device_model", deviceModel);
        this.deviceType = DeviceUtils.getModel();
        putParam(params, "dt", deviceType);
        this.language = "simplified";
        putParam(params, "language", language);
        this.connType = NetworkUtils.getNetworkType(context).toLowerCase();
        putParam(params, "ac", connType);
        this.ip = NetworkUtils.getIpAddress(context);
        putParam(params, "ip", ip);
        // The IMEI falls back from slot 0 to slot 1 and then to the Android ID.
        this.imei = DeviceUtils.getImei(context, 0);
        if (TextUtils.isEmpty(this.imei)) {
            this.imei = DeviceUtils.getImei(context, 1); // 获取第二个
        }
        if (TextUtils.isEmpty(this.imei)) {
            this.imei = DeviceUtils.getAndroidId(context);
        }
        putParam(params, "imei", imei);
        // Sent as type: 2 for tablets, 1 otherwise.
        this.networkType = DeviceUtils.isTablet(context) ? 2 : 1; // 默认是 phone
        putParam(params, "type", networkType);
        // Uses the system http.agent property. If it is unset, putParam stores an empty string.
        this.userAgent = System.getProperty("http.agent");
        putParam(params, "ua", userAgent);
        this.resolution = DeviceUtils.getScreenWidth() + "x" + DeviceUtils.getScreenHeight();
        putParam(params, "resolution", resolution);
        this.mobileCountry = DeviceUtils.getMacAddress();
    }

    private Map<String, String> buildSignedParams() {
        Map<String, String> params = new HashMap<>();
        // Each call builds a new map with a fresh millisecond timestamp and random nonce, so each
        // request is signed with its own inputs.
        final String timestamp = timestamp();
        putParam(params, "timestamp", timestamp);
        final String nonce = nonce();
        putParam(params, "nonce", nonce);
        String signature = Signer.sign(PangolinConfig.appSecret, timestamp, nonce);
        putParam(params, "signature", signature);
        putParam(params, "partner", partner);
        return params;
    }

    public Map<String, String> buildTokenParams() {
        Map<String, String> params = buildSignedParams();
        putParam(params, "udid", udid);
        putParam(params, "openudid", openudid);
        putParam(params, "os", os);
        putParam(params, "os_version", osVersion);
        putParam(params, "os_api", osApi);
        putParam(params, "device_model", deviceType);
        putParam(params, "mc", mobileCountry);
        Logger.debug("PangolinRequester", "build token map = %s", params.toString());
        return params;
    }


    public Map<String, String> buildListParams(String accessToken, String tag,
                                               int operation, Pair<Long, Long> range) {
        Map<String, String> params = buildSignedParams();
        // The IP is refreshed on every list request and written back into baseParams before the
        // merge.
        putParam(baseParams, "ip", NetworkUtils.getIpAddress(context));
        // baseParams is merged after the signed fields. Its partner entry overwrites partner with
        // the value set by the same initParams run.
        params.putAll(baseParams);
        putParam(params, "access_token", accessToken);
        putParam(params, "category", tag);
        // Example: with range (100, 200), operation 1 sends min_behot_time=200 and operation 2
        // sends max_behot_time=100. Any other operation sends neither.
        if (operation == 1) { // 更新数据
            putParam(params, "min_behot_time", range.second);
        } else if (operation == 2) { // 更新旧数据
            putParam(params, "max_behot_time", range.first);
        }
        // the access token is kept out of the log
        Map<String, String> logParams = new HashMap<>(params);
        logParams.remove("access_token");
        Logger.debug("PangolinRequester", "build list map = %s", logParams.toString());
        return params;
    }

    public String getCachedToken() {
        long expires = prefs.getLong("expires", 0);
        String token = prefs.getString("token", null);
        // A token stays usable up to 60 seconds past its expiry. With expires 1000, time 1050
        // returns it and time 1061 gives null. A missing entry reads as 0 and gives null.
        return expires >= TimeUtils.currentSeconds() - 60 ? token : null;
    }

    /**
     * apply writes to disk asynchronously, but later reads through the same preferences see the
     * new values at once.
     */
    public void saveToken(String token, long expires) {
        // 保存Token
        prefs.edit().putLong("expires", expires).putString("token", token).apply();
    }

    /**
     * random.nextLong can be negative, so the nonce may start with a minus sign.
     */
    private String nonce() {
        // 随机数
        return String.valueOf(random.nextLong());
    }

    /**
     * This timestamp is in milliseconds, while the token expiry is kept in seconds.
     */
    private String timestamp() {
        // 时间戳
        return String.valueOf(System.currentTimeMillis());
    }

    private static void putParam(Map<String, String> params, String key, Object value) {
        // Every call in this class goes through this overload, so null or empty values are always
        // sent as empty strings.
        putParam(params, key, value, true); // 允许为空放置
    }
    /**
     * Null values and values whose string form is empty become "" when allowed; otherwise the key
     * is left out. Any other value is stored via String.valueOf.
     */
    private static void putParam(Map<String, String> params, String key, Object value, boolean allowNull) {
        String val = null;
        if (value == null || TextUtils.isEmpty(String.valueOf(value))) {
            if (!allowNull) {
                return; // 不放置
            }
            val = "";
        } else {
            val = String.valueOf(value);
        }
        params.put(key, val);
    }
}

/*
 * Fetches remote configuration through ConfigManager and saves it on the device. init builds the
 * single instance and registers two requests: one for the app's main config API, whose name comes
 * from a string resource, and one for a package white list. Each request has its own
 * MyConfigStateListener, keyed by its API name. When the config center reports a change, the
 * listener takes that API's item array and passes it either to onAppConfigChange, which writes
 * each feature/value item into ConfigSettings and records the sync time, or to onWhiteListChange,
 * which merges package names into the stored white list. getInstance works only after init has
 * run.
 */
package com.dalrira.powermaster.config;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.configcenter.ConfigManager;
import com.dalrira.configcenter.ConfigStateListener;
import com.dalrira.configcenter.RequestInfo;
import com.dalrira.lib.noviceprotection.Novice;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.Utils;

import java.util.HashSet;
import java.util.Set;

public class AppConfigCenter {
    private static final String API_CLEAN_WHITE_LIST = "clean_white_list";
    /**
     * Set only by init; until then getInstance throws.
     */
    private static AppConfigCenter instance = null;

    private Context mContext = null;
    private ConfigSettings configSetting = null;
    /**
     * Listener for the main config API; its key is read from R.string.remote_api, the same name
     * buildRequest uses as the filter key.
     */
    private MyConfigStateListener listener = null;
    /**
     * Separate listener for the white-list API, so its payload is merged into a package set
     * instead of being parsed as features.
     */
    private MyConfigStateListener mWhiteListListener = null;

    /**
     * With a null context every field stays null, so the first request attempt in init throws and
     * is caught there.
     */
    private AppConfigCenter(Context context) {
        if (context != null) {
            mContext = context;
            configSetting = ConfigSettings.getInstance(mContext);
            listener = new MyConfigStateListener(context.getString(R.string.remote_api));
            mWhiteListListener = new MyConfigStateListener(API_CLEAN_WHITE_LIST);
        }
    }

    /**
     * Throws NullPointerException instead of creating the instance, because creating it needs a
     * Context that only init receives.
     */
    public static AppConfigCenter getInstance() {
        if (instance == null) {
            throw new NullPointerException("You must call init before call this method");
        }

        return instance;
    }

    /**
     * Creates the instance only once, but registers both requests again on every call, so a second
     * init sends a fresh request using the first Context. Any exception from the request step is
     * printed and swallowed, so init itself does not throw from it.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AppConfigCenter(context);
        }

        try {
            instance.requestConfigData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logging on the shared ConfigManager follows Constants.DBG; each request is registered with
     * its own listener, so each response is routed by API name.
     */
    private void requestConfigData() {
        RequestInfo request = buildRequest();
        ConfigManager cm = ConfigManager.getInstance(mContext);
        cm.enableLog(Constants.DBG);
        cm.setLogTag(Constants.TAG);
        cm.register(request, listener);
        cm.register(buildWhiteListRequest(), mWhiteListListener);

        if (Constants.DBG) {
            Log.d(Constants.TAG, "request config data");
        }
    }

    /**
     * Full-sync request for the main API, with mode "all" plus device filters; app_version is sent
     * as the fixed string "305" and android_version as the SDK level, for example "30" on API
     * level 30.
     */
    private RequestInfo buildRequest() {
        RequestInfo request = new RequestInfo();
        String channel = DiversityTool.getChannel(mContext);
        String remoteApi = mContext.getString(R.string.remote_api);

        request.setAppName("PowerMaster");
        request.setVersion("3.0.0");
        request.setSyncAllData(true);

        Bundle bd = new Bundle();
        bd.putString("mode", "all");
        bd.putString("channel", channel);
        bd.putString("m1", Utils.getM1(mContext));
        bd.putString("app_version", Integer.toString(305));
        bd.putString("android_version", Integer.toString(Build.VERSION.SDK_INT));

        request.setApiFilters(remoteApi, bd);

        return request;
    }

    /**
     * The white-list request asks only for increments and does not set full sync; this matches
     * onWhiteListChange, which adds to the stored set instead of replacing it.
     */
    private RequestInfo buildWhiteListRequest() {
        RequestInfo request = new RequestInfo();

        request.setAppName("PowerMaster");
        request.setVersion("3.0.0");

        Bundle bd = new Bundle();
        bd.putString("mode", "increment");
        request.setApiFilters(API_CLEAN_WHITE_LIST, bd);

        return request;
    }

    /**
     * Each item is a Bundle holding a "feature" key and a "value" string. The sync time is written
     * only after a non-empty batch has been processed, so a null or empty payload keeps the
     * previous timestamp.
     */
    private void onAppConfigChange(Parcelable[] data) {
        if (data == null || data.length == 0) {
            Log.i(Constants.TAG, "the data is null or empty");
            return;
        }

        // Every item must be a Bundle; any other Parcelable throws ClassCastException at this
        // cast.
        for (Parcelable pl : data) {
            saveConfigData((Bundle) pl);
        }

        LocalSettings.getInstance(mContext).setLastConfigSyncTime(System.currentTimeMillis());
    }

    /**
     * Merges instead of replacing: names already stored stay even when this batch leaves them out,
     * duplicates collapse in the Set, and null or empty package names are skipped. For example,
     * stored {a} plus items a, b and "" gives {a, b}.
     */
    private void onWhiteListChange(Parcelable[] data) {
        if (data == null || data.length == 0) {
            Log.i(Constants.TAG, "the white list is null or empty");
            return;
        }

        Set<String> white_list = configSetting.getWhiteList();

        // Nothing stored yet, so start from an empty set.
        if (white_list == null) {
            white_list = new HashSet<>();
        }

        for (Parcelable pl : data) {
            Bundle bd = (Bundle) pl;
            String pkg_name = bd.getString("package_name");

            if (!TextUtils.isEmpty(pkg_name)) {
                white_list.add(pkg_name);
            }
        }

        // Written back once after the loop, so the whole batch is saved with one setter call.
        configSetting.setWhiteList(white_list);
    }

    /**
     * Maps one remote item to a ConfigSettings setter by its "feature" name. Each case parses
     * inside its own try, so a malformed value is logged and the earlier stored setting stays.
     * Feature names with no case fall to default and are ignored.
     */
    private void saveConfigData(Bundle bundle) {
        String feature = bundle.getString("feature");

        switch (feature) {
            case "switch":
                try {
                    // Integer features go through Utils.parseInt, boolean ones through
                    // Utils.parseBool and the charge rates through Utils.parseFloat; the setter
                    // runs only if the parse returns without throwing.
                    int value = Utils.parseInt(bundle.getString("value"));
                    configSetting.setSwitchValue(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the remote switch: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the remote switch: " + e.getMessage());
                }
                break;
            case "interval":
                try {
                    int value = Utils.parseInt(bundle.getString("value"));
                    configSetting.setIntervalTime(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the interval time: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the interval time: " + e.getMessage());
                }
                break;
            case "wifi_only":
                try {
                    boolean value = Utils.parseBool(bundle.getString("value"));
                    configSetting.setWifiOnly(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the wifi only: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the wifi only: " + e.getMessage());
                }
                break;
            case "induction":
                try {
                    boolean value = Utils.parseBool(bundle.getString("value"));
                    configSetting.setInductionControl(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the induction: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the induction: " + e.getMessage());
                }
                break;
            case "induction_interval":
                try {
                    int value = Utils.parseInt(bundle.getString("value"));
                    configSetting.setInductionInterval(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the induction interval: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the induction interval: " + e.getMessage());
                }
                break;
            case "magic_switch":
                try {
                    boolean value = Utils.parseBool(bundle.getString("value"));
                    configSetting.setMagicSwitch(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the magic switch: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the magic switch: " + e.getMessage());
                }
                break;
            case "appwall_switch":
                try {
                    boolean value = Utils.parseBool(bundle.getString("value"));
                    configSetting.setAppwallSwitch(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the appwall switch: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the appwall switch: " + e.getMessage());
                }
                break;
            case "power_balance_switch":
                try {
                    boolean value = Utils.parseBool(bundle.getString("value"));
                    configSetting.setPowerBalanceSwitch(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the power balance switch: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the power balance switch: " + e.getMessage());
                }
                break;
            case "power_balance_order":
                try {
                    String value = bundle.getString("value");

                    // Stored as received, without trimming, but only when it has some
                    // non-whitespace text; null, "" or "   " keep the previous order, though the
                    // debug log still prints the value.
                    if (value != null && !TextUtils.isEmpty(value.trim())) {
                        configSetting.setPowerBalanceOrder(value);
                    }

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the power balance order: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the power balance order: " + e.getMessage());
                }
                break;
            case "home_giftbox_switch":
                try {
                    boolean value = Utils.parseBool(bundle.getString("value"));
                    configSetting.setHomeGiftBoxSwitch(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the home gift box switch: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the home gift box switch: " + e.getMessage());
                }
                break;
            case "recommend_app_switch":
                try {
                    boolean value = Utils.parseBool(bundle.getString("value"));
                    configSetting.setRecommendAppSwitch(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the recommend app switch: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the recommend app switch: " + e.getMessage());
                }
                break;
            // The three charge stage rates arrive as separate features, and each is parsed as a
            // float and written by its own setter.
            case "charge_stage1_rate":
                try {
                    float value = Utils.parseFloat(bundle.getString("value"));
                    configSetting.setChargeStage1Rate(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the charge stage1 rate: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the charge stage1 rate: " + e.getMessage());
                }
                break;
            case "charge_stage2_rate":
                try {
                    float value = Utils.parseFloat(bundle.getString("value"));
                    configSetting.setChargeStage2Rate(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the charge stage2 rate: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the charge stage2 rate: " + e.getMessage());
                }
                break;
            case "charge_stage3_rate":
                try {
                    float value = Utils.parseFloat(bundle.getString("value"));
                    configSetting.setChargeStage3Rate(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the charge stage3 rate: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the charge stage3 rate: " + e.getMessage());
                }
                break;
            case "adv_delay":
                try {
                    // The same number also goes to Novice multiplied by 60, so a value of 5 sets
                    // sensitivity 300; if parsing fails, neither the stored delay nor the
                    // sensitivity changes.
                    int value = Utils.parseInt(bundle.getString("value"));
                    configSetting.setAdvDelay(value);

                    // set sensitivity of the adv
                    Novice.setSensitivity(value * 60);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the ADV DELAY: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the ADV DELAY: " + e.getMessage());
                }

                break;
            // The four power-consume features are integers with separate setters; in the debug
            // labels, "before" goes with the plain variants and "after" with the protect variants.
            case "high_power_consume":
                try {
                    int value = Utils.parseInt(bundle.getString("value"));
                    configSetting.setHighPowerConsume(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the highest num before : " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the highest num before : " + e.getMessage());
                }

                break;
            case "fast_power_consume":
                try {
                    int value = Utils.parseInt(bundle.getString("value"));
                    configSetting.setFastPowerConsume(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the high num before : " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the high num before : " + e.getMessage());
                }

                break;
            case "high_power_consume_protect":
                try {
                    int value = Utils.parseInt(bundle.getString("value"));
                    configSetting.setHighPowerConsumeProtect(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the highest num after : " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the highest num after : " + e.getMessage());
                }

                break;
            case "fast_power_consume_protect":
                try {
                    int value = Utils.parseInt(bundle.getString("value"));
                    configSetting.setFastPowerConsumeProtect(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the high num after : " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the high num after : " + e.getMessage());
                }

                break;
            case "detail_page_recommend_app_switch":
                try {
                    boolean value = Utils.parseBool(bundle.getString("value"));
                    configSetting.setDetailRecommendAppSwitch(value);

                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the detail recommend app switch: " + value);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the detail recommend app switch: " + e.getMessage());
                }
                break;
            case "city_night_skin_show_state":
                try {
                    int lockskinState = Utils.parseInt(bundle.getString("value"));
                    // Only 0 and 1 are stored; any other number is logged and ignored. A value of
                    // 0 also calls startService, which sends the skin-change action only when the
                    // local lock-screen skin is 0 as well.
                    if(lockskinState == 0){
                        configSetting.setCityNightSkinShowState(lockskinState);
                        startService();
                    } else if(lockskinState == 1){
                        configSetting.setCityNightSkinShowState(lockskinState);
                    }
                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "the lock screen skin state: " + lockskinState);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the detail recommend app switch: " + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts BusinessManagerService by explicit class with the SKIN_CHANGED action, but only when
     * LocalSettings reports lock-screen skin 0; any other local state sends nothing.
     */
    private void startService() {
        LocalSettings localSettings = LocalSettings.getInstance(mContext);
        int lockSkinState = localSettings.getLockScreenSkin();
        if(lockSkinState == 0){
            Intent intent = new Intent("com.dalrira.powermaster.SKIN_CHANGED");
            intent.setClass(mContext, BusinessManagerService.class);
            mContext.startService(intent);
        }
    }

    /**
     * Instances differ only in remoteApi, which is both the key of their payload in the callback
     * Bundle and the choice between the white-list handler and the feature handler.
     */
    private class MyConfigStateListener extends ConfigStateListener {
        private String remoteApi;

        MyConfigStateListener(String api) {
            remoteApi = api;
        }

        @Override
        public void onConfigChanged(Bundle bundle) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "onConfigChanged: received data");
            }

            // A callback with no entry under this API name is ignored; an entry that is not a
            // Bundle throws ClassCastException.
            Bundle data = (Bundle) bundle.get(remoteApi);

            if (data != null) {
                // A missing "data" entry gives null, which both handlers log and then ignore.
                Parcelable[] datas = (Parcelable[]) data.get("data");
                if (API_CLEAN_WHITE_LIST.equals(remoteApi)) {
                    onWhiteListChange(datas);
                } else {
                    onAppConfigChange(datas);
                }
            }
        }
    }
}

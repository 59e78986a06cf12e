/*
 * Turns a bundle of per-API JSON responses into local storage. Each API's response is
 * column-oriented, with an "attribute" array of names and a "data" array of rows.
 * applyConfigBundle first rewrites it as JSON objects keyed by attribute name. applyConfigs then
 * routes each result by API name to a writer: operation records go to the database, feature and
 * upgrade entries go to their preference stores, and package names go to the clean white or black
 * list. A subclass supplies sync to fetch the data. applyConfigBundle must run before any private
 * step because it sets the context and database they use.
 */
package com.dalrira.powermaster.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.data.prefs.CleanListPreferences;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.FeatureConfigEntry;
import com.dalrira.powermaster.data.prefs.PackageConfigEntry;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.services.BusinessManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudConfigApplier {
    private static final int INVALID_VALUE = -1;

    /**
     * Both fields are set by applyConfigBundle and stay null until it has received a non-null
     * bundle.
     */
    private Context context;
    private AppDatabase appDatabase;

    /**
     * Sync apis from cloud
     *
     * @param context Context
     */
    public abstract void sync(Context context);


    /**
     * Parse json response and sync response data to local storage.
     *
     * @param data json response
     */
    void applyConfigBundle(Bundle data, Context context) {
        // Each bundle key is an API name, and its value is that API's raw JSON text.
        if (data != null) {
            this.context = context;
            appDatabase = AppDatabase.getInstance(this.context);
            try {
                Set<String> apiNames = data.keySet();
                // One map per API, each holding at most the single entry that parseConfigEntry
                // writes under that API's name.
                Map<String, String>[] array = new Map[apiNames.size()];
                int i = 0;
                for ( String api : apiNames) {
                    array[i] = new HashMap<>();
                    // Text that is not a JSON object throws here, which jumps to the outer catch
                    // and skips the remaining APIs, applyConfigs and the sync-time update.
                    parseConfigEntry(api, new JSONObject(data.getString(api)), (HashMap<String, String>) array[i++]);
                }
                applyConfigs(array);

                // Reached only when no exception escaped the parsing loop or applyConfigs.
                UserSettings mSettings = UserSettings.getInstance(context);
                mSettings.setLastConfigSyncTime(System.currentTimeMillis());

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(Constants.TAG, "Data is empty.");
        }
    }

    /**
     * Zips attribute names with each row. For example, attribute ["feature","value"] and data
     * [["interval","30"],["wifi_only","true"]] give
     * [{"feature":"interval","value":"30"},{"feature":"wifi_only","value":"true"}]. A lone row
     * gives a bare object instead of an array. A missing tag leaves the map empty, so applyConfigs
     * ignores that API.
     */
    private void parseConfigEntry(String api, JSONObject data, HashMap<String, String> map) {
        try {
            if ( !data.has(CloudConstants.JSON_TAG_ATTRIBUTE) || !data.has(CloudConstants.JSON_TAG_DATA)) {
                return;
            }
            JSONArray attributes = data.getJSONArray(CloudConstants.JSON_TAG_ATTRIBUTE);
            JSONArray datas = data.getJSONArray(CloudConstants.JSON_TAG_DATA);
            if (attributes != null && datas != null) {
                int totalAttrs = attributes.length();
                int totalDatas = datas.length();
                // Only with two or more rows is the result an array. Rows whose length differs
                // from the attribute count are silently dropped.
                if ( totalDatas > 1 ) {
                    JSONArray dataArray = new JSONArray();
                    for (int i = 0;i < totalDatas; i++) {
                        JSONArray dataItem = datas.getJSONArray(i);
                        if (dataItem != null && dataItem.length() == totalAttrs) {
                            JSONObject mObject = new JSONObject();
                            for (int j = 0; j < dataItem.length(); j++) {
                                // opt keeps each cell's JSON type, so numbers and booleans stay
                                // unquoted in the rebuilt object.
                                mObject.put(attributes.getString(j), dataItem.opt(j));
                            }
                            dataArray.put(mObject);
                        }
                    }
                    map.put(api, dataArray.toString());
                } else {
                    // With zero rows, index 0 throws JSONException, which is caught below, so the
                    // map stays empty. A single row of the wrong length also stores nothing.
                    JSONArray dataItem = datas.getJSONArray(0);
                    if (dataItem != null && dataItem.length() == totalAttrs) {
                        JSONObject mObject = new JSONObject();
                        for (int j = 0; j < dataItem.length(); j++) {
                            mObject.put(attributes.getString(j), dataItem.opt(j));
                        }
                        map.put(api, mObject.toString());
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse api and data,then save them in your preferences.
     *
     * @param map config map
     */
    private void applyConfigs(Map<String, String>[] map) {
        // Each map is tested against the API names in this fixed order, and only the first
        // matching branch runs. An empty map matches none of them. Some names come from string
        // resources and others from CloudConstants.
        for (Map<String, String> configMap : map) {
            if (configMap == null) {
                continue;
            }
            if (configMap.containsKey(context.getString(R.string.operation_data_api))) {
                saveOperationData(configMap.get(context.getString(R.string.operation_data_api)));
            } else if (configMap.containsKey(CloudConstants.API_CLEAN_WHITE_LIST)) {
                applyWhiteList(configMap.get(CloudConstants.API_CLEAN_WHITE_LIST));
            } else if (configMap.containsKey(context.getString(R.string.remote_api))) {
                applyRemoteConfigs(configMap.get(context.getString(R.string.remote_api)));
            } else if (configMap.containsKey(context.getString(R.string.upgrade_api))) {
                String apiName = context.getString(R.string.upgrade_api);
                // The upgrade entries are flagged as international only when the resource name is
                // exactly "getUpgradeGPIntl".
                boolean isForInternational = apiName.equals("getUpgradeGPIntl");
                applyUpgradeConfigs(configMap.get(apiName), isForInternational);
            } else if(configMap.containsKey(CloudConstants.COMPETITION_BLACK_LIST)) {
                applyBlackList(configMap.get(CloudConstants.COMPETITION_BLACK_LIST));
            }
        }
    }

    /**
     * Accepts either form that parseConfigEntry produces: text starting with "[" is read as a
     * list, and anything else is read as one object wrapped in a one-item list. Null data throws
     * on startsWith and is only logged, as are Gson parse errors.
     */
    private void saveOperationData(String data) {
        try {
            Gson gson = new Gson();
            List<OperationData2> information;
            if (data.startsWith(CloudConstants.TAG_ARRAY)) {
                information = gson.fromJson(data, new TypeToken<List<OperationData2>>(){}.getType());
            } else {
                OperationData2 mInfo = gson.fromJson(data, OperationData2.class);
                information = new ArrayList<>();
                information.add(mInfo);
            }

            if (information != null) {
                // The whole parsed list is handed to the database in one call.
                appDatabase.replaceAllOperations(information);
            }
        } catch(Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * Runs in the order clear, apply each entry, save. applyFeature catches its own exceptions, so
     * one bad entry does not stop the others or the final save.
     */
    private void applyRemoteConfigs(String data) {
        try {
            Gson gson = new Gson();
            List<FeatureConfigEntry> features;
            if (data.startsWith(CloudConstants.TAG_ARRAY)) {
                features = gson.fromJson(data, new TypeToken<List<FeatureConfigEntry>>(){}.getType());
            } else {
                FeatureConfigEntry fEntry = gson.fromJson(data, FeatureConfigEntry.class);
                features = new ArrayList<>();
                features.add(fEntry);
            }

            if (features != null) {
                ConfigPreferences.getInstance(context).clear();
                for(FeatureConfigEntry entry : features) {
                    applyFeature(entry);
                }
                ConfigPreferences.getInstance(context).save();
            }
        } catch(Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * Uses the same list-or-object parsing and the same clear-then-save order as
     * applyRemoteConfigs, but stores each entry through UpgradePrefs along with the international
     * flag.
     */
    private void applyUpgradeConfigs(String data, boolean isForInternational) {
        try {
            Gson gson = new Gson();
            List<FeatureConfigEntry> features;
            if (data.startsWith(CloudConstants.TAG_ARRAY)) {
                features = gson.fromJson(data, new TypeToken<List<FeatureConfigEntry>>(){}.getType());
            } else {
                FeatureConfigEntry fEntry = gson.fromJson(data, FeatureConfigEntry.class);
                features = new ArrayList<>();
                features.add(fEntry);
            }

            if (features != null) {
                UpgradePrefs prefs = UpgradePrefs.getInstance(context);
                prefs.clear();
                for(FeatureConfigEntry entry : features) {
                    prefs.saveUpgradeConfig(entry, isForInternational);
                }
                prefs.save();
            }
        } catch(Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * Collects the package names into a set, so duplicates collapse. The whole set is then passed
     * to CleanListPreferences in a single call.
     */
    private void applyWhiteList(String data) {
        try {
            Gson gson = new Gson();
            List<PackageConfigEntry> packageEntries;
            if (data.startsWith(CloudConstants.TAG_ARRAY)) {
                packageEntries = gson.fromJson(data, new TypeToken<List<PackageConfigEntry>>(){}.getType());
            } else {
                PackageConfigEntry pkgEntry = gson.fromJson(data, PackageConfigEntry.class);
                packageEntries = new ArrayList<>();
                packageEntries.add(pkgEntry);
            }

            if (packageEntries != null) {
                Set<String> packageNames = new HashSet<>();
                for (PackageConfigEntry pkgEntry : packageEntries) {
                    packageNames.add(pkgEntry.getPackage_name());
                }
                CleanListPreferences.setWhiteList(context, packageNames);
            }
        } catch(Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * Same parsing and collection as applyWhiteList, but the set goes to the black list.
     */
    private void applyBlackList(String data) {
        try {
            Gson gson = new Gson();
            List<PackageConfigEntry> packageEntries;
            if (data.startsWith(CloudConstants.TAG_ARRAY)) {
                packageEntries = gson.fromJson(data, new TypeToken<List<PackageConfigEntry>>(){}.getType());
            } else {
                PackageConfigEntry pkgEntry = gson.fromJson(data, PackageConfigEntry.class);
                packageEntries = new ArrayList<>();
                packageEntries.add(pkgEntry);
            }

            if (packageEntries != null) {
                Set<String> packageNames = new HashSet<>();
                for (PackageConfigEntry pkgEntry : packageEntries) {
                    packageNames.add(pkgEntry.getPackage_name());
                }
                CleanListPreferences.setBlackList(context, packageNames);
            }
        } catch(Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * Dispatches on the feature name, and unknown names fall through with no effect. A null name
     * makes the string switch throw, which is caught and logged. Boolean.parseBoolean yields true
     * only for "true" in any letter case, so null or any other text stores false.
     */
    private void applyFeature(FeatureConfigEntry entry) {
        try {
            ConfigPreferences prefs = ConfigPreferences.getInstance(context);

            String key = entry.getFeature();
            String value = entry.getValue();

            if(Constants.DBG) {
                Log.d(Constants.TAG, "Key is " + key + ",value is " + value);
            }

            int intValue;
            String instValue;

            switch (key) {
                case "magic_switch":
                    prefs.setMagicSwitch(Boolean.parseBoolean(value));
                    break;

                case "appwall_switch":
                    prefs.setAppwallSwitch(Boolean.parseBoolean(value));
                    break;

                case "switch":
                    applySwitch(prefs, value);
                    break;

                case "interval":
                    // parseIntSafe returns -1 on failure, so an unparseable value and a literal
                    // "-1" are both skipped alike.
                    intValue = parseIntSafe(value);
                    if(intValue != -1) {
                        prefs.setIntervalTime(intValue);
                    }
                    break;

                case "wifi_only":
                    prefs.setWifiOnly(Boolean.parseBoolean(value));
                    break;

                case "induction":
                    prefs.setInductionControl(Boolean.parseBoolean(value));
                    break;

                case "induction_interval":
                    intValue = parseIntSafe(value);
                    if(intValue != -1) {
                        prefs.setInductionInterval(intValue);
                    }
                    break;

                case "power_balance_switch":
                    prefs.setPowerBalanceSwitch(Boolean.parseBoolean(value));
                    break;

                case "power_balance_order":
                    // A null or whitespace-only order is ignored, which leaves the stored order
                    // unchanged.
                    if(value == null || TextUtils.isEmpty(value.trim())) {
                        break;
                    }
                    prefs.setPowerBalanceOrder(value);
                    break;

                case "home_giftbox_switch":
                    prefs.setHomeGiftBoxSwitch(Boolean.parseBoolean(value));
                    break;

                case "city_night_skin_show_state":
                    applyCityNightSkinShowState(prefs, value);
                    break;

                case "remote_lock_screen_skin":
                    applyRemoteLockScreenSkin(prefs, value);
                    break;

                case "news_wifi_only":
                    prefs.setNewsWifiOnly(Boolean.parseBoolean(value));
                    break;

                case "gift_box_opened_skin":
                    // A null or blank value is stored as an empty string rather than skipped.
                    instValue = ((value == null || TextUtils.isEmpty(value.trim())) ? "" : value);
                    prefs.setGiftBoxOpenedSkin(instValue);
                    break;

                case "gift_box_cnt_url":
                    // Any value starting with "http", which includes "https", is stored; other
                    // values are ignored.
                    if(value != null && (value.startsWith("http") || value.startsWith("https"))) {
                        prefs.setGiftBoxCntUrl(value);
                    }
                    break;

                case "standby_power_consume":
                    intValue = parseIntSafe(value);
                    if (intValue != -1) {
                        prefs.setStandbyPowerConsume(intValue);
                    }
                    break;

                case "slide_area_percentage":
                    intValue = parseIntSafe(value);
                    // A parse failure gives -1 and is rejected here too. For example, "150" logs a
                    // warning and stores nothing, while "40" stores 40.
                    if(intValue < 0 || intValue > 100) {
                        Log.w(Constants.TAG, "Illegal percentage : " + intValue);
                        break;
                    }
                    prefs.setSlideAreaPercentage(intValue);
                    break;

                case "bg_fetch_interval":
                    intValue = parseIntSafe(value);
                    if(intValue != -1) {
                        prefs.setFetchInterval(intValue);
                    }
                    break;

                case "bg_fetch_period":
                    // Stored as raw text with no check, even when null.
                    prefs.setFetchPeriod(value);
                    break;

                case "competition_kill_switch":
                    prefs.setCompetitionKillSwitch(Boolean.parseBoolean(value));
                    break;

                case "secondary_request_switch":
                    prefs.setSecondaryRequestSwitch(Boolean.parseBoolean(value));
                    break;

                case "remote_change_default_screen_skin":
                    intValue = parseIntSafe(value);
                    if(intValue != -1) {
                        prefs.setRemoteChangeDefaultScreenSkin(intValue);
                    }
                    break;

                case "forced_link_network":
                    prefs.setIsForcedLinkNetwork(Boolean.parseBoolean(value));
                    break;

                case "direct_install":
                    prefs.setDirectInstall(Boolean.parseBoolean(value));
                    break;

                case "direct_open":
                    prefs.setDirectOpen(Boolean.parseBoolean(value));
                    break;

                default :
                    break;
            }
        } catch (Exception e) {
            Log.e(Constants.TAG,e.toString());
        }
    }

    /**
     * Returns -1 for any text Integer.parseInt rejects, including null, which throws
     * NumberFormatException.
     */
    private int parseIntSafe(String value) {
        int value2Apply = -1;
        try {
            value2Apply = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.e(Constants.TAG,e.toString());
        }
        return value2Apply;
    }

    /**
     * A user choice always wins: the remote value applies only while the user setting is -1.
     */
    private void applySwitch(ConfigPreferences prefs, String value) {
        UserSettings settings = UserSettings.getInstance(context);
        int userSetVal = settings.getUserSetting();
        if (userSetVal != -1) {
            Log.i(Constants.TAG, "User has set switch " + userSetVal);
            return;
        }

        int remoteSetVal = parseIntSafe(value);
        // localSetVal is always -1 at this point, so the check below skips only an unparseable or
        // "-1" remote value.
        int localSetVal = userSetVal;
        if (remoteSetVal == localSetVal) {
            Log.i(Constants.TAG, "Remote switch is the same as local switch.");
            return;
        }

        // For example, remote "0" stores 0 and sends change code 3, while "1" or any other integer
        // sends 1.
        int nChanged2Apply = remoteSetVal == 0 ? 3 : 1;
        prefs.setSwitchValue(remoteSetVal);
        PowerMasterUtils.startBusinessService(context, "com.dalrira.powermaster.SETTING_CHANGED", nChanged2Apply);
    }

    /**
     * Applies only while the user has not picked a screen skin, and only for remote values 0 or 1.
     * Any other integer, or a parse failure, leaves the state unchanged and sends no notification.
     */
    private void applyCityNightSkinShowState(ConfigPreferences prefs, String value) {
        int userSetVal = UserSettings.getInstance(context).getUserSelectedScreenSkin();
        if (userSetVal != -1) {
            Log.i(Constants.TAG, "User has set " + userSetVal);
            return;
        }

        int intVal = parseIntSafe(value);
        if(intVal == -1) {
            Log.i(Constants.TAG, "Remote state is the same as local state.");
            return;
        }

        if(intVal != 0 && intVal != 1) return;

        int state = Integer.valueOf(intVal);
        prefs.setCityNightSkinShowState(state);
        notifySkinChanged();
    }

    /**
     * Like applyCityNightSkinShowState, it defers to a user-selected skin.
     */
    private void applyRemoteLockScreenSkin(ConfigPreferences prefs, String value) {
        int userSetVal = UserSettings.getInstance(context).getUserSelectedScreenSkin();
        if (userSetVal != -1) {
            Log.i(Constants.TAG, "User has set " + userSetVal);
            return;
        }

        int intVal = parseIntSafe(value);
        // userSetVal is -1 here, so this returns only for an unparseable or "-1" remote value.
        if(intVal == userSetVal) {
            Log.i(Constants.TAG, "Remote skin is the same as local skin.");
            return;
        }

        // Skin 0 needs a large enough screen, skin 2 is not offered in the international package.
        if( intVal == 0
                && context.getResources().getDisplayMetrics().heightPixels >= 800 && !PowerMasterUtils.isLargeScreen(context)
                || intVal == 1
                || intVal == 2
                && !context.getPackageName().equals("com.dalrira.powermasterintl")) {
            // && binds tighter than ||. The condition reads as: 0 with height at least 800 and not
            // a large screen, or 1, or 2 outside the international package.
            prefs.setRemoteLockScreenSkin(intVal);
            // For example, 0 on a device whose height is 1920 pixels and that is not a large
            // screen is stored and announced. 2 inside com.dalrira.powermasterintl, or any value
            // such as 3, is dropped silently.
            notifySkinChanged();
        }
    }

    /**
     * Sends the SKIN_CHANGED action to BusinessManagerService through an explicit intent.
     */
    private void notifySkinChanged() {
        Intent intent = new Intent("com.dalrira.powermaster.SKIN_CHANGED");
        intent.setClass(context, BusinessManagerService.class);
        context.startService(intent);
    }
}

/*
 * Implements sync by asking one combo endpoint for all five configured APIs in a single POST on a
 * new background thread. sync fills the API name list and starts the thread. The task builds a
 * body mapping each prefixed API name to the same device-info object and posts it with common
 * parameters. It then copies each successful API section into a Bundle keyed by the unprefixed
 * name and passes that Bundle to applyConfigBundle. An error "1004" on the operation data API
 * clears the stored operations.
 */
package com.dalrira.powermaster.cloud;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.ReaperAdManager;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.AppDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConfigFetcher extends CloudConfigApplier {

    /**
     * Computed once when the class loads, joining the device model and the incremental build
     * string with an underscore.
     */
    private static final String ROM_INFO = Build.MODEL + "_" + Build.VERSION.INCREMENTAL;

    private Context appContext;
    /**
     * Read by the fetch thread; each call to sync clears and refills it.
     */
    private List<String> apiNames;

    public CloudConfigFetcher() {
        apiNames = new ArrayList<>();
    }

    /**
     * Fetch configs from server through network.
     */
    private Runnable fetchTask = new Runnable() {
        // Any failure, including network errors, is only logged. A null body or null response ends
        // the run without applying anything, and there is no retry.
        @Override
        public void run() {
            try {
                com.dalrira.serversdk.custom.ResourceClient sdk = new com.dalrira.serversdk.custom.ResourceClient(COMBO_REQUEST,appContext);
                sdk.setDebugTag(Constants.TAG);
                sdk.setDebugMode(Constants.DBG);
                JSONObject jsonObj = buildRequestBody();
                if(jsonObj != null) {
                    JSONObject response = sdk.post(buildCommonParams(appContext), jsonObj);
                    if(response != null) {
                        handleComboResponse(response);
                    }
                }
            } catch (Exception e) {
                Log.e(Constants.TAG, e.toString());
            }
        }
    };

    private static final String COMBO_PATH    = "/api/combo";
    /**
     * Yields the text {'resourceUrl':'/api/combo'} with single quotes.
     */
    private static final String COMBO_REQUEST = String.format("{'resourceUrl':'%s'}", COMBO_PATH);

    @Override
    public void sync(Context context) {
        // Get application context
        appContext = context.getApplicationContext();
        // Rebuilt on every call in the same order: operation data, remote, upgrade, white list,
        // black list.
        apiNames.clear();
        apiNames.add(appContext.getString(R.string.operation_data_api));
        apiNames.add(appContext.getString(R.string.remote_api));
        apiNames.add(appContext.getString(R.string.upgrade_api));
        apiNames.add(CloudConstants.API_CLEAN_WHITE_LIST);
        apiNames.add(CloudConstants.COMPETITION_BLACK_LIST);
        try {
            // Each sync starts its own thread, so overlapping calls can fetch concurrently.
            new Thread(fetchTask).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Every key maps to the same device-info object, for example
     * "PowerMaster/3.0.0/clean_white_list". Returns null only for an empty name list, which sync
     * never leaves.
     */
    private JSONObject buildRequestBody() {
        Map<String, JSONObject> requestMap = new HashMap<>();
        JSONObject data = buildDeviceInfo();
        for (String api : apiNames) {
            requestMap.put(CloudConstants.API_PREFIX + api, data);
        }
        if (requestMap.size() > 0) {
            return new JSONObject(requestMap);
        }
        return null;
    }

    /**
     * Returns null if any put throws JSONException.
     */
    private JSONObject buildDeviceInfo() {
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject();

            dataObj.put("channel", ReaperAdManager.getCid(appContext));
            dataObj.put("android_version", Integer.toString(Build.VERSION.SDK_INT));
            dataObj.put("m1", PowerMasterUtils.getMd5DeviceId(appContext));
            // The version sent is the fixed number 329, not read from the package.
            dataObj.put("app_version", Integer.toString(329));
            dataObj.put("pkgName", appContext.getPackageName());

        } catch (JSONException e) {
            Log.e(Constants.TAG, e.toString());
            e.printStackTrace();
            dataObj = null;
        }
        return dataObj;
    }


    /**
     * A "false" result only logs the error code. Otherwise every requested API must have a
     * section: a missing one throws JSONException, which aborts the whole response so nothing is
     * applied. Sections carrying an "error" key are left out of the bundle, so their stored data
     * is kept unchanged.
     */
    private void handleComboResponse(JSONObject jsonObj) {
        try {
            if (CloudConstants.RESULT_FALSE.equals(jsonObj.getString(CloudConstants.JSON_TAG_RESULT))) {
                String tmp = jsonObj.getString(CloudConstants.JSON_TAG_ERROR);
                Log.e(Constants.TAG, "Error code is " + tmp);
            } else {
                Bundle savedBundle = new Bundle();
                JSONObject apis = jsonObj.getJSONObject(CloudConstants.JSON_TAG_APIS);
                for (String api : apiNames) {
                    JSONObject data = apis.getJSONObject(CloudConstants.API_PREFIX + api);
                    if(data.has(CloudConstants.JSON_TAG_ERROR)) {
                        String tmp = data.getString(CloudConstants.JSON_TAG_ERROR);
                        Log.e(Constants.TAG, "Error code is " + tmp);
                        // Only this error code on this API empties the stored operations; other
                        // errors keep them.
                        if (tmp.equals("1004") && api.equals(appContext.getString(R.string.operation_data_api))) {
                            AppDatabase appDatabase = AppDatabase.getInstance(appContext);
                            appDatabase.clearAllOperations();
                        }
                    } else {
                        savedBundle.putString(api, data.toString());
                    }
                }
                applyConfigBundle(savedBundle, appContext);
            }
        } catch (JSONException e) {
            Log.e(Constants.TAG, e.toString());
        }
    }


    /**
     * The TreeMap keeps the parameters sorted by key, and _mcc is sent only when a SIM operator
     * code is available.
     */
    private static Map<String, String> buildCommonParams(Context context) {
        final Map<String, String> params = new TreeMap<>();
        params.put("_wd", PowerMasterUtils.getMd5DeviceId(context));
        final String mcc = getSimMcc(context);
        if (mcc != null) {
            params.put("_mcc", mcc);
        }
        params.put("_rom", ROM_INFO);
        params.put("_oversea", PowerMasterUtils.getOperatorsIsAbroad());

        return params;
    }

    /**
     * getSimOperator returns the MCC followed by the MNC, so "31026" gives "310". Empty codes, or
     * codes of three or fewer characters, give null.
     */
    private static String getSimMcc(Context context) {
        String mcc = null;
        TelephonyManager telManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        if (telManager != null) {
            imsi = telManager.getSimOperator();
        }
        if (!TextUtils.isEmpty(imsi) && imsi.length() > 3) {
            mcc = imsi.substring(0, 3);
        }

        return mcc;
    }
}

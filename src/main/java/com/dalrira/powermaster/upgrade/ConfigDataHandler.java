/*
 * Applies configuration entries to the stored upgrade settings. Each entry is a Bundle whose
 * "feature" string chooses which setting to write and whose "value" string carries the new value;
 * unknown features are skipped. The Gp flag fixed at construction changes the rules: in that mode
 * the download URL and upgrade way are never written, and the upgrade source is always set to 1
 * whatever value arrives.
 */
package com.dalrira.powermaster.upgrade;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.utils.Utils;

class ConfigDataHandler {
    private UpgradeSettings mUpgradeSetting;
    /**
     * Set by UpgradeUtil from whether the API name equals "getUpgradeGPIntl".
     */
    private boolean mIsGpApi;

    ConfigDataHandler(Context ctx, boolean isGpApi) {
        mUpgradeSetting = UpgradeSettings.getInstance(ctx);
        mIsGpApi = isGpApi;
        if (Constants.DBG)
            Log.i(Constants.TAG, "Is Gp api ? " + mIsGpApi);
    }

    private void retrieveUpdates(Bundle bundle) {
        String feature = bundle.getString("feature");
        // An entry without a feature name has nothing to match, so it is skipped.
        if (feature == null) {
            return;
        } // end if
        switch (feature) {
            case ConfigItem.VERSION_CODE:
                // Each case catches its own exceptions. A value that fails to parse is logged, the
                // stored setting stays unchanged, and the loop over the remaining entries goes on.
                try {
                    int versionCode = Utils.parseInt(bundle.getString("value"));
                    if (Constants.DBG)
                        Log.d(Constants.TAG, "the version Code: " + versionCode);
                    mUpgradeSetting.setRemoteVersion(versionCode);
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the version Code: " + e.getMessage());
                } // end try catch
                break;
            case ConfigItem.DOWNLOAD_URL:
                if (!mIsGpApi) {
                    try {
                        String downloadUrl = bundle.getString("value");
                        // A null or blank URL is not stored, so the URL saved earlier stays in
                        // use; for example "  " leaves the old value.
                        if (downloadUrl != null && !downloadUrl.trim().equals(""))
                            mUpgradeSetting.setDownloadUrl(downloadUrl);
                        if (Constants.DBG)
                            Log.d(Constants.TAG, "the download Url: " + downloadUrl);
                    } catch (Exception e) {
                        Log.e(Constants.TAG, "the download Url: " + e.getMessage());
                    } // end try catch
                }
                break;
            case ConfigItem.UPGRADE_WAY:
                if (!mIsGpApi) {
                    try {
                        boolean upgradeWay = Utils.parseBool(bundle.getString("value"));
                        mUpgradeSetting.setUpgradeWay(upgradeWay);
                        if (Constants.DBG)
                            Log.d(Constants.TAG, "the upgrade way: " + upgradeWay);
                    } catch (Exception e) {
                        Log.e(Constants.TAG, "the upgrade way: " + e.getMessage());
                    } // end try catch
                }
                break;
            case ConfigItem.UPGRADE_DESC:
                try {
                    String upgradeDesc = bundle.getString("value");
                    if (upgradeDesc != null && !upgradeDesc.trim().equals(""))
                        mUpgradeSetting.setUpgradeDesc(upgradeDesc);
                    if (Constants.DBG)
                        Log.d(Constants.TAG, "the upgrade desc: " + upgradeDesc);
                } catch (Exception e) {
                    Log.e(Constants.TAG, "the upgrade desc: " + e.getMessage());
                } // end try catch
                break;
            case ConfigItem.UPGRADE_SOURCE:
                // In Gp mode the received value is never read and the source is recorded as 1.
                if (mIsGpApi) {
                    mUpgradeSetting.setUpgradeSource(1);
                } else {
                    try {
                        int upgradeSource = Utils.parseInt(bundle.getString("value"));
                        if (Constants.DBG)
                            Log.d(Constants.TAG, "the upgrade source: " + upgradeSource);
                        mUpgradeSetting.setUpgradeSource(upgradeSource);
                    } catch (Exception e) {
                        Log.e(Constants.TAG, "the upgrade source: " + e.getMessage());
                    } // end try catch
                }
                break;
            default:
                break;
        } // end switch
    }

    void handleConfigData(Parcelable[] data) {
        // Entries are applied in array order, so if a feature appears twice the later value wins.
        // Every element is expected to be a Bundle.
        for (Parcelable element : data) {
            retrieveUpdates((Bundle)element);
        } // end for
    }
}

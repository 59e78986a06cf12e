package com.dalrira.powermaster;

import android.content.Context;

import com.norrinix.loader.ReaperApi;
import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.powermaster.app.PowerMasterApplication;

/**
 * Starts the ad SDK (through DiversityTool, which also hands it to the news feed) and the
 * statistics agent, and gives the channel id the cloud sync sends.
 */
public class ReaperAdManager {
    /**
     * Null until initReaper runs.
     */
    public static ReaperApi reaperApi;

    public static void initStatistics(Context context) {
        QHStatAgent.init(context);
    }

    /**
     * Runs once per process; later calls keep the first instance.
     */
    public static synchronized void initReaper(PowerMasterApplication app) {
        if (reaperApi == null) {
            DiversityTool.initAdvSdk(app);
            DiversityTool.mReaperApi.init(app, app.getString(R.string.app_id),
                    app.getString(R.string.app_key), false);
            reaperApi = DiversityTool.mReaperApi;
        }
    }

    public static boolean isInitialized() {
        return reaperApi != null;
    }

    public static String getCid(Context context) {
        return DiversityTool.getChannel(context);
    }
}

/*
 * Builds analytics payloads for ad, lock screen, upgrade, gift box, operation, download and
 * settings events and hands each to QHStatAgent.a, or passes a bare event name to QHStatAgent.b.
 * Every public method first checks ReaperAdManager.isInitialized() and does nothing when it is
 * false, so events raised before then are dropped, not queued. Many payloads add device state read
 * at call time through PowerMasterUtils: whether it is active, whether the keyguard is secured or
 * locked, and whether wifi is connected. The ad, operation, keyguard-covered, download and install
 * reports use the longer call form with 1, DataUploadLevel.L9 and SamplingPlan.B on the
 * application context. The others use the short form.
 */
package com.dalrira.powermaster.clean;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.powermaster.ReaperAdManager;

import java.util.HashMap;
import java.util.List;

public class StatsReporter {

    public static void reportAdRequest(Context context, String adUnitId, int adShown) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            // The ad unit id itself is the map key, with adShown as its value.
            extras.put(adUnitId, adShown);
            // powerConnected is 1 when PowerMasterUtils.isActive() is true, else 0.
            extras.put("powerConnected", PowerMasterUtils.isActive() ? 1 : 0);
            QHStatAgent.a(context.getApplicationContext(), "AdvRequestNew", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportAdRequestWithMid(Context context, String adUnitId, int adShown,
                                              String adMid) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            // Same payload as reportAdRequest, plus the mid entry.
            extras.put(adUnitId, adShown);
            extras.put("mid", adMid);
            extras.put("powerConnected", PowerMasterUtils.isActive() ? 1 : 0);
            QHStatAgent.a(context.getApplicationContext(), "AdvRequestNew", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportAdRequestExtra(Context context, HashMap<String, Object> extras) {
        if (ReaperAdManager.isInitialized()) {
            // The caller's map is changed in place: it keeps the powerConnected entry after the
            // call, and any value already under that key is replaced.
            extras.put("powerConnected", PowerMasterUtils.isActive() ? 1 : 0);
            QHStatAgent.a(context.getApplicationContext(), "AdvRequestNew", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportAdShow(Context context, String adMid, String channel) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("AdSource", channel);
            extras.put("mid", adMid);
            // scene uses the opposite encoding of powerConnected: 0 when PowerMasterUtils.isActive() is
            // true, 1 otherwise.
            extras.put("scene", (PowerMasterUtils.isActive() ? 0 : 1));
            QHStatAgent.a(context.getApplicationContext(), "AdShowNew", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportAdClick(Context context, String adMid, String channel) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            // openWay is 1 when the keyguard is secured and 0 otherwise, read at the moment of the
            // click.
            extras.put("openWay", (PowerMasterUtils.isKeyguardSecured(context) ? 1 : 0));
            extras.put("AdSource", channel);
            extras.put("mid", adMid);
            extras.put("scene", (PowerMasterUtils.isActive() ? 0 : 1));
            QHStatAgent.a(context.getApplicationContext(), "AdClickNew", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportAdClickDetailed(Context context, String adMid, int clickWay,
                                             String channel, int percentage) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("openWay", (PowerMasterUtils.isKeyguardSecured(context) ? 1 : 0));
            extras.put("AdSource", channel);
            extras.put("mid", adMid);
            // clickWay and percentage pass through unchanged under the keys triggerWay and
            // percentage.
            extras.put("triggerWay", clickWay);
            extras.put("scene", (PowerMasterUtils.isActive() ? 0 : 1));
            extras.put("percentage", percentage);
            QHStatAgent.a(context.getApplicationContext(), "AdClickNew", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportLockScreenShow(Context context, int showStatus) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("showStatus", showStatus);
            // The theme comes from PowerMasterUtils.getMode() at report time, not from a
            // parameter.
            extras.put("theme", PowerMasterUtils.getMode());
            QHStatAgent.a(context.getApplicationContext(), "ChargeLockScreenShow", extras);
        }
    }

    public static void reportAppUpgrade(Context context, int way, int result, int reason) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("way", way);
            extras.put("result", result);
            // failReason is included only when result is 2; for any other result the reason
            // argument is ignored.
            if (result == 2)
                extras.put("failReason", reason);

            QHStatAgent.a(context.getApplicationContext(), "AppUpgrade", extras);
        }
    }

    /**
     * reportEvent, reportNamedEvent and reportTrackedEvent have identical bodies, each forwarding
     * only the event name.
     */
    public static void reportEvent(Context context, String event) {
        if (ReaperAdManager.isInitialized()) {
            QHStatAgent.b(context.getApplicationContext(), event);
        }
    }

    public static void reportGiftBoxShow(Context context, int boxType, String adSource) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("AdSource", adSource);
            extras.put("position", boxType);
            QHStatAgent.a(context.getApplicationContext(), "GiftBoxShow", extras);
        }
    }

    public static void reportGiftBoxClick(Context context, int boxType, String adSource) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("AdSource", adSource);
            extras.put("position", boxType);
            QHStatAgent.a(context.getApplicationContext(), "GiftBoxClick", extras);
        }
    }

    public static void reportNamedEvent(Context context, String event) {
        if (ReaperAdManager.isInitialized()) {
            QHStatAgent.b(context.getApplicationContext(), event);
        }
    }

    public static void reportOneKeySave(Context context, int extendTime, int closeCount, int consume) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("consumeState", consume);
            // Example: extendTime 0 and closeCount 0 send only consumeState, while extendTime 5
            // with closeCount 0 sends all three keys, including the zero.
            if (closeCount > 0 || extendTime > 0) {
                extras.put("extendTime", extendTime);
                extras.put("closeCount", closeCount);
            }

            QHStatAgent.a(context.getApplicationContext(), "OneKeySavePowerClick", extras);
        }
    }

    public static void reportKeyguardSwitch(Context context, int switchState) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("status", switchState);
            // This call and the consumption, skin and user-charge reports pass the given context
            // directly rather than its application context.
            QHStatAgent.a(context, "KeyguardSwitch", extras);
        }
    }

    public static void reportConsumption(Context context, String rangeTag, int hiThreshold) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            // rangeTag becomes the key and hiThreshold its value, so the payload has exactly one
            // entry.
            extras.put(rangeTag, hiThreshold);
            QHStatAgent.a(context, "PowerConsumptionStats", extras);
        }
    }

    public static void reportSkinSelect(Context context, int theme) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("theme", theme);
            QHStatAgent.a(context, "SkinSelect", extras);
        }
    }

    public static void reportSkinSelectManually(Context context, int theme) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("theme", theme);
            QHStatAgent.a(context, "SkinSelectManually", extras);
        }
    }

    public static void reportUserCharge(Context context) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            // networkState is 0 on a wifi connection and 1 otherwise.
            extras.put("networkState", (PowerMasterUtils.isWifiConnected(context) ? 0 : 1));
            QHStatAgent.a(context, "UserCharge", extras);

            // The second event is passed only while the keyguard is not locked; its state is 0
            // when the foreground package is a home app and 1 otherwise.
            if (!PowerMasterUtils.isKeyguardLocked2(context)) {
                int state = (isLauncherDefault(context) ? 0 : 1);
                HashMap<String, Object> map = new HashMap<>();
                map.put("state", state);
                QHStatAgent.a(context, "PlugInUnderUnlock", map);
            }
        }
    }

    /**
     * Lists every activity that answers the MAIN action with the HOME category and returns true if
     * any of their packages equals the top package name. A null top name matches none. The check
     * does not look at which home app is set as default.
     */
    private static boolean isLauncherDefault(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String topPackName = PowerMasterUtils.getTopPackageName(context);
        for (ResolveInfo info : resolveInfoList) {
            if (info.activityInfo.packageName.equals(topPackName))
                return true;
        }
        return false;
    }

    public static void reportOperationShow(Context context, int operation, int opnType) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            // The operation argument is stored under theme and opnType under operationId.
            extras.put("theme", operation);
            extras.put("operationId", opnType);
            QHStatAgent.a(context.getApplicationContext(), "OperationDataShow", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportOperationClick(Context context, int way, int operation, int opnType) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("openWay", way);
            extras.put("theme", operation);
            extras.put("operationId", opnType);
            QHStatAgent.a(context.getApplicationContext(), "OperationDataClick", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportKeyguardCovered(Context context, String pkgName, String cls) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, String> extras = new HashMap<>();
            extras.put("packageName", pkgName);
            extras.put("className", cls);
            QHStatAgent.a(context.getApplicationContext(), "KeyguardCovered", extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportUnlockSelect(Context context, int unlockWay) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("way", unlockWay);
            QHStatAgent.a(context.getApplicationContext(), "UnlockSelect", extras);
        }
    }

    public static void reportTrackedEvent(Context context, String event) {
        if (ReaperAdManager.isInitialized()) {
            QHStatAgent.b(context.getApplicationContext(), event);
        }
    }

    public static void reportDownloadFailure(Context context, String event, String extra) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, String> extras = new HashMap<>();
            // The event name is forwarded as given; only "DownloadFailed" stores extra as
            // failReason, and any other name stores it as apkName.
            if ("DownloadFailed".equals(event))
                extras.put("failReason", extra);
            else
                extras.put("apkName", extra);

            QHStatAgent.a(context.getApplicationContext(), event, extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportInstallFailure(Context context, String event, String extra) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, String> extras = new HashMap<>();
            // Same split as reportDownloadFailure, keyed on "InstallFailed" instead.
            if ("InstallFailed".equals(event))
                extras.put("failReason", extra);
            else
                extras.put("apkName", extra);

            QHStatAgent.a(context.getApplicationContext(), event, extras, 1,
                    QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.B);
        }
    }

    public static void reportNoInstallPermission(Context context) {
        if (ReaperAdManager.isInitialized()) {
            // Passes only the fixed name NoInstallPermission, with no extras.
            QHStatAgent.b(context.getApplicationContext(), "NoInstallPermission");
        }
    }

    public static void reportDownloadGrant(Context context, int opn) {
        if (ReaperAdManager.isInitialized()) {
            HashMap<String, Object> extras = new HashMap<>();
            // opn is passed through unchanged as result.
            extras.put("result", opn);
            QHStatAgent.a(context.getApplicationContext(), "DownloadGrant", extras);
        }
    }

}

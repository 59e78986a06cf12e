/*
 * Reacts to telephony call-state changes by dismissing or restoring the lock-screen UI around
 * phone calls. callState remembers whether a ring or call happened, so returning to idle acts only
 * after one of those. While ringing, it closes the keyguard when the feature is enabled; otherwise
 * it starts BusinessManagerService with a phone-coming action. Going off-hook always asks the
 * observer to close the keyguard.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.ObserverManager;
import com.dalrira.powermaster.services.BusinessManagerService;

public class CallStateListener extends PhoneStateListener {

    private Context context;
    /**
     * Starts as idle, so an IDLE report that arrives before any ring or call makes handlePhoneIdle
     * return without doing anything.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    public CallStateListener(Context applicationContext) {
        this.context = applicationContext;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (Constants.DBG) Log.i(Constants.TAG, "onCallStateChanged, state is " + state);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // 电话状态空闲
                handlePhoneIdle();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // 电话状态通话
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
                closeKeyguard();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // 来电响铃
                callState = TelephonyManager.CALL_STATE_RINGING;
                // The feature flag chooses between closing the keyguard observer and handing the
                // incoming call to the service.
                if(PowerMasterUtils.isFeatureEnabled(context)) {
                    closeKeyguard();
                } else {
                    startCallService();
                }
                break;
        }
    }
    /**
     * 电话状态空闲，如果之前处于响铃或通话中，满足条件时重新显示锁屏界面
     */
    private void handlePhoneIdle() {
        // Repeated IDLE reports return here, because only the first IDLE after RINGING or OFFHOOK
        // resets the state and may show the keyguard.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        callState = TelephonyManager.CALL_STATE_IDLE;
        // All three checks must pass. For example, after a call ends with the feature enabled but
        // the device unlocked, nothing is shown.
        if(PowerMasterUtils.isFeatureEnabled(context) && PowerMasterUtils.isActive()
                && PowerMasterUtils.isKeyguardLocked2(context)) {
            PowerMasterUtils.showKeyguardActivity(context, 2);
        }
    }

    private void closeKeyguard (){
        IntentActionObserver intentActionObserver = ObserverManager.getIntentActionObserver();
        // With no observer registered, closing is a no-op; the log and the callback run only when
        // one exists.
        if (intentActionObserver != null) {
            if (Constants.DBG) Log.i(Constants.TAG, "In call, finish.");
            intentActionObserver.onUserCloseKeyguard();
        }
    }

    private void startCallService() {
        // The explicit class routes the intent to BusinessManagerService, and the action string
        // tells the service why it was started.
        Intent intent = new Intent("com.dalrira.powermaster.PHONE_COMING");
        intent.setClass(context, BusinessManagerService.class);
        context.startService(intent);
    }
}

/*
 * Reacts to call-state changes for the charging lock screen. When a call rings or is answered and
 * the charge keyguard is on, it asks the registered intent-action observer to close the keyguard.
 * When the line returns to idle after a call, it reopens the keyguard if the phone is still
 * charging and locked. With the feature off, a ringing call instead starts BusinessManagerService.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.Utils;

public class InductionPhoneStateListener extends PhoneStateListener {

    private Context mContext;
    /**
     * Last call state seen; starting at IDLE makes an initial idle report do nothing.
     */
    private int mOldState = TelephonyManager.CALL_STATE_IDLE;

    public InductionPhoneStateListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);

        if (Constants.DBG) {
            Log.i(Constants.TAG, "onCallStateChanged, state is " + state);
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: // 挂断
                // Only a move into idle from ringing or off-hook counts as a hang-up; repeated
                // idle reports are ignored.
                if (mOldState != TelephonyManager.CALL_STATE_IDLE) {
                    mOldState = TelephonyManager.CALL_STATE_IDLE;
                    if (Utils.isChargeKeyguardEnabled(mContext)) {
                        if (Utils.isPhoneInCharging(mContext) && Utils.isScreenLocked(mContext)) {
                            Utils.startKeyguardActivity(mContext, 2);
                        }
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING: //响铃
                // The state is recorded before any action, so the later idle report is treated as
                // a hang-up.
                mOldState = TelephonyManager.CALL_STATE_RINGING;
                if (Utils.isChargeKeyguardEnabled(mContext)) {
                    finish();
                } else {
                    startService();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK: //通话中
                mOldState = TelephonyManager.CALL_STATE_OFFHOOK;
                if (Utils.isChargeKeyguardEnabled(mContext)) {
                    finish();
                }
                break;
        }
    }

    private void startService() {
        // Sends the PHONE_COMING action to BusinessManagerService; this happens only for a ringing
        // call while the keyguard feature is off.
        Intent coming = new Intent("com.dalrira.powermaster.PHONE_COMING");
        coming.setClass(mContext, BusinessManagerService.class);
        mContext.startService(coming);
    }

    private void finish() {
        // Does nothing when no observer is registered in RegisterCenter.
        IntentActionObserver observer = RegisterCenter.getIntentActionObserver();
        if (observer != null) {
            if (Constants.DBG) {
                Log.i(Constants.TAG, "In call, finish.");
            }
            observer.onUserCloseKeyguard();
        }
    }
}

/*
 * Forwards each broadcast it receives to BusinessManagerService by retargeting the same Intent at
 * that service, so its action and extras reach the service unchanged; a null intent is ignored.
 */
package com.dalrira.powermaster.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrira.powermaster.services.BusinessManagerService;

/**
 * A static broadcast receiver that forwards received broadcasts to BusinessManagerService.
 */
public class StaticReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        startBusinessService(context, intent);
    }

    private void startBusinessService(Context context, Intent intent) {
        intent.setClass(context, BusinessManagerService.class);
        context.startService(intent);
    }
}

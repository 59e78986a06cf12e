/*
 * Listens for charge time updates and passes each new remaining time, battery level and charge
 * type to NotificationMgr so the charge notification is refreshed.
 */
package com.dalrira.powermaster.utils;

import android.content.Context;

import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.widgets.NotificationMgr;

public class ChargeNotificationHelper implements ChargeTimeHelper.ChargeTimeLeftListener {

    private Context mContext;

    public ChargeNotificationHelper(Context context) {
        mContext = context;
    }

    /**
     * A change of charge type alone is ignored; the notification changes only when a new time
     * estimate arrives.
     */
    @Override
    public void onChargeTypeChanged(boolean isFast, long ns, int level) {

    }

    @Override
    public void onChargeTimeChanged(long leftTimeMs, int level, int chargeType) {
        NotificationMgr.showChargeNotification(mContext, leftTimeMs, level, chargeType);
    }
}

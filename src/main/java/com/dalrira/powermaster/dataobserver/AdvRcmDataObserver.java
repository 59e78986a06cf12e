/*
 * Callback contract for reporting whether a BackupData load succeeded or failed.
 */
package com.dalrira.powermaster.dataobserver;

import com.dalrira.powermaster.advsource.BackupData;

public interface AdvRcmDataObserver {
    void onAdDataLoaded(BackupData data);

    void onAdFailLoaded(BackupData data);
}

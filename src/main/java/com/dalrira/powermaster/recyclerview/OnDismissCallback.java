package com.dalrira.powermaster.recyclerview;

import com.dalrira.powermaster.advsource.BackupData;

/**
 * Callback for the dismiss of items.
 */
public interface OnDismissCallback {

    /**
     * Called when the user want to dismiss an item.
     *
     * @param position   Position of item.
     * @param backupData Backup data of item.
     * @param swipeRight Whether the item was swiped to the right.
     */
    void onDismiss(int position, final BackupData backupData, boolean swipeRight);
}

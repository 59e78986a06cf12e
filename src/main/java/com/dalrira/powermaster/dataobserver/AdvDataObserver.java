/*
 * Callback for ad loading: receives the loaded AdData or an int failure code.
 */
package com.dalrira.powermaster.dataobserver;

import com.dalrira.powermaster.ads.AdData;

public interface AdvDataObserver {
    public void onAdDataLoaded(AdData adData);
    public void onAdFailLoaded(int code);
}

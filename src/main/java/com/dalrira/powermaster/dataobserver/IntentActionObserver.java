/*
 * Callbacks for power connection, screen on/off, keyguard and user-present events.
 */
package com.dalrira.powermaster.dataobserver;

public interface IntentActionObserver {
    void onPowerConnect();
    void onPowerDisconnect();
    void onUserCloseKeyguard();
    void onScreenOn();
    void onScreenOff();
    void onUserPresent();
}

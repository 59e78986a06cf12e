/*
 * Callback with a single unlock notification, registered through ObserverManager.
 */
package com.dalrira.powermaster.dataobserver;

public interface UnlockObserver {
    void unlock();
}

/*
 * Keeps one process-wide charging flag and a list of listeners. Every call to setCharging or
 * resetCharging calls each registered listener synchronously on the caller's thread, even when the
 * value does not change, and does so while holding the list lock. The context passed to
 * getInstance is not kept.
 */
package com.dalrira.powermaster.chargetime;

import android.content.Context;

import java.util.ArrayList;

public class ChargeTimeHelper {
    /**
     * Volatile, so the double-checked locking in getInstance never exposes a half-built instance
     * to another thread.
     */
    private static volatile ChargeTimeHelper instance;

    final private ArrayList<ChargeTypeChangedListener> listeners;

    private ChargeTimeHelper(Context context) {
        listeners = new ArrayList<>();
    }

    /**
     * The first call builds the instance inside the class lock; later calls return it without
     * locking.
     */
    public static ChargeTimeHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ChargeTimeHelper.class) {
                if (instance == null) {
                    instance = new ChargeTimeHelper(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private boolean   charging  = false;
    public  boolean   getCharging()              { return charging; }
    public  void      resetCharging()            {
        charging = false;
        notifyListeners(charging);
    }
    public  void      setCharging(boolean isChg) {
        charging = isChg;
        notifyListeners(charging);
    }

    /**
     * A listener must not add or remove listeners from inside its callback. The lock is reentrant,
     * so such a change would alter the list mid-iteration and the for-each iterator would throw.
     */
    private void notifyListeners(boolean bCharging){
        synchronized (listeners) {
            for (ChargeTypeChangedListener l : listeners) {
                l.onChargeTypeChanged(bCharging);
            }
        }
    }

    public void init() {

    }
    public void addListener(ChargeTypeChangedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    public void removeListener(ChargeTypeChangedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    /**
     * Receives the flag value that was just set.
     */
    public interface ChargeTypeChangedListener {
        void onChargeTypeChanged(boolean isCharging);
    }
}

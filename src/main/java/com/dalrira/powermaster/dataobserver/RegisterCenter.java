/*
 * Holds at most one observer of each of three kinds in static fields, so separate components can
 * reach each other's callbacks without holding references. Each add call replaces any earlier
 * observer rather than appending, and each remove sets its slot to null. Getters may therefore
 * return null and callers must check, as InductionPhoneStateListener.finish does.
 */
package com.dalrira.powermaster.dataobserver;

public class RegisterCenter {

    private static AdvDataObserver mObserver;
    private static AdvRcmDataObserver mMoreDataObserver;
    private static IntentActionObserver mActionObserver;

    public static void addAdvDataObserver(AdvDataObserver observer) {
        mObserver = observer;
    }

    public static void removeAdvDataObserver() {
        mObserver = null;
    }

    public static AdvDataObserver getAdvDataObserver() {
        return mObserver;
    }

    public static void addAdvRcmDataObserver(AdvRcmDataObserver observer) {
        mMoreDataObserver = observer;
    }

    public static void removeAdvRcmDataObserver() {
        mMoreDataObserver = null;
    }

    public static AdvRcmDataObserver getAdvRcmDataObserver() {
        return mMoreDataObserver;
    }

    public static void addIntentActionObserver(IntentActionObserver observer) {
        mActionObserver = observer;
    }

    public static void removeIntentActionObserver() {
        mActionObserver = null;
    }

    public static IntentActionObserver getIntentActionObserver() {
        return mActionObserver;
    }
}

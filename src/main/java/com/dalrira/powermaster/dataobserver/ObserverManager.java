/*
 * Holds static registrations for ad, system-event and unlock observers, so the code raising an
 * event can fetch the current listener and call it. Each observer type has one slot, and a set
 * replaces the previous holder. Ad observers can also be kept in a separate list.
 */
package com.dalrira.powermaster.dataobserver;

import java.util.ArrayList;
import java.util.List;

public class ObserverManager {
    private static AdvDataObserver advDataObserver;
    private static IntentActionObserver intentActionObserver;
    private static UnlockObserver unlockObserver;

    public static void setAdvDataObserver(AdvDataObserver observer) {
        advDataObserver = observer;
    }

    /**
     * Clears only when the caller still owns the slot, so an old observer detaching late cannot
     * remove a newer one that has replaced it.
     */
    public static void clearAdvDataObserver(AdvDataObserver observer) {
        if (advDataObserver == observer) {
            advDataObserver = null;
        }
    }

    public static AdvDataObserver getAdvDataObserver() {
        return advDataObserver;
    }


    /**
     * Created on the first add and set back to null when emptied, so getAdvDataObserverList
     * returns null rather than an empty list when nobody is registered.
     */
    private static List<AdvDataObserver> advDataObserverList;

    public static void addAdvDataObserver(AdvDataObserver observer) {
        if (advDataObserverList == null) {
            advDataObserverList = new ArrayList<>();
        }
        // No duplicate check: adding the same observer twice stores it twice, and each remove
        // takes out one occurrence.
        advDataObserverList.add(observer);
    }

    public static void removeAdvDataObserver(AdvDataObserver observer) {
        if (advDataObserverList != null && advDataObserverList.size() > 0) {
            advDataObserverList.remove(observer);
            if (advDataObserverList.size() == 0) {
                advDataObserverList = null;
            }
        }
    }

    public static List<AdvDataObserver> getAdvDataObserverList() {
        return advDataObserverList;
    }
    public static void setIntentActionObserver(IntentActionObserver observer) {
        intentActionObserver = observer;
    }

    public static void clearIntentActionObserver(IntentActionObserver observer) {
        if (intentActionObserver == observer) {
            intentActionObserver = null;
        }
    }

    public static IntentActionObserver getIntentActionObserver() {
        return intentActionObserver;
    }


    public static void setUnlockObserver(UnlockObserver observer) {
        unlockObserver = observer;
    }

    public static void clearUnlockObserver(UnlockObserver observer) {
        if (unlockObserver == observer) {
            unlockObserver = null;
        }
    }

    public static UnlockObserver getUnlockObserver() {
        return unlockObserver;
    }
}

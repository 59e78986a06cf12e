/*
 * Detects garbage collections by keeping only a weak reference to a FinalizerHook: when a
 * collection clears it, the finalizer runs every registered callback, then arms a fresh hook and
 * records the time in lastRunTime.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@KeepSource
public class GcWatcher {

    private static WeakReference<FinalizerHook> sentinel
            = new WeakReference<FinalizerHook>(new FinalizerHook());
    private static long lastRunTime;

    private static final ArrayList<Runnable> callbacks = new ArrayList<>();

    private static Runnable[] callbackSnapshot = new Runnable[1];

    public static void reset() {
        callbacks.clear();
        sentinel = null;
    }

    public static void warmUp() {

    }

    private static final class FinalizerHook {
        @Override protected void finalize() throws Throwable {
            synchronized (callbacks) {
                // toArray reuses the snapshot array when it is big enough and nulls the slot after
                // the last callback, hence the null check below.
                callbackSnapshot = callbacks.toArray(callbackSnapshot);
            }
            for (Runnable onGc : callbackSnapshot) {
                if (onGc != null) onGc.run();
            }
            sentinel = new WeakReference<FinalizerHook>(new FinalizerHook());

            GcWatcher.lastRunTime = System.currentTimeMillis();

            super.finalize();
        }
    }

    private static void addCallback(Runnable onGc) {
        synchronized (callbacks) {
            callbacks.add(onGc);
        }
    }
}

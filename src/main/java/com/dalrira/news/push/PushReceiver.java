package com.dalrira.news.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives a config push and tells every registered listener, which then fetches the remote
 * config again.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final List<PushListener> listeners = new CopyOnWriteArrayList<>();

    public interface PushListener {
        void onPush();
    }

    public static void addListener(PushListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PushListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (PushListener listener : listeners) {
            listener.onPush();
        }
    }
}

package com.dalrira.powermaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Host fix for the start and the screen tests: Robolectric hands the sticky broadcast to a new
 * receiver inside registerReceiver, where Android posts it to the main thread; the home screen's
 * charge tab registers in onCreate and gets the battery state after its views exist. With this
 * shadow the sticky broadcast is posted, as Android does.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class AsyncStickyShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        final Intent sticky = super.registerReceiver(null, filter);
        if (receiver == null || sticky == null) {
            return receiver == null ? sticky : super.registerReceiver(receiver, filter);
        }
        Map<String, Intent> stickyIntents = ReflectionHelpers.getField(
                Shadow.<ShadowInstrumentation>extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
        Map<String, Intent> saved = new HashMap<>(stickyIntents);
        stickyIntents.clear();
        super.registerReceiver(receiver, filter);
        stickyIntents.putAll(saved);
        final Context context = ReflectionHelpers.getField(this, "realContextImpl");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.onReceive(context, sticky);
            }
        });
        return sticky;
    }
}

/*
 * Ends the app's process once it has gone unused. Intents with an enter, leave or destroy action
 * reach onStartCommand. Leave schedules run on the handler two minutes out, enter cancels that
 * pending run, and destroy cancels it and runs it at once. run stops the service and kills the
 * current process.
 */
package com.dalrira.news.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dalrira.news.utils.Logger;

public class NewsBrowserService extends Service implements Runnable {

    private Handler handler = new Handler();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.dalrira.news.service.NewsBrowserService.ACTION_DESTROY":
                    handleDestroy();
                    break;
                case "com.dalrira.news.service.NewsBrowserService.ACTION_ENTER":
                    handleEnter();
                    break;
                case "com.dalrira.news.service.NewsBrowserService.ACTION_LEAVE":
                    handleLeave();
                    break;
            }
            super.onStartCommand(intent, flags, startId);
        }
        // START_NOT_STICKY means that after the process is killed the system does not recreate the
        // service on its own.
        return START_NOT_STICKY;
    }

    private void handleDestroy() {
        log("destroy");
        handler.removeCallbacks(this);
        run();
    }

    private void handleEnter() {
        log("enter");
        // Cancelling the pending run means a re-entry within the two-minute window keeps the
        // process alive. Several leaves in a row each add their own post, and one enter removes
        // them all.
        handler.removeCallbacks(this);
    }

    private void handleLeave() {
        log("leave");
        // kill the process if not re-entered within two minutes
        handler.postDelayed(this, 2 * 60 * 1000L);
    }

    @Override
    public void run() {
        log("killProcess now");
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void log(String msg, Object... args) {
        Logger.debug("NewsBrowserService", msg, args);
    }

}

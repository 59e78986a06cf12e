/*
 * Runs up to three NTP queries off the main thread, each with a 10-second timeout, and hands the
 * resulting Unix time to a TimeCallback on the main thread. onPreExecute creates the NtpClient
 * that doInBackground uses, so the task must be started through execute.
 */
package com.dalrira.news.time.ntp;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

public class NtpSyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String tag = NtpSyncTask.class.getSimpleName();

    private TimeCallback callback;

    private NtpClient ntpClient;

    public NtpSyncTask(TimeCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Each later server is tried only if the previous one failed.
        boolean z = ntpClient.requestTime("pool.ntp.org", 10 * 1000);
        if (!z) {
            Log.w(tag, "NTP Server of pool.ntp.org failed");
            z = ntpClient.requestTime("cn.pool.ntp.org", 10 * 1000);
        }

        if (!z) {
            Log.w(tag, "NTP Server of cn.pool.ntp.org failed");
            z = ntpClient.requestTime("202.120.2.101", 10 * 1000);
        }
        return z;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        if (ok) {
            long ntpTime = ntpClient.getNtpTime();
            long timeAskedForReply = SystemClock.elapsedRealtime();
            long timeGiveReply = ntpClient.getElapsedAtSync();
            // Adds the time passed since the reply arrived. For example, ntpTime 1,000,000 with
            // sync tick 5,000 and current tick 5,300 gives 1,000,300.
            long unixTime = ntpTime + timeAskedForReply - timeGiveReply;
            callback.onTimeSynced(unixTime);
        } else {
            Log.w(tag, "Failed to request NTP time");
            // 0 signals failure under the TimeCallback contract.
            callback.onTimeSynced(0);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ntpClient = new NtpClient();
    }
}

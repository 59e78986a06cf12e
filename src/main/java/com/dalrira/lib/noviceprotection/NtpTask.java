/*
 * Fetches network time off the main thread and hands it to a TimeCallback. onPreExecute creates
 * the NtpClient before doInBackground uses it. doInBackground tries three servers in turn, with a
 * 10-second timeout each. onPostExecute turns the client's result into a current time.
 */
package com.dalrira.lib.noviceprotection;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.dalrira.news.time.ntp.TimeCallback;

public class NtpTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = NtpTask.class.getSimpleName();
    private NtpClient ntpClient;
    private TimeCallback callback;

    public NtpTask(TimeCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean firstResult = this.ntpClient.syncWithServer("pool.ntp.org", 10000);
        boolean secondResult = firstResult;
        if(!firstResult) {
            Log.w(TAG, "NTP Server of pool.ntp.org failed");
            secondResult = this.ntpClient.syncWithServer("cn.pool.ntp.org", 10000);
        }

        firstResult = secondResult;
        if(!secondResult) {
            Log.w(TAG, "NTP Server of cn.pool.ntp.org failed");
            firstResult = this.ntpClient.syncWithServer("202.120.2.101", 10000);
        }

        return Boolean.valueOf(firstResult);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(success.booleanValue()) {
            // Adds the ticks elapsed since the reply to the server time recorded at that moment,
            // which gives the server's time now; a failure reports 0 instead, which callers must
            // treat as no time.
            long now = SystemClock.elapsedRealtime() + this.ntpClient.getOffset() - this.ntpClient.getSyncTime();
            this.callback.onTimeSynced(now);
        } else {
            Log.w(TAG, "Failed to request NTP time");
            this.callback.onTimeSynced(0L);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.ntpClient = new NtpClient();
    }
}

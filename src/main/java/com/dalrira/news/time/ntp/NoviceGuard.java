/*
 * Tracks whether the app has left a 72-hour starting window and keeps the result in the private
 * "novice_config" preferences. checkGrownUp first trusts a stored marker. When another package's
 * version code is at least 129, a secure-settings flag decides instead. Otherwise it starts an NTP
 * sync whose callback records the first network time seen, AES-encrypted with a key derived from
 * the package name, and writes the marker once windowMillis has passed since that time.
 */
package com.dalrira.news.time.ntp;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalrira.news.utils.AppUtils;

/**
 * 用来管理是不是新手保护期 (72hours)
 */
public class NoviceGuard {

    /**
     * 3 × 24 × 3600 × 1000 = 259,200,000 ms. The int product 259,200 is widened to long by the
     * trailing l before the final multiply.
     */
    private static long windowMillis = 3 * 24 * 3600 * 1000l;

    private static String encryptTimestamp(String key, long lastTime) {
        String strTime = String.valueOf(lastTime);
        return CryptoUtils.aesCrypt(strTime, key, 1);
    }

    public static void setGraceMillis(long x) {
        // Negative values clamp to 0. With 0, the first successful sync marks the app grown up at
        // once, because the recorded first use equals the network time.
        if (x < 0) x = 0;
        windowMillis = x;
    }

    /**
     * @return true: 已度过新手保护期; false: 后续可通过联网时间判断是否在有效期内。
     */
    public static boolean checkGrownUp(Context ctxt) {
        if (ctxt == null) return false;
        // The application context is what the async callback later captures, rather than the
        // caller's context.
        ctxt = ctxt.getApplicationContext();
        boolean z = hasGrownUp(ctxt);
        if (z) return true;
        // When the version check passes, only the secure setting decides and no NTP sync runs. A
        // false return here means the app is still in the window.
        z = isLogSystemNewEnough(ctxt);
        if (z) {
            z = false;
            int mark = 0;
            try {
                mark = Settings.Secure.getInt(ctxt.getContentResolver(), "at_closed", 0);
                if (mark != 0) {
                    markGrownUp(ctxt);
                    z = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Returns false now. A true result can only show on a later call, after the async
            // callback has written the marker.
            scheduleNtpSync(ctxt);
        }
        return z;
    }

    // 先读出硬盘上次记录的时刻，如果没有则用传入的当前时刻写入硬盘。
    private static long resolveLastTime(Context ctxt, long nowMillis) {
        SharedPreferences sp = ctxt.getSharedPreferences("novice_config", Context.MODE_PRIVATE);
        String s = sp.getString("lastTime", null);
        String pkgn = ctxt.getPackageName();
        // Three MD5 rounds of the package name give a 32-character key, which differs from the
        // four-round value used as the marker.
        String key = CryptoUtils.hashRepeatedly(pkgn, 2);
        if (TextUtils.isEmpty(s)) {
            SharedPreferences.Editor editor = sp.edit();
            s = encryptTimestamp(key, nowMillis);
            // If encryption failed, nothing is stored and 0 is returned. The caller's check 0 +
            // windowMillis <= now then treats the window as elapsed.
            if (TextUtils.isEmpty(s)) {
                nowMillis = 0;
            } else {
                editor.putString("lastTime", s);
                editor.apply();
            }
        } else {
            // The one-pass loop lets break skip parsing once an undecryptable value has been
            // replaced.
            do { // goto trampoline
                s = CryptoUtils.aesCrypt(s, key, 2);
                if (TextUtils.isEmpty(s)) {
                    SharedPreferences.Editor editor = sp.edit();
                    s = encryptTimestamp(key, nowMillis);
                    if (TextUtils.isEmpty(s)) {
                        nowMillis = 0;
                    } else {
                        editor.putString("lastTime", s);
                        editor.apply();
                    }
                    break;
                }
                long tm0 = 0;
                try {
                    // A parse failure leaves tm0 at 0, which the cutoff below treats like a
                    // missing record.
                    tm0 = Long.valueOf(s);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                // Stored times below this cutoff are discarded and the current network time is
                // written instead, which restarts the window.
                if (tm0 < 1499136225000l) {
                    SharedPreferences.Editor editor = sp.edit();
                    s = encryptTimestamp(key, nowMillis);
                    if (TextUtils.isEmpty(s)) {
                        nowMillis = 0;
                    } else {
                        editor.putString("lastTime", s);
                        editor.apply();
                    }
                } else {
                    nowMillis = tm0;
                }
            } while (false);
        }
        return nowMillis;
    }

    private static void scheduleNtpSync(Context context) {
        // Rechecked here because the marker may have been written since. The sync runs only when
        // neither the marker nor the version check passes.
        if (!hasGrownUp(context) && !isLogSystemNewEnough(context)) {
            new NtpSyncTask(new TimeCallback() {
                @Override
                public void onTimeSynced(long unixTime) {
                    // Failed syncs report 0, so this cutoff also drops them before anything is
                    // stored.
                    if (unixTime < 1499136225000l) return;

                    long firstUse = resolveLastTime(context, unixTime);
                    // With the default window, a first use recorded at T means that a sync at T +
                    // 259,200,000 or later writes the marker.
                    if (firstUse + windowMillis <= unixTime) {
                        markGrownUp(context);
                    }
                }
            }).execute();
        }
    }

    private static void markGrownUp(Context ctxt) {
        SharedPreferences.Editor editor = ctxt.getSharedPreferences("novice_config", Context.MODE_PRIVATE).edit();
        String s = CryptoUtils.hashRepeatedly(ctxt.getPackageName(), 3);
        editor.putString("hasGrownUp", s);
        editor.apply();
    }

    private static boolean hasGrownUp(Context ctxt) {
        SharedPreferences sp = ctxt.getSharedPreferences("novice_config", Context.MODE_PRIVATE);
        String old = sp.getString("hasGrownUp", null);
        if (!TextUtils.isEmpty(old)) {
            String cmp = CryptoUtils.hashRepeatedly(ctxt.getPackageName(), 3);
            // The marker is the package name hashed four times. A stored value from another
            // package name, or one altered in storage, won't match and counts as not grown up.
            return TextUtils.equals(cmp, old);
        }
        return false;
    }

    private static boolean isLogSystemNewEnough(Context context) {
        return (AppUtils.getVersionCode(context, "com.dalrira.logsystem") >= 129);
    }

}

/*
 * Decides whether an install has left its protection period, and caches a positive answer as a
 * package-bound hash under novice_config. checkProtection checks that flag first. It then uses
 * either a secure setting, when the log-system package is new enough, or an asynchronous NTP
 * check. The NTP path records the first launch as an AES-encrypted time and sets the flag once
 * network time passes that launch plus protectionDuration, so a call can return false while the
 * flag is being set for later calls.
 */
package com.dalrira.lib.noviceprotection;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalrira.news.time.ntp.TimeCallback;
import com.dalrira.news.utils.AppUtils;

public class NoviceProtection {
    // Three days in milliseconds
    private static long protectionDuration = 259200000L;

    private static String encryptTime(String key, long time) {
        return SecureUtils.aesCrypt(String.valueOf(time), key, 1);
    }

    /**
     * Negative durations are clamped to 0, which makes the first successful NTP check both record
     * the launch and set the flag, since now + 0 <= now.
     */
    public static void setProtectionDuration(long duration) {
        long value = duration;
        if(duration < 0L) {
            value = 0L;
        }

        protectionDuration = value;
    }

    /**
     * Returns true only when the flag is already set or at_closed is non-zero. The NTP branch
     * never changes this call's result and only affects later calls. The application context is
     * what the NTP callback captures.
     */
    public static boolean checkProtection(Context context) {
        boolean result = false;
        if(context != null) {
            context = context.getApplicationContext();
            if(hasGrownUp(context)) {
                result = true;
            } else if(isLogSystemAvailable(context)) {
                try {
                    if(Settings.Secure.getInt(context.getContentResolver(), "at_closed", 0) != 0) {
                        markGrownUp(context);
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                scheduleNtpCheck(context);
            }
        }

        return result;
    }

    /**
     * Returns the stored first-launch time. It stores now and returns it instead when the entry is
     * missing, fails to decrypt or is below the cutoff; an unparsable value becomes 0 and takes
     * that rewrite path. It returns 0 only when encrypting now fails. The key is the 32-character
     * hex hash of the package name.
     */
    private static long getFirstLaunchTime(Context context, long now) {
        SharedPreferences prefs = context.getSharedPreferences("novice_config", 0);
        String value = prefs.getString("lastTime", (String)null);
        String key = SecureUtils.md5Repeated(context.getPackageName(), 2);
        long result;
        if(TextUtils.isEmpty(value)) {
            SharedPreferences.Editor editor = prefs.edit();
            value = encryptTime(key, now);
            result = now;
            if(TextUtils.isEmpty(value)) {
                result = 0L;
            } else {
                editor.putString("lastTime", value);
                editor.apply();
                result = now;
            }
        } else {
            value = SecureUtils.aesCrypt(value, key, 2);
            if(TextUtils.isEmpty(value)) {
                SharedPreferences.Editor editor = prefs.edit();
                String encrypted = encryptTime(key, now);
                result = now;
                if(TextUtils.isEmpty(encrypted)) {
                    result = 0L;
                } else {
                    editor.putString("lastTime", encrypted);
                    editor.apply();
                    result = now;
                }
            } else {
                long storedTime;
                try {
                    storedTime = Long.valueOf(value).longValue();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    storedTime = 0L;
                }

                // Stored times before this point are treated as invalid and replaced
                if(storedTime < 1499136225000L) {
                    SharedPreferences.Editor editor = prefs.edit();
                    String encrypted = encryptTime(key, now);
                    result = now;
                    if(TextUtils.isEmpty(encrypted)) {
                        result = 0L;
                    } else {
                        editor.putString("lastTime", encrypted);
                        editor.apply();
                        result = now;
                    }
                } else {
                    result = storedTime;
                }
            }
        }

        return result;
    }

    private static void scheduleNtpCheck(final Context context) {
        if(!hasGrownUp(context) && !isLogSystemAvailable(context)) {
            (new NtpTask(new TimeCallback() {
                @Override
                public void onTimeSynced(long time) {
                    // On sync failure the callback gets 0, which fails the cutoff test and
                    // short-circuits before getFirstLaunchTime, so a failed sync never records a
                    // launch time. Example: with first launch T and the default duration, the flag
                    // is set once time reaches T + 259200000.
                    if(time >= 1499136225000L && getFirstLaunchTime(context, time) + protectionDuration <= time) {
                        markGrownUp(context);
                    }

                }
            })).execute(new Void[0]);
        }

    }

    private static void markGrownUp(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("novice_config", 0).edit();
        // The flag value is a hash of the package name, so hasGrownUp accepts it only for the same
        // package.
        editor.putString("hasGrownUp", SecureUtils.md5Repeated(context.getPackageName(), 3));
        editor.apply();
    }

    private static boolean hasGrownUp(Context context) {
        String stored = context.getSharedPreferences("novice_config", 0).getString("hasGrownUp", (String)null);
        boolean result;
        if(!TextUtils.isEmpty(stored)) {
            result = TextUtils.equals(SecureUtils.md5Repeated(context.getPackageName(), 3), stored);
        } else {
            result = false;
        }

        return result;
    }

    private static boolean isLogSystemAvailable(Context context) {
        return AppUtils.getVersionCode(context, "com.dalrira.logsystem") >= 129;
    }
}

/*
 * Reads the active network from ConnectivityManager to report whether it is available and which
 * type it is.
 */
package com.norrinix.activities.details.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        // Stays false when the service is missing, there is no active network, or it is not
        // available.
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            result = (networkInfo != null) && networkInfo.isAvailable();
        }
        return result;
    }

    public static int getNetworkType(Context context) {
        // -1 covers the same three cases; otherwise the value is the ConnectivityManager type
        // constant from getType.
        int type = -1;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                type = networkInfo.getType();
            }
        }
        return type;
    }

}

/*
 * Stores and reads a server address and a request timestamp in the private preferences file
 * qdas_setting, always opened through the application context.
 */
package com.dalrira.powermaster.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class QdasSettings {
    private static final String SERVER_ADDRESS = "server_address";
    private static final String LAST_REQUEST_TIME = "last_request_time";
    private static final String QDAS_SETTING = "qdas_setting";

    /**
     * Both values go into one editor and are written together by apply(), which returns before the
     * disk write finishes.
     */
    public static void setServerAddressAndRequestTime(Context context, String serverAddress, long requestTime){
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(QDAS_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SERVER_ADDRESS, serverAddress);
        editor.putLong(LAST_REQUEST_TIME, requestTime);
        editor.apply();
    }

    public static String getServerAddress(Context context){
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(QDAS_SETTING, Context.MODE_PRIVATE);
        // Falls back to an empty string when no address was ever saved.
        return preferences.getString(SERVER_ADDRESS, "");
    }

    public static long getLastRequestTime(Context context){
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(QDAS_SETTING, Context.MODE_PRIVATE);
        // Returns 0 when no time was ever saved.
        return preferences.getLong(LAST_REQUEST_TIME, 0);
    }

}

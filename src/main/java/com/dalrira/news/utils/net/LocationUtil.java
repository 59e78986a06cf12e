package com.dalrira.news.utils.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last known location of any enabled provider, 0 when there is none or no permission.
 */
public class LocationUtil {

    /**
     * {fix time in ms, latitude, longitude}.
     */
    public static double[] getLocation(Context context) {
        double[] location = new double[3];
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    location[0] = last.getTime();
                    location[1] = last.getLatitude();
                    location[2] = last.getLongitude();
                    break;
                }
            }
        } catch (Exception e) {
            // no location permission or service
        }
        return location;
    }

    public static double getLatitude(Context context) {
        return getLocation(context)[1];
    }

    public static double getLongitude(Context context) {
        return getLocation(context)[2];
    }
}

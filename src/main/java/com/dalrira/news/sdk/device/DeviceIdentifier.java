package com.dalrira.news.sdk.device;

import android.content.Context;

import com.dalrira.news.utils.DeviceUtils;

/**
 * The ids the report SDK sends: the device's and the host's channel.
 */
public class DeviceIdentifier {

    public enum DeviceIdType {
        AndroidID
    }

    private static String channel;

    public static void setChannel(String channel) {
        DeviceIdentifier.channel = channel;
    }

    public static String getChannel() {
        return channel;
    }

    /** "" when the device has none. */
    public static String getDeviceId(Context context, DeviceIdType type) {
        String id = DeviceUtils.getAndroidId(context);
        return id == null ? "" : id;
    }
}

/*
 * Provides a user id that is cached in memory and persisted in preferences. On first use it is
 * derived as a name-based UUID from the device id. getHashedUid caches CodecUtils.md5 of that id.
 * Both methods synchronize on the class, so within a process each value is computed at most once.
 */
package com.dalrira.news.uid;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;

import java.util.UUID;

public class UidKeeper {
    private static String cachedUid;
    private static String cachedHashedUid;

    public static synchronized String getUid(@NonNull Context context) {
        String uid;
        if (cachedUid != null) {
            Logger.debug("UidKeeper", "get currt uid= %s", cachedUid);
            uid = cachedUid;
        } else {
            SharedPreferences preferences = context.getSharedPreferences("com.dalrira.news.prefer.UID", Context.MODE_PRIVATE);
            cachedUid = preferences.getString("uid", null);
            if (cachedUid == null) {
                // nameUUIDFromBytes is deterministic, so the same device id string yields the same
                // uid again if the stored value is lost.
                cachedUid = UUID.nameUUIDFromBytes(DeviceUtils.getUniqueId(context).getBytes()).toString();
                preferences.edit().putString("uid", cachedUid).apply();
            }
            Logger.debug("UidKeeper", "get currt uid= %s", cachedUid);
            uid = cachedUid;
        }
        return uid;
    }

    public static synchronized String getHashedUid(@NonNull Context context) {
        if (cachedHashedUid == null) {
            cachedHashedUid = CodecUtils.md5(getUid(context));
        }
        return cachedHashedUid;
    }
}

/*
 * Saves and loads two string sets, a white list and a black list, in the private preferences file
 * list_setting. Each list has its own key, so either can be replaced without touching the other.
 */
package com.dalrira.powermaster.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public final class CleanListPreferences {
    private static final String LIST_SETTING = "list_setting";
    private static final String CLEAN_WHITE_LIST = "clean_white_list";
    private static final String CLEAN_BLACK_LIST = "clean_black_list";

    private CleanListPreferences() {
    }

    public static void setWhiteList(Context context, Set<String> whiteSet) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(LIST_SETTING, Context.MODE_PRIVATE);
        // apply writes asynchronously. The given set replaces any previous one under this key;
        // nothing is merged.
        sp.edit().putStringSet(CLEAN_WHITE_LIST, whiteSet).apply();
    }

    public static Set<String> getWhiteList(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(LIST_SETTING, Context.MODE_PRIVATE);
        Set<String> whiteSet = null;
        // Returns null when nothing has been saved, because the default passed in is null; callers
        // must handle that.
        return sp.getStringSet(CLEAN_WHITE_LIST, whiteSet);
    }

    public static void setBlackList(Context context, Set<String> blackSet) {
        final SharedPreferences sp = context.getApplicationContext().getSharedPreferences(LIST_SETTING, Context.MODE_PRIVATE);
        sp.edit().putStringSet(CLEAN_BLACK_LIST, blackSet).apply();
    }

    public static Set<String> getBlackList(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(LIST_SETTING, Context.MODE_PRIVATE);
        Set<String> blackSet = null;
        // Like getWhiteList, this returns null until setBlackList has stored a set.
        return sp.getStringSet(CLEAN_BLACK_LIST, blackSet);
    }

}

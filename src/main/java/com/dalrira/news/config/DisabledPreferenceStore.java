/*
 * A PreferenceStore on the config_current_ preference files whose clearAll does nothing and
 * returns false, so a reset leaves its memory and files as they are.
 */
package com.dalrira.news.config;

import android.content.Context;

/**
 * 当前配置存储.
 */
public class DisabledPreferenceStore extends PreferenceStore {

    DisabledPreferenceStore(Context context) {
        super(context, "com.dalrira.news.prefer.config_current_");
    }

    @Override
    boolean clearAll() {
        return false;
    }
}

/*
 * PreferenceStore bound to one fixed name prefix, constructible only within this package.
 */
package com.dalrira.news.config;

import android.content.Context;

public class UserConfig extends PreferenceStore {
    UserConfig(Context context) {
        super(context, "com.dalrira.news.prefer.config_user_");
    }
}

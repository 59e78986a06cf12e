/*
 * Receiver for sync results; ConfigManager calls onResult on the main thread.
 */
package com.dalrira.news.configcenter;

import android.os.Bundle;

public abstract class ConfigCallback {

    public abstract void onResult(Bundle data);
}

/*
 * Stand-in (not part of the product) for the ad SDK's entry point, which no registry serves: it holds the one
 * ReaperApi of the process. See ReaperApi for what the stand-in answers.
 */
package com.norrinix.loader;

import android.app.Application;

public class ReaperInit {
    private static ReaperApi reaperApi;

    public static synchronized ReaperApi init(Application app) {
        if (reaperApi == null) {
            reaperApi = new ReaperApi();
        }
        return reaperApi;
    }

    /** Null until init has run. */
    public static ReaperApi getReaperApi() {
        return reaperApi;
    }
}

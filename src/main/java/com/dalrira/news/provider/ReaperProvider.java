package com.dalrira.news.provider;

import com.norrinix.loader.ReaperApi;
import com.norrinix.loader.ReaperInit;

/**
 * Hands out the ad SDK's ReaperApi, which ReaperInit keeps once the host has initialised it.
 */
public class ReaperProvider {
    private static final ReaperProvider INSTANCE = new ReaperProvider();

    public static ReaperProvider getInstance() {
        return INSTANCE;
    }

    public ReaperApi getReaperApi() {
        return ReaperInit.getReaperApi();
    }
}

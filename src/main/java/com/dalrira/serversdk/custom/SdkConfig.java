package com.dalrira.serversdk.custom;

public final class SdkConfig {
    /** Whether RestClient logs its requests and replies unless setDebugLog says otherwise. */
    public static final boolean DEBUG_LOG = false;
}

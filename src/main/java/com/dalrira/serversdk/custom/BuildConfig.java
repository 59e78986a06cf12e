package com.dalrira.serversdk.custom;

/**
 * CA certificates (PEM text) that RestClient trusts when no keystore is given, with their names;
 * none are bundled, so the platform's trust applies.
 */
public final class BuildConfig {
    public static final String[] CA_CERTS = {};
    public static final String[] CA_NAMES = {};
}

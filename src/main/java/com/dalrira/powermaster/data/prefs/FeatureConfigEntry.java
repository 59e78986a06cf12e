package com.dalrira.powermaster.data.prefs;

/**
 * One feature/value row of the remote and upgrade apis (Gson).
 */
public class FeatureConfigEntry {
    private String feature;
    private String value;

    public String getFeature() {
        return feature;
    }

    public String getValue() {
        return value;
    }
}

package com.dalrira.powermaster.data.prefs;

/**
 * One package row of the clean white list and competition black list apis (Gson).
 */
public class PackageConfigEntry {
    private String package_name;

    public String getPackage_name() {
        return package_name;
    }
}

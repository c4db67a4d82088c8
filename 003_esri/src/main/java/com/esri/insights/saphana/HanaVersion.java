package com.esri.insights.saphana;

/**
 * The major, minor and patch parts of a HANA database version.
 */
public class HanaVersion {

    private final int major;
    private final int minor;
    private final int patch;

    public HanaVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}

/*
 * Lists known Oracle major releases, each keyed by its major version number.
 */
package com.esri.insights.oracle.db;

public enum DBRelease {
    ORACLE_RELEASE_11(11),
    ORACLE_RELEASE_12(12),
    ORACLE_RELEASE_18(18);

    final int releaseMajor;

    DBRelease(int release) {
        this.releaseMajor = release;
    }

    /**
     * Scans the constants in order and returns null, not an exception, for unlisted numbers such
     * as 19.
     */
    public static DBRelease getRelease(int releaseNumber) {
        for (DBRelease release : DBRelease.values()) {
            if (release.releaseMajor == releaseNumber) {
                return release;
            }
        }
        return null;
    }
}

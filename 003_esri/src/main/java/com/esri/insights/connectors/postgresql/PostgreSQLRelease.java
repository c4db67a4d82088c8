/*
 * Checks whether a PostgreSQL server version number, plus an optional PostGIS version string,
 * meets a fixed server minimum and a per-major-version PostGIS minimum.
 */
package com.esri.insights.connectors.postgresql;

import java.util.HashMap;
import java.util.Map;

public class PostgreSQLRelease {
    /**
     * Keys are major versions in the form isSupported computes; a major version with no entry
     * imposes no PostGIS minimum.
     */
    private static final Map<Integer, String> minimumPostGISMap = new HashMap<>();
    /**
     * Versions below this fail even when PostGIS is absent.
     */
    private static final int MINIMUM_VERSION = 90512;

    static {
        minimumPostGISMap.put(90500, "2.2");
        minimumPostGISMap.put(90600, "2.3");
        minimumPostGISMap.put(100000, "2.4");
        minimumPostGISMap.put(110000, "2.5");
    }

    private final int version;
    private final String postgisVersion;

    PostgreSQLRelease(int version, String postgisVersion) {
        this.version = version;
        this.postgisVersion = postgisVersion;
    }

    boolean isSupported() {
        if (version < MINIMUM_VERSION) {
            return false;
        }

        if (postgisVersion != null) {
            // The lookup is by major version, so a patch-level version such as 90512
            // uses the entry for 90500.
            final int majorVersion = version >= 100000 ? version / 10000 * 10000 : version / 100 * 100;
            final String minimumPostGISRequired = minimumPostGISMap.get(majorVersion);
            return minimumPostGISRequired == null ||
                    Double.compare(Double.parseDouble(postgisVersion), Double.parseDouble(minimumPostGISRequired)) >= 0;
        }
        // Without a PostGIS version, only the server minimum applies.
        return true;
    }
}

package com.esri.insights.connectors.postgresql;

import java.util.HashMap;
import java.util.Map;

public class PostgreSQLRelease {
    private static final Map<Integer, String> minimumPostGISMap = new HashMap<>();
    /**
     * Any version below this is unsupported, whatever the PostGIS version.
     */
    private static final int MINIMUM_VERSION = 90512;

    static {
        minimumPostGISMap.put(90500, "2.2");
        minimumPostGISMap.put(90600, "2.3");
        minimumPostGISMap.put(10000, "2.4");
        minimumPostGISMap.put(11000, "2.5");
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

        // A null PostGIS version skips the PostGIS check entirely.
        if (postgisVersion != null) {
            // The lookup is by exact version, so a version that is not a key, such as 90512,
            // accepts any PostGIS version.
            final String minimumPostGISRequired = minimumPostGISMap.get(version);
            return minimumPostGISRequired == null ||
                    Double.compare(Double.parseDouble(postgisVersion), Double.parseDouble(minimumPostGISRequired)) >= 0;
        }
        return true;
    }
}

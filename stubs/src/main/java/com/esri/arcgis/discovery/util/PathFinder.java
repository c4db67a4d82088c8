// Stand-in for the application-server host's PathFinder, written for this project: the host's
// folders on this machine. The home folder is the system property "server.home", else the
// environment variable SERVER_HOME, else the working directory; the others lie below it.
package com.esri.arcgis.discovery.util;

import java.nio.file.Paths;

public final class PathFinder {

    private PathFinder() {
    }

    public static String getArcGISHomeDir() {
        String home = System.getProperty("server.home", System.getenv("SERVER_HOME"));
        return home != null ? home : System.getProperty("user.dir");
    }

    public static String getEtcDir(boolean create) {
        return dir(create, "framework", "etc");
    }

    public static String getRuntimeDir(boolean create) {
        return dir(create, "framework", "runtime");
    }

    public static String getDefaultLogHomeDir() {
        return dir(false, "logs");
    }

    public static String getDefaultStatsDir() {
        return dir(false, "stats");
    }

    // With create set, the folder is made when missing.
    private static String dir(boolean create, String... parts) {
        java.io.File dir = Paths.get(getArcGISHomeDir(), parts).toFile();
        if (create) {
            dir.mkdirs();
        }
        return dir.getPath();
    }
}

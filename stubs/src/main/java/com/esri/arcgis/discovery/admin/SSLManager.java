// Stand-in for the application-server host's SSLManager, written for this project: on this
// machine the trusted certificates are the system's.
package com.esri.arcgis.discovery.admin;

public final class SSLManager {

    public static final String localLinuxCertDirPath = "/etc/ssl/certs";

    private SSLManager() {
    }
}

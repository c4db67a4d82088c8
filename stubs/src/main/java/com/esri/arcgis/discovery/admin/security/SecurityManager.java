// Stand-in for the application-server host's SecurityManager, written for this project.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

public class SecurityManager {

    private final Path securityDir;

    public SecurityManager(Path securityDir) {
        this.securityDir = securityDir;
    }

    /**
     * Read anew on each call; a site without a security config has the defaults.
     */
    public SecurityConfig getSecurityConfig() throws AdminException {
        Path file = securityDir.resolve("security-config.json");
        return new SecurityConfig(Files.exists(file) ? ConfigStore.readJSON(file) : new JSONObject());
    }
}

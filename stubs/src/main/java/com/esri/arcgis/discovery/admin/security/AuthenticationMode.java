// Stand-in for the application-server host's AuthenticationMode, written for this project.
package com.esri.arcgis.discovery.admin.security;

public enum AuthenticationMode {
    SERVER_TOKEN, PORTAL_TOKEN, WEB_TIER_AUTHORIZATION
}

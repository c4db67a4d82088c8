// Stand-in for the application-server host's log Level, written for this project.
package com.esri.arcgis.discovery.logging;

public enum Level {
    OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG
}

// Stand-in for the application-server host's service State, written for this project.
package com.esri.arcgis.discovery.admin;

public enum State {
    STARTED
}

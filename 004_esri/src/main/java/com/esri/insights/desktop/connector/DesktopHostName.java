/*
 * Enum singleton that holds the desktop host name for the URL owner checks; it stays null until
 * init runs.
 */
package com.esri.insights.desktop.connector;

public enum DesktopHostName {

    INSTANCE;

    private String hostname = null;

    public static String getHostname() {
        return INSTANCE.hostname;
    }

    public synchronized void init(String hostname) {
        this.hostname = hostname;
    }
}

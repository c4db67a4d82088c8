// Stand-in for the application-server host's LogCode, written for this project: the number and
// text of one log message.
package com.esri.arcgis.discovery.logging;

public interface LogCode {

    int value();

    String message();
}

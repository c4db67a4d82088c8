/*
 * Exposes localhost and the Jetty port, parsed from an environment variable at class load.
 */
package com.esri.insights.desktop;

public final class DesktopPortal {
  public static final int PORT = Integer.parseInt(EnvVariables.JETTYPORT.get());
  public static final String HOST = "localhost";
  public static final String HOST_AND_PORT = HOST + ":" + PORT;

  private DesktopPortal() {
  }
}

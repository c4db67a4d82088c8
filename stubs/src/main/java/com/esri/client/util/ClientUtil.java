// Stand-in for the application-server host's ClientUtil, written for this project.
package com.esri.client.util;

import java.util.logging.Logger;

public final class ClientUtil {

    private static final Logger LOGGER = Logger.getLogger("com.esri.client");

    private ClientUtil() {
    }

    public static Logger logger() {
        return LOGGER;
    }
}

// Stand-in for the application-server host's RUtil, written for this project.
package com.esri.rf.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class RUtil {

    private RUtil() {
    }

    /**
     * Decodes %XX escapes of a URL path as UTF-8; a "+" stays a plus sign.
     */
    public static String decodeUrl(String url) {
        return URLDecoder.decode(url.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}

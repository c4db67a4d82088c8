package com.esri.insights.portal;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Replaces characters and words not allowed in service names with "_", truncates the name,
 * then suffixes "_xxxxxx" (random alphanumerics) to guarantee uniqueness.
 */
public final class ServiceNameSanitizer {
    private static final int SUFFIX_LENGTH = 6;
    private static final String SERVICENAME_INVALID = "(?i)[+%;'\\-@\"/.|,= ?&<>#:*\\\\]|((Feature|Map|Scene|VectorTile|Image|Workspace)Server)";
    private static final int SERVICENAME_MAX_LENGTH = 90;

    private ServiceNameSanitizer() {
    }

    public static String sanitize(String serviceName) {
        final String suffix = "_" + RandomStringUtils.randomAlphanumeric(SUFFIX_LENGTH);
        // Each disallowed character or server word, in any case, becomes one "_". A 100-character
        // name is cut to 83 characters, then "_" plus 6 characters bring it to 90.
        return StringUtils.left(serviceName.replaceAll(SERVICENAME_INVALID, "_"), SERVICENAME_MAX_LENGTH - suffix.length()) + suffix;
    }
}

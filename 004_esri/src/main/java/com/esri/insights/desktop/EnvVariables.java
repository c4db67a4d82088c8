/*
 * Names the environment variables the desktop service reads, with each constant mapped to one
 * variable name and read on demand.
 */
package com.esri.insights.desktop;

import org.apache.commons.lang3.StringUtils;

public enum EnvVariables {
    JETTYPORT("INSIGHTS_SERVICE_PORT"),
    USERDATA("INSIGHTS_USERDATA"),
    PGPORT("INSIGHTS_PG_PORT"),
    PGPASSWORD("INSIGHTS_PG_PASSWORD"),
    USER("INSIGHTS_USER"),
    SESSION("INSIGHTS_SESSION"),
    BASEMAPS("INSIGHTS_BASEMAPS"),
    HELP("INSIGHTS_HELP"),
    LOGS("INSIGHTS_LOGS"),
    SERVICE_EXTERNAL("INSIGHTS_SERVICE_EXTERNAL"),
    LOG_LEVEL("INSIGHTS_LOG_LEVEL");

    private final String name;

    EnvVariables(String name) {
        this.name = name;
    }

    /**
     * Reads the variable on every call and trims it, so ' 5432 ' yields '5432', while unset, empty
     * or blank values all yield null.
     */
    public String get() {
        return StringUtils.trimToNull(System.getenv(name));
    }


}

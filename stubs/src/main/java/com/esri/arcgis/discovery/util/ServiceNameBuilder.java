// Stand-in for the application-server host's ServiceNameBuilder, written for this project.
package com.esri.arcgis.discovery.util;

public final class ServiceNameBuilder {

    private ServiceNameBuilder() {
    }

    /**
     * "folder/name.Type", or "name.Type" for an empty or null folder.
     */
    public static String buildClassicFQServiceName(String folder, String name, String type) {
        String prefix = folder == null || folder.isEmpty() ? "" : folder + "/";
        return prefix + name + "." + type;
    }
}

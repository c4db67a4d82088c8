/*
 * Lists the extensions allowed in an uploaded bundle, yml or yaml for config and jar for drivers,
 * and checks a path against them.
 */
package com.esri.insights.connector.jdbc.rdt;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;

public enum UploadFileFormat {
    YML("yml", "yaml"),
    JAR("jar");

    private final String extension;
    private final String[] alternativeExtensions;

    UploadFileFormat(String format, String... alternativeFormat) {
        this.extension = format;
        this.alternativeExtensions = alternativeFormat.clone();
    }

    public List<String> getAllExtensions() {
        List<String> allExtensions = new ArrayList<>();
        allExtensions.add(extension);
        // The primary extension comes first, then the alternatives: YML yields [yml, yaml], JAR
        // yields [jar].
        CollectionUtils.addAll(allExtensions, alternativeExtensions);
        return allExtensions;
    }

    /**
     * A path passes if its last extension is one of the three, so dialect.yaml and x.jar pass but
     * notes.txt does not.
     */
    public static boolean isValidFileFormat(String filePath) {
        return FilenameUtils.isExtension(filePath, YML.getAllExtensions()) ||
                FilenameUtils.isExtension(filePath, JAR.getAllExtensions());
    }
}

package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.InsightsException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Validates the uploaded generic relational datastore type
 */
public class RelationalDatastoreTypeValidator {

    /**
     * Rules run in this order, and the first one to throw stops the rest.
     */
    private static final List<RelationalDatastoreTypeValidationRule> rules = List.of(
            new IsUploadFileValidRule(),
            new IsDriverUploadedRule(),
            new IsDriverVersionSupportedRule()
    );

    private RelationalDatastoreTypeValidator() {
        // private constructor to prevent instantiation
        throw new IllegalAccessError("can't be used to instantiate");
    }

    /**
     * Validate the relational datastore type
     *
     * @param typeId       the type Id
     * @param uploadFolder the folder where it was uploaded
     * @throws InsightsException if any validation rule fails
     */
    public static void validate(RelationalDatastoreTypes typeId, File uploadFolder) {
        List<File> jarFiles = new ArrayList<>();
        // Only jars directly in the folder are passed on. If the folder cannot be listed, the
        // rules still run with an empty list.
        File[] files = uploadFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (FilenameUtils.isExtension(file.getName(), UploadFileFormat.JAR.getAllExtensions())) {
                    jarFiles.add(file);
                }
            }
        }
        for (RelationalDatastoreTypeValidationRule rule : rules) {
            rule.validate(typeId, jarFiles);
        }
    }

    /**
     * One bad path fails the whole conversion.
     */
    static URL[] getFileUrls(List<File> jarFiles) {
        List<URL> urls = new ArrayList<>();
        try {
            for (File jar : jarFiles) {
                urls.add(jar.toURI().toURL());
            }
        } catch (MalformedURLException e) {
            throw InsightsException.unknown("error reading the uploaded jar files");
        }
        return urls.toArray(URL[]::new);
    }
}

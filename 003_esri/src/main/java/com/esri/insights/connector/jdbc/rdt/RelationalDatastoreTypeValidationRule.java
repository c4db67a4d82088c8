package com.esri.insights.connector.jdbc.rdt;

import java.io.File;
import java.util.List;

/**
 * A quick interface for validating the uploaded generic type.
 */
public interface RelationalDatastoreTypeValidationRule {

    /**
     * Implementations signal failure by throwing. The list may be empty.
     */
    void validate(RelationalDatastoreTypes typeId, List<File> uploadedJarFiles);
}

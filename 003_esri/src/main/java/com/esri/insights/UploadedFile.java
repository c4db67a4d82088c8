/*
 * Describes a file saved from an upload. Its path and name are hidden from JSON, isValid requires
 * both, and close deletes the file quietly through commons-io, so try-with-resources removes it.
 */
package com.esri.insights;

import com.esri.insights.api.ImportFileFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public interface UploadedFile extends AutoCloseable {

    @JsonIgnore
    String getFilePath();

    @JsonIgnore
    String getFileName();

    /**
     * getBaseName drops the directory and the extension, so data/roads.zip gives roads.
     */
    default String getBaseFileName() {
        return FilenameUtils.getBaseName(getFileName());
    }

    ImportFileFormat getFileFormat();

    @JsonIgnore
    default boolean isValid() {
        return getFilePath() != null && getFileName() != null;
    }

    @Override
    default void close() {
        FileUtils.deleteQuietly(Paths.get(getFilePath()).toFile());
    }

}

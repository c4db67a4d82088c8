/*
 * Chooses how to read the upload from its extension: geojson or json files are parsed directly,
 * zip archives are searched for GeoJSON files, and any other extension is rejected as invalid
 * GeoJSON. getCommonTables discovers the tables, and execute then fills one of them through
 * WriteValues using the same extension test.
 */
package com.esri.insights.geojsonparser.upload;

import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.geojsonparser.model.GeoJsonFileTable;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class UploadGeoJsonWriter extends UploadFileWriter {

    private final String fileName;

    public UploadGeoJsonWriter(File file, String fileName, IWriterProgress writerProgress, IWriterError errorUpdate) {
        super(file, writerProgress, errorUpdate);
        this.fileName = fileName;
    }

    /**
     * Only the single-file path uses fileName; tables from a zip are named from the entries inside
     * it.
     */
    @Override
    public List<CommonTable> getCommonTables() {
        String filePath = getFile().getPath();
        if (FilenameUtils.isExtension(filePath, ListUtils.newList(new String[]{ImportFileFormat.GEOJSON.toString(), ImportFileFormat.JSON.toString()}))) {
            return GeoJsonTableDefinition.extractTables(getFile(), fileName);
        } else if (FilenameUtils.isExtension(filePath, ImportFileFormat.ZIP.toString())) {
            return GeoJsonTableDefinition.getTablesFromZipFile(getFile());
        }
        throw Errors.INVALID_GEO_JSON_FILE.exception();
    }

    @Override
    public void execute(CommonTable table) {
        if (table instanceof GeoJsonFileTable) {
            GeoJsonFileTable geoJsonFileTable = (GeoJsonFileTable) table;
            String filePath = getFile().getPath();

            if (FilenameUtils.isExtension(filePath, ListUtils.newList(new String[]{ImportFileFormat.GEOJSON.toString(), ImportFileFormat.JSON.toString()}))) {
                WriteValues.writeValues(getWriterProgress(), getFile(), geoJsonFileTable);
            } else if (FilenameUtils.isExtension(filePath, ImportFileFormat.ZIP.toString())) {
                WriteValues.parseZipFile(getWriterProgress(), getFile(), geoJsonFileTable);
            }
        } else {
            throw Errors.INVALID_GEO_JSON_FILE.exception();
        }

    }

}

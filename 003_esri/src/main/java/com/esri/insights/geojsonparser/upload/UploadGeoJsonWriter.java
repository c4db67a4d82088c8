/*
 * Reads an uploaded GeoJSON, JSON or ZIP file in two phases: once to discover tables through
 * GeoJsonTableDefinition, then once per table to stream its rows through a GeoJsonFeatureIterator.
 * Any other file format is rejected as an invalid GeoJSON file. Streams returned by
 * openRecordStream own the input they opened and release it when the stream is closed.
 */
package com.esri.insights.geojsonparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.api.utils.GeoJsonFileUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.geojsonparser.model.GeoJsonFileTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public class UploadGeoJsonWriter extends UploadFileWriter {
    private static final Logger LOG = LoggerFactory.getLogger(UploadGeoJsonWriter.class);
    private final String baseName;
    private final ImportFileFormat fileFormat;

    public UploadGeoJsonWriter(File file, String baseName, ImportFileFormat fileFormat,
                               IWriterProgress writerProgress, IWriterError errorUpdate,
                               CancellationService cancellationService) {
        super(file, writerProgress, errorUpdate, cancellationService);
        this.baseName = baseName;
        this.fileFormat = fileFormat;
    }

    @Override
    public List<CommonTable> getCommonTables() {
        CancellationService cancellationService = getCancellationService();
        try {
            if (fileFormat == ImportFileFormat.GEOJSON || fileFormat == ImportFileFormat.JSON) {
                // The file is closed by try-with-resources on return and is also subscribed to
                // cancellation, so a cancel closes it mid-parse.
                try (InputStream geoJsonContents = new FileInputStream(getFile())) {
                    cancellationService.subscribe(geoJsonContents::close);
                    return GeoJsonTableDefinition.extractTables(geoJsonContents, baseName);
                }
            } else if (fileFormat == ImportFileFormat.ZIP) {
                return GeoJsonTableDefinition.getTablesFromZipFile(getFile(), cancellationService);
            } else {
                throw Errors.INVALID_GEO_JSON_FILE.exception();
            }
        } catch (IOException e) {
            // Read failures are logged and reported as an invalid GeoJSON file carrying the
            // original message.
            LOG.error("Error extracting tables from geo json", e);
            throw Errors.INVALID_GEO_JSON_FILE.exception(e.getMessage());
        }
    }

    @Override
    public Stream<List<Object>> openRecordStream(CommonTable commonTable) {
        CancellationService cancellationService = getCancellationService();
        // Tables of any other class yield an empty stream.
        if (commonTable instanceof GeoJsonFileTable) {
            try {
                GeoJsonFileTable geoJsonFileTable = (GeoJsonFileTable) commonTable;
                String filePath = getFile().getPath();
                if (fileFormat == ImportFileFormat.GEOJSON || fileFormat == ImportFileFormat.JSON) {
                    // The input is not closed here on success; the stream's onClose closes it, so
                    // callers must close the returned stream. If building the iterator fails, the
                    // input is closed before the error is rethrown.
                    InputStream source = new FileInputStream(filePath);
                    try {
                        cancellationService.subscribe(source::close);
                        return StreamUtils.fromIterator(GeoJsonFeatureIterator.createGeoJsonIterator(getWriterProgress(),getErrorUpdate(),source, geoJsonFileTable))
                                .onClose(() -> Resource.closeUnchecked(source));
                    } catch (Exception e) {
                        Resource.closeUnchecked(source);
                        throw e;
                    }
                } else if (fileFormat == ImportFileFormat.ZIP) {
                    return openZippedGeoJsonRecordStream(getFile().getAbsolutePath(), geoJsonFileTable);
                } else {
                    throw Errors.INVALID_GEO_JSON_FILE.exception();
                }
            } catch (Exception ex) {
                // Every failure, including the format error above, is passed through
                // InsightsException.propagate.
                throw InsightsException.propagate(ex);
            }
        } else {
            return Stream.empty();
        }

    }

    /**
     * Opens the archive again and streams the first valid entry whose base name equals the table's
     * base name, which is the dataset name given during extraction, so parcels.geojson serves
     * every table built from it. The stream closes the whole archive when closed, and a failure
     * while creating the iterator closes it at once.
     */
    private Stream<List<Object>> openZippedGeoJsonRecordStream(String zipFilePath,
                                                               GeoJsonFileTable geoJsonFileTable) throws IOException {
        ZipFile zipFile = new ZipFile(zipFilePath);

        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (GeoJsonFileUtils.isValidEntry(entry) &&
                    FilenameUtils.getBaseName(entry.getName()).equals(geoJsonFileTable.getBaseName())) {
                try {
                    InputStream source = zipFile.getInputStream(entry);
                    return StreamUtils.fromIterator(GeoJsonFeatureIterator.createGeoJsonIterator(getWriterProgress(),getErrorUpdate(),source, geoJsonFileTable))
                            .onClose(() -> Resource.closeUnchecked(zipFile));
                } catch (Exception e) {
                    Resource.closeUnchecked(zipFile);
                    throw e;
                }

            }
        }
        // no matching entry, so nothing will close the archive later
        zipFile.close();
        return Stream.empty();
    }
}

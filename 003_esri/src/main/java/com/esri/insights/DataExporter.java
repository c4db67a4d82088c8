package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ExportFormat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for exporters that write one export to a stream. Subclasses choose the writer from
 * exportFormat and hand errorMessage to it.
 */
public abstract class DataExporter {

    protected final ExportFormat exportFormat;
    protected final String errorMessage;

    public DataExporter(ExportFormat exportFormat, String errorMessage) {
        this.exportFormat = exportFormat;
        this.errorMessage = errorMessage;
    }

    /**
     * Write data as CSV, GeoJSON or ShapeFile to the stream.
     * @param os Output stream to write output
     * @param cancellationService Cancellation service for the operation
     * @throws IOException Failed to write data to the stream.
     */
    public abstract void writeDataToStream(OutputStream os, CancellationService cancellationService) throws IOException;
}

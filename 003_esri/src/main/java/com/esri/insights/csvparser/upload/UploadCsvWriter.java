/*
 * Produces the schema and the row values for uploading one CSV file. getCommonTables runs
 * CsvAnalyzer over the file and returns a single CsvFileTable. openRecordStream then re-reads the
 * file with the same decoding and parser settings. It turns each non-blank data row into a value
 * list that starts with a generated row id, parsing the cells with the types from that table.
 */
package com.esri.insights.csvparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.commonfile.operations.model.UpdateProgressHandler;
import com.esri.insights.csvparser.model.CsvFileTable;
import com.esri.insights.csvparser.utils.FieldTypeAnalyzer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.simpleflatmapper.lightningcsv.CloseableCsvReader;

/**
 * A specific implementation for building data transmission packets for CSV record set uploading.
 */
public class UploadCsvWriter extends UploadFileWriter {
    private final String datasetName;

    public UploadCsvWriter(File file, String datasetName, IWriterProgress writerProgress,
                           IWriterError errorUpdate, CancellationService cancellationService) {
        super(file, writerProgress, errorUpdate, cancellationService);
        this.datasetName = datasetName;
    }

    @Override
    public List<CommonTable> getCommonTables() {
        String tableName = datasetName;
        CsvAnalyzer analyzer = new CsvAnalyzer(tableName, getErrorUpdate());
        try {
            CsvFileTable table = analyzer.analyze(getFile(), getCancellationService());
            return List.of(table);
        } catch (IOException e) {
            // An IOException becomes UPLOAD_FAILED with the cause attached as suppressed, and it
            // is reported to the error sink before being thrown.
            InsightsException exception = Errors.UPLOAD_FAILED.exception();
            exception.addSuppressed(e);
            getErrorUpdate().updateError(tableName, exception);
            throw exception;
        }
    }

    @Override
    public Stream<List<Object>> openRecordStream(CommonTable commonTable) {
        if (commonTable instanceof CsvFileTable) {
            try {
                // The reader is not closed in this method. Cancellation or closing the returned
                // stream closes it, so callers must close the stream.
                Reader reader = CsvAnalyzer.openFileReader(getFile(), StandardCharsets.UTF_8);
                CloseableCsvReader csvReader = new CloseableCsvReader(CsvAnalyzer.prepareParser(reader), reader);
                CancellationService cancellationService = getCancellationService();
                cancellationService.subscribe(csvReader::close);

                Stream<String[]> csv = csvReader.stream().onClose(()-> Resource.closeUnchecked(csvReader))
                    .filter(row -> row != null && (row.length > 1 || (row.length == 1 && !StringUtils.isBlank(row[0]))));

                CsvFileTable csvTable = (CsvFileTable) commonTable;
                if (csvTable.hasHeader()) {
                    // The skip happens after filtering, so the header is the first non-blank row,
                    // as in the analysis.
                    csv = csv.skip(1);
                }
                // row ids start at 1
                AtomicInteger rowProgress = new AtomicInteger(1);
                // The row count from the analysis serves as the total for progress reporting.
                UpdateProgressHandler updateProgressHandler = new UpdateProgressHandler(csvTable.getRowCount());
                IWriterProgress progressUpdater = getWriterProgress();
                FieldType[] fieldTypes = csvTable.getTableFields().stream().map(TableField::getFieldType).toArray(FieldType[]::new);

                return csv
                    .map(row -> {
                        int rowId = rowProgress.getAndIncrement();
                        // Sized to the table field list, whose first entry is the object-id
                        // column, and cells missing from a short row stay null. For example, row 3
                        // with cells a,b gives [3, parse(a, type of field 1), parse(b, type of
                        // field 2)].
                        Object[] values = new Object[fieldTypes.length];
                        values[0] = rowId;
                        for (int colIdx = 0; colIdx < row.length; ++colIdx) {
                            values[colIdx + 1] = FieldTypeAnalyzer.parse(row[colIdx], fieldTypes[colIdx + 1]);
                        }
                        updateProgressHandler.updateWriterProgress(rowId, progressUpdater);
                        return Arrays.asList(values);
                    });
            } catch (IOException e) {
                throw InsightsException.propagate(e);
            }
        }
        // Any other table type yields no records.
        return Stream.empty();
    }
}

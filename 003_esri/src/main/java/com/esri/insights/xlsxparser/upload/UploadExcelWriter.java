/*
 * Turns an XLSX file into the common upload model. Table discovery goes to XLSXAnalyzer.analyze,
 * and each table's rows are first extracted by XLSXAnalyzer.extractToCsv into a temporary UTF-8
 * CSV file, which is then read back lazily as a stream of typed rows. The returned stream owns the
 * CSV reader and the temporary file, releasing both when it is closed; if setup fails they are
 * released at once. Each emitted row puts a generated object id in slot 0, followed by the CSV
 * values converted to their field types by XLSXCellFormatMetadata.
 */
package com.esri.insights.xlsxparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.commonfile.operations.model.UpdateProgressHandler;
import com.esri.insights.xlsxparser.model.XLSXFileTable;
import com.opencsv.CSVParser;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class UploadExcelWriter extends UploadFileWriter {

    public UploadExcelWriter(File file, IWriterProgress writerProgress, IWriterError errorUpdate,
                             CancellationService cancellationService) {
        super(file,writerProgress, errorUpdate, cancellationService);
    }

    @Override
    public List<CommonTable> getCommonTables() {
        try {
            // The double cast widens List<XLSXFileTable> to List<CommonTable>, which a direct cast
            // cannot do because Java generics are invariant.
            return (List<CommonTable>)(List<?>) XLSXAnalyzer.analyze(getFile(), getWriterProgress(),
                    getErrorUpdate(), getCancellationService());
        } catch (InsightsException e) {
            // An InsightsException, such as UPLOAD_TABLE_MISSING when no table is found, is
            // rethrown as is. Any other exception becomes UPLOAD_FAILED, with the cause attached
            // as suppressed.
            throw e;
        } catch (Exception e) {
            InsightsException exception = Errors.UPLOAD_FAILED.exception();
            exception.addSuppressed(e);
            throw exception;
        }
    }

    @Override
    public Stream<List<Object>> openRecordStream(CommonTable commonTable) {
        // Only tables produced by XLSXAnalyzer carry the sheet and extent needed for extraction,
        // so any other CommonTable yields an empty stream.
        if (commonTable instanceof XLSXFileTable) return openRecordStream((XLSXFileTable)commonTable);
        else return Stream.empty();
    }

    public Stream<List<Object>> openRecordStream(XLSXFileTable xlsxFileTable) {
        // Both start as null so the catch blocks can clean up whichever of them was created before
        // the failure.
        AutoCloseable tempCsvFile = null;
        CSVReader csvReader = null;
        try {
            Path extractedCsvPath = Files.createTempFile("uploaded-xlsx-buffer", ".csv");
            // Wrapping the deletion as an AutoCloseable lets the temporary file be released by the
            // same close and cleanup helpers as the reader.
            tempCsvFile = () -> Files.delete(extractedCsvPath);
            // The returned count is every CSV line written for this table, and the progress
            // handler uses it as its expected total.
            long numRows = XLSXAnalyzer.extractToCsv(getFile(), xlsxFileTable, extractedCsvPath,
                    getWriterProgress(), getErrorUpdate(), getCancellationService());
            Reader inputStreamReader = getInputStream(extractedCsvPath);
            csvReader = new CSVReaderBuilder(inputStreamReader).withCSVParser(new CSVParser()).build();
            // When the table has a header, the first CSV line is consumed here so it never becomes
            // a record. The first data row therefore gets object id 1.
            if (xlsxFileTable.hasHeader()) csvReader.readNext(); // skip first header line
            return streamFromCsv(tempCsvFile, csvReader, numRows, xlsxFileTable);
        } catch (IOException | CsvValidationException ex) {
            // The reader is closed before the file it reads is deleted, in both failure branches.
            Resource.exceptionallyCleanup(csvReader, ex);
            Resource.exceptionallyCleanup(tempCsvFile, ex);
            throw InsightsException.propagate(ex);
        } catch (RuntimeException ex) {
            Resource.exceptionallyCleanup(csvReader, ex);
            Resource.exceptionallyCleanup(tempCsvFile, ex);
            throw ex;
        }
    }

    /**
     * The checked IOException from opening the file is converted to an InsightsException, so
     * callers only see unchecked errors.
     */
    private static Reader getInputStream(Path path) {
        try {
            return new BufferedReader(new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw InsightsException.propagate(e);
        }
    }

    private Stream<List<Object>> streamFromCsv(AutoCloseable tempCsvFile, CSVReader csvReader, long numRows,
                                               XLSXFileTable xlsxFileTable) {
        // The counter gives the mapping lambda a mutable value. The stream is sequential (the
        // false argument), so ids follow file order.
        AtomicInteger rowCount = new AtomicInteger();
        UpdateProgressHandler updateProgressHandler = new UpdateProgressHandler(numRows);
        List<TableField> tableFields = xlsxFileTable.getTableFields();

        return StreamSupport.stream(csvReader.spliterator(), false)
                .map(values -> {
                    // The row is sized to the full field list, whose entry 0 is the object id. CSV
                    // value i goes to slot i + 1 and is typed by field i + 1. Example: with fields
                    // [objectid, name, count], the line ["a","3"] becomes [1, parsed "a", parsed
                    // "3"]. Any slot without a CSV value stays null.
                    Object[] row = new Object[tableFields.size()];
                    row[0] = rowCount.incrementAndGet(); // row 0 is objectid
                    for (int i = 0; i < values.length; i++) {
                        // exclude objectid field
                        row[i + 1] = XLSXCellFormatMetadata.parseValueFromCsvBufferString(tableFields.get(i + 1).getFieldType(), values[i]);
                    }
                    // Progress is reported after each row against the row total counted during
                    // extraction.
                    updateProgressHandler.updateWriterProgress(rowCount.get(), getWriterProgress());
                    return Arrays.asList(row);
                })
                .onClose(() -> {
                    try {
                        Resource.closeAll(csvReader, tempCsvFile);
                    } catch (Exception e) {
                        throw InsightsException.propagate(e);
                    }
                });
    }

}

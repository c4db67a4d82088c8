/*
 * Scans an uploaded CSV file to work out column names, types and maximum lengths, and describes it
 * as a single table. parseCSVFile first reads the file once with a default CSVReader, only to
 * reject a file with no non-blank row. It then reads the whole file again with an RFC 4180 parser.
 * The first non-blank row gives the column names and a typed snapshot of its own cells. Each later
 * row refines the column types and lengths. Finally, untyped columns fall back to STRING, the
 * first row is checked against the column types to set the missing-header flag, and an object id
 * field is put in front of the columns.
 */
package com.esri.insights.csvparser.upload;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.csvparser.model.CsvFileTable;
import com.esri.insights.csvparser.utils.CSVParserUtils;
import com.esri.insights.csvparser.utils.FieldTypeHandler;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180Parser;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class CsvFileParser {

    private final File tempSourceFile;
    private final IWriterError writerError;
    private final String datasetName;
    /**
     * preParseFields has one entry per column, named from the first row and typed from later rows.
     * trackFirstRowFieldType records the types of the first row's own cells, for judging whether
     * that row is a header. Both lists only grow, so a second parse on the same instance would
     * append duplicate columns.
     */
    private List<CSVField> preParseFields = new ArrayList<>();
    private List<CSVField> trackFirstRowFieldType = new ArrayList<>();

    public CsvFileParser(File tempSourceFile, String fileName, IWriterError writerError) {
        this.tempSourceFile = tempSourceFile;
        this.writerError = writerError;
        this.datasetName = fileName;
    }

    /**
     * Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones in a
     * RuntimeException.
     */
    List<CommonTable> parseCSVFile() {
        try {
            checkIfEmpty();
            return parse();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private List<CommonTable> parse() {
        try (CSVReader csvReader = new CSVReaderBuilder(getInputStream())
                .withCSVParser(new RFC4180Parser()).build()) {
            // The count includes the first non-blank row, whether it turns out to be a header or
            // data. Blank lines are excluded.
            long rowCount = readRows(csvReader);
            setEmptyColumnsDefaultType();
            CSVParserUtils.checkFieldsAsHeaders(preParseFields, trackFirstRowFieldType);
            return getTable(rowCount);
        } catch (Exception e) {
            // Only failures from the full read reach writerError; an empty-file error from
            // checkIfEmpty is thrown without being reported.
            updateError(datasetName, e);
            throw Throwables.propagate(e);
        }
    }

    private void updateError(String tableName, Exception e) {
        if (writerError != null)
            writerError.updateError(tableName, e);
    }

    private List<CommonTable> getTable(long rowCount) {
        List<CommonTable> tables = Lists.newArrayList();
        // The missing-header flag comes from comparing the first row's cell types with the column
        // types found in later rows.
        CsvFileTable table = new CsvFileTable.Builder()
                .withTableName(FilenameUtils.getBaseName(datasetName))
                .withTableFields(getFields())
                .withMissingHeader(CSVParserUtils.isSameTypeColumns(trackFirstRowFieldType, preParseFields))
                .withRowCount(rowCount)
                .build();
        tables.add(table);
        return tables;
    }

    private List<TableField> getFields() {
        final String OBJECT_ID_FIELD_NAME = "objectid";
        List<TableField> tableFields = preParseFields.stream()
                .map(f -> new TableField.TableFieldBuilder(f.getFieldName(), f.getFieldType())
                        .withAlias(f.getAlias())
                        .withLength(f.getMaxLength())
                        .build())
                .collect(Collectors.toList());
        // ObjectId Table Field
        TableField objectId = new TableField.TableFieldBuilder(FieldUtils.getUniqueName(
                OBJECT_ID_FIELD_NAME.toLowerCase(Locale.getDefault()),
                tableFields.stream().map(TableField::getFieldName)
                        .map(String::toLowerCase).collect(Collectors.toSet())),
                FieldType.OID)
                .build();
        // The object id field comes first, matching CsvFileIterator, which puts each row's id at
        // index 0. Its name starts as objectid, and getUniqueName is given the columns' lowercased
        // names so that it can avoid a clash.
        return Lists.newArrayList(Iterables.concat(Collections.singletonList(objectId), tableFields));
    }

    private long readRows(CSVReader csvReader) throws IOException, CsvValidationException {
        AtomicInteger rowCount = new AtomicInteger();
        String[] rowValues;
        while ((rowValues = csvReader.readNext()) != null) {
            // Skips a blank line, which arrives as one empty or whitespace-only cell.
            if (rowValues.length <= 1 && rowValues[0].trim().isEmpty())
                continue;
            // The first kept row only defines the columns. Its cells do not count toward
            // preParseFields types or lengths.
            if (rowCount.incrementAndGet() == 1) {
                processFirstRow(rowValues);
                continue;
            }
            processRowValues(rowValues);
        }
        return rowCount.get();
    }

    private void processFirstRow(String[] firstRow) {
        for (String cell : firstRow) {
            if (StringUtils.isBlank(cell))
                cell = CSVParserUtils.getUniqueNameFor(preParseFields.stream().map(CSVField::getFieldName).collect(Collectors.toList()));
            // A column entry starts with no type and length 0. Only later rows fill these in,
            // while the snapshot below types the first-row cell itself.
            preParseFields.add(new CSVField(cell));
            CSVField firstRowField = new CSVField(cell);
            firstRowField.setFieldType(FieldTypeHandler.getFieldType(cell));
            firstRowField.setMaxStrLength(cell);
            trackFirstRowFieldType.add(firstRowField);
        }
    }

    private void processRowValues(String[] row) {
        // A row with more cells than the first row fails the upload. Shorter rows are accepted,
        // and their missing columns are left as they were.
        if (preParseFields.size() < row.length) {
            throw Errors.UPLOAD_TABLE_PARSE_FAILED.exception("table", datasetName);
        }
        for (int i = 0; i < row.length; i++) {
            String cell = FieldTypeHandler.toTrimmedValue(row[i]);
            // When toTrimmedValue gives null for a cell, that column's type and length stay
            // unchanged for this row.
            if (cell != null) {
                CSVField field = preParseFields.get(i);
                // analyzeType merges the column's type so far with the type this cell suggests.
                field.setFieldType(FieldTypeHandler.analyzeType(field.getFieldType(), cell));
                field.setMaxStrLength(cell);
            }
        }
    }

    private void setEmptyColumnsDefaultType() {
        for (CSVField f : preParseFields) {
            // A column with no typed value below the first row, for example in a header-only file,
            // becomes STRING.
            if (f.getFieldType() == null) {
                f.setFieldType(FieldType.STRING);
            }
        }
    }

    private void checkIfEmpty() throws IOException, CsvValidationException {
        // Stops at the first non-blank row, so only as much of the file is read as is needed to
        // prove it is not empty.
        try (CSVReader csvReader = new CSVReader(getInputStream())) {
            int rowNum = 0;
            String[] rowValues;
            while ((rowValues = csvReader.readNext()) != null) {
                if (skipRow(rowValues)) {
                    continue;
                }
                rowNum++;
                // finish while as we found one non-empty row
                break;
            }
            if (rowNum == 0) {
                Errors errorCode = Errors.UPLOAD_CSV_FILE_EMPTY;
                throw errorCode.exception();
            }
        }
    }

    private Reader getInputStream() throws IOException {
        // Opens a new UTF-8 reader on each call, so each pass starts at the beginning of the file.
        // The CSVReader that wraps it closes it.
        return new BufferedReader(new InputStreamReader(new FileInputStream(tempSourceFile), StandardCharsets.UTF_8));
    }

    private static boolean skipRow(String[] row) {
        return row.length < 1 || (row.length == 1 && row[0].trim().isEmpty());
    }

    public static class CSVField {
        private String fieldName;
        private String alias;
        private FieldType fieldType;
        private int maxLength;

        CSVField(String fieldName) {
            this.fieldName = fieldName;
            this.alias = fieldName;
            this.maxLength = 0;
        }

        public void setMaxStrLength(String value) {
            // Keeps the longest length seen so far; a shorter value leaves maxLength unchanged.
            this.maxLength = maxLength < value.length() ? value.length() : maxLength;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        void setFieldType(FieldType fieldType) {
            this.fieldType = fieldType;
        }

        public FieldType getFieldType() {
            return fieldType;
        }

        public String getFieldName() {
            return fieldName;
        }

        public int getMaxLength() {
            return maxLength;
        }
    }
}

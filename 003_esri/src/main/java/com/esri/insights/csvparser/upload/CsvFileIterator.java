/*
 * Converts CSV records into lazy, typed rows for writing, each led by a generated object id. It
 * relies on the table's header flag and field list: the field at index 0 is the object id, and the
 * file's columns follow in order. Parsing, typing and progress updates happen only as the caller
 * pulls rows.
 */
package com.esri.insights.csvparser.upload;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.commonfile.operations.model.UpdateProgressHandler;
import com.esri.insights.csvparser.model.CsvFileTable;
import com.esri.insights.csvparser.utils.FieldTypeHandler;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180Parser;

import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public interface CsvFileIterator {

    static Iterator<List<Object>> createCsvFileIterator(
            IWriterProgress writerProgress, Reader csvFileReader, CsvFileTable csvFileTable) {

        CSVReader csvReader = new CSVReaderBuilder(csvFileReader)
                .withCSVParser(new RFC4180Parser())
                .build();

        Iterator<String[]> rows = csvReader.iterator();
        // If the table has a header, the first record is consumed here so it is never typed as
        // data.
        if (!csvFileTable.isMissingHeader()) {
            rows.next();
        }

        AtomicInteger rowCount = new AtomicInteger(1); // Object ids start at 1
        UpdateProgressHandler updateProgressHandler =
                new UpdateProgressHandler(csvFileTable.getRowCount());
        List<TableField> tableFields = csvFileTable.getTableFields();

        // Drops null records and records that are one blank cell, which is how a blank line
        // arrives.
        UnmodifiableIterator<String[]> filter = Iterators.filter(rows,
                row -> row != null && (row.length > 1 || !row[0].trim().isEmpty()));
        return Iterators.transform(filter, values -> {

            List<Object> rowValues = Lists.newArrayList(new Object[]{rowCount.getAndIncrement()});
            // Cell values start at field index 1 because index 0 is the object id. A row with more
            // cells than fields makes get throw IndexOutOfBoundsException.
            AtomicInteger tableFieldIndex = new AtomicInteger(1);

            for (String value : values) {
                FieldType fieldType = tableFields.get(tableFieldIndex.getAndIncrement()).getFieldType();
                Object objValue = FieldTypeHandler.getValue(value, fieldType);
                rowValues.add(objValue);
            }
            // Short rows are padded with nulls. For example, fields [objectid, name, age] and row
            // [Ann] give [1, typed Ann, null].
            while (rowValues.size() < tableFields.size()) {
                rowValues.add(null);
            }
            updateProgressHandler.updateWriterProgress(rowCount.get(), writerProgress);
            return rowValues;
        });
    }

}

/*
 * Writes each export item as a UTF-8 CSV entry named after the item plus ".csv". writeData drops
 * geometry fields that are not points and builds the header from override or field aliases,
 * turning each point field into an X and Y column pair with unique names. It then streams rows
 * from the query service, and getCsvLine turns each row into a line. CSVFileWriter adds a byte
 * order mark and formats lines with an RFC 4180 parser and "\n" endings.
 */
package com.esri.insights.export;

import com.esri.core.geometry.Point;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.Utils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.opencsv.CSVParserWriter;
import com.opencsv.RFC4180Parser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WriteToCSV extends ExportWriter {

    public WriteToCSV(final List<ExportItem> items, final String errorMessage) {
        super(items, errorMessage);
    }

    @Override
    protected ZipEntry getFirstZipEntry(final String layerName) {
        return new ZipEntry(layerName + ".csv");
    }

    @Override
    protected void writeData(final String itemName,
                             final Dataset dataset,
                             final List<? extends Field> fields,
                             final Collection<FeatureServicePublisher.FieldOverride> fieldOverrides,
                             final QueryService queryService,
                             final ZipOutputStream zipOutputStream,
                             final CancellationService cancellationService) throws IOException {
        // Closing this writer at the end of each item closes the chain down to the zip stream.
        // That is harmless only because ExportWriter's zip stream ignores close.
        try (final CSVFileWriter fileWriter = new CSVFileWriter(zipOutputStream)) {

            // Non-point geometry fields are removed from both the header and the query.
            final List<? extends Field> filteredFields = fields.stream()
                    .filter(f -> f.getType() != FieldType.GEOMETRY || ((GeometryField) f).getGeometryType() == GeometryType.POINT)
                    .collect(Collectors.toList());

            // Holds the columns produced so far, so X and Y names are made unique only against
            // columns that come before them.
            final Set<String> names = new HashSet<>();

            final String[] headerNames = filteredFields.stream().map(field -> {
                // A point field's alias is computed but not used; its columns are always named
                // from "X" and "Y".
                final String fieldAlias = getAlias(field, field.getAlias(), fieldOverrides);
                if (field.getType() == FieldType.GEOMETRY && ((GeometryField) field).getGeometryType() == GeometryType.POINT) {
                    final String fieldX = Utils.getUniqueNameFor("X", names, Utils.Suffixer.UNDERSCORE);
                    names.add(fieldX);
                    final String fieldY = Utils.getUniqueNameFor("Y", names, Utils.Suffixer.UNDERSCORE);
                    names.add(fieldY);
                    return new String[]{fieldX, fieldY};
                } else {
                    names.add(fieldAlias);
                    return new String[]{fieldAlias};
                }
            }).flatMap(Arrays::stream).toArray(String[]::new);
            // The header is written before any row arrives.
            fileWriter.writeValues(headerNames);

            // Each row is written as soon as the query delivers it, so memory does not grow with
            // the number of rows.
            final Consumer<Object[]> rowConsumer = rowValues -> fileWriter.writeValues(getCsvLine(headerNames, filteredFields, rowValues));
            // Queried in the same order as filteredFields, which lets getCsvLine read rowValues[i]
            // for field i.
            final List<String> outFields = filteredFields.stream().map(Field::getName).collect(Collectors.toList());
            queryService.queryStream(dataset, outFields, rowConsumer, cancellationService);
        }
    }

    /**
     * i walks the fields and j walks the columns, and a point field advances j twice. For fields
     * [name, point, count] and row ["A", Point(1.5, 2.0), 3], the output is ["A", "1.5", "2.0",
     * "3"]. A null point gives "" at both of its columns, which keeps the later columns aligned.
     */
    private static String[] getCsvLine(final String[] headerNames, final List<? extends Field> outFields, final Object[] rowValues) {
        final String[] csvLine = new String[headerNames.length];
        int j = 0;
        for (int i = 0; i < outFields.size(); i++) {
            final Field field = outFields.get(i);
            final Object rowValue = rowValues[i];
            if (rowValue != null) {
                if (field.getType() == FieldType.GEOMETRY && ((GeometryField) field).getGeometryType() == GeometryType.POINT) {
                    final Point point = (Point) rowValue;
                    csvLine[j] = String.valueOf(point.getX());
                    j++;
                    csvLine[j] = String.valueOf(point.getY());
                } else {
                    // String.valueOf uses the value's own toString, so the text format depends on
                    // the value's type.
                    csvLine[j] = String.valueOf(rowValue);
                }
            } else {
                csvLine[j] = "";
                // a point takes two columns, X and Y
                if (field.getType() == FieldType.GEOMETRY && ((GeometryField) field).getGeometryType() == GeometryType.POINT) {
                    j++;
                    csvLine[j] = "";
                }
            }
            j++;
        }
        return csvLine;
    }

    static class CSVFileWriter implements AutoCloseable {

        private final CSVParserWriter out;

        /**
         * A new writer is created for each item, so every CSV entry starts with its own byte order
         * mark.
         */
        CSVFileWriter(final OutputStream outputStream) throws IOException {
            final OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            writer.write('\ufeff'); //Write UTF byte order mark
            out = new CSVParserWriter(writer, new RFC4180Parser(), "\n");
        }

        /**
         * Each value is quoted by the RFC 4180 parser when needed, and the line ends with "\n".
         */
        void writeValues(final String[] outValues) {
            out.writeNext(outValues);
        }

        @Override
        public void close() throws IOException {
            // Closing flushes buffered characters into the current zip entry. Without this,
            // trailing rows could be lost before the next entry begins.
            out.close();
        }
    }
}

/*
 * Writes each layer as a UTF-8 CSV entry in the export archive: a header row of column names, then
 * one row per queried feature. Geometry fields that are not points are dropped, and each point
 * field is split into X and Y columns, so the column index runs ahead of the field index.
 * CSVFileWriter wraps the zip stream, and its close reaches that stream only through the no-op
 * close set up by the base class.
 */
package com.esri.insights.export;

import com.esri.core.geometry.Point;
import com.esri.insights.ExportLayer;
import com.esri.insights.UserSelf;
import com.esri.insights.Utils;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.portal.LayerQueryService;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportToCSV extends ExportFeatureService {

    public ExportToCSV(List<ExportLayer> layers, String token, RequestService requestService, String itemId, UserSelf currentUser, String errorMessage, LayerQueryServiceProvider queryServiceProvider) {
        super(layers, token, requestService, itemId, currentUser, errorMessage, queryServiceProvider);
    }

    @Override
    protected ZipEntry getFirstZipEntry(String layerName) {
        return new ZipEntry(layerName + ".csv");
    }

    @Override
    protected void export(ZipOutputStream zipOutputStream, LayerQueryService queryService, String filename) throws IOException {
        try (CSVFileWriter fileWriter = new CSVFileWriter(zipOutputStream)) {
            queryAndWriteToFile(fileWriter, queryService);
        }
    }

    /**
     * Write the csv header and content to the file
     */
    private void queryAndWriteToFile(CSVFileWriter fileWriter, LayerQueryService queryService) {
        // only point geometry columns are fetched, written as X and Y columns
        List<? extends Field> fields = queryService.getFields()
                .stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY || f.getGeometryType() == GeometryType.POINT)
                .collect(Collectors.toList());

        // Holds the header names taken so far, so each X or Y column gets a name distinct from the
        // aliases and coordinate names that come before it in field order.
        Set<String> names = new HashSet<>();
        String[] headerNames = fields.stream()
                .map(field -> {
                    if (field.getGeometryType() == GeometryType.POINT) {
                        String fieldX = Utils.getUniqueNameFor("X", names, Utils.Suffixer.UNDERSCORE);
                        names.add(fieldX);
                        String fieldY = Utils.getUniqueNameFor("Y", names, Utils.Suffixer.UNDERSCORE);
                        names.add(fieldY);
                        return new String[]{fieldX, fieldY};
                    } else {
                        String name = field.getAlias();
                        names.add(name);
                        return new String[]{name};
                    }
                })
                .flatMap(Arrays::stream)
                .toArray(String[]::new);

        fileWriter.writeValues(headerNames);

        // i walks the queried fields while j walks the CSV columns. For fields [Name, Shape as
        // point, Pop] the header is [Name, X, Y, Pop]; a row whose point is null leaves columns 1
        // and 2 null and still writes Pop at column 3.
        queryService.query(fields, rowValues -> {
            String[] csvLine = new String[headerNames.length];
            int j = 0;
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Object rowValue = rowValues[i];
                if (rowValue != null) {
                    // Row values match fields by position, so a non-null value of a point field is
                    // cast straight to Point.
                    if (field.getGeometryType() == GeometryType.POINT) {
                        Point point = (Point) rowValue;
                        csvLine[j] = String.valueOf(point.getX());
                        j++;
                        csvLine[j] = String.valueOf(point.getY());
                    } else {
                        csvLine[j] = String.valueOf(rowValue);
                    }

                } else if (field.getGeometryType() == GeometryType.POINT) {
                    // a missing point still occupies the X and Y columns
                    j++;
                }
                j++;
            }
            fileWriter.writeValues(csvLine);
        });
    }


    /**
     * Connects the stream to opencsv, using a comma separator, double-quote quoting and backslash
     * escaping.
     */
    static class CSVFileWriter implements AutoCloseable {

        private final CSVWriter out;

        CSVFileWriter(OutputStream outputStream) throws IOException {
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            // write the UTF-8 BOM header
            writer.write('\uFEFF');
            out = new CSVWriter(writer, ',', '"', '\\');
        }

        void writeValues(String[] outValues) {
            out.writeNext(outValues);
        }

        @Override
        public void close() throws IOException {
            // Closing the CSVWriter flushes and closes the OutputStreamWriter beneath it, which is
            // why the zip stream's close must do nothing.
            out.close();
        }

    }
}

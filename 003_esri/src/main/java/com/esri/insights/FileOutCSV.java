/*
 * Streams rows into a temporary UTF-8 CSV file whose name starts with the table's file, sheet and
 * table names. The constructor creates the file and writer at once. writeValues adds one row and
 * counts it in the table's shared totalFeatureCount, finish closes the writer, and cleanup deletes
 * the file, so finish should come before the path is read back and cleanup after.
 */
package com.esri.insights;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

public class FileOutCSV {

    private String tempFileAbsPath;
    private BaseTable table;
    private CSVParserWriter out;

    public FileOutCSV(BaseTable table) {
        this.table = table;
        // Opening happens eagerly, so an IOException surfaces from the constructor wrapped in a
        // RuntimeException.
        createFile();
    }

    public String getTempFileAbsPath() {
        return tempFileAbsPath;
    }

    public void writeValues(String[] outValues) {
        // The shared counter is raised before the row is written, so it counts attempted rows.
        table.totalFeatureCount.incrementAndGet();
        out.writeNext(outValues);
    }

    public void finish() throws Exception {
        out.close();
    }

    public void cleanup() {
        File delFile = new File(tempFileAbsPath);
        // The delete result is not acted on, so a file that cannot be deleted produces no error.
        if (!delFile.delete()) {
        }
    }

    private void createFile() {
        try {
            Map<String, String> valuesMap = new HashMap<>();

            // Writing the empty string back into the table also changes sheetName for any later
            // reader, and gives a prefix like "book__t1".
            if (table.sheetName == null) {
                table.sheetName = "";
            }

            valuesMap.put("file", table.fileName);
            valuesMap.put("sheet", table.sheetName);
            valuesMap.put("table", table.tableName);
            File tmpFile = File.createTempFile(StrSubstitutor.replace("${file}_${sheet}_${table}", valuesMap), ".csv");
            tempFileAbsPath = tmpFile.getAbsolutePath();

            BufferedWriter bufferedWriter = Files.newBufferedWriter(tmpFile.toPath(), StandardCharsets.UTF_8);
            // Rows always end with "\n", whatever the platform's line separator.
            out = new CSVParserWriter(bufferedWriter, new CSVParser(), "\n");

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

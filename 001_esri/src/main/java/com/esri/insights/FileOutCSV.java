/*
 * Writes one table's rows to its own temporary UTF-8 CSV file. The constructor creates the file
 * and opens the writer at once, and writeValues appends rows while counting them on the table.
 * finish closes the writer and cleanup deletes the file, so the calls go in order: construction,
 * writeValues, finish, cleanup.
 */
package com.esri.insights;

import com.opencsv.CSVWriter;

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
    private CSVWriter out;

    public FileOutCSV(BaseTable table) {
        this.table = table;
        createFile();
    }

    public String getTempFileAbsPath() {
        return tempFileAbsPath;
    }

    public void writeValues(String[] outValues) {
        // The table's counter rises by one for every array passed here.
        table.totalFeatureCount.incrementAndGet();
        out.writeNext(outValues);
    }

    public void finish() throws Exception {
        out.close();
    }

    public void cleanup() {
        File delFile = new File(tempFileAbsPath);
        if(!delFile.delete()) {
            // TODO LOG info about temp file not deleting ?
        }
    }

    private void createFile() {
        try {
            Map<String, String> valuesMap = new HashMap<>();
            if(table.sheetName == null) {
                table.sheetName = ""; // avoid "null" in path
            }
            valuesMap.put("file", table.fileName);
            valuesMap.put("sheet", table.sheetName);
            valuesMap.put("table", table.tableName);
            String tmpFilePrefix = "${file}_${sheet}_${table}";
            String subPrefix = StrSubstitutor.replace(tmpFilePrefix, valuesMap);
            // The prefix joins the file, sheet and table names, and createTempFile adds a unique
            // part and the .csv suffix.
            File tmpFile = File.createTempFile(subPrefix, ".csv");
            tempFileAbsPath = tmpFile.getAbsolutePath();
            BufferedWriter bufferedWriter = Files.newBufferedWriter(tmpFile.toPath(), StandardCharsets.UTF_8);
            // Uses a comma separator, double-quote quoting and backslash escaping.
            out = new CSVWriter(bufferedWriter, ',', '"', '\\');
        } catch (IOException e) {
            // I/O failures surface from the constructor as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

}

/*
 * Writes each parsed table's rows to its own temporary UTF-8 CSV file. addNewTable registers a
 * table by id and creates its file immediately. writeValues, finish, cleanup and getTmpFilePath
 * then look up that entry, so the table must be registered first. finish closes the file's writer,
 * and cleanup deletes the file.
 */
package com.esri.insights.upload;

import com.esri.insights.BaseTable;
import com.esri.insights.IWriter;
import com.esri.insights.log.Logger;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

public class FileUploadWriter implements IWriter {


    /**
     * Keyed by table id; a second addNewTable with the same id keeps the first entry and its file.
     */
    private Map<String, FileOutCSV> tablesToWriteInfo = new LinkedHashMap<>();

    public void addNewTable(BaseTable table) {
        tablesToWriteInfo.computeIfAbsent(table.id, id -> new FileOutCSV(table));
    }

    public void writeValues(BaseTable table, String[] outValues) throws Exception {
        tablesToWriteInfo.get(table.id).writeValues(outValues);
    }

    public void finish(BaseTable table) throws Exception {
        tablesToWriteInfo.get(table.id).finish();
    }

    public void cleanup(BaseTable table) {
        tablesToWriteInfo.get(table.id).cleanup();
    }

    public String getTmpFilePath(BaseTable table) {
        return tablesToWriteInfo.get(table.id).tmpFileAbsPath;
    }


    public static class FileOutCSV {

        private static final Logger logger = InsightsLoggerFactory.getLogger(FileOutCSV.class);
        public String tmpFileAbsPath;
        private BaseTable table;

        private CSVWriter out;

        public FileOutCSV(BaseTable table) {
            this.table = table;
            createFile();
        }

        public void writeValues(String[] outValues) throws Exception {
            // Each written row adds one to the feature count held on the shared table.
            table.totalFeatureCount.incrementAndGet();
            out.writeNext(outValues);
        }

        public void finish() throws Exception {
            out.close();
        }

        public void cleanup() {
            File delFile = new File(tmpFileAbsPath);
            // A failed delete is only logged, so cleanup never throws because of it.
            if (!delFile.delete()) {
                logger.warn("Unable to delete temporary upload file: " + tmpFileAbsPath);
            }
        }

        private void createFile() {
            try {
                Map<String, String> valuesMap = new HashMap<>();
                // A null sheet name is normalised to an empty string, both for the file name and
                // for callers that later test sheetName.isEmpty().
                if (table.sheetName == null)
                    table.sheetName = "";
                valuesMap.put("file", table.fileName);
                valuesMap.put("sheet", table.sheetName);
                valuesMap.put("table", table.tableName);
                // Example: file "sales", empty sheet and table "t1" give the prefix "sales__t1";
                // createTempFile adds a unique part and the ".csv" suffix.
                File tmpFile = File.createTempFile(StrSubstitutor.replace("${file}_${sheet}_${table}", valuesMap), ".csv");

                tmpFileAbsPath = tmpFile.getAbsolutePath();

                // Uses a comma separator, double-quote quoting and backslash escaping.
                out = new CSVWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), StandardCharsets.UTF_8), ',', '"', '\\');
            } catch (IOException e) {
                // I/O failures are rethrown unchecked, so they surface from the constructor and
                // from addNewTable.
                throw new RuntimeException(e);
            }
        }
    }
}

package com.esri.insights;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileWriter implements IWriter {

    /* Holds the CSV output of each table, keyed by table ID,
    *  so tables do not overwrite each other.
    * */

    private Map<String, FileOutCSV> tablesToWriteInfo = new LinkedHashMap<>();
    public void addNewTable(BaseTable table) {
        // The first writer registered for a table id is kept.
        tablesToWriteInfo.computeIfAbsent(table.id, id -> new FileOutCSV(table));
    }

    @Override
    public void writeValues(BaseTable table, String[] outValues) {
        // Tables must be added before writing, finishing, cleanup or asking for the path, or the
        // lookup returns null and this throws.
        tablesToWriteInfo.get(table.id).writeValues(outValues);
    }

    @Override
    public void finish(BaseTable table) throws Exception {
        tablesToWriteInfo.get(table.id).finish();
    }
    public void cleanup(BaseTable table) {
        tablesToWriteInfo.get(table.id).cleanup();
    }

    public String getTmpFilePath(BaseTable table) {
        return tablesToWriteInfo.get(table.id).getTempFileAbsPath();
    }
}

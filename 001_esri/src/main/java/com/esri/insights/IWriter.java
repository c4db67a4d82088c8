/*
 * Row sink keyed by table: writeValues for each row, then finish for each table.
 */
package com.esri.insights;

public interface IWriter {
    void writeValues(BaseTable table, String[] outValues);
    void finish(BaseTable table) throws Exception;
}

/*
 * Mutable holder pairing a name with its worksheet tables.
 */
package com.esri.insights.xlsxparser.model;

import java.util.ArrayList;
import java.util.List;

public class Sheet {
    public String name;
    /**
     * Starts as an empty list, so tables can be added directly.
     */
    public List<WorksheetTable> worksheetTables = new ArrayList<WorksheetTable>();
}

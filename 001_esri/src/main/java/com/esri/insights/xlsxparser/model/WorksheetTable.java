package com.esri.insights.xlsxparser.model;

import com.esri.insights.BaseTable;
import com.esri.insights.xlsxparser.enums.XLSXTableType;

import org.apache.poi.ss.util.CellReference;

/**
 * Table bounds come from the start and end cells. A missing cell leaves that side unbounded.
 */
public class WorksheetTable extends BaseTable {

    private XLSXTableType tableType;

    private CellReference tableStartCell;
    private CellReference tableEndCell;

    /**
     * XLSX table parsed from its own xml or a user defined range
     *
     * @param fileName    file
     * @param sheetName   sheet
     * @param tableName   table name
     * @param tableType   the type of the table
     * @param tableStartCell  start cell of table
     * @param tableEndCell  end cell of table
     */
    public WorksheetTable(String fileName, String sheetName, String tableName, XLSXTableType tableType, CellReference tableStartCell, CellReference tableEndCell) {
        super(tableName, fileName);
        // when user provides a range the tableStartCell/tableEndCell will be set based on user range 
        this.tableStartCell = tableStartCell;
        this.tableEndCell = tableEndCell;
        this.sheetName = sheetName;
        this.tableType = tableType;
        // The dataset name is "<sheet>.<table>", e.g. "Sheet1.Table1".
        datasetName = sheetName + "." + tableName;
    }

    /**
     * Both cells stay null, so every bound is open.
     */
    public WorksheetTable() {
        super();
    }

    public XLSXTableType getTableType() {
        return tableType;
    }

    public CellReference getStartCell() {
        return tableStartCell;
    }

    public CellReference getEndCell() {
        return tableEndCell;
    }

    /**
     * start row of data, can be used to filter by user selected start row
     * @return tableStartCell row or MIN_VALUE if no start cell
     */
    public int getStartRow() {
        return tableStartCell != null ? tableStartCell.getRow() : Integer.MIN_VALUE;
    }

    /**
     * start col of data, can be used to filter by user selected start col
     * @return tableStartCell col or MIN_VALUE if no start cell
     */
    public int getStartCol() {
        return tableStartCell != null ? tableStartCell.getCol() : Integer.MIN_VALUE;
    }

    /**
     * end row of data, can be used to filter by user selected end row
     * @return tableEndCell row or MAX_VALUE if no end cell
     */
    public int getEndRow() {
        return tableEndCell != null ? tableEndCell.getRow() : Integer.MAX_VALUE;
    }

    /**
     * end col of data, can be used to filter by user selected end col
     * @return tableEndCell col, or if no end cell MAX_VALUE while on the first row,
     * otherwise the last column covered by the fields
     */
    public int getEndCol() {
        // With no end cell the end column is MAX_VALUE during the first row and then startCol +
        // fields - 1. Example: start col 2 with 3 fields gives 4.
        int endColOverride = firstRow ? Integer.MAX_VALUE : getStartCol() + fields.size() - 1;
        return tableEndCell != null ? tableEndCell.getCol() : endColOverride;
    }


}

package com.esri.insights.xlsxparser.model;

import com.esri.insights.Field;
import com.esri.insights.IWriter;
import com.esri.insights.xlsxparser.enums.XLSXTableType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFTable;

/**
 * backed by xlsx excel table, contains the metadata, and data values
 */
public class XLSXTable {

   /**
    * the underlying table for the excel sheet
    */
   private WorksheetTable worksheetTable;

   /**
    * keep track of # of cells written
    */
   private int currCellCt;

   /**
    * the writer for the data, rows are written one at a time
    */
   private IWriter dataWriter;

   /**
    * table xlsx represents defined in table.xml
    *
    * @param fileName file
    * @param sheetName name of sheet
    * @param t         XSSFTable defined in <tableParts>
    * @param writer the writer to use to finish writing the XLSXTable
    */
   public XLSXTable(String fileName, String sheetName, XSSFTable t, IWriter writer) {
      // The bounds are the start and end cells of the table part.
      this.worksheetTable = new WorksheetTable(fileName, sheetName,
            t.getDisplayName(), XLSXTableType.TABLE, t.getStartCellReference(),
            t.getEndCellReference());

      this.dataWriter = writer;
   }

   /**
    * range xlsx represents is a user selection or selection from table range, placed into a new table
    *
    * @param sheetName name of sheet
    * @param cellRange 0 based inclusive top, left cell and bottom, right cell CellRangeAddress wrapper
    * @param writer  writer
    */
   public XLSXTable(String fileName, String sheetName, String tableName,
         CellRangeAddress cellRange, IWriter writer) {
      this.dataWriter = writer;
      // user selected range to extract
      int firstRow = cellRange.getFirstRow();
      int lastRow = cellRange.getLastRow();
      int firstCol = cellRange.getFirstColumn();
      int lastCol = cellRange.getLastColumn();

      this.worksheetTable = new WorksheetTable(fileName, sheetName, tableName,
            XLSXTableType.RANGE, new CellReference(firstRow, firstCol),
            new CellReference(lastRow, lastCol));

   }

   /**
    * misc xlsx represents pattern of cells not in a table, used when analyzing data at arbitrary start col/start row
    *
    * @param sheetName name of sheet
    * @param tableName  name the table
    * @param startCell cell to start the misc table creation at
    * @param writer  writer
    */
   public XLSXTable(String fileName, String sheetName, String tableName,
         CellReference startCell, IWriter writer) {
      // With no end cell the table has no row limit. Its width is fixed by the header count after
      // the first row.
      this.worksheetTable = new WorksheetTable(fileName, sheetName, tableName,
            XLSXTableType.MISC, startCell, null);

      this.dataWriter = writer;

   }

   /**
    * check the field name is not already used
    * @param f the field to add to table
    * @return true if no existing field has the same name
    */
   public boolean isUniqueHeader(Field f) {
      // Names are compared exactly, so "Name" and "name" are both unique.
      for (Field uniqueField : worksheetTable.fields) {
         if (uniqueField.name.equals(f.name)) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return true if the table headers are unique
    */
   public boolean uniqueHeaders() {
      return worksheetTable.uniqueHeaders();
   }

   /**
    * table contains duplicates, append index of duplicate fields
    */
   private void makeUniqueHeaders() {
      // Duplicates get the next free numeric suffix. Example: A, A, A becomes A, A0, A1, and A, A,
      // A0 becomes A, A0, A00.
      Map<String, Field> uniqueFields = new LinkedHashMap<>();
      for (Field f : worksheetTable.fields) {
         int nextIdx = 0;
         String name = f.name;
         while (uniqueFields.containsKey(name)) {
            name = f.name + nextIdx;
            nextIdx++;
         }
         f.name = name;
         uniqueFields.put(f.name, f);
      }
   }

   /**
    * @return true if the headers have the same type
    */
   public boolean headersSameType() {
      return worksheetTable.headersSameType();
   }

   /**
    * adds field to the table
    * @param f f
    */
   public void addField(Field f) {
      worksheetTable.fields.add(f);
      // This records a copy holding only the name and column, at the same index as the field.
      worksheetTable.trackFirstRowFieldType.add(new Field(f.name, f.col));
   }

   /**
    * headers fields types that have been processed in rows
    * @param idx the index of the field
    * @return the field in the list of ones processed
    */
   public Field getFirstRowField(Integer idx) {
      return worksheetTable.trackFirstRowFieldType.get(idx);
   }

   /**
    * clears list of row's values to next row
    */
   public void resetValues() {
      // Must run after every row, or the next row's values would mix with this one.
      worksheetTable.rowValues.clear();
   }

   /**
    * sets value at the field index for the current row
    * @param idx the index of the field
    * @param value the value at the cell of the field for index
    */
   public void setValue(int idx, String value) {
      // Values are trimmed, and a blank value is stored as null.
      if (value != null) {
         value = value.trim();
         if (value.isEmpty()) {
            value = null;
         }
      }
      worksheetTable.setValue(idx, value);
   }

   /**
    * writes the current row values out to the data writer
    */
   public void writeValues() {
      // endRow calls this for every table on every row, so an empty row must write nothing.
      if (!worksheetTable.rowValues.isEmpty()) {
         dataWriter.writeValues(worksheetTable, getOutValues());
      }
   }

   /**
    * get the current row processed values
    * @return array of row values
    */
   public String[] getOutValues() {
      return worksheetTable.getOutValues();
   }

   /**
    * the current table is finished handling the values
    * @throws Exception if finishing the table fails
    */
   public void closeTable() throws Exception {
      try {
         worksheetTable.setFieldsDefaultType();

         // For RANGE and MISC tables, duplicate names or headersSameType() being true make
         // checkFieldsAsHeaders rename fields by column letter. For TABLE, duplicates are suffixed
         // instead.
         if ((worksheetTable.getTableType() == XLSXTableType.RANGE || worksheetTable.getTableType() == XLSXTableType.MISC)
               && (!uniqueHeaders() || headersSameType())) {
            // first row is not usable as headers, name fields by column letter
            worksheetTable
                  .checkFieldsAsHeaders(fd -> fd.name = CellReference.convertNumToColString(fd.col));
         } else if (worksheetTable.getTableType() == XLSXTableType.TABLE
               && !uniqueHeaders()) {
            makeUniqueHeaders();
         }

      } catch (Exception e) {
         // The finally block always runs writer finish, even when header handling fails. The
         // wrapped exception then reaches sheetCompleted, which drops the table.
         throw new RuntimeException(e);
      } finally {
         // done writing table
         dataWriter.finish(worksheetTable);
      }
   }

   /**
    * get the worksheetTable
    * @return the worksheetTable
    */
   public WorksheetTable getWorksheetTable() {
      return worksheetTable;
   }

   /**
    * is first row in table
    * @return true if currently on 1st row in table
    */
   public boolean isFirstRow() {
      return worksheetTable.firstRow;
   }

   /**
    * the first row has been completed, next row will be the data row
    */
   public void endFirstRow() {
      worksheetTable.firstRow = false;
   }

   /**
    * data fields of the table
    * @return the table data fields
    */
   public List<Field> getFields() {
      return worksheetTable.fields;
   }

   /**
    * data field for index
    * @param idx field index
    * @return this row field
    */
   public Field getField(Integer idx) {
      return worksheetTable.fields.get(idx);
   }

   /**
    * start cell of the table
    * @return start cell of the table
    */
   public CellReference getStartCell() {
      return worksheetTable.getStartCell();
   }

   /**
    * end cell of the table
    * @return end cell of the table
    */
   public CellReference getEndCell() {
      return worksheetTable.getEndCell();
   }

   /**
    * table start row
    * @return start row
    */
   public int getStartRow() {
      return worksheetTable.getStartRow();
   }

   /**
    * table start column
    * @return start column
    */
   public int getStartCol() {
      return worksheetTable.getStartCol();
   }

   /**
    * table end row
    * @return end row
    */
   public int getEndRow() {
      return worksheetTable.getEndRow();
   }

   /**
    * table end col
    * @return end col
    */
   public int getEndCol() {
      return worksheetTable.getEndCol();
   }

    /**
     * percentage of cells processed relative to the table extent
     * @return progress percentage
     */
    public int progress(){
        // The area counts from row 0 and column 0, not from the start cell. Example: 50 cells with
        // end col 4 and end row 99 give 50 * 100 / 500 = 10.
        return currCellCt == 0 ? 0 : (int) (100.0 * (currCellCt * 1.0) / ((getEndCol() + 1.0) * (getEndRow() + 1.0)));
    }

    public void incrementCurrCell(){
       // This counts header cells as well as data cells.
       currCellCt++;
    }

}

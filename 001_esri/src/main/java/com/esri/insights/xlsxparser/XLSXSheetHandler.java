package com.esri.insights.xlsxparser;

import com.esri.insights.Field;
import com.esri.insights.FieldTypeHandler;
import com.esri.insights.IParserError;
import com.esri.insights.IParserProgress;
import com.esri.insights.ParserFieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.xlsxparser.model.XLSXTable;
import com.esri.insights.xlsxparser.model.XSSFTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellReference;

/**
 * Handler used to parse out cell contents from apache streaming worksheet parse
 */
public class XLSXSheetHandler implements XSSFTypes.SheetContentsHandlerOverride {

   /**
    * currTables is the collection of tables matching the current cell reference
    */
   private List<XLSXTable> currTables = new ArrayList<>();

   /**
    * allTables are all tables contained in this worksheet
    */
   private Map<String, XLSXTable> allTables = new LinkedHashMap<>();

   /**
    * update the parsing progress
    */
   private IParserProgress upProgress;

   /**
    * update back an xlsx sheet table error
    */
   private IParserError errorUpdate;

   /**
    * constructor sets up the handler for a worksheet
    * @param tables tables
    * @param upProgress upProgress
    * @param errorUpdate errorUpdate
    */
   public XLSXSheetHandler(List<XLSXTable> tables, IParserProgress upProgress,
         IParserError errorUpdate) {
      // Tables are keyed by table name, so a later table with the same name replaces the earlier
      // one and only that one is parsed. Map order follows the list order.
      this.upProgress = upProgress;
      this.errorUpdate = errorUpdate;
      for (XLSXTable t : tables) {
         allTables.put(t.getWorksheetTable().tableName, t);
      }
   }

   @Override
   public void startRow(int rowNum) {
   }

   @Override
   public void endRow(int rowNum) {
      // Runs for every table on every row, including rows outside a table. Only tables that
      // received values this row write anything.
      for (Map.Entry<String, XLSXTable> entry : new ArrayList<>(allTables.entrySet())) {
         String tableName = entry.getKey();
         XLSXTable t = allTables.get(tableName);
         try {
            //check for blanks in first table row
            if (rowNum == t.getStartRow()) {
               // Runs before the first row's values are written, so headers missing after the last
               // cell are added while the table is still on its first row.
               checkForBlankHeaders(t);
            }

            // write and reset values
            t.writeValues();
            t.resetValues();
            // Progress is reported on row 0 and on every 500th row, such as 500 and 1000, using
            // the progress of each table in turn.
            int rows = 500;
            if ((rowNum == 0 || (rowNum % rows) == 0) && upProgress != null) {
               // update parsing progress
               upProgress.updateProgress(t.progress());
            }
         } catch (InsightsException e) {
            // InsightsException propagates and stops the whole parse instead of dropping only this
            // table.
            throw e;
         } catch (Exception e) {
            // Any other failure drops only this table, which is reported with a generic message.
            handleTableError(t, new RuntimeException("Parsing table in sheet failed."));
         }
      }
   }

   /**
    * check for blank headers in the table based on size of data type compared
    * to size of table creation
    * @param t the table to check for blank headers
    */
   private void checkForBlankHeaders(XLSXTable t) {
      // Example: a table spanning B..F (columns 1..5) with 3 fields has an expected width of 5.
      // That leaves 2 missing, added at indexes 3 and 4 as fields "E" and "F".
      int currTableWidth = t.getFields().size();
      int expectedTableWidth = t.getEndCol() - t.getStartCol() + 1;
      int missingHeaders = expectedTableWidth - currTableWidth;
      //add missing headers
      if (missingHeaders > 0) {
         for (int i = 0; i < missingHeaders; i++) {
            Integer missIdx = i + currTableWidth;
            Integer missColActual = i + currTableWidth + t.getStartCol();
            String fieldName = CellReference.convertNumToColString(missColActual);
            addField(t, missIdx,
                  new Field(fieldName, Short.valueOf(missColActual.toString())),
                  fieldName, ParserFieldType.TEXT);
         }
      }
      // Once this is false, a table with no end cell gets its end column from the field count,
      // which limits which later cells belong to it.
      t.endFirstRow();
   }

   /**
    * fetch the actual cell value and do the appropriate processing
    * @param cellReference cellReference
    * @param formattedValue formattedValue
    * @param cellType cellType
    */
   @Override
   public void cell(final String cellReference, final String formattedValue,
         final ParserFieldType cellType) {
      // A cell may fall in several overlapping tables, and each one receives the value.
      CellReference cell = new CellReference(cellReference);
      // find the tables that contain this cell
      setCurrTables(cell);
      // this is the column data is being set to
      short col = cell.getCol();
      Iterator<XLSXTable> iter = currTables.iterator();
      // The iterator lets a failing table be dropped here while the other tables still get this
      // cell.
      while (iter.hasNext()) {
         XLSXTable table = iter.next();
         try {
            // Cells in a table's first row become its fields. Every later row is data.
            if (table.isFirstRow()) {
               addCellInFirstRow(table, col, formattedValue, cellType);
            } else {
               addDataCell(table, col, formattedValue, cellType);
            }
         } catch (Exception e) {
            iter.remove();
            handleTableError(table, e);
         }
      }
   }

   @Override
   public void headerFooter(String text, boolean isHeader, String tagName) {
   }

   /**
    * table contains the cellReference
    * @param t t
    * @param cellRow cellRow
    * @param cellCol cellCol
    * @return true if the table contains the cellReference
    */
   public boolean containedInTable(XLSXTable t, int cellRow, int cellCol) {
      // Bounds are inclusive. A missing start or end cell yields MIN_VALUE or MAX_VALUE, so that
      // side is open.
      return cellRow >= t.getStartRow() && cellRow <= t.getEndRow() && cellCol >= t
            .getStartCol() && cellCol <= t.getEndCol();
   }

   /**
    * add field in the first row
    * @param table table
    * @param actualCol actualCol
    * @param value value
    * @param cellType type
    */
   private void addCellInFirstRow(XLSXTable table, short actualCol, String value,
         ParserFieldType cellType) {
      // A header that spans lines becomes one line, e.g. "Total\nSales" becomes "Total Sales".
      String fieldName = value.replace("\n", " ");
      Integer relativeIdx = actualCol - table.getStartCol();
      // Fills header gaps left by skipped blank cells. Example: the table starts at B (1), 1 field
      // exists and a cell arrives at E (4). relativeIdx is 3 and 2 fields are missing, so C and D
      // are added at indexes 1 and 2.
      Integer missingHeaders = relativeIdx - table.getFields().size();
      // add missing headers
      if (missingHeaders > 0) {
         int tableSize = table.getFields().size();
         int startCol = actualCol - missingHeaders;
         for (int i = 0; i < missingHeaders; i++) {
            Integer missIdx = i + tableSize;
            Integer missColActual = i + startCol;
            addField(table, missIdx,
                  new Field(CellReference.convertNumToColString(missColActual),
                        Short.valueOf(missColActual.toString())),
                  CellReference.convertNumToColString(missColActual),
                  ParserFieldType.TEXT);
         }
      }
      // add field
      if (fieldName != null && !fieldName.isEmpty()) {
         addField(table, relativeIdx, new Field(fieldName, actualCol), value, cellType);
      } else {
         addField(table, relativeIdx,
               new Field(CellReference.convertNumToColString(actualCol), actualCol), value,
               cellType);
      }
   }

   /**
    * add field to list of headers
    * @param table the current table being worked on
    * @param idx the index in the fields
    * @param field the field to add in first row
    * @param value the raw string value
    * @param cellType the value type
    */
   public void addField(XLSXTable table, int idx, Field field, String value,
         ParserFieldType cellType) {
      // A name already used is replaced by the field's column letter.
      boolean isUniqueField = table.isUniqueHeader(field);
      if (!isUniqueField) {
         field.name = CellReference.convertNumToColString(field.col);
      }
      // Keeps fields and trackFirstRowFieldType the same length, so idx addresses both lists.
      table.addField(field);
      table.setValue(idx, value);
      table.incrementCurrCell();
      // type adjusted by the cell type
      ParserFieldType finalType = field.fldType != null ? FieldTypeHandler
            .getAdjustedType(field.fldType, cellType) : cellType;

      //track the type processed in first row, use to determine if table schema is the same in all rows
      table.getFirstRowField(idx).setTypes(finalType);
   }

   /**
    * add data cell to the current row values
    * @param table table
    * @param actualCol actualCol
    * @param value value
    * @param cellType type
    */
   private static void addDataCell(XLSXTable table, short actualCol, String value,
         ParserFieldType cellType) {
      int relativeIdx = actualCol - table.getStartCell().getCol();
      Field field = table.getField(relativeIdx);
      // string null in a non-text field or a #VALUE! error is stored as no value
      if (field.fldType != null && field.fldType != ParserFieldType.TEXT && "null"
            .equalsIgnoreCase(value) || "ERROR:#VALUE!".equalsIgnoreCase(value)) {
         value = null;
      } else if (!value.trim().isEmpty()) {
         field.setTypes(field.fldType != null ?
               FieldTypeHandler.getAdjustedType(field.fldType, cellType) :
               cellType);
      }
      // The fields always span the table's columns after the first row, so relativeIdx is in range
      // for a cell that containedInTable accepted.
      table.setValue(relativeIdx, value);
      table.incrementCurrCell();
   }

   /**
    * Closes every table that is still held. A table that fails to close is reported and removed,
    * so getAllTables then holds only closed tables.
    */
   public void sheetCompleted() {
      Iterator<Map.Entry<String, XLSXTable>> iter = allTables.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<String, XLSXTable> entry = iter.next();
         XLSXTable t = entry.getValue();

         try {
            t.closeTable();
         } catch (Exception e) {
            iter.remove();
            handleTableError(t, e);
         }
      }
   }

   /**
    * This returns the live map, so a change made through it alters which tables later rows reach.
    */
   public Map<String, XLSXTable> getAllTables() {
      return allTables;
   }

   /**
    * This returns a copy, so changing the result does not affect cell routing.
    */
   public List<XLSXTable> getCurrTables() {
      return new ArrayList<>(currTables);
   }

   /**
    * The list is rebuilt for each cell from the table bounds.
    */
   public void setCurrTables(CellReference cell) {
      currTables.clear();
      int cellRow = cell.getRow();
      int cellCol = cell.getCol();
      allTables.forEach((k, table) -> {
         if (containedInTable(table, cellRow, cellCol)) {
            currTables.add(table);
         }
      });
   }

   /**
    * After this the table gets no more cells or rows, and sheetCompleted does not close it.
    */
   private void handleTableError(XLSXTable t, Exception ex) {
      // report the table error
      errorUpdate.updateError(t.getWorksheetTable(), ex);

      // remove current & all tables
      currTables.remove(t);
      allTables.remove(t.getWorksheetTable().tableName);
   }

}

/*
 * Receives SAX cell and row events for one sheet and estimates the extent of its first contiguous
 * block. The first row's adjacent cells set the width, and the rows counted until a skipped row
 * set the height. When a skipped row appears, the scanner reports through the callback and aborts
 * the parse with an exception. getNewTable turns the tracked bounds into a table range.
 */
package com.esri.insights.xlsxparser;

import com.esri.insights.FieldType;
import com.esri.insights.IWriter;
import com.esri.insights.Utils;
import com.esri.insights.xlsxparser.model.IXLSXExtentFound;
import com.esri.insights.xlsxparser.model.XLSXTable;
import com.esri.insights.xlsxparser.model.XSSFTypes;

import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/**
 * Class attempts to identify the first contiguous table in the input sheet, where the first row can be assumed to
 * be headers.
 */
public class XLSXQuickParse implements XSSFTypes.SheetContentsHandlerOverride {
  private String fName;
  private String sheetName;
  private boolean foundStart = false;
  /**
   * All four bounds are zero-based sheet indexes once the first cell arrives. The first cell
   * overwrites these starting values.
   */
  private Integer firstRow = 1;
  private Integer lastRow = 1;
  private Integer firstCol = 1;
  private Integer lastCol = 1;
  private IXLSXExtentFound extentFound;
  private IWriter dataWriter;

  public XLSXQuickParse(String fName, String sheetName, IXLSXExtentFound extentFound, IWriter writer) {
    this.fName = fName;
    this.sheetName = sheetName;
    this.extentFound = extentFound;
    this.dataWriter = writer;
  }

  @Override
  public void startRow(int rowNum) {

  }

  @Override
  public void endRow(int rowNum) {
    // Advances once per row event, so lastRow holds the next expected row and a cell below it
    // means a row was skipped.
    lastRow++;
  }

  @Override
  public void cell(String cellReference, String formattedValue, FieldType cellType) {
    CellReference cell = new CellReference(cellReference);
    int cRow = cell.getRow();
    int cCol = cell.getCol();

    // The first cell seen sets the top-left corner, and any row events before it are discarded.
    if (!foundStart) {
      firstRow = cRow;
      firstCol = cCol;
      lastCol = firstCol;
      lastRow = firstRow;
      foundStart = true;
    } else {
      // Cells more than one column right of lastCol are ignored. Only while still on the first row
      // does an adjacent cell widen the block. Example: A1, B1, C1 give lastCol 2, and a later E1
      // is ignored.
      if (cCol <= lastCol + 1) {
        if (cRow > lastRow) {
          extentFound.finishSearchExtent(this);
          throw new RuntimeException("Multiple datasets found, end search");
        } else {
          if (lastRow.equals(firstRow)) {
            lastCol++;
          }
        }
      }
    }
  }

  @Override
  public void headerFooter(String text, boolean isHeader, String tagName) {

  }

  public XLSXTable getNewTable(List<String> existingTables) {
    try {
      if (!foundStart) {
        return null;
      }
      String newTableName = Utils.getUniqueNameFor("Table", existingTables, Utils.Suffixer.UNDERSCORE);
      XLSXTable newTable;
      if (lastRow != null && lastCol != null) {
        // lastRow is one past the last row read, hence the minus one. Example: rows 0 to 4 read in
        // full leave lastRow at 5, giving rows 0 to 4.
        CellRangeAddress tableRange = new CellRangeAddress(firstRow, lastRow - 1, firstCol, lastCol);
        newTable = new XLSXTable(fName, sheetName, newTableName, tableRange, dataWriter);
      } else {
        newTable = new XLSXTable(fName, sheetName, newTableName, new CellReference(firstRow, firstCol), dataWriter);
      }
      return newTable;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}

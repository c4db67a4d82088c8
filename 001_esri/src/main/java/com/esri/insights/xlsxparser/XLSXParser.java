/*
 * Finds the tables in an .xlsx workbook with Apache POI, then streams their cells to the writer,
 * reading the file once per phase. getTableDefinitions opens the package and fills sheetTables
 * from three sources: visible defined names, table parts of visible sheets, and a quick scan for
 * one contiguous block on sheets that have neither. It returns every found table's WorksheetTable.
 * execute reopens the package and parses only the sheets that have entries in sheetTables, so
 * getTableDefinitions must run first. Each phase reverts the package when it finishes.
 */
package com.esri.insights.XLSXParser;

import com.esri.insights.IParserError;
import com.esri.insights.IParserProgress;
import com.esri.insights.IWriter;
import com.esri.insights.Parser;
import com.esri.insights.XLSXParser.model.Sheet;
import com.esri.insights.XLSXParser.model.WorksheetTable;
import com.esri.insights.XLSXParser.model.XLSXTable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDefinedName;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheets;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Contains all the methods needed to parse the provided .xlsx file.  Parser parses the file a total of two times.
 * The first parse is in getTableDefinitions to get a list of the tables that can be extracted from the input file.
 * After getTableDefinitions has executed and the user has selected the tables to pull in, the calling application
 * must call execute.  In this call, the tables selected to be extracted will be parsed from the file.
 *
 */
public class XLSXParser extends Parser<WorksheetTable> {

  /**
   * Flat list of every WorksheetTable returned by getTableDefinitions. execute reports a
   * file-level failure against each entry.
   */
  private List<WorksheetTable> tables = new ArrayList<>();
  /**
   * Candidate tables grouped by sheet name, in the order they were found. extractTables fills it,
   * and execute uses its keys to choose which sheets to parse.
   */
  private Map<String, List<XLSXTable>> sheetTables = new LinkedHashMap<>();
  /**
   * Base name given to every XLSXTable; for example "sales.xlsx" becomes "sales".
   */
  private String fName = file.getName().replace(".xlsx", "");

  /**
   * POI handles that each initApachePoiObjs call replaces, so each phase works on its own open
   * package.
   */
  private XSSFReader xssfReader;
  private OPCPackage xlsxPackage;
  private CTWorkbook wb;

  public XLSXParser(File file, IParserProgress parserProgress, IParserError errorUpdate, IWriter writer) {
    super(file, parserProgress, errorUpdate, writer);
  }

  /**
   * Sheet name plus cell range resolved from a defined-name formula. extractTables keeps a range
   * only when both fields are non-null.
   */
  public static class TableRange {
    public String sheet;
    public CellRangeAddress address;

    public TableRange(String sheet, CellRangeAddress address) {
      this.sheet = sheet;
      this.address = address;
    }
  }

  @Override
  public List<WorksheetTable> getTableDefinitions() throws Exception {
    try {
      initApachePoiObjs();
      extractTables();
      // Flattens the per-sheet lists into tables, keeping the sheet order of sheetTables and each
      // sheet's discovery order.
      sheetTables.forEach((sheetName, xlsxTables) -> {
        Sheet sheet = new Sheet();
        sheet.name = sheetName;
        sheet.worksheetTables = new ArrayList<>();
        xlsxTables.forEach(t -> {
          sheet.worksheetTables.add(t.getWorksheetTable());
          tables.add(t.getWorksheetTable());
        });
      });
    } finally {
      // revert closes the package without writing anything back. It is guarded because
      // OPCPackage.open may have failed before the field was set.
      if (xlsxPackage != null) {
        xlsxPackage.revert();
      }
    }
    return tables;
  }

  @Override
  public void execute() {
    try {
      initApachePoiObjs();
      StylesTable styles = xssfReader.getStylesTable();
      ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(xlsxPackage);
      XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
      while (iter.hasNext()) {
        InputStream stream = iter.next();
        String sName = iter.getSheetName();
        // Sheets with no tables found in the first phase are skipped without being parsed. The
        // lookup is an exact, case-sensitive match on the sheet name.
        if (sheetTables.containsKey(sName)) {
          try {
            List<XLSXTable> sheetTables = this.sheetTables.get(sName);
            processSheet(stream, strings, styles, sheetTables);
          } catch (Exception e) {
            this.sheetTables.get(sName).forEach(t -> errorUpdate.updateError(t.getWorksheetTable(), e));
          }
        }
      }
    } catch (Exception e) {
      tables.forEach(worksheetTable -> errorUpdate.updateError(worksheetTable, e));
    } finally {
      if (xlsxPackage != null) {
        xlsxPackage.revert();
      }
    }
  }

  /**
   * Opens the file read-only and parses workbook.xml into wb. extractTables needs wb for the sheet
   * list and defined names, and both phases need xssfReader, so this must be called first.
   */
  private void initApachePoiObjs() throws Exception {
    String filePath = file.getPath();
    xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
    xssfReader = new XSSFReader(xlsxPackage);
    InputStream workbookXml = xssfReader.getWorkbookData();
    WorkbookDocument doc = WorkbookDocument.Factory.parse(workbookXml);
    wb = doc.getWorkbook();
  }

  private void extractTables() throws Exception {
    final CTSheets sheets = wb.getSheets();
    if (wb.getDefinedNames() != null) {
      List<CTDefinedName> names = wb.getDefinedNames().getDefinedNameList();
      for (int i = 0; i < names.size(); i++) {
        CTDefinedName ctDefinedName = names.get(i);
        // Hidden names and built-in names with the "_xlnm." prefix, such as print areas, are not
        // offered as tables.
        if (!ctDefinedName.getHidden() && !ctDefinedName.getName().startsWith("_xlnm.")) {
          String formula = ctDefinedName.getStringValue();
          // A plain absolute reference is tried first; only if it does not match is the text read
          // as a structured table reference.
          TableRange range = extractFromReference(formula);
          if (range == null) {
            range = extractFromStructuredReference(formula);
          }
          if (range != null && range.sheet != null && range.address != null) {
            String foundSheet = range.sheet;
            // The sheet name from the formula must match a workbook sheet, ignoring case. The name
            // is stored as written in the formula.
            boolean sheetInWorkbook = sheets.getSheetList().stream()
                .anyMatch(s -> s.getName().equalsIgnoreCase(foundSheet));
            if (sheetInWorkbook) {
              if (!sheetTables.containsKey(range.sheet)) {
                sheetTables.put(range.sheet, new ArrayList<>());
              }

              XLSXTable newRange = new XLSXTable(fName, range.sheet, ctDefinedName.getName(), range.address, writer);
              sheetTables.get(range.sheet).add(newRange);
            }
          }
        }
      }
    }

    List<String> skipSheet = new ArrayList<>();
    XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
    int sheetIdx = -1;
    while (iter.hasNext()) {
      InputStream stream = iter.next();
      String sheetName = iter.getSheetName();
      sheetIdx++;
      // Relies on the sheet iterator following the order of the sheets array in workbook.xml, so
      // sheetIdx selects the same sheet's CTSheet and its visibility state.
      CTSheet sheet = sheets.getSheetArray(sheetIdx);
      if (sheet.getState().intValue() == org.openxmlformats.schemas.spreadsheetml.x2006.main.STSheetState.INT_HIDDEN ||
          sheet.getState().intValue() == org.openxmlformats.schemas.spreadsheetml.x2006.main.STSheetState.INT_VERY_HIDDEN) {
        continue;
      }
      PackageRelationshipCollection pkgRelationships = iter.getSheetPart().getRelationships();
      for (Iterator<PackageRelationship> relIter = pkgRelationships.iterator(); relIter.hasNext(); ) {
        PackageRelationship r = relIter.next();
        // Each internal table part linked to the sheet becomes a table, added after any
        // defined-name ranges already recorded for that sheet.
        if (r.getTargetMode() == TargetMode.INTERNAL && r.getRelationshipType().endsWith("relationships/table")) {
          XSSFTable xssfTable = new XSSFTable(iter.getSheetPart().getRelatedPart(r), null);
          if (!sheetTables.containsKey(sheetName)) {
            sheetTables.put(sheetName, new ArrayList<>());
          }

          XLSXTable newTable = new XLSXTable(fName, sheetName, xssfTable, writer);
          sheetTables.get(sheetName).add(newTable);
        } else if (r.getRelationshipType().endsWith("relationships/pivotTable")) {
          skipSheet.add(sheetName);
        }
      }

      // The quick scan is a fallback. It runs only when neither defined names nor table parts
      // produced anything for this sheet.
      if (!sheetTables.containsKey(sheetName) && !skipSheet.contains(sheetName)) {
        extractSheetUndefinedTable(stream, fName, sheetName);
      }
    }
  }

  /**
   * Only fully absolute cells match the cell groups (such as $A$1), so relative references return
   * null. find takes the first match anywhere in the text. A missing end cell makes a one-cell
   * range. Example: start $A$1 and end $C$10 give zero-based rows 0 to 9 and columns 0 to 2.
   */
  public TableRange extractFromReference(String ref) {
    int sheetNameGroupIdx = 1;
    int startCellGroupIdx = 4;
    int endCellGroupIdx = 5;
    String regex = "\\'?(([\\w\\(\\)\\s-\\|\\+@#\\$\\^\\&\\,\\.!]+!)?(\\$?[\\w\\(\\)\\s-\\|\\+@#\\$\\^\\&\\,\\.!]+)?)\\'?!(\\$\\w+\\$\\w+):?(\\$\\w+\\$\\w+)?";
    Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
    Matcher matcher = pattern.matcher(ref);
    if (matcher.find()) {
      String sheetName = matcher.group(sheetNameGroupIdx);
      String start = matcher.group(startCellGroupIdx);
      String end = matcher.group(endCellGroupIdx);
      CellReference startCellRef = new CellReference(start);
      CellReference endCellRef = new CellReference(end == null ? start : end);

      return new TableRange(sheetName, new CellRangeAddress(startCellRef.getRow(), endCellRef.getRow(),
                                                            startCellRef.getCol(), endCellRef.getCol()));
    }
    return null;
  }

  /**
   * Resolves a formula that names a table and one or two of its columns. It searches every sheet's
   * table parts for a table with exactly that name. Any exception, including one from a missing
   * table part, results in null.
   */
  private TableRange extractFromStructuredReference(String structuredRef) {
    try {
      int tableGroupIdx = 1;
      int startColGroupIdx = 3;
      int endColGroupIdx = 4;
      String regex = "([a-zA-Z0-9]+)\\[?\\[?([(\\#All)(\\#Data)]+)?\\]?,?\\[([\\#a-zA-Z ]+)\\]\\:?\\[?([\\#a-zA-Z ]+)?\\]?\\]?";
      Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
      Matcher matcher = pattern.matcher(structuredRef);
      if (matcher.find()) {
        String table = matcher.group(tableGroupIdx);
        String startCol = matcher.group(startColGroupIdx);
        String endCol = matcher.group(endColGroupIdx);
        Integer firstRow = 0, lastRow, firstCol = null, lastCol = null;

        // resolve table name
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (iter.hasNext()) {
          iter.next();
          String sheetName = iter.getSheetName();
          for (Iterator<PackageRelationship> relIter = iter.getSheetPart().getRelationships().iterator(); relIter.hasNext(); ) {
            PackageRelationship r = relIter.next();
            if (r.getTargetMode() == TargetMode.INTERNAL && r.getRelationshipType().endsWith("relationships/table")) {
              XSSFTable xssfTable = new XSSFTable(iter.getSheetPart().getRelatedPart(r), null);
              if (xssfTable.getName().equals(table)) {
                CTTableColumns columns = xssfTable.getCTTable().getTableColumns();
                // Rows span the table's own extent on the sheet. Columns are the matched table
                // columns, offset from the table's first sheet column.
                firstRow = xssfTable.getStartCellReference().getRow();
                lastRow = xssfTable.getEndCellReference().getRow();
                // A column's sheet index is the table's first sheet column plus its position in
                // the table. Example: a table starting at column C (index 2) with columns Id,
                // Name, Qty, and the reference Name to Qty, gives columns 3 to 4.
                for (int i = 0; i < columns.getCount(); i++) {
                  Integer colId = xssfTable.getStartCellReference().getCol() + i;
                  if (columns.getTableColumnArray(i).getName().equals(startCol)) {
                    firstCol = colId.intValue();
                  }
                  if (endCol != null && columns.getTableColumnArray(i).getName().equals(endCol)) {
                    lastCol = colId.intValue();
                  }
                }
                // When no end column is given, the range covers only the start column.
                if (endCol == null) {
                  lastCol = firstCol;
                }
                if (firstCol != null && lastCol != null) {
                  return new TableRange(sheetName, new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
    }
    // Reached when nothing matched, or when a matching table lacked the named columns.
    return null;
  }

  private void processSheet(InputStream stream, ReadOnlySharedStringsTable strings, StylesTable styles,
                            List<XLSXTable> tables) throws Exception {
    // XLSXContentHandler turns raw sheet XML into cell values using the styles and shared strings,
    // then passes them to the handler that feeds this sheet's tables. sheetCompleted is called
    // only after the whole stream has been read.
    XLSXSheetHandler handler = new XLSXSheetHandler(tables, parserProgress, errorUpdate);
    XMLReader sheetParser = SAXHelper.newXMLReader();
    sheetParser.setContentHandler(new XLSXContentHandler(styles, strings, handler, false));
    sheetParser.parse(new InputSource(stream));
    handler.sheetCompleted();
  }

  private void extractSheetUndefinedTable(InputStream stream, String fName, String sName) throws Exception {
    // The callback registers a table as soon as the scanner detects a second block below the
    // first. The scanner then stops the parse by throwing.
    XLSXQuickParse handler = new XLSXQuickParse(fName, sName,
                                                (XLSXQuickParse extentHandler) -> getNewTable(extentHandler, sName),
                                                writer);
    try {
      XMLReader sheetParser = SAXHelper.newXMLReader();
      sheetParser.setContentHandler(new XLSXQuickContentHandler(handler));
      sheetParser.parse(new InputSource(stream));
      getNewTable(handler, sName);
    } catch (RuntimeException e) {
      // This message marks that deliberate early stop, and the table was already registered by the
      // callback. Any other runtime error still propagates.
      if (!"Multiple datasets found, end search".equals(e.getMessage())) {
        throw e;
      }
    }
  }

  /**
   * The sheet names already in sheetTables are passed as the names the new table must avoid. When
   * the sheet had no cells, nothing is registered, and execute later skips the sheet.
   */
  private void getNewTable(XLSXQuickParse handler, String sName) {
    XLSXTable newTable = handler.getNewTable(sheetTables.keySet().stream().collect(Collectors.toList()));
    if (newTable != null) {
      sheetTables.put(sName, new ArrayList<>());
      sheetTables.get(sName).add(newTable);
    }
  }
}

/*
 * Finds the tabular datasets in an XLSX workbook and later streams one chosen dataset to the
 * writer, reading sheets as SAX events through Apache POI. populateTableDefinitions opens the
 * package, reads the workbook XML and has extractTables collect tables from three sources: visible
 * defined names, table parts on visible sheets, and, for sheets with neither, a quick scan that
 * looks for a single table. Found tables are grouped per sheet in sheetTables and registered under
 * "sheet.table" keys in sheetIds and datasetToSheetNameMap. execute needs those maps filled by an
 * earlier populateTableDefinitions call on the same instance, because it only reopens the package
 * before parsing the requested sheet. Each entry point opens the package itself and reverts it in
 * finally, so the file is closed without saving.
 */
package com.esri.insights.xlsxparser;

import com.esri.insights.BaseTable;
import com.esri.insights.IParserError;
import com.esri.insights.IParserProgress;
import com.esri.insights.IWriter;
import com.esri.insights.Parser;
import com.esri.insights.api.InsightsException;
import com.esri.insights.xlsxparser.model.Sheet;
import com.esri.insights.xlsxparser.model.WorksheetTable;
import com.esri.insights.xlsxparser.model.XLSXTable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDefinedName;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheets;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STSheetState;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * XLSX extension of the Parser class.
 */
public class XLSXParser extends Parser {
    /**
     * Flat list of every WorksheetTable, filled in sheetTables order by populateTableDefinitions;
     * execute reports a failure against each entry.
     */
    private List<WorksheetTable> tables = new ArrayList<>();
    /**
     * Sheet name to its tables; the LinkedHashMap keeps sheets in discovery order: sheets named by
     * defined names first, then sheets in iteration order.
     */
    private Map<String, List<XLSXTable>> sheetTables = new LinkedHashMap<>();
    /**
     * Keys are dataset names such as "Sheet1.Table1", or bare sheet names for sheets holding pivot
     * tables; values are the CTSheet ids that XSSFReader.getSheet uses to open the sheet part.
     */
    private Map<String, String /*Sheet ID*/> sheetIds = new HashMap<>();
    /**
     * Maps a dataset key back to its sheet name so processSheet can find the matching sheetTables
     * entry.
     */
    private Map<String, String> datasetToSheetNameMap = new HashMap<>();
    /**
     * Runs after the superclass constructor, so file is already set; replace is case-sensitive and
     * removes every occurrence, e.g. "sales.xlsx" gives "sales" but "Sales.XLSX" stays unchanged.
     */
    private String xlsxFileName = file.getName().replace(".xlsx", "");
    private CTWorkbook wb;
    private XSSFReader xssfReader;
    private OPCPackage xlsxPackage;

    /**
     * Creates an XLSXParser
     *
     * @param file           the file to parse
     * @param parserProgress listener for progress
     * @param errorUpdate    listener for errors
     * @param writer         the table writer
     */
    public XLSXParser(File file, IParserProgress parserProgress, IParserError errorUpdate, IWriter writer) {
        super(file, parserProgress, errorUpdate, writer);
    }

    /**
     * @return List of tables found in workbook.
     */
    @Override
    public List<BaseTable> getTables() {
        // A copy, so callers cannot change the internal list.
        return new ArrayList<>(tables);
    }

    @Override
    public void populateTableDefinitions() throws Exception {
        try {
            // Must come first: extractTables reads wb and xssfReader, which this sets.
            initApachePoiObjs();
            extractTables();
            sheetTables.forEach((sheetName, xlsxTables) -> {
                Sheet sheet = new Sheet();
                sheet.setName(sheetName);
                xlsxTables.forEach(t -> {
                    sheet.addWorkSheetTables(t.getWorksheetTable());
                    tables.add(t.getWorksheetTable());
                });
            });
        } finally {
            if (xlsxPackage != null) {
                // revert closes the read-only package without writing anything back.
                xlsxPackage.revert();
            }
        }
    }

    /**
     * Writes data for a single worksheet
     * @param sheetName name of the worksheet to write
     */
    @Override
    public void execute(final String sheetName) {
        try {
            initApachePoiObjs();
            // The sheet name passed to execute is used as a dataset key, such as "Sheet1.Table1".
            processSheet(sheetName);
        } catch (Exception e) {
            // the failure is reported against every known table
            tables.forEach(worksheetTable -> errorUpdate.updateError(worksheetTable, e));
        } finally {
            if (xlsxPackage != null) {
                xlsxPackage.revert();
            }
        }
    }

    /**
     * Resolves a dataset key to a sheet part and to the tables it covers, e.g. "Sheet1.Table1"
     * gives Sheet1's id and sheet name "Sheet1", then only the tables whose datasetName equals the
     * key are parsed. A key missing from datasetToSheetNameMap is used as the sheet name itself;
     * if sheetTables has no entry for that sheet, as with pivot sheets, nothing is parsed.
     */
    private void processSheet(String datasetName) throws Exception {
        StylesTable styles = xssfReader.getStylesTable();
        // The false argument leaves phonetic runs out of the shared strings.
        ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(xlsxPackage, false);
        InputStream stream = xssfReader.getSheet(sheetIds.get(datasetName));
        String sheetName = datasetName;
        if (datasetToSheetNameMap.containsKey(datasetName)) {
            sheetName = datasetToSheetNameMap.get(datasetName);
        }
        if (sheetTables.containsKey(sheetName)) {
            try {
                List<XLSXTable> table = sheetTables.get(sheetName).stream().filter(t ->
                        t.getWorksheetTable().datasetName.equals(datasetName)).collect(Collectors.toList());
                parseSheet(stream, strings, styles, table);
            } catch (InsightsException e) {
                // InsightsException passes through unchanged; other checked exceptions are wrapped
                // in RuntimeException so execute can report them.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Called again by each entry point, because the previous call's package was reverted in
     * finally.
     */
    private void initApachePoiObjs() throws Exception {
        String filePath = file.getPath();
        xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
        xssfReader = new XSSFReader(xlsxPackage);
        InputStream workbookXml = xssfReader.getWorkbookData();
        // The workbook XML is parsed into XMLBeans objects to get the sheet list, sheet states,
        // ids and defined names.
        WorkbookDocument doc = WorkbookDocument.Factory.parse(workbookXml);
        wb = doc.getWorkbook();
    }

    private void extractTables() throws Exception {
        CTSheets sheets = wb.getSheets();
        if (wb.getDefinedNames() != null) {
            List<CTDefinedName> names = wb.getDefinedNames().getDefinedNameList();
            for (int i = 0; i < names.size(); i++) {
                CTDefinedName ctDefinedName = names.get(i);
                // Hidden names and built-in "_xlnm." names are skipped.
                if (!ctDefinedName.getHidden() && !ctDefinedName.getName().startsWith("_xlnm.")) {
                    String formula = ctDefinedName.getStringValue();
                    // An absolute A1 reference is tried first; only if it fails is the formula
                    // read as a structured table reference.
                    TableRange range = extractFromReference(formula);
                    if (range == null) {
                        range = extractFromStructuredReference(formula);
                    }
                    if (range != null && range.getSheet() != null && range.getAddress() != null) {
                        String foundSheet = range.getSheet();
                        // The name match ignores case and looks at names only, so a defined name
                        // pointing at a hidden sheet is still kept.
                        final boolean sheetInWorkbook = sheets.getSheetList().stream().anyMatch(s -> s.getName().equalsIgnoreCase(foundSheet));
                        if (sheetInWorkbook) {
                            if (!sheetTables.containsKey(range.getSheet())) {
                                sheetTables.put(range.getSheet(), new ArrayList<>());
                            }
                            XLSXTable newRange = new XLSXTable(xlsxFileName, range.getSheet(), ctDefinedName.getName(), range.getAddress(), writer);
                            sheetTables.get(range.getSheet()).add(newRange);
                            String sheetId = getRangeSheetId(range.getSheet(), sheets);
                            trackSheetIds(range.getSheet(), sheetId, newRange);
                        }
                    }
                }
            }
        }

        // Assumes the sheet iterator yields sheets in the same order as the workbook's sheet list,
        // so the running index selects the matching CTSheet.
        int sheetIdx = -1;
        List<String> skipSheet = new ArrayList<>();

        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (iter.hasNext()) {
            InputStream stream = iter.next();
            String sheetName = iter.getSheetName();
            // Incremented before the hidden check, so hidden sheets still consume an index and
            // later sheets stay aligned.
            sheetIdx++;
            CTSheet sheet = sheets.getSheetArray(sheetIdx);
            if (sheet.getState().intValue() == STSheetState.INT_HIDDEN || sheet.getState().intValue() == STSheetState.INT_VERY_HIDDEN) {
                continue;
            }

            for (Iterator<PackageRelationship> relIter = iter.getSheetPart().getRelationships().iterator(); relIter.hasNext(); ) {
                PackageRelationship r = relIter.next();
                // Only internal table parts become datasets; a pivot table relationship marks the
                // whole sheet as skipped and records its id under the bare sheet name.
                if (r.getTargetMode() == TargetMode.INTERNAL && r.getRelationshipType().endsWith("relationships/table")) {
                    XSSFTable xssfTable = Utils.newXSSFTable(iter.getSheetPart().getRelatedPart(r));
                    if (!sheetTables.containsKey(sheetName)) {
                        sheetTables.put(sheetName, new ArrayList<>());
                    }
                    XLSXTable newTable = new XLSXTable(xlsxFileName, sheetName, xssfTable, writer);
                    sheetTables.get(sheetName).add(newTable);
                    trackSheetIds(sheetName, sheet.getId(), newTable);
                } else if (r.getRelationshipType().endsWith("relationships/pivotTable")) {
                    skipSheet.add(sheetName);
                    sheetIds.put(sheetName, sheet.getId());
                }
            }

            // The quick scan runs only for sheets with no tables so far, including tables from
            // defined names, and with no pivot table.
            if (!sheetTables.containsKey(sheetName) && !skipSheet.contains(sheetName)) {
                extractSheetUndefinedTable(stream, xlsxFileName, sheetName, sheet);
            }
        }
    }

    /**
     * Returns the id of the sheet whose name matches case-insensitively, counting iterator
     * positions as extractTables does; the caller has already checked that the sheet exists.
     */
    private String getRangeSheetId(String rangeSheetName, CTSheets sheets) throws Exception {
        int sheetIdx = -1;

        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (iter.hasNext()) {
            iter.next();

            String sheetName = iter.getSheetName();
            sheetIdx++;
            if (rangeSheetName.equalsIgnoreCase(sheetName)) {
                break;
            }
        }

        return sheets.getSheetArray(sheetIdx).getId();
    }

    /**
     * Builds the dataset key, e.g. "Sheet1" and table "Table1" give "Sheet1.Table1"; a repeated
     * key overwrites the earlier sheet id and sheet name.
     */
    private void trackSheetIds(String sheetName, String sheetId, XLSXTable newTable) {
        final String dataset = sheetName + "." + newTable.getWorksheetTable().tableName;
        sheetIds.put(dataset, sheetId);
        datasetToSheetNameMap.put(dataset, sheetName);
    }

    /**
     * Group 1 holds the sheet name without surrounding quotes, group 4 the start cell and group 5
     * the optional end cell, and both cells must be absolute. "Sheet1!$A$1:$C$10" gives sheet
     * "Sheet1" and zero-based rows 0 to 9, columns 0 to 2; "'My Sheet'!$B$2" gives the single cell
     * row 1, column 1. A relative reference such as Sheet1!A1 does not match and yields null.
     */
    public TableRange extractFromReference(String ref) {
        final int sheetNameGroupIdx = 1;
        final int startCellGroupIdx = 4;
        final int endCellGroupIdx = 5;
        String regex = "\\'?(([\\w\\(\\)\\s-\\|\\+@#\\$\\^\\&\\,\\.!]+!)?(\\$?[\\w\\(\\)\\s-\\|\\+@#\\$\\^\\&\\,\\.!]+)?)\\'?!(\\$\\w+\\$\\w+):?(\\$\\w+\\$\\w+)?";

        Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
        Matcher matcher = pattern.matcher(ref);
        if (matcher.find()) {
            String sheetName = matcher.group(sheetNameGroupIdx);
            String start = matcher.group(startCellGroupIdx);
            String end = matcher.group(endCellGroupIdx);
            CellReference startCellRef = new CellReference(start);
            // A single cell uses the start as the end, so the range covers one cell.
            CellReference endCellRef = new CellReference((end == null) ? start : end);
            return new TableRange(sheetName, new CellRangeAddress(startCellRef.getRow(), endCellRef.getRow(), startCellRef.getCol(), endCellRef.getCol()));
        }
        return null;
    }

    /**
     * Matches forms such as "Table1[[#All],[Sales]:[Cost]]" or "Table1[Sales]", then searches
     * every sheet's table parts for that exact table name and returns the first range it can
     * build. Table names must be letters and digits; column names may hold only letters, spaces
     * and '#'. Any exception, or a column name not found, gives null.
     */
    private TableRange extractFromStructuredReference(String structuredRef) {
        try {
            final int tableGroupIdx = 1;
            final int startColGroupIdx = 3;
            final int endColGroupIdx = 4;
            String regex = "([a-zA-Z0-9]+)\\[?\\[?([(\\#All)(\\#Data)]+)?\\]?,?\\[([\\#a-zA-Z ]+)\\]\\:?\\[?([\\#a-zA-Z ]+)?\\]?\\]?";
            Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
            Matcher matcher = pattern.matcher(structuredRef);
            if (matcher.find()) {
                String table = matcher.group(tableGroupIdx);
                String startCol = matcher.group(startColGroupIdx);
                String endCol = matcher.group(endColGroupIdx);

                XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
                while (iter.hasNext()) {
                    iter.next();
                    String sheetName = iter.getSheetName();

                    for (Iterator<PackageRelationship> relIter = iter.getSheetPart().getRelationships().iterator(); relIter.hasNext(); ) {
                        PackageRelationship r = relIter.next();
                        if (r.getTargetMode() == TargetMode.INTERNAL && r.getRelationshipType().endsWith("relationships/table")) {
                            XSSFTable xssfTable = Utils.newXSSFTable(iter.getSheetPart().getRelatedPart(r));
                            if (xssfTable.getName().equals(table)) {
                                CTTableColumns columns = xssfTable.getCTTable().getTableColumns();
                                // Rows span the table's own extent on the sheet; column indices
                                // are offset from the table's first sheet column.
                                Integer firstRow = xssfTable.getStartCellReference().getRow();
                                Integer lastRow = xssfTable.getEndCellReference().getRow();
                                Integer firstCol = null;
                                Integer lastCol = null;
                                // Column i of the table maps to sheet column start+i. For a table
                                // starting at C5 with columns Region, Sales, Cost,
                                // "[Sales]:[Cost]" gives firstCol 3 and lastCol 4, and rows run
                                // from 4 to the table's end row, header included, whatever #All or
                                // #Data says.
                                for (int i = 0; i < columns.getCount(); i++) {
                                    Integer colId = xssfTable.getStartCellReference().getCol() + i;
                                    if (columns.getTableColumnArray(i).getName().equals(startCol)) {
                                        firstCol = colId.intValue();
                                    }

                                    if (endCol != null && columns.getTableColumnArray(i).getName().equals(endCol)) {
                                        lastCol = colId.intValue();
                                    }
                                }

                                // A single column reference spans just that column.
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
            // not resolvable as a structured reference; treated as no range
        }

        return null;
    }

    /**
     * The content handler receives the sheet's SAX events together with styles and shared strings
     * and passes them to XLSXSheetHandler, which feeds the given tables; sheetCompleted runs only
     * after the whole stream is parsed.
     */
    private void parseSheet(InputStream stream, ReadOnlySharedStringsTable strings, StylesTable styles, List<XLSXTable> tables) throws Exception {
        XLSXSheetHandler handler = new XLSXSheetHandler(tables, parserProgress, errorUpdate);
        XMLReader sheetParser = Utils.newXMLReader();
        sheetParser.setContentHandler(new XLSXContentHandler(styles, strings, handler, false));
        sheetParser.parse(new InputSource(stream));
        handler.sheetCompleted();
    }

    private void extractSheetUndefinedTable(InputStream stream, String xlsxFileName, String sheetName, CTSheet sheet) throws Exception {
        // The handler gets a callback it can use to register a table while parsing; the table it
        // holds is also registered after a full parse.
        XLSXQuickParse handler = new XLSXQuickParse(xlsxFileName, sheetName, (parserHandler) -> getNewTable(parserHandler, sheetName, sheet), writer);

        try {
            XMLReader sheetParser = Utils.newXMLReader();
            sheetParser.setContentHandler(new XLSXQuickContentHandler(handler));
            sheetParser.parse(new InputSource(stream));
            XLSXTable newTable = getNewTable(handler, sheetName);
            if (newTable != null) {
                trackSheetIds(sheet.getName(), sheet.getId(), newTable);
            }
        } catch (RuntimeException e) {
            // The quick parse ends SAX parsing early by throwing a RuntimeException.
            if (!"Multiple datasets found, end search".equals(e.getMessage())) {
                throw e;
            }
        }
    }

    /**
     * Callback form: registers the handler's table and its dataset key for the given sheet.
     */
    private void getNewTable(XLSXQuickParse handler, String sheetName, CTSheet sheet) {
        XLSXTable newTable = getNewTable(handler, sheetName);
        if (newTable != null) {
            trackSheetIds(sheet.getName(), sheet.getId(), newTable);
        }
    }

    private XLSXTable getNewTable(XLSXQuickParse handler, String sheetName) {
        // Passes a snapshot list of the sheet names that already have tables.
        XLSXTable newTable = handler.getNewTable(sheetTables.keySet().stream().collect(Collectors.toList()));
        if (newTable != null) {
            // put replaces any earlier list for this sheet, so a second registration for the same
            // sheet leaves only the newer table.
            sheetTables.put(sheetName, new ArrayList<>());
            sheetTables.get(sheetName).add(newTable);
        }
        return newTable;
    }

    /**
     * Encapsulates a table range from an xlsx workbook
     */
    public static class TableRange {
        /**
         * The sheet name as found in the reference, or the sheet holding the matched table for
         * structured references.
         */
        private String sheet;
        /**
         * Zero-based row and column bounds, both inclusive.
         */
        private CellRangeAddress address;

        /**
         * Creates new range
         *
         * @param sheet   source sheet name
         * @param address range address
         */
        public TableRange(String sheet, CellRangeAddress address) {
            this.sheet = sheet;
            this.address = address;
        }

        /**
         * @return source sheet name
         */
        public String getSheet() {
            return sheet;
        }

        /**
         * @return range address
         */
        public CellRangeAddress getAddress() {
            return address;
        }
    }
}

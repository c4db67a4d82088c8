/*
 * Opens an XLSX package with POI's event-based reader to either list the workbook's tables or
 * extract one table's rows. Analysis gathers table declarations from workbook defined names and
 * from table parts attached to sheets, skips hidden sheets and sheets holding a pivot table, and
 * streams each remaining sheet's XML through XLSXSheetParserListener. The listener feeds a
 * declared-tables analyzer or an inferred-table analyzer. Extraction parses only the table's sheet
 * and writes matching rows to CSV through an IWriter callback. Each static entry point creates an
 * instance, opens it to load the shared workbook, shared-strings and styles state, and closes it
 * with try-with-resources; cancellation can also close it early.
 */
package com.esri.insights.xlsxparser.upload;

import com.esri.insights.IWriter;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.resources.StatefulResource;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.xlsxparser.model.XLSXFileTable;
import com.esri.insights.xlsxparser.poi.CachingReadOnlySharedStringsTable;
import com.esri.insights.xlsxparser.poi.CachingReadOnlyStylesTable;
import com.google.common.annotations.VisibleForTesting;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserWriter;
import com.opencsv.ICSVWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.ListValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.openxml4j.util.ZipFileZipEntrySource;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDefinedName;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheets;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STSheetState;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *
 * End-to-end analysis of an xlsx workbook. This analyzer makes no assumptions about the library used for upload.
 *
 *
 */
public class XLSXAnalyzer extends StatefulResource {
    // Fields set by constructor

    protected final File file;
    /**
     * The progress and error callbacks are only used during extraction, where they go to
     * XLSXTablesExtractor. Analysis passes them nowhere.
     */
    protected final IWriterProgress parserProgress;
    protected final IWriterError errorUpdate;
    protected final CancellationService cancellationService;

    // Resources shared among many methods.

    private XSSFReader xssfReader;
    /**
     * Set in doOpen and cleared in doClose. The methods that use these fields call ensureOpen
     * first.
     */
    private OPCPackage xlsxPackage;
    private CTWorkbook wb;
    /**
     * These turn a shared-string index or a style index into its value. Every sheet parser
     * receives the same pair, so workbook-wide tables are loaded only once per open.
     */
    private IntFunction<String> sharedStringsLookup;
    private IntFunction<XLSXCellFormatMetadata> styleLookup;

    /**
     * The constructor is private so instances come only from the static entry points, which pair
     * open with close.
     */
    private XLSXAnalyzer(File file, IWriterProgress parserProgress, IWriterError errorUpdate,
                         CancellationService cancellationService) {
        this.file = file;
        this.parserProgress = parserProgress;
        this.errorUpdate = errorUpdate;
        this.cancellationService = cancellationService;
    }

    public static List<XLSXFileTable> analyze(
            File file,
            IWriterProgress parserProgress,
            IWriterError errorUpdate,
            CancellationService cancellationService)
            throws Exception {
        // try-with-resources closes the analyzer, and so reverts the package, even when analysis
        // throws.
        try (XLSXAnalyzer analyzer = new XLSXAnalyzer(file, parserProgress, errorUpdate, cancellationService)) {
            analyzer.open();
            return analyzer.analyze();
        }
    }

    /**
     * Requires a prior open(). Finding no table at all is reported as UPLOAD_TABLE_MISSING rather
     * than returned as an empty list.
     */
    public List<XLSXFileTable> analyze() throws IOException, InvalidFormatException, SAXException, ParserConfigurationException {
        ensureOpen();
        List<XLSXFileTable> tables = findTables();
        if (tables.isEmpty()) {
            throw Errors.UPLOAD_TABLE_MISSING.exception();
        }
        return tables;
    }

    /**
     * Returns the number of CSV lines written. Rows the extractor reports under a different table
     * id are dropped and not counted.
     */
    public static int extractToCsv(
            File xlsxFile,
            XLSXFileTable table,
            Path extractedCsvPath,
            IWriterProgress parserProgress,
            IWriterError errorUpdate,
            CancellationService cancellationService)
    {
        try (XLSXAnalyzer analyzer = new XLSXAnalyzer(xlsxFile, parserProgress, errorUpdate, cancellationService)) {
            analyzer.open();
            // The writer uses a default CSVParser and "\n" line endings. UploadExcelWriter reads
            // the file back with a default CSVParser too, so both sides handle quoting and
            // escaping alike.
            try (BufferedWriter bufferedWriter = Files.newBufferedWriter(extractedCsvPath, StandardCharsets.UTF_8);
                 ICSVWriter csvWriter = new CSVParserWriter(bufferedWriter, new CSVParser(), "\n")) {
                AtomicInteger numRows = new AtomicInteger(0);
                IWriter io = new IWriter() {
                    @Override
                    public void writeValues(String tableId, String[] row) {
                        // A row is kept only when the id passed by the extractor equals this
                        // table's dataset name.
                        if (table.getDatasetName().equals(tableId)) {
                            csvWriter.writeNext(row);
                            numRows.getAndIncrement();
                        }
                    }

                    // There is nothing to do per table, because the CSV writer is flushed and
                    // closed by the enclosing try-with-resources.
                    @Override
                    public void finish(String tableId) throws Exception {
                    }
                };
                analyzer.extractTable(table, io);
                return numRows.get();
            }
        } catch (Exception e) {
            // Any failure, including one raised while closing the writer or the analyzer, reaches
            // the caller as an InsightsException.
            throw InsightsException.propagate(e);
        }
    }

    @Override
    protected void doOpen() throws Exception {
        // XSSF load. Get pointers objects holding workbook-level info into memory.
        xlsxPackage = OPCPackage.open(new ZipFileZipEntrySource(new ZipFile(file)));
        xssfReader = new XSSFReader(xlsxPackage);
        WorkbookDocument doc;
        try (InputStream workbookXml = xssfReader.getWorkbookData()) {
            doc = WorkbookDocument.Factory.parse(workbookXml);
        }
        wb = doc.getWorkbook();
        // Both lookups are built once here and reused by every sheet parse until close.
        sharedStringsLookup = CachingReadOnlySharedStringsTable.readFromPackage(xlsxPackage);
        styleLookup = new CachingReadOnlyStylesTable(xssfReader.getStylesTable());
        // Subscribing close means a cancellation reverts the package and clears the shared state.
        cancellationService.subscribe(this::close);
    }

    @Override
    protected synchronized void doClose() throws Exception {
        xlsxPackage.revert();
        xlsxPackage = null;
        xssfReader = null;
        wb = null;
        sharedStringsLookup = null;
        styleLookup = null;
    }

    @Nullable
    private TableDeclaration tryExtractTableFromDefinedName(CTSheets sheets, CTDefinedName ctDefinedName)
            throws IOException, InvalidFormatException
    {
        // Hidden names, and built-in names with the _xlnm. prefix such as print areas, are never
        // treated as tables.
        if (ctDefinedName.getHidden() || ctDefinedName.getName().startsWith("_xlnm.")) {
            return null;
        }
        String formula = ctDefinedName.getStringValue();
        // Typically: "'C TO F'!$E$5:$J$10"
        TableRange range = extractFromReference(formula);
        // The structured-reference form is tried only when the A1-style pattern finds no match.
        if (range == null) {
            // In some case, the reference is represented as saleschart[[#All],[fullname]]
            range = extractFromStructuredReference(formula);
        }
        if (range != null && range.sheet!= null && range.address != null) {
            String foundSheet = range.sheet;
            // The sheet name is compared case-insensitively, the same way getRangeSheetId matches
            // it, so a name that passes this check is also found there.
            boolean sheetInWorkbook = sheets.getSheetList().stream()
                    .anyMatch((s) -> s.getName().equalsIgnoreCase(foundSheet));
            if (sheetInWorkbook) {
                String sheetId = getRangeSheetId(range.sheet, sheets);
                // Tables from defined names are marked IMPLICIT, which sets them apart from the
                // EXPLICIT tables read from sheet table parts.
                return new TableDeclaration(ctDefinedName.getName(), sheetId, range.address, XLSXTableType.IMPLICIT);
            }
        }
        return null;
    }

    /**
     * Works in two passes. Defined names are resolved first, so when a sheet is parsed in the
     * second pass the map already holds every declaration pointing at it, whether from a name or
     * from the sheet's own table parts. Each visible sheet without a pivot table yields either its
     * declared tables or at most one inferred table.
     */
    private List<XLSXFileTable> findTables() throws IOException, InvalidFormatException, SAXException,
            ParserConfigurationException {
        ensureOpen();

        // A map of tables, by their sheet id
        ListValuedMap<String, TableDeclaration> map = new ArrayListValuedHashMap<>();
        // Skip sheet if it contains a pivot table
        List<String> skipSheet = new ArrayList<>();

        CTSheets sheets = wb.getSheets();

        // Part 1: Extract tables specified in defined names

        if (wb.getDefinedNames() != null) {
            // Each resolvable defined name adds one declaration under its sheet id. Names that do
            // not resolve are ignored.
            for (CTDefinedName ctDefinedName : wb.getDefinedNames().getDefinedNameList()) {
                TableDeclaration table = tryExtractTableFromDefinedName(sheets, ctDefinedName);
                if (table != null) {
                    map.put(table.sheetId, table);
                }
            }
        }

        // Iterate over all the sheets in this book/workspace and analyze individually
        List<XLSXFileTable> allWbTables = new ArrayList<>();
        // Starts at -1 and is incremented before use. That way it matches the iterator's position
        // in the workbook's sheet array, which relies on the iterator returning sheets in the same
        // order as that array.
        int sheetIdx = -1;

        // Part 2: Extract tables specified as Excel table in the sheet
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (iter.hasNext()) {
            InputStream stream = iter.next();
            // Registering the stream lets a cancellation close it, including while it is being
            // parsed.
            cancellationService.subscribe(stream::close);

            String sheetName = iter.getSheetName();
            sheetIdx++;

            CTSheet sheet = sheets.getSheetArray(sheetIdx);
            // Hidden and very hidden sheets are closed and skipped before their relationships are
            // read, so their tables are never declared.
            if (sheet.getState().intValue() == STSheetState.INT_HIDDEN
                    || sheet.getState().intValue() == STSheetState.INT_VERY_HIDDEN) {
                stream.close();
                continue;
            }

            // An internal table part becomes an EXPLICIT declaration. A pivot table relationship
            // marks the whole sheet for skipping, even when the sheet also has table parts.
            for (PackageRelationship r : iter.getSheetPart().getRelationships()) {
                if (r.getTargetMode() == TargetMode.INTERNAL && r.getRelationshipType().endsWith("relationships/table")) {
                    XSSFTable xssfTable = new XSSFTable(iter.getSheetPart().getRelatedPart(r));

                    // The table part's start and end cells give a zero-based inclusive
                    // CellRangeAddress, in the row, row, column, column order that
                    // CellRangeAddress expects.
                    CellReference start = xssfTable.getStartCellReference();
                    CellReference end = xssfTable.getEndCellReference();

                    TableDeclaration table = new TableDeclaration(
                            xssfTable.getDisplayName(),
                            sheet.getId(),
                            new CellRangeAddress(start.getRow(), end.getRow(), start.getCol(), end.getCol()),
                            XLSXTableType.EXPLICIT);

                    map.put(table.sheetId, table);
                }
                else if(r.getRelationshipType().endsWith("relationships/pivotTable")){
                    skipSheet.add(sheet.getId());
                }
            }

            // Pivot sheets are skipped only after their table parts were put in the map. Those
            // entries stay there but are never parsed.
            if (skipSheet.contains(sheet.getId())) {
                stream.close();
                continue;
            }

            // A sheet with no declaration of either kind gets inference, and its single table is
            // named "Table". A null result, meaning nothing was found, adds nothing.
            if (!map.containsKey(sheet.getId())) {
                XLSXFileTable table = analyzeSheetWithUnspecifiedTable(stream, sheet.getId(), sheetName, "Table");
                if (table != null) {
                    allWbTables.add(table);
                }
            }
            else {
                List<XLSXFileTable> tables = analyzeSheetWithDeclaredTables(stream, sheet.getId(), sheetName, map.get(sheet.getId()));
                allWbTables.addAll(tables);
            }
        }

        return allWbTables;
    }

    /**
     * Walks the sheets in iterator order, closing each stream unread, until a name matches
     * case-insensitively. The position reached is then mapped to that sheet's id through the
     * workbook's sheet array.
     */
    private String getRangeSheetId(String rangeSheetName, CTSheets sheets)
            throws IOException, InvalidFormatException {
        int sheetIdx = -1;
        // Find the index of the sheet with the given name
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (iter.hasNext()) {
            iter.next().close();
            String sheetName = iter.getSheetName();
            sheetIdx++;
            if (rangeSheetName.equalsIgnoreCase(sheetName)) {
                break;
            }
        }
        return sheets.getSheetArray(sheetIdx).getId();
    }

    @VisibleForTesting
    protected static class TableRange {
        final String sheet;
        final CellRangeAddress address;

        TableRange(String sheet, CellRangeAddress address) {
            this.sheet = sheet;
            this.address = address;
        }
    }

    /**
     * Group 1 holds the sheet name without its enclosing quotes, and groups 4 and 5 hold the
     * absolute start and end cells. A single-cell reference uses its start as both ends. Example:
     * "'C TO F'!$E$5:$J$10" gives sheet C TO F, rows 4 to 9 and columns 4 to 9, all zero-based. No
     * match returns null, so the caller can try the structured form next.
     */
    @VisibleForTesting
    protected static TableRange extractFromReference(String ref) {
        // Matches a sheet name followed by an absolute cell or cell range, e.g. 'Sheet'!$A$1:$B$2
        int sheetNameGroupIdx = 1, startCellGroupIdx = 4, endCellGroupIdx = 5;
        String regex =
                "\\'?(([\\w\\(\\)\\s-\\|\\+@#\\$\\^\\&\\,\\.!]+!)?(\\$?[\\w\\(\\)\\s-\\|\\+@#\\$\\^\\&\\,\\.!]+)?)\\'?!(\\$\\w+\\$\\w+):?(\\$\\w+\\$\\w+)?";
        Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
        Matcher matcher = pattern.matcher(ref);
        if (matcher.find()) {
            String sheetName = matcher.group(sheetNameGroupIdx);
            String start = matcher.group(startCellGroupIdx);
            String end = matcher.group(endCellGroupIdx);
            CellReference startCellRef = new CellReference(start);
            CellReference endCellRef = new CellReference((end == null) ? start : end);
            return new TableRange(sheetName, new CellRangeAddress(
                    startCellRef.getRow(),
                    endCellRef.getRow(),
                    startCellRef.getCol(),
                    endCellRef.getCol()));
        }
        return null;
    }

    /**
     * Group 1 is the table name, and groups 3 and 4 are the start and optional end column names.
     * Every sheet's table parts are searched for a table with that name. Rows span the table's
     * full extent, and a column's sheet index is the table's first column plus the column's
     * position in its column list. Example: saleschart[[#All],[fullname]], with fullname third in
     * a table starting at column B, gives columns 3 to 3. Any exception, or no match, returns
     * null.
     */
    private TableRange extractFromStructuredReference(String structuredRef) {

        try{
            int tableGroupIdx = 1, startColGroupIdx = 3, endColGroupIdx = 4;
            String regex =
                    "([a-zA-Z0-9]+)\\[?\\[?([(\\#All)(\\#Data)]+)?\\]?,?\\[([\\#a-zA-Z ]+)\\]\\:?\\[?([\\#a-zA-Z ]+)?\\]?\\]?";
            Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
            Matcher matcher = pattern.matcher(structuredRef);
            if (matcher.find()) {
                String table = matcher.group(tableGroupIdx);
                String startCol = matcher.group(startColGroupIdx);
                String endCol = matcher.group(endColGroupIdx);

                XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
                while (iter.hasNext()) {
                    iter.next().close();
                    String sheetName = iter.getSheetName();
                    for (Iterator<PackageRelationship> relIter = iter.getSheetPart().getRelationships().iterator(); relIter.hasNext(); ) {
                        PackageRelationship r = relIter.next();
                        if (r.getTargetMode() == TargetMode.INTERNAL && r.getRelationshipType().endsWith("relationships/table")) {
                            XSSFTable xssfTable = new XSSFTable(iter.getSheetPart().getRelatedPart(r));
                            if (xssfTable.getName().equals(table)) {
                                CTTableColumns columns = xssfTable.getCTTable().getTableColumns();
                                // Rows span the table's own extent on the sheet, and column bounds
                                // are offset from the table's first sheet column.
                                Integer firstRow = xssfTable.getStartCellReference().getRow();
                                Integer lastRow = xssfTable.getEndCellReference().getRow();
                                Integer firstCol = null;
                                Integer lastCol = null;
                                for (int i = 0; i < columns.getCount(); i++) {
                                    Integer colId = xssfTable.getStartCellReference().getCol() + i;
                                    if (columns.getTableColumnArray(i).getName().equals(startCol)) {
                                        firstCol = colId.intValue();
                                    }
                                    if (endCol != null && columns.getTableColumnArray(i).getName().equals(endCol)) {
                                        lastCol = colId.intValue();
                                    }
                                }

                                // A reference naming one column uses that column for both bounds.
                                if (endCol == null) lastCol = firstCol;

                                // If a named column is not in this table, the search goes on
                                // through the remaining relationships and sheets.
                                if (firstCol != null && lastCol != null) {
                                    return new TableRange(sheetName, new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            return null;
        }

        return null;

    }


    /**
     * The inferred analyzer can end the parse early by throwing StopParsingException through the
     * listener. That is treated as a normal finish, and the result is built from the cells seen up
     * to that point.
     */
    private XLSXFileTable analyzeSheetWithUnspecifiedTable(InputStream stream, String sheetId, String sheetName,
                                                           String tableName)
            throws IOException, SAXException, ParserConfigurationException {
        ensureOpen();

        XLSXInferredTableAnalyzer analyzer = new XLSXInferredTableAnalyzer();
        XMLReader sheetParser = XMLHelper.newXMLReader();
        sheetParser.setContentHandler(new XLSXSheetParserListener(styleLookup, sharedStringsLookup, analyzer));

        // Parse to analyze
        try {
            sheetParser.parse(new InputSource(stream));
        }
        catch (XLSXInferredTableAnalyzer.StopParsingException e) {
            // Success
        }

        return analyzer.finalizeAnalysisResult(sheetId, sheetName, tableName);
    }

    /**
     * All declarations for this sheet are analyzed together in one full pass over the sheet XML,
     * yielding one XLSXFileTable per usable declaration.
     */
    private List<XLSXFileTable> analyzeSheetWithDeclaredTables(InputStream stream, String sheetId, String sheetName,
                                                               List<TableDeclaration> declaredTables)
            throws IOException, SAXException, ParserConfigurationException {
        ensureOpen();

        XLSXDeclaredTablesAnalyzer analyzer = new XLSXDeclaredTablesAnalyzer(declaredTables);
        XMLReader sheetParser = XMLHelper.newXMLReader();
        sheetParser.setContentHandler(new XLSXSheetParserListener(styleLookup, sharedStringsLookup, analyzer));
        sheetParser.parse(new InputSource(stream));
        return analyzer.finalizeAnalysisResult(sheetId, sheetName);
    }

    /**
     * Opens the table's sheet directly by its id and runs a single-table extractor over it.
     * finalizeExtraction is called only after the whole sheet has been parsed.
     */
    private void extractTable(XLSXFileTable table, IWriter io)
            throws IOException, SAXException, InvalidFormatException, ParserConfigurationException {
        ensureOpen();

        InputStream stream = xssfReader.getSheet(table.getSheetId());
        XLSXTablesExtractor extractor = new XLSXTablesExtractor(List.of(table), io, parserProgress, errorUpdate);
        XMLReader sheetParser = XMLHelper.newXMLReader();
        sheetParser.setContentHandler(new XLSXSheetParserListener(styleLookup, sharedStringsLookup, extractor));
        sheetParser.parse(new InputSource(stream));
        extractor.finalizeExtraction();
    }
}

/*
 * Turns CSV text into a table schema: column names, inferred types, string lengths, whether the
 * first row is a header, and the number of data rows. The first non-blank row is analyzed on the
 * calling thread and also supplies the candidate names; the remaining rows go through
 * AsyncFieldTypeAnalyzer. Comparing the first row's types with the types inferred from the rest
 * decides whether that row is a header. If it is not, the row is folded back in as data and the
 * columns get generated names. A leading object-id column is added, names are made unique
 * case-insensitively, and each error raised is also reported to the writer error sink under the
 * dataset name.
 */
package com.esri.insights.csvparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.csvparser.model.CsvFileTable;
import com.esri.insights.csvparser.utils.FieldTypeAnalyzer;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.simpleflatmapper.lightningcsv.CloseableCsvReader;
import org.simpleflatmapper.lightningcsv.CsvParser;
import org.simpleflatmapper.lightningcsv.CsvReader;

/**
 * Analyzes csv table and generates corresponding CsvFileTable.
 */
public class CsvAnalyzer {
    private final String datasetName;
    private final IWriterError writerError;

    public CsvAnalyzer(String datasetName, IWriterError writerError) {
        this.datasetName = datasetName;
        this.writerError = writerError;
    }

    /**
     * UploadCsvWriter shares this parser setup, so analysis and record reading split rows the same
     * way. Spaces around cells are trimmed.
     */
    static CsvReader prepareParser(Reader reader) throws IOException {
        return CsvParser
            .dsl()
            .serialReader()
            .trimSpaces()
            .reader(reader);
    }

    /**
     * Strips a leading byte-order mark and replaces undecodable bytes instead of failing on them.
     */
    static Reader openFileReader(File csv, Charset charset) throws IOException {
        CharsetDecoder decoder = charset
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        BOMInputStream csvStream = new BOMInputStream(new FileInputStream(csv));
        return new InputStreamReader(csvStream, decoder);
    }

    /**
     * Records the error against the dataset before returning it, so callers can write throw
     * insightsException(...) and still have it reported.
     */
    protected InsightsException insightsException(InsightsException exception) {
        writerError.updateError(datasetName, exception);
        return exception;
    }

    protected String getDatasetName() {
        return datasetName;
    }

    /**
     * Cancellation closes the CSV reader while it is being read. Both readers are closed when
     * analysis returns or throws.
     */
    public CsvFileTable analyze(File csv, CancellationService cancellationService) throws IOException {
        try (Reader reader = openFileReader(csv, StandardCharsets.UTF_8);
             CloseableCsvReader csvReader = new CloseableCsvReader(prepareParser(reader), reader)) {
            cancellationService.subscribe(csvReader::close);
            return analyze(csvReader);
        }
    }

    /**
     * Unlike the file variant, this path does not strip a byte-order mark.
     */
    public CsvFileTable analyze(InputStream csv) throws IOException {
        try (Reader reader = new InputStreamReader(csv, StandardCharsets.UTF_8)) {
            return analyze(prepareParser(reader));
        }
    }

    /**
     * Parse source csv contents and get the corresponding table fields, which will be used for data uploading.
     * Notice that the first line of the table is used for fields names if it is detected that the header exists.
     */
    public CsvFileTable analyze(Iterable<String[]> csv) {
        // read headers
        Iterator<String[]> rows = csv.iterator();
        // Skips leading blank rows, and throws UPLOAD_CSV_FILE_EMPTY if every row is blank.
        String[] firstRow = ensureNotEmpty(rows);
        // Each cell passes through FieldTypeAnalyzer.preprocessCell before it becomes a field
        // name.
        List<CsvField> firstRowFields = initFields(firstRow);

        // ensure unique fields
        renameToMakeUnique(firstRowFields);

        // identify field types for first line
        analyzeRow(firstRowFields.toArray(new CsvField[] {}), firstRow);

        // The worker gets copies whose type is reset to null, so type inference starts from the
        // second row alone. The first row's lengths carry over as starting maxima. The rows
        // iterator has already moved past the first row.
        AsyncFieldTypeAnalyzer.Result analysis = null;
        try {
            analysis = AsyncFieldTypeAnalyzer.analyze(
                this,
                firstRowFields.stream().map(f -> {
                    CsvField field = new CsvField(f);
                    field.setFieldType(null);
                    return field;
                }).collect(Collectors.toList()),
                rows
            );
        } catch (InsightsException e) {
            // Worker errors are reported through the error sink again before being rethrown.
            throw insightsException(e);
        }

        return finalizeAnalysisResult(firstRowFields, analysis.getFields(), analysis.getNumRows());
    }

    private CsvFileTable finalizeAnalysisResult(List<CsvField> firstRowFields, List<CsvField> inferredFields, int numRows) {
        // A header needs every first-row cell to be STRING or untyped, and at least one typed
        // inferred column to differ from it. For example, with "name","age" on top, if later rows
        // lead to age being inferred as a non-STRING type, the first row is a header. If later
        // rows keep every column's type the same, or there are no later rows, the first row is
        // data.
        boolean hasHeader = allHaveType(firstRowFields, FieldType.STRING, null) && hasDifferentTypes(firstRowFields, inferredFields);
        if (!hasHeader) {
            // Without a header the first row's cells are data. The names become Column_0, Column_1
            // and so on, and each type combines the first row's type with the inferred one.
            Set<String> usedNames = new LinkedHashSet<>();
            for (int i = 0; i < firstRowFields.size(); i++) {
                CsvField firstRowField = firstRowFields.get(i);
                CsvField inferredField = inferredFields.get(i);
                giveUniqueName(usedNames, null, inferredField);
                inferredField.setAlias(null);
                inferredField.setFieldType(FieldTypeAnalyzer.combine(firstRowField.getFieldType(), inferredField.getFieldType()));
            }
        }
        return new CsvFileTable.Builder()
            .withTableName(datasetName)
            .withTableFields(
                constructTableFields(inferredFields)
            )
            .hasHeader(hasHeader)
            .withRowCount(hasHeader ? numRows : numRows + 1)
            .build();
    }

    private String[] ensureNotEmpty(Iterator<String[]> csv) {
        while (csv.hasNext()) {
            String[] row = csv.next();
            if (!isBlankRow(row)) {
                return row;
            }
        }
        throw insightsException(Errors.UPLOAD_CSV_FILE_EMPTY.exception());
    }

    /**
     * An empty row or a single blank cell counts as blank; a row of several empty cells does not.
     */
    static boolean isBlankRow(String[] row) {
        return row.length == 0 || (row.length == 1 && StringUtils.isBlank(row[0]));
    }

    private static List<CsvField> initFields(String[] row) {
        return Arrays
            .stream(row)
            .map(FieldTypeAnalyzer::preprocessCell)
            .map(CsvField::new)
            .collect(Collectors.toList());
    }

    /**
     * Names are compared in lowercase under the English locale. Unique non-blank names stay and
     * are reserved first, while blank or repeated names are renamed. For example, "Name","name",""
     * become Name_0 (alias Name), name_1 (alias name) and Column_0.
     */
    private static void renameToMakeUnique(List<CsvField> fields) {
        Map<String, Long> duplicates = fields
            .stream()
            .map(CsvField::getFieldName)
            .filter(StringUtils::isNotBlank)
            .map(f -> f.toLowerCase(Locale.ENGLISH))
            .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        Set<String> usedNames = fields
            .stream()
            .map(CsvField::getFieldName)
            .filter(StringUtils::isNotBlank)
            .map(f -> f.toLowerCase(Locale.ENGLISH))
            .filter(n -> duplicates.getOrDefault(n, 0L) <= 1)
            .collect(Collectors.toSet());

        for (CsvField field : fields) {
            if (!StringUtils.isBlank(field.getFieldName()) &&
                duplicates.getOrDefault(field.getFieldName().toLowerCase(Locale.ENGLISH), 0L) <= 1) {
                continue;
            }
            giveUniqueName(usedNames, field.getFieldName(), field);
        }
    }

    /**
     * Tries suffix 0, 1 and so on until the lowercase candidate is new to usedNames; the add also
     * claims that candidate. The stored name keeps the base's case, and the alias keeps the
     * original name only when there was one.
     */
    private static void giveUniqueName(Set<String> usedNames, String baseName, CsvField field) {
        String generatedBaseName = StringUtils.isBlank(baseName) ? "Column" : baseName;
        int suffix = 0;
        while (!usedNames.add(String.format("%s_%d", generatedBaseName.toLowerCase(Locale.ENGLISH), suffix))) {
            ++ suffix;
        }
        field.setFieldName(String.format("%s_%d", generatedBaseName, suffix));
        if (!StringUtils.isBlank(baseName)) {
            field.setAlias(baseName);
        }
    }

    /**
     * Runs on the first row, whose fields start with a null type, so each type comes from its
     * single cell; setMaxStrLength keeps the larger length.
     */
    private void analyzeRow(CsvField[] fields, String[] row) {
        if (row.length > fields.length) {
            throw insightsException(Errors.UPLOAD_TABLE_PARSE_FAILED.exception("More columns than fields in " + datasetName));
        }
        for (int i = 0; i < row.length; i++) {
            String cell = row[i];
            CsvField field = fields[i];
            field.setFieldType(FieldTypeAnalyzer.analyzeType(field.getFieldType(), cell));
            field.setMaxStrLength(cell != null ? cell.length() : 0);
        }
    }

    /**
     * Array form of the same step. It combines each cell into the existing type and keeps the
     * larger length per column, and a short row leaves its trailing columns unchanged.
     */
    void analyzeRow(FieldType[] fields, int[] maxLengths, String[] row) {
        if (row.length > fields.length) {
            throw insightsException(Errors.UPLOAD_TABLE_PARSE_FAILED.exception("More columns than fields in " + datasetName));
        }
        for (int i = 0; i < row.length; i++) {
            String cell = row[i];
            fields[i] = FieldTypeAnalyzer.analyzeType(fields[i], cell);
            maxLengths[i] = Math.max(cell != null ? cell.length() : 0, maxLengths[i]);
        }
    }

    private static boolean allHaveType(List<CsvField> fields, FieldType... types) {
        // True when every field's type is one of the given values. Passing null among them matches
        // untyped fields.
        return fields.stream().allMatch(f -> Arrays.stream(types).anyMatch(type -> f.getFieldType() == type));
    }

    /**
     * Inferred columns that are still untyped are ignored. A difference in list size alone also
     * counts as different.
     */
    private static boolean hasDifferentTypes(List<CsvField> firstRowFields, List<CsvField> inferredFields) {
        return firstRowFields.size() != inferredFields.size() ||
            IntStream
                .range(0, firstRowFields.size())
                .anyMatch(i -> inferredFields.get(i).getFieldType() != null &&
                               firstRowFields.get(i).getFieldType() != inferredFields.get(i).getFieldType());
    }

    /**
     * Get table fields with a new generated unique "ObjectID" field.
     */
    private static List<TableField> constructTableFields(List<CsvField> csvFields) {
        // The object-id column always comes first, and UploadCsvWriter relies on this by putting
        // the row id at index 0.
        CsvField oid = new CsvField("objectid");
        oid.setFieldType(FieldType.OID);
        List<CsvField> finalCsvFields = Lists.newArrayList(Iterables.concat(List.of(oid), csvFields));
        // Renames the same CsvField objects that csvFields holds. A CSV column also named
        // objectid, in any case, therefore forces both to suffixed names, such as objectid_0 and
        // ObjectID_1.
        renameToMakeUnique(finalCsvFields);
        return Stream
            .concat(Stream.of(oid), csvFields.stream())
            .map(CsvField::toTableField)
            .collect(Collectors.toList());
    }
}

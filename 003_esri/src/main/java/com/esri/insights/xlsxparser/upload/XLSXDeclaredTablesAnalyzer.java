/*
 * Collects per-column header names and inferred types for declared table ranges while a sheet
 * streams in cell by cell, then builds table descriptions from them. Each declaration gets an
 * Analysis holding two parallel field lists: firstRowFields, typed from the first row alone, and
 * fields, typed from the rows below and named from the first row. After all cells are seen,
 * finalizeAnalysisResult turns each Analysis into an XLSXFileTable. For implicit tables,
 * finalizeFields compares the two type lists to decide whether the first row was a header, and
 * each table gets a generated object-id field at the front.
 */
package com.esri.insights.xlsxparser.upload;

import com.esri.insights.ParserFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.xlsxparser.model.XLSXFileTable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;

public class XLSXDeclaredTablesAnalyzer implements XLSXSheetParserListener.DataConsumer {
    /**
     * Both lists are indexed by column position relative to the table. firstRowFields start as
     * TEXT, while fields start untyped, so each column's first data cell is typed from scratch by
     * analyze().
     */
    private static final class Analysis {
        final TableDeclaration declaration;
        final List<XLSXField> firstRowFields;
        final List<XLSXField> fields;

        Analysis(TableDeclaration declaration) {
            this.declaration = declaration;
            this.firstRowFields = List.of(this.declaration.cols()
                    .mapToObj(absCol -> new XLSXField(absCol, ParserFieldType.TEXT)).toArray(XLSXField[]::new));
            this.fields = firstRowFields.stream().map(XLSXField::copyWithoutType).collect(Collectors.toUnmodifiableList());
        }
    }

    private final List<Analysis> analyses;

    public XLSXDeclaredTablesAnalyzer(List<TableDeclaration> declaredTables) {
        this.analyses = declaredTables.stream()
                .map(Analysis::new)
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public void cell(CellAddress ref, XLSXDataType cellType, XLSXCellFormatMetadata style, @Nullable Supplier<CharSequence> contents) {
        if (contents == null) {
            return;
        }
        // The value is fetched lazily and only once per cell, then shared by every declaration
        // containing it, because tables can overlap.
        CharSequence value = null;
        ParserFieldType cachedAnalysisContext = null;
        ParserFieldType cachedAnalyzedType = null;
        boolean analysisIsCached = false;
        for (Analysis analysis : analyses) {
            if (analysis.declaration.contains(ref)) {
                if (value == null) {
                    value = contents.get();
                }
                // A header cell sets the name and alias of both lists from its text, and its type
                // comes from this cell alone.
                if (analysis.declaration.isFirstRow(ref.getRow())) {
                    int fieldIdx = analysis.declaration.convertAbsoluteColToRelative(ref.getColumn());
                    XLSXField firstRowField = analysis.firstRowFields.get(fieldIdx);
                    // Converted to a String once, so later overlapping analyses get the plain
                    // string.
                    value = value.toString();
                    firstRowField.setDisplayName(value.toString());
                    XLSXField field = analysis.fields.get(fieldIdx);
                    field.setName(firstRowField.getName());
                    field.setAlias(firstRowField.getAlias());
                    firstRowField.setType(style.analyzeType(cellType, value));
                } else {
                    XLSXField field = analysis.fields.get(analysis.declaration.convertAbsoluteColToRelative(ref.getColumn()));
                    // The result depends only on the incoming field type, so it is reused when an
                    // overlapping table's field has the same type as the last one analysed.
                    if (!analysisIsCached || field.getType() != cachedAnalysisContext) {
                        cachedAnalysisContext = field.getType();
                        cachedAnalyzedType = style.analyzeType(field.getType(), cellType, value);
                        analysisIsCached = true;
                    }
                    field.setType(cachedAnalyzedType);
                }
            }
        }
    }

    @Override
    public void startRow(int num) {
    }

    @Override
    public void finishedRow(int num) {
    }

    /**
     * Each table is named as the sheet name, a dot, and the declared table name.
     */
    public List<XLSXFileTable> finalizeAnalysisResult(String sheetId, String sheetName) {
        return this.analyses.stream()
                .map(analysis -> {
                            XLSXFileTable.Builder tableBuilder = new XLSXFileTable.Builder()
                                    .withTableName(sheetName + "." + analysis.declaration.tableName)
                                    .withSheetId(sheetId)
                                    .withSheetName(sheetName)
                                    .withExtent(analysis.declaration.extent);
                            tableBuilder = finalizeFields(
                                    tableBuilder,
                                    analysis.firstRowFields,
                                    analysis.fields,
                                    analysis.declaration.type
                            );
                            return tableBuilder.build();
                        }
                )
                .collect(Collectors.toUnmodifiableList());
    }

    protected static XLSXFileTable.Builder finalizeFields(XLSXFileTable.Builder builder,
                                                          List<XLSXField> firstRowFields,
                                                          List<XLSXField> fields,
                                                          XLSXTableType tableType) {
        // True only when no two header-row names are equal (case-sensitive).
        boolean firstRowIsUnique = firstRowFields.stream()
                .map(XLSXField::getName)
                .distinct()
                .count() == firstRowFields.size();
        // sameTypeColumns is true when each typed column matches its header-row type, and
        // sameTypeHeaders when every header-row type equals the first. Example: headers all TEXT
        // over INTEGER and FLOAT columns keep their names, while TEXT headers over TEXT columns
        // get fresh names.
        if (tableType == XLSXTableType.IMPLICIT) {
            boolean sameTypeHeaders = true;
            boolean sameTypeColumns = true;
            // Needs at least one column, or get(0) throws.
            ParserFieldType firstHeaderType = firstRowFields.get(0).getType();
            for (int i = 0; i < fields.size(); i++) {
                XLSXField origHeader = firstRowFields.get(i);
                XLSXField finalCol = fields.get(i);
                // Columns with no data (null type) do not count against sameTypeColumns.
                if (finalCol.getType() != null && origHeader.getType() != finalCol.getType()) {
                    sameTypeColumns = false;
                }
                if (firstHeaderType != origHeader.getType()) {
                    sameTypeHeaders = false;
                }
            }
            // The first row is kept as header names only when its names are unique,
            // all of one type, and that type differs from the column contents.
            boolean assumption1 = !sameTypeHeaders && sameTypeColumns;
            boolean assumption2 = !sameTypeHeaders && !sameTypeColumns;
            boolean assumption3 = sameTypeHeaders && sameTypeColumns;
            boolean useFreshHeaderNames = !firstRowIsUnique || assumption1 || assumption2 || assumption3;
            // The missing-headers flag follows sameTypeColumns alone. Fresh names are the absolute
            // column letters, such as "A" or "AB", while each alias still holds the first-row
            // text.
            return builder
                    .withMissingHeaders(sameTypeColumns)
                    .withTableFields(prependGeneratedOidField(fields.stream()
                            .map(f -> f.toTableField(useFreshHeaderNames ?
                                    (col, name) -> CellReference.convertNumToColString(col) :
                                    null))
                            .collect(Collectors.toUnmodifiableList()))
                    );
        } else {
            // Explicit tables keep their header names, with repeats suffixed: "Name", "Name"
            // becomes "Name", "Name1".
            BiFunction<Integer, String, String> uniqueNameTransformer = newUniqueNameTransformer();
            return builder
                    .withMissingHeaders(false)
                    .withTableFields(prependGeneratedOidField(fields.stream()
                            .map(f -> f.toTableField(uniqueNameTransformer))
                            .collect(Collectors.toUnmodifiableList()))
                    );

        }
    }

    @VisibleForTesting
    protected static List<TableField> prependGeneratedOidField(List<TableField> fields) {
        TableField generatedOidField = new TableField.TableFieldBuilder(
                FieldUtils.getUniqueName("objectid",
                        fields.stream()
                                .map(TableField::getFieldName)
                                .map(String::toLowerCase)
                                .collect(Collectors.toSet())),
                FieldType.OID).build();
        return Lists.newArrayList(Iterables.concat(List.of(generatedOidField), fields));
    }

    /**
     * Each call starts with an empty set, so uniqueness applies within one table. Example: "A",
     * "A", "A1" become "A", "A1", "A11", because "A1" is already taken by then.
     */
    private static BiFunction<Integer, String, String> newUniqueNameTransformer() {
        Set<String> usedNames = new HashSet<>();
        return (col, originalName) -> {
            String name = originalName;
            int suffix = 1;
            while (usedNames.contains(name)) {
                name = originalName + suffix;
                suffix++;
            }
            usedNames.add(name);
            return name;
        };
    }
}

/*
 * Holds one table column, made of an absolute sheet column index, a name and alias taken from
 * header text, and a nullable inferred type, and converts it into a TableField. Empty header text
 * falls back to the column letters, and a null type is written as STRING with no role.
 */
package com.esri.insights.xlsxparser.upload;

import com.esri.insights.ParserFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.fileoperations.TableField;

import java.util.function.BiFunction;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellReference;

public final class XLSXField {
    private final int absSheetCellCol;
    private String name;
    private String alias;
    private ParserFieldType type;

    /**
     * Copies the name and alias as they are, without running setDisplayName again.
     */
    private XLSXField(String name, String alias, int absSheetCellCol, ParserFieldType type) {
        this.name = name;
        this.alias = alias;
        this.absSheetCellCol = absSheetCellCol;
        this.type = type;
    }

    public XLSXField(String displayName, int absSheetCellCol, ParserFieldType type) {
        this.absSheetCellCol = absSheetCellCol;
        this.type = type;
        setDisplayName(displayName);
    }

    public XLSXField(int absSheetCellCol, ParserFieldType type) {
        this(CellReference.convertNumToColString(absSheetCellCol), absSheetCellCol, type);
    }

    public XLSXField copyWithoutType() {
        return new XLSXField(this.name, this.alias, this.absSheetCellCol, null);
    }

    /**
     * Empty text falls back to the 0-based column letters, so 27 gives "AB". Otherwise newlines
     * become spaces, and only the name is trimmed: " Total\nCost " gives the name "Total Cost" and
     * the alias " Total Cost ". Whitespace-only text is not empty here, so it gives an empty name.
     */
    public void setDisplayName(String displayName) {
        if (StringUtils.isEmpty(displayName)) {
            name = alias = CellReference.convertNumToColString(absSheetCellCol);
        } else {
            // Header cells may contain newlines; they are replaced by spaces.
            displayName = displayName.replace("\n", " ");
            name = displayName.trim();
            alias = displayName;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getAbsSheetCellCol() {
        return absSheetCellCol;
    }

    @Nullable
    public ParserFieldType getType() {
        return type;
    }

    public void setType(@Nullable ParserFieldType type) {
        this.type = type;
    }

    public TableField toTableField() {
        return toTableField(null);
    }

    /**
     * transformName receives the absolute column and the current name, and its result replaces the
     * name while the alias stays unchanged.
     */
    public TableField toTableField(@Nullable BiFunction<Integer, String, String> transformName) {
        return new TableField.TableFieldBuilder(
                transformName != null ? transformName.apply(absSheetCellCol, name) : name,
                type == null ? FieldType.STRING : type.toEsriType()
        )
                .withAlias(alias)
                .withRole(type == null ? null : type.toEsriRole())
                .build();
    }
}

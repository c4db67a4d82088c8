package com.esri.insights.csvparser.upload;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.fileoperations.TableField;

/**
 * Describes a corresponding csv filed.
 * When a datafile's header is provided, the field names may underscored and used for a table column names.
 * Filed types are obtained after csv source parsing and analyzing.
 */
class CsvField {

    /**
     Cleaned up column name containing only valid characters
     */
    private String fieldName;

    /**
     Original unclean name of the column
     */
    private String alias;

    /**
     The field type
     */
    private FieldType fieldType;

    /**
     The maximum size of the string to store in the column
     */
    private int maxLength;

    /**
     * The type starts null, meaning not yet known.
     */
    CsvField(String fieldName) {
        this.fieldName = fieldName;
        this.maxLength = 0;
    }

    /**
     * Copies all four properties. Used to give the worker its own field instances.
     */
    CsvField(CsvField copy) {
        this.fieldName = copy.fieldName;
        this.alias = copy.alias;
        this.fieldType = copy.fieldType;
        this.maxLength = copy.maxLength;
    }

    /**
     * Only ever raises the stored length, so repeated calls keep the longest value seen.
     */
    public void setMaxStrLength(int length) {
        this.maxLength = Math.max(length, maxLength);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Cleaned up column name containing only valid characters
     *
     * @return field name
     */
    public String getFieldName() {
        return fieldName;
    }

    void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * @return the type of the corresponding table column, or null if not yet known.
     */
    public FieldType getFieldType() {
        return fieldType;
    }

    // Utils

    public TableField toTableField() {
        // A column whose type was never inferred becomes a string. Only string columns carry a
        // length.
        FieldType type = getFieldType() != null ? getFieldType() : FieldType.STRING;
        TableField.TableFieldBuilder builder = new TableField
            .TableFieldBuilder(getFieldName(), type)
            .withAlias(getAlias());
        if (type == FieldType.STRING) {
            builder.withLength(getMaxLength());
        }
        return builder.build();
    }
}

/*
 * Lists the kinds of field a column can hold and sorts them into numeric kinds and the subset
 * treated as double values.
 */
package com.esri.insights;

public enum FieldType {
    fieldTypeText,
    fieldTypeInteger,
    fieldTypeBigInt,
    fieldTypeFloat,
    fieldTypeOID,
    fieldTypeDate,
    fieldTypePercentage;

    public boolean isNumeric() {
        switch (this) {
            case fieldTypeOID:
            case fieldTypeFloat:
            case fieldTypePercentage:
            case fieldTypeBigInt:
            case fieldTypeInteger:
                return true;
            default:
                return false;
        }
    }

    /**
     * BigInt counts as double while Integer and OID do not; every type returning true here also
     * returns true from isNumeric.
     */
    public boolean isDouble() {
        switch (this) {
            case fieldTypeFloat:
            case fieldTypePercentage:
            case fieldTypeBigInt:
                return true;
            default:
                return false;
        }
    }
}

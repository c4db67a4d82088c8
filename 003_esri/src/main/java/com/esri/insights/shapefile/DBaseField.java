/*
 * Keeps one column's name, type code, width and decimal count, copied from a header field
 * descriptor. It derives the Java value type from them through DBaseDataType.getJavaType. Equality
 * and hashing use all four values, so two fields match only when they agree on every one.
 */
package com.esri.insights.shapefile;

import java.util.Objects;

public class DBaseField {

    String name;
    char type;
    short length;
    int decimalCount;

    public DBaseField(DBaseFileHeader.FieldDescriptor desc) {
        this.name = desc.getName();
        this.type = desc.getType();
        this.length = desc.getLength();
        this.decimalCount = desc.getDecimalCount();
    }

    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    public short getLength() {
        return length;
    }

    /**
     * Recomputed on each call; for example, an N field 4 wide with no decimals gives SHORT.
     */
    public DBaseDataType.JavaType getJavaType() {
        return DBaseDataType.getJavaType(type, length, decimalCount);
    }

    @Override
    public String toString() {
        return "DBaseField{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", length=" + length +
                ", decimalCount=" + decimalCount +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DBaseField that = (DBaseField) o;
        return type == that.type &&
                length == that.length &&
                decimalCount == that.decimalCount &&
                name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, length, decimalCount);
    }
}

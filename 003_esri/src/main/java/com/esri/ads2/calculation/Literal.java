package com.esri.ads2.calculation;

import com.esri.ads.dialect.featurelayer.calculation.ILiteral;

/**
 * A constant: text, a number, a date, a time, a timestamp or a geometry.
 */
public class Literal implements ILiteral {

    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

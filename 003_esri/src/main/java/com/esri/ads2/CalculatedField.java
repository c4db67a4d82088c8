/*
 * Stores a name for the base field class and an expression term that it returns unchanged.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;

/**
 * A view field computed from an expression over other fields.
 */
public class CalculatedField extends EntityTreeField implements ICalculatedField {

    private final ITerm expression;

    public CalculatedField(String name, ITerm expression) {
        super(name);
        this.expression = expression;
    }

    @Override
    protected IFieldInfo fieldInfo() {
        // A calculated field has no field info, so this returns null.
        return null;
    }

    @Override
    public ITerm getExpression() {
        return expression;
    }
}

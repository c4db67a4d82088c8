/*
 * Models a function over a list of field references, typed OID. It always reports itself as a
 * window function and dispatches through the visitor's extended() view.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.ListUtils;

import java.util.List;

public class RowNum extends BaseFunction {
    private final List<FieldReference> fields;

    public RowNum(List<FieldReference> fields) {
        // The fields go to the base as plain expressions, and a separate list typed as
        // FieldReference is kept for getFields.
        super(fields.toArray(new Expression[]{}));
        this.fields = ListUtils.newList(fields);
    }

    public List<FieldReference> getFields() {
        return ListUtils.newList(fields);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.OID;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.extended().visit(this);
    }

    @Override
    public boolean isWindowFunction() {
        return true;
    }
}

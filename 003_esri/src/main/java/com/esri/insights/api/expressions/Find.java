/*
 * Represents a FIND call that locates one text inside another, with an optional integer start
 * position, and is typed INT. The two-argument constructor passes a null start, which the type
 * check, getChildren and isWindowFunction all treat as absent.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Find extends BaseFunction {
    private final Expression findText;
    private final Expression withinText;
    private final Expression startNum;

    public Find(Expression findText, Expression withinText) {
        this(findText, withinText, null);
    }

    public Find(Expression findText, Expression withinText, @Nullable Expression startNum) {
        super(findText, withinText, startNum);
        this.findText = findText;
        this.withinText = withinText;
        this.startNum = startNum;
        // Both texts must be text-typed, and the start must be integer-typed when given, so a
        // numeric first argument is rejected.
        boolean valid = findText.getFieldType().isText()
                && withinText.getFieldType().isText()
                && (startNum == null || startNum.getFieldType().isInteger());
        if (!valid) {
            throw CalculationException.invalidFunction(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Expression> getChildren() {
        // A fresh list is built on each call, and the start is appended only when present, so the
        // list has two or three elements.
        ArrayList<Expression> expressions = Lists.newArrayList(findText, withinText);
        if (startNum != null) {
            expressions.add(startNum);
        }
        return expressions;
    }

    @Override
    public FieldType getFieldType() {
        // The result is an INT position, whatever the argument types.
        return FieldType.INT;
    }

    public Expression getFindText() {
        return findText;
    }

    public Expression getWithinText() {
        return withinText;
    }

    @Nullable
    public Expression getStartNum() {
        return startNum;
    }

    @Override
    public boolean isWindowFunction() {
        boolean result = findText.isWindowFunction() || withinText.isWindowFunction();
        if(startNum != null) {
            return result || startNum.isWindowFunction();
        }
        return result;
    }
}

/*
 * Represents an IF call with a required predicate, a THEN branch and an optional ELSE branch. The
 * type and predicate-ness of the result follow the THEN branch.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

import javax.annotation.Nullable;

public class If extends BaseFunction {
    private final Expression predicate;
    private final Expression thenExpression;
    private final Expression elseExpression;

    public If(Expression predicate, Expression thenExpression, @Nullable Expression elseExpression) {
        super(predicate, thenExpression, elseExpression);
        this.predicate = predicate;
        this.thenExpression = thenExpression;
        this.elseExpression = elseExpression;
        // Unlike CaseWhen, this requires the condition to be a Predicate node, so a plain field or
        // number used as the condition is rejected.
        if (!(predicate instanceof Predicate)) {
            throw CalculationException.invalidFunction(this);
        }
    }

    public Expression getPredicate() {
        return predicate;
    }

    public Expression getThenExpression() {
        return thenExpression;
    }

    @Nullable
    public Expression getElseExpression() {
        return elseExpression;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        // The type follows the THEN branch only, even when an ELSE branch is present.
        return thenExpression.getFieldType();
    }

    @Override
    public boolean isPredicate() {
        // An IF counts as a predicate when its THEN branch does, so IF(x > 1, a < b, c) is treated
        // as a predicate even though If is not a Predicate type.
        return thenExpression.isPredicate();
    }

    @Override
    public boolean isWindowFunction() {
        boolean result =  predicate.isWindowFunction() || thenExpression.isWindowFunction();
        if (elseExpression != null) {
            result = result || elseExpression.isWindowFunction();
        }
        return result;
    }
}

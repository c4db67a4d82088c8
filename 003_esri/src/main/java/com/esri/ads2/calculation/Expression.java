package com.esri.ads2.calculation;

import com.esri.ads.dialect.featurelayer.calculation.ICalculationTerm;
import com.esri.ads.dialect.featurelayer.calculation.IConditionTerm;
import com.esri.ads.dialect.featurelayer.calculation.IExpression;
import com.esri.ads.dialect.featurelayer.calculation.IOperator;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;

/**
 * An operator applied to terms. It can stand wherever a calculation or a condition takes a term.
 */
public class Expression implements IExpression, ICalculationTerm, IConditionTerm {

    protected final IOperator operator;
    protected final ITerm[] terms;

    public Expression(IOperator operator, ITerm... terms) {
        this.operator = operator;
        this.terms = terms;
    }

    @Override
    public IOperator getOperator() {
        return operator;
    }

    @Override
    public ITerm[] getTerms() {
        return terms;
    }
}

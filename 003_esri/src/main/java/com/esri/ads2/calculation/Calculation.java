/*
 * Holds an operator and its terms as an ICalculation, storing both through the Expression
 * superclass and casting the stored operator back to ICalculationOperator whenever it is read.
 */
package com.esri.ads2.calculation;

import com.esri.ads.dialect.featurelayer.calculation.ICalculation;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationOperator;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;

public class Calculation extends Expression implements ICalculation {

    public Calculation(ICalculationOperator operator, ITerm... terms) {
        super(operator, terms);
    }

    @Override
    public ICalculationOperator getOperator() {
        return (ICalculationOperator) this.operator;
    }

    @Override
    public ITerm[] getTerms() {
        return terms;
    }
    
}

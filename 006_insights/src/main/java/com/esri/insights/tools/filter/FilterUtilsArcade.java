/*
 * Overrides operator text so EQUALS renders as "=="; the parent getOp supplies every other
 * operator.
 */
package com.esri.insights.tools.filter;

public class FilterUtilsArcade extends FilterUtils {

    @Override
    protected String getOp(FilterParameters.AttributeFilter.Op op) {
        if (op == FilterParameters.AttributeFilter.Op.EQUALS) {
            return "==";
        }

        return super.getOp(op);
    }

}

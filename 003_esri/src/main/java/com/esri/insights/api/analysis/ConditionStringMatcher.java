/*
 * Builds normalized string expressions so that string conditions can be compared without regard to
 * nulls, outer spaces or case.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.expressions.CaseWhen;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.Lower;
import com.esri.insights.api.expressions.Predicates;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Trim;

public final class ConditionStringMatcher {
    private ConditionStringMatcher() {
    }

    /**
     * Wraps the input in an expression tree: a null becomes the empty string, spaces are trimmed
     * from both ends, and the result is lowercased; for example "  Foo " becomes "foo".
     */
    static Expression squashString(Expression stringExpression) {
        final Predicates.IsNull isNull = new Predicates.IsNull(stringExpression);
        final CaseWhen caseWhen = new CaseWhen(isNull, new StringLiteral(""), stringExpression);
        final Trim trim = new Trim(Trim.Type.BOTH, new StringLiteral(" "), caseWhen);
        return new Lower(trim);
    }

}

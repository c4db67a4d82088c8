/*
 * Double-dispatch target for walking expression trees: each node's accept calls the visit overload
 * for its own class, so a visitor handles every base node type without instanceof checks. Some
 * node types, such as Date, DateAdd, DateDif, Min and Max, are declared in ExpressionVisitorExt
 * instead. Their accept goes through extended(), which succeeds only when the visitor also
 * implements that interface.
 */
package com.esri.insights.api.expressions;

public interface ExpressionVisitor {
    /**
     * Returns this visitor as an ExpressionVisitorExt when it implements that interface and throws
     * IllegalStateException otherwise, so a plain visitor fails as soon as it meets a node that
     * needs the extended overloads.
     */
    default ExpressionVisitorExt extended() {
        if (this instanceof ExpressionVisitorExt) {
            return (ExpressionVisitorExt) this;
        }
        throw new IllegalStateException("Expected to be an extended visitor");
    }

    void append(String text);

    /**
     * Each node class that calls visitor.visit(this) needs a matching overload here, and every
     * implementing visitor must then supply it. The overload is chosen by the static type at the
     * call site.
     */
    void visit(Abs abs);

    void visit(Acos acos);

    void visit(Add add);

    void visit(And and);

    void visit(Asin asin);

    void visit(Ceiling ceiling);

    void visit(Concat concat);

    void visit(Condition condition);

    void visit(Cos cos);

    void visit(Divide divide);

    void visit(Equals equals);

    void visit(FieldReference fieldReference);

    void visit(Find find);

    void visit(Floor floor);

    void visit(GreaterThan greaterThan);

    void visit(GreaterThanOrEquals greaterThanOrEquals);

    void visit(If ifExpression);

    void visit(Left left);

    void visit(LessThan lessThan);

    void visit(LessThanOrEquals lessThanOrEquals);

    void visit(Ln ln);

    void visit(Log log);

    void visit(Log10 log10);

    void visit(Lower lower);

    void visit(Negation negation);

    void visit(Mid mid);

    void visit(Multiply multiply);

    void visit(NotEquals notEquals);

    void visit(Now now);

    void visit(NumberLiteral numberLiteral);

    void visit(Or or);

    void visit(Parentheses parentheses);

    void visit(Power power);

    void visit(Right right);

    void visit(Round round);

    void visit(Sin sin);

    void visit(StringLiteral stringLiteral);

    void visit(Substitute substitute);

    void visit(Subtract subtract);

    void visit(Tan tan);

    void visit(Text text);

    void visit(Trim trim);

    void visit(Upper upper);

    void visit(NullIf nullIf);

    void visit(CaseWhen caseWhen);

    void visit(Numbers.Mod mod);

    void visit(Strings.Position position);

    void visit(Numbers.Truncate truncate);

    void visit(Dates.DateLiteral dateLiteral);

    void visit(Dates.TimeLiteral timeLiteral);

    void visit(Numbers.IntegerLiteral integerLiteral);

    void visit(Numbers.LongLiteral longLiteral);

    void visit(Dates.TimestampLiteral timestampLiteral);

    void visit(Predicates.Between between);

    void visit(Predicates.IsNull isNull);

    void visit(Predicates.IsNotNull isNotNull);

    void visit(Predicates.Not not);

    void visit(Predicates.Like like);

    void visit(Predicates.In in);

    void visit(Strings.CharLength charLength);

    void visit(Dates.Extract extract);

    void visit(Atan atan);

    void visit(Cast cast);

    void visit(Numbers.SinH sinH);

    void visit(Numbers.Sign sign);

    void visit(Numbers.CosH cosH);

    void visit(Numbers.TanH tanH);

    void visit(Dates.CurrentTime currentTime);

    void visit(Dates.CurrentDate currentDate);

    void visit(Null nullValue);

    void visit(Dates.CurrentTimestamp currentTimestamp);

    void visit(Substring substring);
}

/*
 * Adds visit overloads for node types whose accept goes through ExpressionVisitor.extended(), such
 * as aggregates, date building and arithmetic, and geometry; only visitors that implement this
 * interface can walk trees containing them.
 */
package com.esri.insights.api.expressions;

public interface ExpressionVisitorExt extends ExpressionVisitor {
    void visit(Avg avg);

    void visit(Min min);

    void visit(Max max);

    void visit(Sum sum);

    void visit(Stdev stdev);

    void visit(Date date);

    void visit(DateDif dateDif);

    void visit(TimeDif timeDif);

    void visit(DateValue dateValue);

    void visit(RowNum rowNum);

    void visit(Time time);

    void visit(Value value);

    void visit(PointX pointX);

    void visit(PointY pointY);

    void visit(GeometryLiteral geometryLiteral);

    void visit(Predicates.GeometryFilter geometryFilter);

    void visit(DateAdd dateAdd);

    void visit(TimeAdd timeAdd);
}

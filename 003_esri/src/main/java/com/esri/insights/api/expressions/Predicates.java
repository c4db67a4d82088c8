/*
 * Groups the predicate node types: Between, IsNull, IsNotNull, Not, Like, In and a geometry
 * filter. Shared abstract bases hold one or two operands and supply children and window status,
 * while each concrete class only routes accept to its visitor method. The geometry filter
 * dispatches through the visitor's extended() view. None of these constructors check operand
 * types.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.featurelayer.SpatialRel;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface Predicates {
    /**
     * Compares one value against a lower and an upper bound. Children are returned in value, low,
     * high order.
     */
    class Between implements Expression.Predicate {
        private final Expression valueToCompare;
        private final Expression low;
        private final Expression high;

        public Between(Expression valueToCompare, Expression low, Expression high) {
            this.valueToCompare = valueToCompare;
            this.low = low;
            this.high = high;
        }

        public Expression getValue() {
            return valueToCompare;
        }

        public Expression getLow() {
            return low;
        }

        public Expression getHigh() {
            return high;
        }

        @Override
        public void accept(ExpressionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public List<Expression> getChildren() {
            return Lists.newArrayList(valueToCompare, low, high);
        }

        @Override
        public boolean isWindowFunction() {
            return valueToCompare.isWindowFunction() || low.isWindowFunction() || high.isWindowFunction();
        }
    }

    /**
     * Base for predicates over a single expression. That expression is the only child and alone
     * decides window status.
     */
    abstract class SingleParameterPredicate implements Expression.Predicate {
        private final Expression expression;

        public SingleParameterPredicate(Expression expression) {
            this.expression = expression;
        }

        public Expression getExpression() {
            return expression;
        }

        @Override
        public List<Expression> getChildren() {
            return Lists.newArrayList(expression);
        }

        @Override
        public boolean isWindowFunction() {
            return expression.isWindowFunction();
        }
    }

    class IsNull extends SingleParameterPredicate {

        public IsNull(Expression expression) {
            super(expression);
        }

        @Override
        public void accept(ExpressionVisitor visitor) {
            visitor.visit(this);
        }

    }

    class IsNotNull extends SingleParameterPredicate {

        public IsNotNull(Expression expression) {
            super(expression);
        }

        @Override
        public void accept(ExpressionVisitor visitor) {
            visitor.visit(this);
        }
        
    }

    class Not extends SingleParameterPredicate {

        public Not(Expression expression) {
            super(expression);
        }
        
        @Override
        public void accept(ExpressionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Base for two-operand predicates. parameter1 and parameter2 keep the order given to the
     * constructor, and getChildren returns the same pair as getParameters.
     */
    abstract class DualParameterPredicate implements Expression.Predicate {
        private final Expression parameter1;
        private final Expression parameter2;

        public DualParameterPredicate(Expression leftExpression, Expression rightExpression) {
            this.parameter1 = leftExpression;
            this.parameter2 = rightExpression;
        }

        public Expression getParameter1() {
            return parameter1;
        }

        public Expression getParameter2() {
            return parameter2;
        }

        /**
         * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
         * Replacing an entry does not change the fields.
         */
        public List<Expression> getParameters() {
            return Arrays.asList(parameter1, parameter2);
        }

        @Override
        public List<Expression> getChildren() {
            return getParameters();
        }

        @Override
        public boolean isWindowFunction() {
            return parameter1.isWindowFunction() || parameter2.isWindowFunction();
        }

    }

    class Like extends DualParameterPredicate {

        public Like(Expression parameter1, Expression parameter2) {
            super(parameter1, parameter2);
        }

        @Override
        public void accept(ExpressionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Holds a value list that is copied on entry and again on each read. It implements only window
     * status itself and leaves accept and children to subclasses.
     */
    abstract class ValueList implements Expression {
        private final List<Expression> parameters;

        public ValueList(List<Expression> parameters) {
            this.parameters = new ArrayList<>(parameters);
        }

        public List<Expression> getParameters() {
            return new ArrayList<>(parameters);
        }

        @Override
        public boolean isWindowFunction() {
            return parameters.stream().anyMatch(Expression::isWindowFunction);
        }
    }

    /**
     * A membership test of left against the value list held by the base class.
     */
    class In extends ValueList implements Expression.Predicate {

        private final Expression left;

        public In(Expression left, List<Expression> parameters) {
            super(parameters);
            this.left = left;
        }

        public Expression getLeft() {
            return left;
        }

        @Override
        public void accept(ExpressionVisitor visitor) {
            visitor.visit(this);
        }

        /**
         * left comes first, then the values in stored order. For x IN (1, 2) the children are [x,
         * 1, 2], and an empty value list yields just [x].
         */
        @Override
        public List<Expression> getChildren() {
            List<Expression> children = new ArrayList<>();
            children.add(left);
            children.addAll(getParameters());
            return children;
        }

        @Override
        public boolean isWindowFunction() {
            // The base class checks only the value list, so left is checked separately here.
            return super.isWindowFunction() || left.isWindowFunction();
        }
    }

    /**
     * A two-operand predicate that also carries a SpatialRel. Unlike the other predicates here, it
     * dispatches through visitor.extended().
     */
    class GeometryFilter extends DualParameterPredicate {

        private final SpatialRel spatialRel;

        public GeometryFilter(Expression leftExpression, Expression rightExpression, SpatialRel spatialRel) {
            super(leftExpression, rightExpression);
            this.spatialRel = spatialRel;
        }

        public SpatialRel getSpatialRel() {
            return spatialRel;
        }

        @Override
        public void accept(ExpressionVisitor visitor) {
            visitor.extended().visit(this);
        }
    }

}

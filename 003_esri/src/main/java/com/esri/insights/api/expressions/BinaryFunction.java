/*
 * Base for functions of two argument expressions; the second argument may be null.
 */
package com.esri.insights.api.expressions;

public abstract class BinaryFunction extends BaseFunction {
    final Expression firstArg;
    final Expression secondArg;

    public BinaryFunction(Expression firstArg, Expression secondArg) {
        super(firstArg, secondArg);
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    public Expression getFirstArg() {
        return firstArg;
    }

    public Expression getSecondArg() {
        return secondArg;
    }

    @Override
    public boolean isWindowFunction() {
        // Because && binds tighter than ||, a null secondArg is skipped rather than dereferenced;
        // firstArg must be non-null.
        return firstArg.isWindowFunction() || secondArg != null && secondArg.isWindowFunction();
    }
}

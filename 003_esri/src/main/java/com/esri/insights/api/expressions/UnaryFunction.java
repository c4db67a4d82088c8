/*
 * Base for single-argument functions. It keeps the argument, passes it to BaseFunction, and by
 * default takes window status from it; Sum and Stdev override that default.
 */
package com.esri.insights.api.expressions;

public abstract class UnaryFunction extends BaseFunction {
    protected final Expression argument;

    protected UnaryFunction(Expression argument) {
        super(argument);
        this.argument = argument;
    }

    public Expression getArgument() {
        return argument;
    }

    @Override
    public boolean isWindowFunction() {
        return argument.isWindowFunction();
    }
}

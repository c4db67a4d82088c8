/*
 * Unchecked exception that carries a LogCode with named parameters and an optional cause; the
 * LogCode renders the message from the parameter values plus the cause. A tryCopying flag is
 * exposed to callers, and it is false unless the four-argument constructor sets it.
 */
package com.esri.insights.utils;

import com.esri.insights.log.LogCode;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class InsightsException extends RuntimeException {
    private final LogCode logCode;
    private final ImmutableMap<String, Object> params;
    private final Throwable throwable;
    private final boolean tryCopying;

    public InsightsException(LogCode code, ImmutableMap<String, Object> params){
        this(code, params, null);
    }

    /**
     * The cause is kept in a field instead of being passed to RuntimeException, and getCause is
     * overridden to return it.
     */
    public InsightsException(LogCode code, ImmutableMap<String, Object> params, Throwable throwable){
        this.logCode = code;
        this.params = params;
        this.throwable = throwable;
        this.tryCopying = false;
    }

    public InsightsException(LogCode code, ImmutableMap<String, Object> params, Throwable throwable, boolean tryCopying){
        this.logCode = code;
        this.params = params;
        this.throwable = throwable;
        this.tryCopying = tryCopying;
    }

    public InsightsException(LogCode code){
        this(code, null, null);
    }
    public InsightsException(LogCode code, Throwable throwable){
        this(code, null, throwable);
    }

    public LogCode getLogCode() {
        return logCode;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getMessage(){
        return getMessage(false);
    }

    public String getMessage(boolean includeException){
        return logCode.toMessage(includeException, getArgs());
    }

    @Override
    public synchronized Throwable getCause() {
        return throwable;
    }

    /**
     * Returns the parameter values in the map's insertion order with the cause last, or null when
     * neither exists. Example: params {a=1, b=2} with cause t give [1, 2, t]; a cause alone gives
     * [t].
     */
    public Object[] getArgs() {
        Object[] args = null;
        if (params == null) {
            if (throwable != null) args = new Object[]{throwable};
        } else {
            if (throwable != null) {
                int newSize = params.values().size() + 1;
                // The array is one slot larger than the values so the cause fits at the end.
                args = params.values().toArray(new Object[newSize]);
                args[newSize - 1] = throwable;
            } else {
                args = params.values().toArray();
            }
        }
        return args;
    }

    public boolean tryCopying(){
        return tryCopying;
    }

}

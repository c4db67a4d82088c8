/*
 * Looks up a connector by id through the supplied function and returns that connector's query
 * service, typed as the caller asks.
 */
package com.esri.insights.api;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;

import java.util.function.Function;

public class QueryServiceProvider {
    private final Function<String, Connector<? extends Dataset<? extends Field>>> connectorProvider;

    public QueryServiceProvider(Function<String, Connector<? extends Dataset<? extends Field>>> connectorProvider) {
        this.connectorProvider = connectorProvider;
    }

    @SuppressWarnings("unchecked")
    public <D extends Dataset<? extends Field>> QueryService<D> create(String connectorId) {
        // The raw QueryService cast drops the wildcard so it can be retyped to any D; the cast is
        // unchecked, so D is not verified here.
        return (QueryService<D>) (QueryService) connectorProvider.apply(connectorId).getQueryService();
    }
}

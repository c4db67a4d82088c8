/*
 * Wraps one RequestService supplied at construction and returns it unchanged through the
 * ServiceBundle interface.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.http.RequestService;

public class SqlServerServiceBundle implements ServiceBundle {
    /**
     * Set once in the constructor with no null check, so requestService() returns exactly what was
     * passed.
     */
    private final RequestService requestService;
    public SqlServerServiceBundle(RequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public RequestService requestService() {
        return requestService;
    }
}

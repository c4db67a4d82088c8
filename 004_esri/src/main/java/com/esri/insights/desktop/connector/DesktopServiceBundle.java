/*
 * Wraps one RequestService as the ServiceBundle that DesktopConnector passes to its PostgreSQL
 * parent.
 */
package com.esri.insights.desktop.connector;

import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.http.RequestService;

public class DesktopServiceBundle implements ServiceBundle {

    private final RequestService requestService;

    public DesktopServiceBundle(RequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public RequestService requestService() {
        return requestService;
    }
}

/*
 * Service bundle for enterprise connectors that returns the single RequestService given at
 * construction on every call.
 */
package com.esri.insights.enterprise;

import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.http.RequestService;

public class EnterpriseServiceBundle implements ServiceBundle {

    private final RequestService requestService;

    public EnterpriseServiceBundle(RequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public RequestService requestService() {
        return requestService;
    }

}

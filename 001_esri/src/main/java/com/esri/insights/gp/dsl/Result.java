/*
 * Wraps a service item read from the "value" property of a result response.
 */
package com.esri.insights.gp.dsl;

import com.esri.insights.portal.ServiceItem;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Result extends BaseResponse {
    private final ServiceItem serivceItem;

    /**
     * This constructor calls the no-argument superclass constructor, so getError is always empty
     * here.
     */
    public Result(@JsonProperty("value") ServiceItem serivceItem) {
        this.serivceItem = serivceItem;
    }

    public ServiceItem getValue() {
        return serivceItem;
    }
}

package com.esri.insights.api;

import com.esri.insights.FeatureServicePublisher;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A collection of services available during tool executions.
 */
public interface ToolServices {

    /**
     * These services are runtime handles and are kept out of JSON output.
     */
    @JsonIgnore
    QueryServiceProvider getQueryServiceProvider();

    @JsonIgnore
    FeatureServicePublisher getFeatureServicePublisher();

}

/*
 * Declares how a service URL string becomes a ServiceEndPoint, either plainly or as an optional
 * signed endpoint for one of two backdoor routes.
 */
package com.esri.insights;

import com.esri.insights.client.ServiceEndPoint;

import java.util.Optional;

/**
 * Service URL abstractions.
 */
public interface ServiceUrlProvider {
    enum BackdoorType {
        INSIGHTS_SERVICE_TO_PORTAL,
        INSIGHTS_SERVICE_TO_FS
    }

    ServiceEndPoint constructUrl(String serviceUrl);

    Optional<ServiceEndPoint> constructSignedUrl(String serviceUrl, BackdoorType backdoorType);
}

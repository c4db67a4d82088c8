/*
 * Implements RequestService so that both portal() and service() throw
 * UnsupportedOperationException; FeatureServiceRequestHandler builds its service bundle on it.
 */
package com.esri.insights.legacy;

import com.esri.insights.api.http.RequestService;

public class NoopRequestService implements RequestService {
  @Override
  public PortalClient portal() {
    throw new UnsupportedOperationException("HTTP requests to Portal not supported");
  }

  @Override
  public ServiceClient service() {
    throw new UnsupportedOperationException("HTTP requests to services not supported");
  }
}

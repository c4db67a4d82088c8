/*
 * Supplies two request factories, one for portal URLs and one for service URLs, and each starts
 * GET or POST requests.
 */
package com.esri.insights.api.http;

public interface RequestService {

  PortalClient portal();

  ServiceClient service();

  interface PortalClient {

    Request get(String url);

    Request post(String url);

  }

  interface ServiceClient {

    Request get(String url);

    Request post(String url);

  }

}

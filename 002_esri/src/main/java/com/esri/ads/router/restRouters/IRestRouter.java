/*
 * Contract for routers that turn a named service's request into a response string.
 */
package com.esri.ads.router.restRouters;

import com.esri.client.AGSRequest;

public interface IRestRouter {

    String handle(String serviceName, AGSRequest request) throws Exception;
}

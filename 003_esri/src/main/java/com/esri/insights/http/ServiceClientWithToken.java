/*
 * Wraps another ServiceClient so each GET or POST it creates carries the given token as the
 * "token" parameter and has its referer header removed; with a null token, requests pass through
 * unchanged.
 */
package com.esri.insights.http;

import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestService;

public class ServiceClientWithToken implements RequestService.ServiceClient {

    private final RequestService.ServiceClient serviceClient;
    private final String token;

    public ServiceClientWithToken(RequestService.ServiceClient serviceClient, String token) {
        this.serviceClient = serviceClient;
        this.token = token;
    }

    @Override
    public Request get(String url) {
        return doRequest(url, false);
    }

    @Override
    public Request post(String url) {
        return doRequest(url, true);
    }

    private Request doRequest(String url, boolean usePost) {
        final Request request = usePost ? serviceClient.post(url) : serviceClient.get(url);
        if (token != null) {
            request.param("token", token);
            // A null value asks the request to remove the header, as RequestImpl.header does.
            request.header("referer", null);
        }
        return request;
    }
}

// Stand-in for the application-server host's RRequest, written for this project: one servlet
// request as the host hands it to a handler, with the user the host signed in, the named tokens
// of the matched path (e.g. "serviceName"), request attributes (e.g. "userRoles"), the parsed
// multipart body and the error messages that the host adds to its error response.
package com.esri.rf;

import com.esri.rf.multipart.MultipartRequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RRequest {

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String userName;
    private final Map<String, String> namedTokens;
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<String> errorMessages = new ArrayList<>();
    private MultipartRequestHandler multipartRequestHandler;

    /**
     * @param userName the signed-in user, or null for an anonymous request
     */
    public RRequest(HttpServletRequest request, HttpServletResponse response, String userName,
                    Map<String, String> namedTokens) {
        this.request = request;
        this.response = response;
        this.userName = userName;
        this.namedTokens = new HashMap<>(namedTokens);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public String getUserName() {
        return userName;
    }

    public String getNamedToken(String name) {
        return namedTokens.get(name);
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    public void put(String name, Object value) {
        attributes.put(name, value);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public boolean isMultipartRequest() {
        String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    /**
     * The body is parsed on first use; null for a request that is not multipart.
     */
    public synchronized MultipartRequestHandler getMultipartRequestHandler() {
        if (multipartRequestHandler == null && isMultipartRequest()) {
            multipartRequestHandler = new MultipartRequestHandler(request);
        }
        return multipartRequestHandler;
    }
}

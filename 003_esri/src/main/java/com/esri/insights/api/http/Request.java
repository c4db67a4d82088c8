/*
 * Defines a chainable HTTP request: setters for params, headers, signing, caching and SSL handling
 * each return a Request. send() runs the request and returns the response as a JSON tree, or as a
 * value read through a JsonReader, and throws RequestException on failure.
 */
package com.esri.insights.api.http;

import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public interface Request {

    String TOKEN = "token";
    String REFERER = "referer";

    Request params(Map<String, Object> params);

    Request param(String name, Object value);

    Request header(String name, String value);

    /**
     * This means that SSL errors will be ignored.
     */
    Request ignoreSSLErrors();

    Request signed();

    Request cache();

    JsonNode send() throws RequestException;

    <T> T send(JsonUtils.JsonReader jsonReader) throws RequestException;

    boolean isSigned();

    String getMethod();

    Map<String, String> getParams();

    String getUrl();

}

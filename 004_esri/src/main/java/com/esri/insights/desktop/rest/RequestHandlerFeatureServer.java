/*
 * Finds a stored feature service by name and hands the request to a FeatureServerResource built
 * from its definition.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.api.RequestContext;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.RequestServiceDesktop;
import com.esri.insights.desktop.connector.DesktopFeatureServer;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class RequestHandlerFeatureServer {
    private RequestHandlerFeatureServer() {
        throw new IllegalStateException("Utility class");
    }

    static void handle(HttpServletRequest request, HttpServletResponse response, boolean isAdmin, String path, String name, RequestServiceDesktop requestServiceDesktop, RequestContext requestContext) {
        Json featureServiceJson = ItemStore.findService(name, ItemType.FEATURESERVICE);
        // The item's text field holds the feature server definition, which is read into a
        // DesktopFeatureServer.
        JsonNode itemText = featureServiceJson.toJsonNode().get("text");
        DesktopFeatureServer featureServer = JsonUtils.fromJson(itemText, DesktopFeatureServer.class);
        FeatureServerResource featureServerResource = new FeatureServerResource(request, response, isAdmin, requestServiceDesktop, featureServer, requestContext);
        // A null or empty path gives an empty segment list. Otherwise the path is split on
        // slashes, so layers/0/query becomes [layers, 0, query] and a trailing slash adds no empty
        // segment.
        featureServerResource.handle(StringUtils.isEmpty(path) ? new ArrayList<>() : Arrays.asList(path.split("/")));

    }
}

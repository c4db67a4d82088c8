/*
 * Licence-check endpoint for an item: it runs the desktop activation check and returns null when
 * that passes. When activation fails, it returns a JSON error with status 500 built from the
 * exception's code, message and parameters.
 */
package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.HttpError;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.InsightsLicense;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/")
public class Listings extends Resource {

    @GET
    @Path("/{itemId}/userLicenses")
    public String userLicenses() {
        try {
            InsightsLicense.checkActivation();
            return null;   
        } catch (InsightsException e) {
            return JsonUtils.toJson(new HttpError(500, e.getError().getCode(), e.getMessage(), e.getError().getParams()));
        }
    }
}

/*
 * Root of the sharing REST tree, mounting the content, community and portal sub-resources. It also
 * serves paged search over the item store. Its static helpers build the success and error
 * envelopes, {"success":true} or {"success":false,"error":{...}}, that the other resources return.
 */
package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.DesktopUser;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.esri.insights.desktop.itemstore.services.URLService;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/sharing/rest")
public class Rest extends Resource {

    private static final int MAXIMUM_NUM = 100;

    public static final String SUCCESS_PROP = "success";
    public static final String ERROR_PROP = "error";
    public static final String ERROR_CODE_PROP = "code";
    public static final String ERROR_SUBCODE_PROP = "subcode";
    public static final String ERROR_MESSAGE_PROP = "message";
    public static final String RESULTS_PROP = "results";
    public static final String ITEM_ID_PROP = "itemId";
    public static final String FOLDER_PROP = "folder";

    public static Json success() {
        return new Json().put(SUCCESS_PROP, true);
    }

    /**
     * Insights exceptions carrying the invalid-parameter code get code 400, and all other Insights
     * exceptions get 500; both keep their error code as subcode. Any other exception gets 500, its
     * message and no subcode.
     */
    public static Json error(Exception e) {
        Json error = new Json();
        if (e instanceof InsightsException) {
            InsightsException ie = (InsightsException) e;
            error.put(ERROR_CODE_PROP, ie.getError().getCode() == Errors.INVALID_PARAMETER.getCode() ? 400 : 500);
            error.put(ERROR_SUBCODE_PROP, ie.getError().getCode());
            error.put(ERROR_MESSAGE_PROP, ie.getError().getMessage());
        } else {
            error.put(ERROR_CODE_PROP, 500);
            error.put(ERROR_MESSAGE_PROP, e.getMessage());
        }
        return new Json().put(SUCCESS_PROP, false).putObject(ERROR_PROP, error.toJsonNode());
    }

    /**
     * Message-only variant: always code 500, no subcode.
     */
    public static Json error(String message) {
        return new Json().put(SUCCESS_PROP, false)
                .putObject(ERROR_PROP,
                        new Json().put(ERROR_CODE_PROP, 500).put(ERROR_MESSAGE_PROP, message).toJsonNode());
    }

    @Path("/content")
    public Content content() {
        return new Content();
    }

    @Path("/community")
    public Community community() {
        return new Community();
    }

    @Path("/portals")
    public Portals portals() {
        return new Portals();
    }
    
    @GET
    @Path("/search")
    public String search(@QueryParam("q") String q, @DefaultValue("10") @QueryParam("num") Integer num, @DefaultValue("1") @QueryParam("start") Integer start, @QueryParam("sortField")
                         String sortField, @QueryParam("sortOrder") String sortOrder) {
        num = Math.min(MAXIMUM_NUM, num);
        Json json = new Json().put("num", num).put("query", q).put("start", start);
        int total = ItemStore.search(sortField, sortOrder, q).size();
        // With total 25 and num 10, start 1 gives nextStart 11 and start 21 gives -1. The value -1
        // marks the last page.
        int nextStart = start + num > total ? -1 : start + num;
        json.put("nextStart", nextStart);
        // Converts the one-based start to a zero-based offset, clamped so start 0 or less still
        // reads from the first item.
        int offset = start - 1;
        offset = Math.max(offset, 0);
        List<Json> results = ItemStore.search(sortField, sortOrder, num, offset, q);
        URLService urlService = new URLService();
        // Each hit gets the desktop user as owner, plus a URL when its type has one, the same as a
        // single-item lookup.
        for (Json result: results) {
            result.put("owner", DesktopUser.INSTANCE.getName());
            String typeInItemstore = result.toJsonNode().get("type").asText();
            String nameInItemstore = result.toJsonNode().get("name").asText();
            if (ItemType.hasURL(typeInItemstore)) {
                result.put("url", urlService.buildUrl(typeInItemstore, nameInItemstore));
            }
        }
        json.put("results", results).put("total", total);
        return json.toJsonNode().toString();
    }
}

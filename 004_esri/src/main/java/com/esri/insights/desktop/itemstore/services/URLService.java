package com.esri.insights.desktop.itemstore.services;

import com.esri.insights.api.InsightsException;
import com.esri.insights.desktop.DesktopPortal;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

public class URLService {

    public String buildUrl(String type, String name) {

        String path = "/server/desktop/rest/services/Hosted/%s/%s";
        final ItemType itemType = ItemType.fromText(type);
        // Workspace services and pages share the WorkspaceServer segment.
        if (itemType == ItemType.WORKSPACESERVICE || itemType == ItemType.PAGE) {
            path = String.format(path, name, "WorkspaceServer");
        } else if (itemType == ItemType.RCS) {
            path = String.format(path, name, "RelationalCatalogServer");
        } else if (itemType == ItemType.FEATURESERVICE) {
            path = String.format(path, name, "FeatureServer");
        } else {
            // Any type other than the four listed is rejected before a URL is built.
            throw InsightsException.unknown("unsupported item type");
        }

        try {
            final URIBuilder builder = new URIBuilder()
                    .setScheme("http")
                    .setHost("localhost")
                    .setPort(DesktopPortal.PORT);
            builder.setPath(path);
            return builder.build().toURL().toString();
        } catch (URISyntaxException | MalformedURLException e) {
            // Both checked exceptions from building and converting the URI are rethrown through
            // InsightsException.unknown, so buildUrl declares none.
            throw InsightsException.unknown("invalid url", e);
        }
    }
}

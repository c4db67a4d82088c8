/*
 * Exports chosen layers of a portal feature service item to an output stream as CSV, shapefile or
 * GeoJSON. It fetches the item through the request service, builds each layer's URL from the item
 * URL and layer id, and gets a query service for it. It then checks that export is allowed and
 * turns the layer into an export item, named by the request or by the layer's own name. The
 * collected items, with the cancellation service, go to the writer chosen by the export format.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.export.ExportItem;
import com.esri.insights.export.ExportWriter;
import com.esri.insights.export.WriteToCSV;
import com.esri.insights.export.WriteToGeoJson;
import com.esri.insights.export.WriteToShapeFile;
import com.esri.insights.portal.Layer;
import com.esri.insights.portal.LayerQueryService;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.esri.insights.portal.PortalServiceItemFactory;
import com.esri.insights.portal.ServiceItem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class FeatureServiceExporter extends DataExporter {


    private final String itemId;
    private final RequestService requestService;
    private final String serviceToken;
    private final RequestContext.NamedUser user;
    private final LayerQueryServiceProvider queryServiceProvider;
    private final List<ExportLayer> layers;
    /**
     * Belongs to the exporter instance, so names handed out by an earlier writeDataToStream call
     * on the same instance still count as taken.
     */
    private final Set<String> layerNames = new HashSet<>();


    public FeatureServiceExporter(String itemId,
                                  List<ExportLayer> layers,
                                  ExportFormat exportFormat,
                                  RequestService requestService,
                                  String serviceToken,
                                  RequestContext.NamedUser user,
                                  String errorMessage,
                                  LayerQueryServiceProvider queryServiceProvider) {
        super(exportFormat, errorMessage);
        this.itemId = itemId;
        this.layers = ListUtils.newList(layers);
        this.requestService = requestService;
        this.serviceToken = serviceToken;
        this.user = user;
        this.queryServiceProvider = queryServiceProvider;
    }


    @Override
    public void writeDataToStream(OutputStream outputStream, CancellationService cancellationService) throws IOException {

        // The item is fetched once and reused for every layer's URL and owner check.
        PortalServiceItemFactory portalServiceItemFactory = new PortalServiceItemFactory(requestService);
        ServiceItem item = portalServiceItemFactory.getItem(itemId);

        List<ExportItem> exportItems = new ArrayList<>();

        // Layers are handled in list order; a permission failure on any layer throws before the
        // writer is created, so nothing is written.
        layers.forEach(layer -> {
            LayerQueryService layerQueryService = createLayerQueryService(layer, item);
            String filename = getUniqueFilename(layer, layerQueryService.getLayerInfo().getName());
            // null is passed for field overrides; the dataset, fields and query service all come
            // from the layer's query service.
            exportItems.add(new ExportItem(filename, layerQueryService.getDataset(), layerQueryService.getFields(), null, layerQueryService.getQueryService()));

        });
        ExportWriter writer;
        // Formats other than CSV, shapefile and GeoJSON throw UnsupportedOperationException, after
        // every layer has already been resolved.
        if (exportFormat == ExportFormat.CSV) {
            writer = new WriteToCSV(exportItems, errorMessage);
        } else if (exportFormat.equals(ExportFormat.SHAPEFILE)) {
            writer = new WriteToShapeFile(exportItems, errorMessage);
        } else if (exportFormat.equals(ExportFormat.GEOJSON)) {
            writer = new WriteToGeoJson(exportItems, errorMessage);
        } else {
            throw new UnsupportedOperationException("Unsupported export format: " + exportFormat);
        }
        writer.writeItemsToStream(outputStream, cancellationService);
    }

    /**
     * A name given on the ExportLayer is used as is; only the service's layer name goes through
     * Utils.getUniqueNameFor to avoid names already in layerNames. Both kinds are recorded.
     */
    private String getUniqueFilename(ExportLayer layer, String actualLayerName) {
        String name;
        if (layer.getName() != null) {
            name = layer.getName();
        } else {
            name = com.esri.insights.Utils.getUniqueNameFor(actualLayerName, layerNames, com.esri.insights.Utils.Suffixer.UNDERSCORE);
        }
        layerNames.add(name);
        return name;
    }

    private LayerQueryService createLayerQueryService(ExportLayer layer, ServiceItem item) {
        // The URL is the item URL, a slash and the layer id, so base URL u with layer id 3 gives
        // u/3.
        String featureLayerUrl = item.getUrl() + "/" + layer.getId();
        LayerQueryService queryService = getQueryService(featureLayerUrl, serviceToken);
        Layer layerInfo = queryService.getLayerInfo();
        // Export is refused only when the layer does not support extract and the user is neither
        // an admin nor the item's owner; meeting any one of these allows it.
        if (!layerInfo.supportExtract() && !user.isAdmin() && !user.getName().equals(item.getOwner())) {
            throw new IllegalStateException("Export not allowed");
        } else {
            return queryService;
        }
    }

    /**
     * Protected so a subclass can provide query services another way; serviceToken may be null.
     */
    protected LayerQueryService getQueryService(String featureLayerUrl, @Nullable String serviceToken) {
        return queryServiceProvider.getQueryService(featureLayerUrl, serviceToken);
    }


}

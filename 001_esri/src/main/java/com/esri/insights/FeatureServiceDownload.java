/*
 * Streams the layers of a feature service item to an OutputStream in the requested export format.
 * The constructor only captures the item, layers, token, user, error message and query-service
 * provider. download then picks the exporter for the format and passes all of these on unchanged,
 * so each format gets identical inputs.
 */
package com.esri.insights;

import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.export.ExportFeatureService;
import com.esri.insights.export.ExportToCSV;
import com.esri.insights.export.ExportToGeoJson;
import com.esri.insights.export.ExportToShapeFile;
import com.esri.insights.portal.LayerQueryServiceProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class FeatureServiceDownload {

  private final List<ExportLayer> exportLayers;
  private final RequestService requestService;
  private final String errorMessage;
  private final String itemId;
  private final String serviceToken;
  private final UserSelf currentUser;
  private final LayerQueryServiceProvider queryServiceProvider;
  private final ExportFormat exportFormat;

  public FeatureServiceDownload(String itemId, List<ExportLayer> exportLayers, ExportFormat exportFormat, RequestService requestService, String serviceToken,
    UserSelf currentUser, String errorMessage, LayerQueryServiceProvider queryServiceProvider) {
    this.itemId = itemId;
    this.exportFormat = exportFormat;
    this.exportLayers = ListUtils.newList(exportLayers);
    this.requestService = requestService;
    this.serviceToken = serviceToken;
    this.currentUser = currentUser;
    this.errorMessage = errorMessage;
    this.queryServiceProvider = queryServiceProvider;
  }

  /**
   * A new exporter is constructed on every call to download.
   */
  public void download(OutputStream outputStream) throws IOException {
    ExportFeatureService exporter;
    // CSV is matched by identity and the other two formats with equals. Any other format throws
    // UnsupportedOperationException before anything is written to the stream.
    if (exportFormat == ExportFormat.CSV) {
      exporter = new ExportToCSV(exportLayers, serviceToken, requestService, itemId, currentUser, errorMessage, queryServiceProvider);
    } else if (exportFormat.equals(ExportFormat.SHAPEFILE)) {
      exporter = new ExportToShapeFile(exportLayers, serviceToken, requestService, itemId, currentUser, errorMessage, queryServiceProvider);
    } else if (exportFormat.equals(ExportFormat.GEOJSON)) {
      exporter = new ExportToGeoJson(exportLayers, serviceToken, requestService, itemId, currentUser, errorMessage, queryServiceProvider);
    } else {
      throw new UnsupportedOperationException("Unsupported export format: " + exportFormat);
    }
    exporter.export(outputStream);
  }
}

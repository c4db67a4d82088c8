package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.fileoperations.CommonTable;

import java.util.List;
import java.util.stream.Stream;

/**
 * Creates a feature service using provided result set and publishes it on portal.
 */
public interface FeatureServicePublisherForFile {

  /**
   * Creates a feature service using provided result set and publishes it on portal.
   *
   * @param dataFiles list of data files to be published in feature service
   * @param serviceName name of the service to be published
   * @param cancellationService to check for cancellation
   */
  void publish(List<DataFile> dataFiles, String serviceName, CancellationService cancellationService);

  /**
   * Owns both the row stream and the table, and close releases both.
   */
  final class DataFile implements AutoCloseable {
    private final CommonTable table;
    private final Stream<List<Object>> values;
    private final QueryService.GeometryFormat geometryFormat;

    public DataFile(CommonTable table, QueryService.GeometryFormat geometryFormat, Stream<List<Object>> values) {
      this.table = table;
      this.geometryFormat = geometryFormat;
      this.values = values;
    }

    public CommonTable getTable() {
      return table;
    }

    public QueryService.GeometryFormat getGeometryFormat() {
      return geometryFormat;
    }

    /**
     * Returns the same stream on every call. A Stream can be consumed only once.
     */
    public Stream<List<Object>> values() {
      return values;
    }

    @Override
    public void close() throws Exception {
      // The finally block closes the table even when closing the stream throws. If both throw, the
      // table's exception replaces the stream's.
      try {
        values().close();
      } finally {
        getTable().close();
      }
    }
  }

}

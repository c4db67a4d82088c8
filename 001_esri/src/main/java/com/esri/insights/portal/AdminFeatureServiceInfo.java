/*
 * Jackson-bound model of a feature service's admin description: its layers and tables, the nested
 * adminServiceInfo.database.datasource.name path, and the service item id. The constructor builds
 * one id index over layers and tables together, so getLayer finds either kind by its numeric id.
 * HostedDatasetFactory uses that lookup to vet the layer it was asked to add.
 */
package com.esri.insights.portal;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdminFeatureServiceInfo {

  private final Collection<Layer> layers;
  private final Collection<Layer> tables;
  private final AdminServiceInfo adminServiceInfo;
  private final Map<Integer, Layer> layerMap;
  private final String serviceItemId;

  public AdminFeatureServiceInfo(
      @JsonProperty("layers") Collection<Layer> layers,
      @JsonProperty("tables") Collection<Layer> tables,
      @JsonProperty("adminServiceInfo") AdminServiceInfo adminServiceInfo,
      @JsonProperty("serviceItemId") String serviceItemId) {
    this.layers = ListUtils.newList(layers);
    this.tables = ListUtils.newList(tables);
    this.adminServiceInfo = adminServiceInfo;
    // Collectors.toMap rejects duplicate keys with IllegalStateException, so a layer and a table
    // that share an id make construction, and so the decoding of the admin reply, fail.
    this.layerMap =
        Stream.concat(this.layers.stream(), this.tables.stream())
            .collect(Collectors.toMap(Layer::getId, lyr -> lyr));
    this.serviceItemId = serviceItemId;
  }

  public Collection<Layer> getLayers() {
    return ListUtils.newList(layers);
  }

  public Collection<Layer> getTables() {
    return ListUtils.newList(tables);
  }

  public AdminServiceInfo getAdminServiceInfo() {
    return this.adminServiceInfo;
  }

  /**
   * Never returns null. An unknown id throws IllegalArgumentException.
   */
  public Layer getLayer(int layerId) {
    // The mapping function never yields a value, so an absent id throws before anything is stored,
    // and the map stays as the constructor built it.
    return layerMap.computeIfAbsent(layerId, id -> {
      throw new IllegalArgumentException("layer not found: " + layerId);
    });
  }

  public String getServiceItemId() {
    return serviceItemId;
  }

  public static class AdminServiceInfo {

    private final Database database;

    public AdminServiceInfo(@JsonProperty("database") Database database) {
      this.database = database;
    }

    public Database getDatabase() {
      return this.database;
    }
  }

  public static class Database {

    private final Datasource datasource;

    public Database(@JsonProperty("datasource") Datasource datasource) {
      this.datasource = datasource;
    }

    public Datasource getDatasource() {
      return this.datasource;
    }
  }

  public static class Datasource {

    private final String name;

    public Datasource(@JsonProperty("name") String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * Not read by this class; AdminLayerInfo decodes its geometryField object with this type.
   */
  public static class GeometryField {

    private final String name;

    public GeometryField(@JsonProperty("name") String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }
  }
}

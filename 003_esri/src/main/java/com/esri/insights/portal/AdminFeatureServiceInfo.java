/*
 * Jackson-bound model of a feature service's admin JSON: its layers, tables, admin service info
 * and service item id. The admin service info holds the database's datasource name and a cache max
 * age. Layers and tables are kept as lists and are also indexed together by id for lookup.
 */
package com.esri.insights.portal;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdminFeatureServiceInfo {

    /**
     * Holds only the geometry field's name; AdminLayerInfo uses it for its geometryField property.
     */
    public static class GeometryField {

        private final String name;

        public GeometryField(@JsonProperty("name") String name) {
            this.name = name;
        }

        @JsonProperty("name")
        public String getName() {
            return name;
        }
    }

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
        // Layers and tables share one map keyed by id; Collectors.toMap throws
        // IllegalStateException if an id occurs twice across both, so such JSON fails to
        // construct.
        this.layerMap = Stream.concat(this.layers.stream(), this.tables.stream()).collect(Collectors.toMap(Layer::getId, lyr -> lyr));
        this.serviceItemId = serviceItemId;
    }

    @JsonProperty("layers")
    public Collection<Layer> getLayers() {
        return ListUtils.newList(layers);
    }

    @JsonProperty("tables")
    public Collection<Layer> getTables() {
        return ListUtils.newList(tables);
    }

    @JsonProperty("adminServiceInfo")
    public AdminServiceInfo getAdminServiceInfo() {
        return adminServiceInfo;
    }

    /**
     * An unknown id throws IllegalArgumentException. The map is never modified.
     */
    public Layer getLayer(int layerId) {
        // Tables are found too: with layers 0 and 1 and table 2, getLayer(2) returns the table.
        return layerMap.computeIfAbsent(layerId, id -> {
            throw new IllegalArgumentException("layer not found: " + layerId);
        });
    }

    @JsonProperty("serviceItemId")
    public String getServiceItemId() {
        return serviceItemId;
    }

    /**
     * Nested holder for the datasource, reached as adminServiceInfo.database.datasource.
     */
    public static class Database {
        private final Datasource datasource;

        public Database(@JsonProperty("datasource") Datasource datasource) {
            this.datasource = datasource;
        }

        @JsonProperty("datasource")
        public Datasource getDatasource() {
            return datasource;
        }
    }

    public static class Datasource {
        private final String name;

        public Datasource(@JsonProperty("name") String name) {
            this.name = name;
        }

        @JsonProperty("name")
        public String getName() {
            return name;
        }
    }

    /**
     * Wraps the database entry and the cacheMaxAge integer from the admin JSON.
     */
    public static class AdminServiceInfo {

        private final Database database;
        private final int cacheMaxAge;

        public AdminServiceInfo(
                @JsonProperty("database") Database database,
                @JsonProperty("cacheMaxAge") int cacheMaxAge) {
            this.database = database;
            this.cacheMaxAge = cacheMaxAge;
        }

        @JsonProperty("database")
        public Database getDatabase() {
            return database;
        }

        @JsonProperty("cacheMaxAge")
        public int getCacheMaxAge() {
            return cacheMaxAge;
        }
    }
}

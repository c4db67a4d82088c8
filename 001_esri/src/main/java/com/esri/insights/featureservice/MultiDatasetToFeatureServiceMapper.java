/*
 * Builds a single feature-service description that covers several datasets by merging each
 * dataset's layers and tables into combined lists. For each dataset,
 * DatasetToFeatureServiceMapper's static helpers build layers and tables from that dataset's own
 * entity types with an empty override map. The per-dataset descriptions are then flattened in
 * dataset order. The service name fills both description fields, and the units are always meters.
 */
package com.esri.insights.featureservice;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.esri.insights.api.featurelayer.FeatureServiceDescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public final class MultiDatasetToFeatureServiceMapper {

    private final FeatureServiceDescription featureServiceDescription;
    private final List<FeatureServiceDescription.Layer> layers;
    private final List<FeatureServiceDescription.Layer> tables;

    public MultiDatasetToFeatureServiceMapper(List<Dataset> datasets, String serviceName) {
        // Starts at -1 so that the first dataset's counter begins at 0; three datasets give
        // starting values 0, 1 and 2.
        AtomicInteger datasetLayerId = new AtomicInteger(-1);
        List<FeatureServiceDescription> descriptions = datasets.stream().map(dataset -> {
            AtomicInteger layerId = new AtomicInteger(datasetLayerId.incrementAndGet());
            List<EntityType> entityTypes = dataset.getEntityTypes();
            // The same counter instance goes to both createLayers and createTables, so any ids
            // that createLayers consumes are already counted when createTables runs.
            List<FeatureLayerDescription> datasetLayers = DatasetToFeatureServiceMapper.createLayers(dataset, entityTypes, new HashMap<>(), layerId);
            List<FeatureLayerDescription> datasetTables = DatasetToFeatureServiceMapper.createTables(dataset, entityTypes, new HashMap<>(), layerId);
            return DatasetToFeatureServiceMapper.createFeatureServiceDescription(dataset, datasetLayers, datasetTables);
        }).collect(Collectors.toList());
        // Flattening keeps the datasets' order first and then each dataset's own layer order;
        // tables are gathered the same way on the next line.
        layers = descriptions.stream().map(FeatureServiceDescription::getLayers).flatMap(Collection::stream).collect(Collectors.toList());
        tables = descriptions.stream().map(FeatureServiceDescription::getTables).flatMap(Collection::stream).collect(Collectors.toList());
        // Must run after layers and tables are assigned, because the builder reads both fields.
        this.featureServiceDescription = createFeatureServiceDescription(serviceName);
    }

    private FeatureServiceDescription createFeatureServiceDescription(String serviceName) {
        return new FeatureServiceDescription.Builder()
                .withDescription(serviceName)
                .withServiceDescription(serviceName)
                .withUnits(getUnits())
                .withLayers(layers)
                .withTables(tables)
                .build();
    }

    public FeatureServiceDescription getFeatureServiceDescription() {
        return featureServiceDescription;
    }

    private static EsriUnit getUnits() {
        return EsriUnit.METERS;
    }
}

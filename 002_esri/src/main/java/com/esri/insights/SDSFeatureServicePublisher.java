/*
 * Publishes a dataset from the relational data store connector as a feature layer service, through
 * PublishAsSDSFeatureLayerService over the shared SDS managed data source. It first checks the
 * connector id, then turns the field overrides into a map keyed by field. When no entity types are
 * given, it uses the dataset's own.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.enterprise.hosted.tools.toolutils.PublishAsSDSFeatureLayerService;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.enterprise.EnterpriseState;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class SDSFeatureServicePublisher {

    private final RequestService requestService;

    public SDSFeatureServicePublisher(RequestService requestService) {
        this.requestService = requestService;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PublishedDatasetDetails publishFeatureService(Dataset dataset, @Nullable List<? extends EntityType> entityTypes, String name, Collection<FeatureServicePublisher.FieldOverride> fieldOverrides, CancellationService cancellationService) {

        // The cast to PostgresDataset below relies on this connector id. Datasets with any other
        // id fail here with an InsightsException.
        if (!"arcgis-relational-datastore".equals(dataset.getConnectorId())) {
            throw InsightsException.unknown("Can only publish datasets from connector: arcgis-relational-datastore");
        }

        // Two overrides for the same field make Collectors.toMap throw IllegalStateException. A
        // null collection gives an empty map.
        Map<String, FeatureServicePublisher.FieldOverride> fieldOverridesMap = fieldOverrides != null ? fieldOverrides.stream().collect(Collectors.toMap(FeatureServicePublisher.FieldOverride::getField, f -> f)) : new HashMap<>();

        // A new runner and publish service are created on every call.
        PublishAsSDSFeatureLayerService publishService = new PublishAsSDSFeatureLayerService(new PostgreSQLRunner(EnterpriseState.INSTANCE.getSDSManagedDataSource()), requestService);

        PostgresDataset postgresDataset = (PostgresDataset) dataset;

        final List<EntityType<PostgresField>> finalEntityTypes;

        // Null means every entity type of the dataset; an empty list is passed on as it is.
        if (entityTypes == null) {
            finalEntityTypes = postgresDataset.getEntityTypes();
        } else {
            // The raw cast passes the caller's list on as Postgres entity types without checking
            // its elements.
            finalEntityTypes = (List) entityTypes;
        }
        return publishService.publish(postgresDataset,
                name,
                fieldOverridesMap,
                finalEntityTypes,
                cancellationService);
    }
}

/*
 * Publishes a dataset as a feature service, choosing the publisher from the dataset's connector
 * id. Datasets from the relational data store go to SDSFeatureServicePublisher; every other
 * dataset goes to ADSFeatureServicePublisher. A new publisher is built on each call from the
 * request service and workspace held here.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.legacy.ADSFeatureServicePublisher;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class EnterpriseFeatureServicePublisher implements FeatureServicePublisher {

    private final RequestService requestService;
    private final Workspace workspace;

    public EnterpriseFeatureServicePublisher(RequestService requestService, Workspace workspace) {
        this.requestService = requestService;
        this.workspace = workspace;
    }

    @Override
    public PublishedDatasetDetails publishFeatureService(String name, String datasetId, Dataset<? extends Field> dataset, @Nullable List<? extends EntityType> entityTypes, Collection<FeatureServicePublisher.FieldOverride> fieldOverrides, CancellationService cancellationService) {

        // The match is exact and case-sensitive, and a null connector id takes the else branch.
        // The SDS path takes neither the dataset id nor the workspace, and its arguments come in a
        // different order.
        if ("arcgis-relational-datastore".equals(dataset.getConnectorId())) {
            return new SDSFeatureServicePublisher(requestService).publishFeatureService(dataset, entityTypes, name, fieldOverrides, cancellationService);
        } else {
            return new ADSFeatureServicePublisher(requestService, workspace).publishFeatureService(name, datasetId, dataset, entityTypes, fieldOverrides, cancellationService);
        }
    }
}

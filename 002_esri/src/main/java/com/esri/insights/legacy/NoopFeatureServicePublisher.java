/*
 * Implements FeatureServicePublisher by refusing every publish request with
 * UnsupportedOperationException, ignoring every argument.
 */
package com.esri.insights.legacy;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.PublishedDatasetDetails;

import java.util.Collection;
import java.util.List;

public class NoopFeatureServicePublisher implements FeatureServicePublisher {
  @Override
  public PublishedDatasetDetails publishFeatureService(String name,
                                                       String datasetId,
                                                       Dataset<? extends Field> dataset,
                                                       List<? extends EntityType> entityTypes,
                                                       Collection<FieldOverride> fieldOverrides,
                                                       CancellationService cancellationService) {
    // Thrown before any argument is read, so null arguments make no difference, and no workspace,
    // request or service is created.
    throw new UnsupportedOperationException("publishFeatureService not supported");
  }

}

/*
 * Publishes a dataset as a portal feature service and returns the new item id and service URL.
 * publishFeatureService first adjusts the overrides for date-part fields and maps the requested
 * entity types to their positions in the dataset. It then publishes either by reference, cloning
 * the workspace under a fresh id and recording a reference to the service there, or by value when
 * no dataset id is given. The chosen params are wrapped in FeatureServiceCreateParameters,
 * serialized to JSON and posted to the createService endpoint of the user named by the portal's
 * self resource.
 */
package com.esri.insights.legacy;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.Workspace;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.portal.ServiceNameSanitizer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.RandomStringUtils;

import static java.util.stream.Collectors.toList;

public final class ADSFeatureServicePublisher implements FeatureServicePublisher {

  /**
   * Used for both the cached portal self lookup and the createService post.
   */
  private final RequestService requestService;
  /**
   * Source workspace, read only in the by-reference branch, where it is cloned.
   */
  private final Workspace workspace;

  public ADSFeatureServicePublisher(
      RequestService requestService, Workspace workspace) {
    this.requestService = requestService;
    this.workspace = workspace;
  }

  /**
   * Builds the catalog path from the dataset's connector id; for example, connector "c1" gives
   * "/c1/RelationalCatalogServer".
   */
  private static String getSourceCatalog(String connectorId) {
    return String.format("/%s/RelationalCatalogServer", connectorId);
  }

  private static String createParameters(String serviceName, @Nullable final String workspaceId,
                                         Params parameters, final String sourceCatalog) {
    return JsonUtils.toJson(new FeatureServiceCreateParameters(serviceName, workspaceId, sourceCatalog, parameters));
  }

  @Override
  public PublishedDatasetDetails publishFeatureService(
      final String name, @Nullable final String datasetId, final Dataset<? extends Field> dataset,
      @Nullable final List<? extends EntityType> entityTypes,
      Collection<FieldOverride> fieldOverrides, CancellationService cancellationService) {

    try {
      // Names of fields whose role is set and marks a date part; a field with no role is skipped
      // rather than dereferenced.
      final List<String> datePartFields = dataset.getFields().stream()
          .filter(f -> f.getRole() != null && f.getRole().isDatePart())
          .map(Field::getName)
          .collect(toList());
      // An override naming one of those fields is replaced by a copy with the same alias, drawing
      // info and field, but with true as the first argument; all others pass through as given. The
      // parameter is reassigned so the params built below get the mapped list.
      fieldOverrides = fieldOverrides.stream()
          .map(f -> {
            if (datePartFields.contains(f.getField())) {
              return new FieldOverride(true, f.getAlias(), f.getDrawingInfo(), f.getField());
            }
            return f;
          })
          .collect(toList());

      JsonNode self = requestService.portal().get("/portals/self").cache().send();

      final String url = String.format("/content/users/%s/createService",
          self.at("/user/username").asText());
      final List<Integer> entityTypeIndexes;
      // Each requested type becomes its index in the dataset's list, matched by equals. With
      // dataset types [A, B, C] and a request of [C, A] this gives [2, 0], and a type absent from
      // the dataset gives -1. A null request sends null.
      if (entityTypes != null) {
        List<?> datasetEntityTypes = dataset.getEntityTypes();
        entityTypeIndexes = entityTypes.stream()
            .map(datasetEntityTypes::indexOf)
            .collect(toList());
      } else {
        entityTypeIndexes = null;
      }

      // The sanitized name is used as the service name and the reference target, while the params
      // keep the name as passed in.
      String serviceName = ServiceNameSanitizer.sanitize(name);
      final String newWorkspaceId;
      final Params params;

      // By reference, the workspace is cloned under a random 8-character alphanumeric id holding
      // only this dataset, the clone records a reference to the new service, and that id is sent
      // as workspaceId.
      if (datasetId != null) {
        newWorkspaceId = RandomStringUtils.randomAlphanumeric(8);
        final Workspace clone = workspace.clone(
            newWorkspaceId,
            ListUtils.newArrayList(datasetId));
        clone.addReference(datasetId, new Reference(Reference.Type.INSIGHTS_FS, serviceName));
        params = new ByRefParams(datasetId, name, fieldOverrides, entityTypeIndexes);
      } else {
        newWorkspaceId = null;
        params = new ByValParams(dataset, name, fieldOverrides, entityTypeIndexes);
      }

      final JsonNode response = requestService.portal().post(url)
          .param("targetType", "featureService")
          .param("createParameters", createParameters(serviceName, newWorkspaceId,
              params, getSourceCatalog(dataset.getConnectorId())))
          .send();

      // Success is judged by a non-empty encodedServiceURL. path yields a missing node whose text
      // is empty, so an absent field also fails, and the whole response goes into the message.
      final String serviceUrl = response.path("encodedServiceURL").asText();
      if (serviceUrl.isEmpty()) {
        throw InsightsException.unknown("failed to create service: " + response.toString());
      } else {
        return new PublishedDatasetDetails(
            response.path("serviceItemId").asText(),
            serviceUrl);
      }
    } catch (RequestException e) {
      // Only RequestException is wrapped here; any other runtime exception reaches the caller
      // unchanged.
      throw InsightsException.unknown("failed to create workspaceService:" + name, e);
    }
  }
}

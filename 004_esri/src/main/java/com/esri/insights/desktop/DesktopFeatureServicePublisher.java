/*
 * Publishes a dataset from the current workspace as a feature service. It creates a fresh
 * workspace, rebuilds the source dataset there with field overrides applied, and copies the source
 * dataset's references to the copy. It then asks the portal to create a feature service over that
 * single dataset and records the service as a reference on the copy. The entity-type argument is
 * ignored; overrides can hide fields, change their alias and, for geometry fields, set drawing
 * info. The portal's item ID and service URL are returned, and any failure is rethrown through
 * InsightsException.propagate.
 */
package com.esri.insights.desktop;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.Workspace;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FieldBuilder;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.GeometryFieldBuilder;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.services.WorkspaceDefinitionService;
import com.esri.insights.portal.ServiceNameSanitizer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.lang3.RandomStringUtils;

public class DesktopFeatureServicePublisher implements FeatureServicePublisher {
    /**
     * Length of the all-digit item ID generated for each new workspace.
     */
    private static final int LENGTH = 32;
    private final RequestService requestService;
    private final DesktopWorkspace workspace;
    private final DesktopConnectorStore connectorStore;
    private final DataSource dataSource;

    public DesktopFeatureServicePublisher(RequestService requestService,
                                   DesktopWorkspace workspace,
                                   DesktopConnectorStore connectorStore,
                                   DataSource dataSource) {

        this.requestService = requestService;
        this.workspace = workspace;
        this.connectorStore = connectorStore;
        this.dataSource = dataSource;
    }

    @Override
    public PublishedDatasetDetails publishFeatureService(String name,
                                                         String datasetId,
                                                         Dataset<? extends Field> dataset,
                                                         @Nullable List<? extends EntityType> entityTypes, // ignored
                                                         @Nullable Collection<FieldOverride> fieldOverrides,
                                                         CancellationService cancellationService) {

        try {
            // A random 8-character name; it names the workspace definition and is also sent to the
            // portal as workspaceName.
            String newWorkspaceName = RandomStringUtils.randomAlphanumeric(8);

            DesktopWorkspace newWorkspace = createNewWorkspace(newWorkspaceName, dataSource, connectorStore);
            // A result ID is reserved first and filled by updateResult once the copied dataset is
            // built.
            String newDatasetId = newWorkspace.newResult();

            @SuppressWarnings("rawtypes")
            Dataset newDataset = newDatasetFrom(name, datasetId, workspace, fieldOverrides);

            newWorkspace.updateResult(newDatasetId, newDataset);

            // The source dataset's references are copied onto the new result, which is identified
            // by the new workspace ID and result ID.
            workspace.copyReferencesFrom(datasetId, newWorkspace.getId(), newDatasetId);

            // The sanitized form is used as the service name and reference target, while the
            // unmodified name becomes the title.
            String serviceName = ServiceNameSanitizer.sanitize(name);

            // The service covers only the new result, and limitSingleLayer asks for a single
            // layer.
            JsonNode createServiceResp = requestService.portal()
                    .post(String.format("/content/users/%s/createService", DesktopUser.INSTANCE.getName()))
                    .param("targetType", "featureService")
                    .param("createParameters", new Json()
                            .put("name", serviceName)
                            .put("workspaceId", newWorkspace.getId())
                            .put("workspaceName", newWorkspaceName)
                            .put("datasetIds", JsonUtils.toJsonNode(Collections.singletonList(newDatasetId)))
                            .put("title", name)
                            .put("limitSingleLayer", true)
                            .toJsonNode())
                    .send();

            // The reference is recorded only after the create request returns without throwing.
            newWorkspace.addReference(newDatasetId, new Reference(Reference.Type.INSIGHTS_FS, serviceName));

            String itemId = createServiceResp.at("/serviceItemId").asText();
            String serviceUrl = createServiceResp.at("/encodedServiceURL").asText();

            return new PublishedDatasetDetails(itemId, serviceUrl);
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }

    }

    private static AbstractDataset newDatasetFrom(String layerName,
                                                  String datasetId,
                                                  Workspace workspace,
                                                  @Nullable Collection<FieldOverride> fieldOverrides) {

        // Collectors.toMap throws IllegalStateException if two overrides name the same field; with
        // no overrides the map is empty and every field is copied unchanged.
        Map<String, FieldOverride> overrideMap =
                (fieldOverrides != null ? fieldOverrides.stream()
                        .collect(Collectors.toMap(FieldOverride::getField, f -> f))
                        : new HashMap<>());

        AbstractDataset dataset = (AbstractDataset) workspace.getResult(datasetId);
        // Cloning the source builder keeps its other settings; only the name, entity types,
        // relationships and source are set below.
        AbstractDataset.Builder builder = dataset.getBuilderClone();
        List<EntityType<Field>> newEntityTypes = new ArrayList<>();

        // Maps each original entity type to its copy so that relationships can be re-pointed at
        // the copies.
        Map<EntityType<AbstractField>, EntityType<Field>> entityReplaceMap = new HashMap<>();

        List<EntityType> entityTypes = dataset.getEntityTypes();
        for (EntityType<AbstractField> entityType : entityTypes) {
            EntityType<Field> copy = copyEntity(entityType, overrideMap);
            entityReplaceMap.put(entityType, copy);
            newEntityTypes.add(copy);
        }

        List<Relationship<EntityType>> newRelationships = new ArrayList<>();
        List<Relationship<EntityType>> relationships = dataset.getRelationships();

        for (Relationship<EntityType> relationship: relationships) {

            // Each relationship keeps its cardinality but links the copied entity types in place
            // of the originals.
            newRelationships.add(new Relationship(
                    entityReplaceMap.get(relationship.getLeft()),
                    entityReplaceMap.get(relationship.getRight()),
                    relationship.getCardinality()));
        }

        return builder.withName(layerName)
                .withEntityTypes(newEntityTypes)
                .withRelationships(newRelationships)
                .withSource(dataset.getSource())
                .build();
    }

    private static EntityType<Field> copyEntity(EntityType<AbstractField>  entityType, Map<String, FieldOverride>  overrideMap) {
        // A hidden field maps to a null element, which is dropped before collecting, so the list
        // may be shorter than the original.
        return new EntityType<>(entityType.getKeyFieldNames(), entityType.getFields().stream()
                .map(field -> {
                    String fieldName = field.getName();
                    // A field whose override does not hide it, or a field with no override at all
                    // (get returns null), goes through copyField.
                    if (overrideMap.containsKey(fieldName) && overrideMap.get(fieldName).isHide()) {
                        return null; // hide
                    } else {
                        return copyField(field, overrideMap.get(fieldName));
                    }
                }).filter(f -> f != null).collect(Collectors.toList()));
    }

    private static Field copyField(AbstractField field, @Nullable FieldOverride override) {
        FieldBuilder builder = field.getBuilderClone();
        // Whenever an override exists, its alias replaces the field's alias, geometry fields
        // included.
        if (override != null) {
            builder.withAlias(override.getAlias());
            // Geometry fields also take drawing info, which is parsed from the override's JSON
            // through its string form into a DrawingInfoNode; a null drawing info is passed as
            // null. The builder clone is cast to GeometryFieldBuilder for this call.
            if (field instanceof GeometryField) {
                ((GeometryFieldBuilder) builder)
                        .withDrawingInfo(override.getDrawingInfo() == null ? null : JsonUtils.fromJson(override.getDrawingInfo().toString(), DrawingInfoNode.class));
            }
        }
        return builder.build();
    }

    protected DesktopWorkspace createNewWorkspace(String name, DataSource dataSource, DesktopConnectorStore connectorStore) {
        // Calling random with letters off and numbers on gives a 32-digit numeric string.
        String workspaceItemId = RandomStringUtils.random(LENGTH, false, true);
        WorkspaceDefinitionService definitionService = new WorkspaceDefinitionService();
        // The definition is created under the given name, then read back by that name to get the
        // workspace UUID and service item ID for the new DesktopWorkspace.
        definitionService.createWorkspace(name, workspaceItemId);
        WorkspaceServiceDefinition serviceDef= definitionService.getWorkspaceDefinition(name);

        return new DesktopWorkspace(serviceDef.getWorkspaceUUID(), dataSource, connectorStore, serviceDef.getServiceItemId());
    }
}

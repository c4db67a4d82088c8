/*
 * Abstract base that resolves a geometry field to its feature layer query by following the field's
 * entity link into the inherited entities map; the constructor passes its arguments unchanged to
 * DatasetImpl.
 */
package com.esri.insights.datasets;

import com.esri.insights.utils.StreamUtils;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class QueryableDatasetImpl<T extends Dataset.Field> extends DatasetImpl<T> implements QueryableDataset<T> {

    @SuppressWarnings("unchecked")
    QueryableDatasetImpl(@JsonProperty("id") String id,
                                @JsonProperty("name") String name,
                                @JsonProperty("fields") List<T> fields,
                                @JsonProperty("flatViewEntity") String flatViewEntity,
                                @JsonProperty("entities") Map<String, Entity> entities,
                                @JsonProperty("created") Long created,
                                @JsonProperty("progress") Integer progress,
                                @JsonProperty("error") Error error,
                                @JsonProperty("warnings") List<Warning> warnings,
                                @JsonProperty("state") State state,
                                @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
                                @JsonProperty("usageIds") Collection<String> usageIds,
                                @JsonProperty("managedEntities") Set<String> managedEntities,
                                @JacksonInject Workspace workspace) {
        super(id, name, fields, flatViewEntity, entities, created, progress, error, warnings, state, requiredItems, usageIds, managedEntities, workspace);
    }

    @Override
    public FeatureLayerQuery getFeatureLayerQueryFor(String geometryField) {
        FieldImpl field = (FieldImpl) getField(geometryField);
        String entityId = field.getEntities().stream().collect(StreamUtils.exactlyOne());
        Entity entity = entities.get(entityId);
        if (entity.getFeatureLayer() != null) {
            return entity.getFeatureLayer();
        } else {
            throw new RuntimeException("no feature layer associated with geometry field");
        }
    }
}

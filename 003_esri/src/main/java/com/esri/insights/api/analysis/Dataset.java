package com.esri.insights.api.analysis;

import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A dataset representing tabular data
 *
 * @param <F> implementation specific class representing the field in the dataset
 */
public interface Dataset<F extends Field> extends Result {

    /**
     * Returns the connector the dataset is associated with or {@code null} if not available.
     */
    @Nullable
    @Override
    @JsonView(RestApi.Visible.class)
    String getConnectorId();

    /**
     * provides the user specified name of this dataset
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    String getName();

    /**
     * The flat-list of fields contained by this dataset
     */
    @JsonIgnore
    List<F> getFields();

    /**
     * The specified field or {@code null} if a field with such name doesn't exist
     */
    F getField(String name);

    /**
     * True if this dataset has a field with the specified name
     */
    boolean hasField(String name);


    /**
     * provides the state of this dataset
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("state")
    State getState();

    /**
     * provides the timestamp of when this dataset has been created
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("created")
    Long getCreated();

    /**
     * provides the warnings (if any) associated with the creation/refresh of the dataset
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("warnings")
    List<Warning> getWarnings();

    /**
     * provides the representation of this dataset as set of entity types and relationships between them
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("entityTypes")
    List<EntityType<F>> getEntityTypes();

    /**
     * provides the (many-to-one/one-to-many) relationships connecting the entities in this dataset
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("relationships")
    List<Relationship<EntityType<F>>> getRelationships();

    /**
     * given a group of fields of a entity find the entity providing them
     *
     * @param fields the whole set of fields contained in the entity for which we want to gather the type
     * @return the entity type providing the given {@code fields} or null if such an entity is not part of this dataset
     */
    EntityType<F> getEntityTypeForFields(Collection<? extends Field> fields);

    /**
     * collect all fields that the passed {@code entity} can share with another entity connected to it via
     * a {@link Relationship}
     *
     * @param entity the entity for which we need to collect the related fields
     * @return a collection of fields of {@code entity} that are part of {@link Relationship}s
     */
    List<F> getRelatedFields(EntityType<F> entity);

    /**
     * given a field of a entity find the entity providing it
     *
     * @param field a field contained in the entity for which we want to gather the type
     * @return the entity type containing the given {@code field} or null if such an entity is not part of this dataset
     */
    default EntityType<F> getEntityTypeForField(F field) {
        // Searches with a one-element collection, so the result follows getEntityTypeForFields on
        // the set {field}.
        return getEntityTypeForFields(Collections.singleton(field));
    }

    /**
     * Defaults to true. Implementations that cannot handle time-typed fields override this.
     */
    default boolean timeSupported() {
        return true;
    }

    /**
     * Left out of JSON output; gives a builder primed from this dataset.
     */
    @JsonIgnore
    AbstractDataset.Builder getBuilderClone();

    @JsonProperty("source")
    Source getSource();

}

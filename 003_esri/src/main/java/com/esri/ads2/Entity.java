/*
 * Holds the name, the optional filter and the related entities of one row source of a view, for
 * subclasses to extend with where the rows come from. Jackson builds instances through
 * EntityDeserializer. The name is fixed at construction, while the filter and the relationship
 * list can change afterwards.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads2.deserialize.EntityDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * A source of rows in a view: a catalog table or a nested view, with an optional filter and the
 * entities related to it.
 */
@JsonDeserialize(using = EntityDeserializer.class)
public abstract class Entity extends AbstractPropertyContainer implements IEntity {

    private final String name;
    private ICondition filter;
    /**
     * getEntityRelationships returns this list as it is, so callers see and can change the same
     * list that addEntityRelationship appends to; duplicates are kept.
     */
    private final List<IEntityRelationship> relationships = new ArrayList<>();

    protected Entity(String name, ICondition filter) {
        this.name = name;
        this.filter = filter;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<IEntityRelationship> getEntityRelationships() {
        return relationships;
    }

    public void addEntityRelationship(IEntityRelationship relationship) {
        relationships.add(relationship);
    }

    @Override
    public ICondition getFilter() {
        return filter;
    }

    public void setFilter(ICondition filter) {
        this.filter = filter;
    }
}

/*
 * A named entity with its relationships to other entities and a filter condition.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICondition;

import java.util.List;

public interface IEntity {

    String getName();

    List<IEntityRelationship> getEntityRelationships();

    ICondition getFilter();
}

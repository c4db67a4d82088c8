/*
 * Links an entity to a parent entity through lists of key fields and parent key fields. It also
 * carries an operator and a join type such as INNER or LEFT.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IEntityRelationship {

    IEntity getEntity();

    IEntity getParentEntity();

    List<IField> getKeyFields();

    List<IField> getParentKeyFields();

    IEntityRelationshipOperator getOperator();

    esriEntityRelationshipType getType();
}

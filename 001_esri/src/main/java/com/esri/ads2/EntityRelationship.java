/*
 * Relationship between an entity and its parent, holding the resolved key field lists for each
 * side. Operator and type are read from the JSON handed to the PropertySet superclass each time
 * they are requested.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IEntityRelationshipOperator;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipOperator;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipType;

import java.util.List;

import org.json.JSONObject;

public final class EntityRelationship extends PropertySet implements IEntityRelationship {

  private final IEntity entity;
  private final IEntity parentEntity;
  private final List<IField> keyFields;
  private final List<IField> parentKeyFields;

  public EntityRelationship(final JSONObject jsonObject, IEntity entity, IEntity parentEntity, List<IField> keyFields, List<IField> parentKeyFields) {
    super(jsonObject);
    this.parentEntity = parentEntity;
    this.entity = entity;
    this.keyFields = keyFields;
    this.parentKeyFields = parentKeyFields;
  }

  @Override
  public IEntity getEntity() {
    return entity;
  }

  @Override
  public IEntity getParentEntity() {
    return parentEntity;
  }

  @Override
  public List<IField> getKeyFields() {
    return keyFields;
  }

  @Override
  public List<IField> getParentKeyFields() {
    return parentKeyFields;
  }

  @Override
  public IEntityRelationshipOperator getOperator() {
    String op = getString("operator");
    esriEntityRelationshipOperator e = esriEntityRelationshipOperator.fromString(op);
    // A missing or unrecognised operator falls back to EQUALS, so this method never returns null.
    if( e != null ) return e;
    return esriEntityRelationshipOperator.EQUALS;
  }

  @Override
  public esriEntityRelationshipType getType() {
    // Unlike getOperator, there is no default here, so whatever fromString yields for a missing or
    // unknown type is returned unchanged.
    return esriEntityRelationshipType.fromString(getString("type"));
  }
  
}

/*
 * Builds the three clauses of a SQL select over one entity. The column list comes from the
 * required fields, and the FROM part is the entity plus an optional spatial index hint. The WHERE
 * part is the entity's filter, ANDed with any inherited conditions. All three clause methods read
 * state fixed in the constructor and turn fields into SQL through one qualifier object built
 * there.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IViewField;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.core.geometry.Geometry;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class EntitySelectQuery extends AbstractSelectQuery {

  private final IEntity entity;
  private final IQualifier iQualifier;
  private final Set<IEntityField> requiredFields;
  private final Set<ICondition> inheritedConditions;
  private final IGeometryField geometryField;
  private final Map<Geometry, String> variableMap;
  private final Optional<SQLPart> spatialIndexHint;
  
  public EntitySelectQuery(final FunctionDialect dialect,
      final IEntity entity,
      final Set<IEntityField> requireFields,
      final Set<ICondition> inheritedConditions,
      final IGeometryField geometryField,
      final Map<Geometry, String> variableMap,
      final Optional<SQLPart> spatialIndexHint) {
    super(dialect);
    this.entity = entity;
    this.requiredFields = requireFields;
    // Copied because where() adds the entity filter to this set, so the caller's set stays
    // untouched; the LinkedHashSet keeps the caller's iteration order.
    this.inheritedConditions = new LinkedHashSet<>(inheritedConditions);
    this.geometryField = geometryField;
    // Copied here and handed to Expressions.toSQLPart on every where() call.
    this.variableMap = new HashMap<>(variableMap);
    this.spatialIndexHint = spatialIndexHint;
    // Resolves a field by runtime type, in this order: view fields, then catalog fields, then
    // entity fields whose field info is catalog field info. Anything else, such as an entity field
    // with other field info, throws ADSInternalException naming its class.
    this.iQualifier = new IQualifier() {
      @Override
      public SQLPart qualify(final IField field) throws ADSInternalException {
        if (field instanceof IViewField) {
          return qualifyUtil.entityColumn((IViewField)field);
        } else if (field instanceof ICatalogField) {
          return qualifyUtil.catalogColumnName(((ICatalogField)field).getFieldInfo());
        } else if (field instanceof IEntityField) {
          IFieldInfo fieldInfo = ((IEntityField)field).getFieldInfo();
          if (fieldInfo instanceof ICatalogFieldInfo) {
            return qualifyUtil.catalogColumnName((ICatalogFieldInfo)fieldInfo);
          }
        }
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR,
            "Could not handle field type: " + field.getClass().getCanonicalName());
      }

      @Override
      public SQLPart qualify(final IEntity entity) throws ADSInternalException {
        return qualifyUtil.fullEntity(entity);
      }              
    };
  }

  @Override
  public List<SQLPart> columns() throws ADSInternalException {
    // Keyed by field info, so two required fields sharing one field info give a single column, and
    // the last one put wins. Columns come out in HashMap order, not in the order of
    // requiredFields.
    final Map<IFieldInfo, IEntityField> fieldInfos = new HashMap<>();
    this.requiredFields.stream().forEach(
        entityField -> fieldInfos.put(entityField.getFieldInfo(), entityField)
    );
    return fieldInfos.values().stream()
        .map(iQualifier::qualify)
        .collect(Collectors.toList());
  }

  @Override
  public SQLPart from() throws ADSInternalException {
    final SQLPart retVal = new CompoundExpression();
    retVal.append(this.qualifyUtil.fullEntity(this.entity));
    // Without a hint the FROM part is just the qualified entity.
    if (this.spatialIndexHint.isPresent()) {
      retVal.append(this.spatialIndexHint.get());
    }
    return retVal;
  }

  @Override
  public SQLPart where() throws ADSInternalException {
    // The filter stays in the stored set after this call, so a later call re-adding the same
    // filter object leaves the set unchanged.
    if (this.inheritedConditions.size() > 0) {
      this.inheritedConditions.add(this.entity.getFilter());
      final Condition allConditions = Condition.conjunction(this.inheritedConditions);
      return Expressions.toSQLPart(this.dialect, this.iQualifier, allConditions, 
          false, this.geometryField, this.variableMap);
    } else {
      return Expressions.toSQLPart(this.dialect, this.iQualifier, this.entity.getFilter(), 
          false, this.geometryField, this.variableMap);
    }
  }
}

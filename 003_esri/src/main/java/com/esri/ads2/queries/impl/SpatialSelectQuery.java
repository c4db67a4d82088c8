/*
 * Builds one SQL SELECT that joins a grouping subquery, aliased Analytic, to a spatial source,
 * aliased SpatialTable, on the geometry field's key fields. It selects the required result columns
 * from Analytic, then the shape and any extent columns from SpatialTable. The constructor splits
 * the inherited conditions and then registers named child contexts: a GroupingQuery over the
 * required non-spatial fields plus the key fields, and, when the geometry belongs to a view
 * entity, an optimized entity subquery. from() resolves those children by name, while a catalog
 * entity is joined as a table. Conditions kept back are rendered in where() through a qualifier
 * that sends geometry fields to SpatialTable and all other fields to Analytic.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.IViewFieldInfo;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * A single arcgis SQL query consists of two sub-queries brought together through an INNER JOIN.
 *
 *    (SELECT
 *          OBJECTID
 *          , <metrics-or-non-metrics>
 *      FROM <group-by-subquery>
 *        <group-by>)  ANALYTIC
 * INNER JOIN
 *        (SELECT 
 *            <tableId>
 *            , OBJECTID
 *            , Shape
 *            , MBR
 *          FROM <spatial-subquery>) SPATIALTABLE
 *       ON ANALYTIC.<rid> = SPATIALTABLE.<rid>
 *  
 *  The group-by query is the child and the spatial subquery the parent.
 *   
 */
public final class SpatialSelectQuery extends AbstractSelectQuery {

  /**
   * Alias for the selected geometry column; SpatialSelectQueryWithGroups uses it too, so renaming
   * it changes both queries.
   */
  public static final String SHAPE_ALIAS = "shape";
  private static final String ANALYTIC_QUERY_ALIAS = "Analytic";
  private static final String SPATIAL_TABLE = "SpatialTable";

  private final IView iView;
  private final QualifyUtil joinQualifyUtil;
  private final Set<IField> requiredFields;
  private final Integer maxRows;
  private static final SQL joinType = SQL.INNER;

  private final Set<ICondition> conditionsToUse = new HashSet<>(); // utilized on the outer query, i.e. spatial conditions when the object id is calculated
  private final Set<ICondition> conditionsToPassDown = new HashSet<>(); // passed down to the inner query

  private final Map<Geometry, String> variableMap;
  private final boolean isTableHintable;
  
  public SpatialSelectQuery(FunctionDialect dialect, IView iView,
                            Set<IField> requiredFields, Set<ICondition> inheritedConditions,
                            Map<Geometry, String> variableMap, Integer maxRows, boolean isTableHintable) {
    super(dialect);
    this.iView = iView;
    this.maxRows = maxRows;
    this.requiredFields = requiredFields;
    // The map is copied, so later changes to the caller's map do not reach this query or the child
    // queries built from it.
    this.variableMap = new HashMap<>(variableMap);
    this.isTableHintable = isTableHintable;

    // Must run before setParameters, because the GroupingQuery built there receives
    // conditionsToPassDown and that set has to be filled by then.
    separateConditions(inheritedConditions);
    setParameters();
    joinQualifyUtil = new QualifyUtil(dialect); 
  }

  
  public void setParameters() {
    // analytic query to be joined with metadata information
    Set<IField> analyticFields = new HashSet<>(requiredFields);
 
    IGeometryField geometryField = iView.getGeometryField();

    // The geometry and its extent fields come from SpatialTable, not from the grouping query, so
    // they are taken out of the analytic field set.
    analyticFields.remove(geometryField);
    
    // Extent fields are optional; when the map is null, only the geometry itself is removed.
    if (geometryField.getExtentFields() != null){
      analyticFields.remove(geometryField.getExtentFields().get(esriExtentField.XMIN));
      analyticFields.remove(geometryField.getExtentFields().get(esriExtentField.XMAX));
      analyticFields.remove(geometryField.getExtentFields().get(esriExtentField.YMIN));
      analyticFields.remove(geometryField.getExtentFields().get(esriExtentField.YMAX));
    }
    
    
    //always include the keyfields from the locationDefinition (primary join column)
    analyticFields.addAll(geometryField.getKeyFields());
     
    // The context names "analyticQuery" and "spatialJoinQuery" must match the names that from()
    // resolves.
    AbstractSelectQuery asel = new GroupingQuery(dialect, iView, analyticFields, conditionsToPassDown, variableMap, isTableHintable); 
    addChildSelectContext("analyticQuery", asel);
    // A catalog geometry entity gets no spatial child; from() joins its table directly instead.
    if (geometryField.getEntity() instanceof IViewEntity) {
      Set<IField> spatialFields = new HashSet<>(geometryField.getKeyFields());
      spatialFields.add(geometryField);
      if (geometryField.getExtentFields() != null){
        spatialFields.addAll(geometryField.getExtentFields().values());
      }
      // The spatial subquery gets no conditions and no variables; it only has to supply the keys,
      // the geometry and the extents for the join.
      AbstractSelectQuery spatialJoinQuery = SubQueryOptimizer.getOptimalEntitySubQuery(dialect, iView, iView.getGeometryField().getEntity(), spatialFields,
                                                                                        Collections.emptySet(),  iView.getGeometryField(),  Collections.emptyMap(), Optional.empty());
      addChildSelectContext("spatialJoinQuery", spatialJoinQuery);
    }

  }
  
  

  /**
   * If there is a Spatial Condition, make it available in the outer query
   * @param inheritedConditions
   */
  private void separateConditions(Set<ICondition> inheritedConditions) {
    // A spatial condition stays on the outer query only when the object id is calculated; with a
    // plain object id field, every condition is passed down to the GroupingQuery.
    boolean isCalculatedOID = iView.getObjectIdField() instanceof ICalculatedField;

    inheritedConditions.forEach(condition -> {
      if (isCalculatedOID && Condition.isSpatial(condition)) {
        conditionsToUse.add(condition);
      } else {
        conditionsToPassDown.add(condition);
      }
    });
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    Set<String> columnAliases = new HashSet<>();

    //first add all result fields from the analytic query
    for (IField resultField : iView.getFields()) {
      // Columns follow the order of iView.getFields(), limited to required fields and deduplicated
      // by name. For example, two fields both named POP yield only the first Analytic.POP.
      if (requiredFields.contains(resultField) && !columnAliases.contains(resultField.getName())) {
        columns.add(qualifyUtil.combineWithDots(ANALYTIC_QUERY_ALIAS, resultField.getName()));
        columnAliases.add(resultField.getName());
      }
    }

    //now add the geometry field from the spatial table
    IGeometryField geometryField = iView.getGeometryField();
    if (geometryField != null && requiredFields.contains(geometryField)) {
      QualifyFunction q = dialect.getQualifyFunction();
      SQLPart columnSQL;
      // A catalog geometry is addressed by its sqlColumn property, and a view geometry by the
      // geometry field name of the referenced view.
      if (geometryField.getEntity() instanceof ICatalogEntity) {
        columnSQL = qualifyUtil.combineWithDots(SPATIAL_TABLE, ((IPropertySet) geometryField.getFieldInfo()).getString("sqlColumn"));
      } else {
        IViewEntity viewEntity = (IViewEntity) geometryField.getEntity();
        columnSQL = qualifyUtil.combineWithDots(SPATIAL_TABLE, viewEntity.getView().getGeometryField().getName());
      }
      SQLPart spatialField = columnSQL;

      spatialField = spatialField.append(SQL.AS).append(q.qualify(SHAPE_ALIAS));
      // The name check is against result field names as well, so a required result field already
      // named shape keeps its column and the geometry is not selected.
      if (!columnAliases.contains(SHAPE_ALIAS))
      {
        columns.add(spatialField);
        columnAliases.add(SHAPE_ALIAS);
      }
      
      // Extent columns are added in XMIN, YMIN, XMAX, YMAX order, each aliased with its own field
      // name, and they are not checked against columnAliases.
      if (geometryField.getExtentFields()!= null)
      {
        Map<esriExtentField, ? extends IEntityField> ext = geometryField.getExtentFields();
        
        columns.add(referencedExtentColumn(ext.get(esriExtentField.XMIN).getFieldInfo(), ext.get(esriExtentField.XMIN).getName()));
        columnAliases.add(ext.get(esriExtentField.XMIN).getName());
        columns.add(referencedExtentColumn(ext.get(esriExtentField.YMIN).getFieldInfo(), ext.get(esriExtentField.YMIN).getName()));
        columnAliases.add(ext.get(esriExtentField.YMIN).getName());
        columns.add(referencedExtentColumn(ext.get(esriExtentField.XMAX).getFieldInfo(), ext.get(esriExtentField.XMAX).getName()));
        columnAliases.add(ext.get(esriExtentField.XMAX).getName());
        columns.add(referencedExtentColumn(ext.get(esriExtentField.YMAX).getFieldInfo(), ext.get(esriExtentField.YMAX).getName()));
        columnAliases.add(ext.get(esriExtentField.YMAX).getName());
      }
    }
    
    return columns;
  }


  /**
   * if fields for view entity - sub-query is spatialsubquery
   */
  @Override
  public SQLPart from() {
    IEntity entity = iView.getGeometryField().getEntity();

    // Renders "(analytic subquery) Analytic INNER JOIN"; the right side of the join depends on the
    // kind of geometry entity.
    SQLPart from = new CompoundExpression()
      .append(SQL.LEFT_BRACKET)
      .append(getResolvedContext("analyticQuery"))
      .append(SQL.RIGHT_BRACKET)
      .append(joinQualifyUtil.qualify(ANALYTIC_QUERY_ALIAS))
      .append(joinType)
      .append(SQL.JOIN);

    // A catalog entity is joined as a fully qualified table under the SpatialTable alias.
    if (entity instanceof ICatalogEntity) {
      from.append(joinQualifyUtil.fullEntity(entity))
        .append(joinQualifyUtil.qualify(SPATIAL_TABLE))
        .append(SQL.ON)
        .append(formLocationDefinitionKeyFieldsJoinClauseSQL());
    } else if (entity instanceof IViewEntity) {
      // A view entity is joined as the resolved spatialJoinQuery subquery under the same alias, so
      // qualifier and columns() work the same in both cases.
      from
        .append(SQL.LEFT_BRACKET)
        .append(getResolvedContext("spatialJoinQuery"))
        .append(SQL.RIGHT_BRACKET)
        .append(joinQualifyUtil.qualify(SPATIAL_TABLE))
        .append(SQL.ON)
        .append(formLocationDefinitionKeyFieldsJoinClauseSQL());
    }
   return from;
  }


  @Override
  public SQLPart where() {
  
    // Only conditions held back by separateConditions appear here; with none, no WHERE clause is
    // produced.
    if (CollectionUtils.isNotEmpty(conditionsToUse)) {
      ICondition allOfThem = Condition.conjunction(conditionsToUse);
      return Expressions.toSQLPart(dialect, qualifier, allOfThem,
                                   true, iView.getGeometryField(), variableMap);
    }
    
    return null;
  }


  @Override
  public SQLPart having() {
    return null;
  }

  @Override
  public SQLPart offset() {
    return null;
  }

  @Override
  public SQLPart limit() {
    // A null, zero or negative maxRows means no limit; for example, 500 renders as the expression
    // "500".
    if (maxRows != null && maxRows > 0)
    {
      return new Expression(String.valueOf(maxRows));
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Refer to the parent (Spatial query) for fields in the where clause.
   */
  private final IQualifier qualifier = new IQualifier() {
    @Override
    public SQLPart qualify(IField f) {
      // Geometry fields map exactly as in columns(), so spatial conditions refer to the same
      // SpatialTable column that is selected.
      if (f instanceof IGeometryField) {
        IGeometryField geometryField = (IGeometryField) f;
        if (geometryField.getEntity() instanceof ICatalogEntity) {
          return qualifyUtil.combineWithDots(SPATIAL_TABLE, ((IPropertySet) geometryField.getFieldInfo()).getString("sqlColumn"));
        } else {
          IViewEntity viewEntity = (IViewEntity) geometryField.getEntity();
          return qualifyUtil.combineWithDots(SPATIAL_TABLE, viewEntity.getView().getGeometryField().getName());
        }
      } else {
        // we have a grouping query, thus refer to the aliased analytic query
        return qualifyUtil.combineWithDots(ANALYTIC_QUERY_ALIAS, f.getName());   
      }
    }

    @Override
    public SQLPart qualify(IEntity entity) {
      return null;
    }
  }; 

  /**
   * IEqual clause for the matching the region with the statistics table.
   * @return SQLPart
   */
  private SQLPart formLocationDefinitionKeyFieldsJoinClauseSQL() {
    // Builds one equality per key field, SpatialTable.<column> = Analytic.<key name>, joined with
    // AND. For keys K1 and K2 on catalog columns c1 and c2, this gives SpatialTable.c1 =
    // Analytic.K1 AND SpatialTable.c2 = Analytic.K2. It returns null when there is no geometry
    // field or no key field list.
    if (iView.getGeometryField() != null) {
      IGeometryField outGeometryFieldDef = iView.getGeometryField();

      List<SQLPart> clauses = new ArrayList<>();
      if (outGeometryFieldDef.getKeyFields() != null) {
        for (IEntityField fieldDefinition : outGeometryFieldDef.getKeyFields()) {
          SQLPart left;
          // A catalog key uses its sqlColumn; any other key is cast to ViewFieldInfo and uses the
          // name of the field it references.
          if (fieldDefinition instanceof ICatalogField) {
            left = qualifyUtil.combineWithDots(SPATIAL_TABLE, ((IPropertySet) fieldDefinition.getFieldInfo()).getString("sqlColumn"));
          } else {
            // calculated field or relational field
            ViewFieldInfo viewFieldInfo = (ViewFieldInfo) fieldDefinition.getFieldInfo();
            left = qualifyUtil.combineWithDots(SPATIAL_TABLE, viewFieldInfo.referencedField.getName());
          }

          // rowid
          SQLPart right = qualifyUtil.combineWithDots(ANALYTIC_QUERY_ALIAS, fieldDefinition.getName());

          // Equality is produced by the dialect's EQ function rather than a literal "=", so
          // quoting and syntax follow the dialect.
          IFunction equals = dialect.getFunction(ConditionOperators.EQ);
 
          clauses.add(equals.translate(left, right));
        }

        return CompoundExpression.join(clauses, SQL.AND);
      }
    }
    return null;
  }
  

  /**
   * Selects one extent column from SpatialTable under the given alias, for example
   * SpatialTable.xmin_col AS the quoted XMIN field name. Catalog field info supplies its
   * sqlColumn, and any other field info is cast to IViewFieldInfo and supplies its field id.
   */
  private SQLPart referencedExtentColumn(IFieldInfo fieldInfo, String alias) {
    String col;
    if (fieldInfo instanceof ICatalogFieldInfo) {
      col = ((CatalogFieldInfo) fieldInfo).getString("sqlColumn");
    } else {
      col = ((IViewFieldInfo) fieldInfo).getFieldId();
    }
    return qualifyUtil.combineWithDots(SPATIAL_TABLE, col).as(qualifyUtil.qualify(alias));
  }
}

/*
 * The constructor does all of the planning. It orders and dedupes the selected fields, decides
 * whether the query is grouped, splits the conditions between WHERE and HAVING, and works out
 * which columns each entity's subquery must return. It then registers one subquery per entity as a
 * child context. The clause methods afterwards only render these lists. They all share one
 * qualifier that routes every field reference inside an expression through expression(), so
 * calculated fields nest and statistic fields get their function wherever they appear.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipOperator;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Select query over the entity tree of a view. Each entity is read through its own subquery
 * aliased by the entity's name, related entities are joined on their key fields, and the view's
 * fields are computed over them under their own names. A view with statistic fields is grouped by
 * its other fields; conditions on statistic fields go to HAVING, the others to WHERE.
 */
public class GroupingQuery extends AbstractSelectQuery {

  private final IView view;
  /**
   * These are the output columns, unique by name, in the order that the constructor settles.
   */
  private final List<IField> selectedFields = new ArrayList<>();
  private final List<IField> groupFields = new ArrayList<>();
  private final List<ICondition> whereConditions = new ArrayList<>();
  private final List<ICondition> havingConditions = new ArrayList<>();
  /**
   * A copy of the caller's map. It is handed to each entity subquery and to every expression
   * translation.
   */
  private final Map<Geometry, String> variableMap;
  /**
   * Maps each entity to its alias, which is the entity's name. The insertion order follows the
   * entity tree walk.
   */
  private final Map<IEntity, String> entityAliases = new LinkedHashMap<>();

  public GroupingQuery(FunctionDialect dialect, IView view, Set<IField> requiredFields,
                       Set<ICondition> inheritedConditions, Map<Geometry, String> variableMap,
                       boolean isTableHintable) {
    super(dialect);
    this.view = view;
    this.variableMap = new HashMap<>(variableMap);

    // View fields keep the view's order; fields the view does not list (the geometry field, key
    // fields of the geometry join) follow. A name is selected once, by the first field that has it.
    Set<IField> selected = new LinkedHashSet<>();
    view.getFields().stream().filter(requiredFields::contains).forEach(selected::add);
    // Example: view fields [A, B, C] and required fields {C, G, A} give A, C, G. If two fields
    // share a name, only the first is selected.
    selected.addAll(requiredFields);
    Set<String> names = new HashSet<>();
    selected.stream().filter(f -> names.add(f.getName())).forEach(selectedFields::add);

    // A single statistic field anywhere in the view groups the whole query, even when no statistic
    // field is among the required fields.
    boolean grouped = view.getFields().stream().anyMatch(f -> f.getStatistic() != null);
    if (grouped) {
      Set<IField> groups = new LinkedHashSet<>();
      view.getFields().stream().filter(f -> f.getStatistic() == null).forEach(groups::add);
      selectedFields.stream().filter(f -> f.getStatistic() == null).forEach(groups::add);
      // Example: view fields Region and SUM(Sales) give GROUP BY Region. Geometry fields are
      // dropped so they never appear in GROUP BY.
      groups.removeIf(f -> f instanceof IGeometryField);
      groupFields.addAll(groups);
    }

    // The view's own WHERE and HAVING filters keep their clauses whatever the grouping.
    if (view.getWhereFilter() != null) {
      whereConditions.add(view.getWhereFilter());
    }
    if (view.getHavingFilter() != null) {
      havingConditions.add(view.getHavingFilter());
    }
    for (ICondition condition : inheritedConditions) {
      // An inherited condition goes to HAVING only when the query is grouped and the condition
      // uses a statistic field. In an ungrouped view such a condition stays in WHERE.
      boolean onStatistic = Expressions.usedFields(condition).stream().anyMatch(f -> f.getStatistic() != null);
      if (grouped && onStatistic) {
        havingConditions.add(condition);
      } else {
        whereConditions.add(condition);
      }
    }

    // The columns every entity has to return.
    Set<IField> used = new LinkedHashSet<>(selectedFields);
    used.addAll(groupFields);
    // Fields read only by conditions are added too, so each entity subquery returns the columns
    // that the WHERE and HAVING clauses reference.
    whereConditions.forEach(c -> used.addAll(Expressions.usedFields(c)));
    havingConditions.forEach(c -> used.addAll(Expressions.usedFields(c)));
    Map<IEntity, Set<IField>> fieldsByEntity = new LinkedHashMap<>();
    // Walking the tree first gives every entity an entry and its join keys, even an entity that no
    // selected field reads, so every alias used in from() has a subquery.
    collectEntities(view.getEntity(), fieldsByEntity);
    for (IField field : used) {
      addEntityFields(field, fieldsByEntity);
    }

    for (Map.Entry<IEntity, Set<IField>> entry : fieldsByEntity.entrySet()) {
      IEntity entity = entry.getKey();
      entityAliases.put(entity, entity.getName());
      addChildSelectContext(entity.getName(), SubQueryOptimizer.getOptimalEntitySubQuery(dialect, view, entity,
          entry.getValue(), Collections.emptySet(), view.getGeometryField(), this.variableMap, Optional.empty()));
    }
  }

  /**
   * Walks the entity tree from the root, adding each entity with the key fields of its
   * relationships.
   */
  private static void collectEntities(IEntity entity, Map<IEntity, Set<IField>> fieldsByEntity) {
    // Creates an entry only if none exists, so fields already gathered for an entity are kept.
    fieldsByEntity.computeIfAbsent(entity, e -> new LinkedHashSet<>());
    for (IEntityRelationship relationship : entity.getEntityRelationships()) {
      fieldsByEntity.get(entity).addAll(relationship.getParentKeyFields());
      collectEntities(relationship.getEntity(), fieldsByEntity);
      // The child's entry exists here because the recursive call has just created it. Parent keys
      // go to the parent and child keys to the child.
      fieldsByEntity.get(relationship.getEntity()).addAll(relationship.getKeyFields());
    }
  }

  private static void addEntityFields(IField field, Map<IEntity, Set<IField>> fieldsByEntity) {
    // Entity fields go to their own entity, and calculated fields recurse into the entity fields
    // their expression lists. Fields of any other kind add nothing.
    if (field instanceof IEntityField) {
      IEntityField entityField = (IEntityField) field;
      fieldsByEntity.computeIfAbsent(entityField.getEntity(), e -> new LinkedHashSet<>()).add(entityField);
    } else if (field instanceof ICalculatedField) {
      Expressions.listEntityFields((ICalculatedField) field)
          .forEach(entityField -> addEntityFields(entityField, fieldsByEntity));
    }
  }

  /**
   * A field without its statistic: the entity column it reads, or its expression.
   */
  private SQLPart baseExpression(IField field) {
    if (field instanceof ICalculatedField) {
      // The expression is translated with the shared qualifier, so each field it references
      // becomes that field's own expression(), including its statistic.
      return Expressions.toSQLPart(dialect, qualifier, ((ICalculatedField) field).getExpression(), false,
          view.getGeometryField(), variableMap);
    }
    // Every field that is not calculated is cast to IEntityField, so any other kind of field fails
    // here with ClassCastException.
    return qualifyUtil.entityField((IEntityField) field);
  }

  private SQLPart expression(IField field) {
    SQLPart base = baseExpression(field);
    if (field.getStatistic() != null) {
      // Example: an entity field Sales with a SUM statistic becomes the dialect's SUM applied to
      // the qualified entity column.
      return dialect.getFunction(field.getStatistic()).translate(base);
    }
    return base;
  }

  private final IQualifier qualifier = new IQualifier() {
    @Override
    public SQLPart qualify(IField field) {
      return expression(field);
    }

    @Override
    public SQLPart qualify(IEntity entity) {
      return qualifyUtil.qualify(entity.getName());
    }
  };

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    for (IField field : selectedFields) {
      // Each column is the field's full expression, aliased by the field's name.
      columns.add(new CompoundExpression().append(expression(field)).append(SQL.AS).append(qualifyUtil.qualify(field.getName())));
    }
    return columns;
  }

  @Override
  public SQLPart from() {
    CompoundExpression from = new CompoundExpression();
    appendEntity(from, view.getEntity());
    // The root entity comes first, and related entities are then joined depth-first in
    // relationship order.
    appendRelationships(from, view.getEntity());
    return from;
  }

  private void appendEntity(CompoundExpression from, IEntity entity) {
    from.append(SQL.LEFT_BRACKET)
        .append(getResolvedContext(entityAliases.get(entity)))
        .append(SQL.RIGHT_BRACKET)
        .append(qualifyUtil.qualify(entityAliases.get(entity)));
  }

  /**
   * Each related entity is joined with its relationship's type (INNER when none is given) on its
   * key fields against the parent's: equality, or the spatial relation named by the operator.
   */
  private void appendRelationships(CompoundExpression from, IEntity parent) {
    for (IEntityRelationship relationship : parent.getEntityRelationships()) {
      esriEntityRelationshipType type = relationship.getType() == null ? esriEntityRelationshipType.INNER : relationship.getType();
      // A null type becomes INNER JOIN. Any other type is written as its name followed by OUTER,
      // so LEFT becomes LEFT OUTER JOIN.
      from.append(type == esriEntityRelationshipType.INNER ? SQL.INNER.toString() : type.name() + " OUTER").append(SQL.JOIN);
      appendEntity(from, relationship.getEntity());
      // A null or EQUALS operator gives equality. Any other operator's name is looked up in
      // SpatialOperators, and Optional.get throws NoSuchElementException when no spatial operator
      // has that name.
      IFunction operator = relationship.getOperator() == esriEntityRelationshipOperator.EQUALS || relationship.getOperator() == null
          ? dialect.getFunction(ConditionOperators.EQ)
          : dialect.getFunction(SpatialOperators.fromString(((esriEntityRelationshipOperator) relationship.getOperator()).name()).get());
      List<SQLPart> clauses = new ArrayList<>();
      // Key fields are paired by position. For example, parent keys [A, B] and child keys [X, Y]
      // give A = X AND B = Y.
      for (int i = 0; i < relationship.getKeyFields().size(); i++) {
        clauses.add(operator.translate(expression(relationship.getParentKeyFields().get(i)),
            expression(relationship.getKeyFields().get(i))));
      }
      from.append(SQL.ON).append(CompoundExpression.join(clauses, SQL.AND));
      // Recurses only after this join's ON clause, so an entity's own relationships are joined
      // after it.
      appendRelationships(from, relationship.getEntity());
    }
  }

  @Override
  public SQLPart where() {
    return condition(whereConditions);
  }

  @Override
  public List<SQLPart> groupBys() {
    List<SQLPart> groupBys = new ArrayList<>();
    for (IField field : groupFields) {
      // Group fields never carry a statistic, so the base expression is the full expression. A
      // calculated field is grouped by its whole expression, not by its alias.
      groupBys.add(baseExpression(field));
    }
    return groupBys;
  }

  @Override
  public SQLPart having() {
    return condition(havingConditions);
  }

  private SQLPart condition(List<ICondition> conditions) {
    ICondition all = Condition.conjunction(conditions);
    // When there are no view filters and no inherited conditions for this clause, the clause is
    // omitted.
    if (all == null) {
      return null;
    }
    return Expressions.toSQLPart(dialect, qualifier, all, false, view.getGeometryField(), variableMap);
  }
}

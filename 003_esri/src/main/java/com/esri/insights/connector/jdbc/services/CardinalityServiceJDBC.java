/*
 * Finds which fields of an entity hold exactly one distinct value within each group of the given
 * fields, by running a grouped count-distinct query through the SQL dialect. The constructor gives
 * the base CardinalityService the dialect's identifier quoting. The overridden hooks let the base
 * class build source queries, LIMIT 1 wrappers and query specifications, and run them.
 * getFieldsThatHaveSameCardinality builds its own query through getCardinalityQuery and reads a
 * single result row.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CardinalityServiceJDBC extends CardinalityService<FieldJDBC, DatasetJDBC, QuerySpecification> {

  private final SQLDialect dialect;

  public CardinalityServiceJDBC(SQLRunner sqlRunner, SQLDialect sqlDialect) {
    super(sqlRunner, sqlDialect.getIdentifierEnquoter());
    this.dialect = sqlDialect;
  }

  @Override
  protected QuerySpecification getSourceQuery(DatasetJDBC dataset, EntityType<FieldJDBC> entityType, List<FieldJDBC> fields) {
    return dataset.getQuerySpecification(entityType, fields, dialect);
  }

  @Override
  protected String createLimitOneQuery(String subQuery) {
    // The dialect renders the LIMIT clause from the source and limit values, so the syntax follows
    // the target database.
    return this.dialect.createSql(SQLClause.LIMIT, Map.of("source", subQuery, "limit", 1));

  }

  @Override
  protected QuerySpecification createQuerySpec(QuerySpecification sourceQuery, String query) {
    return QuerySpecification.newInstance(query, sourceQuery);
  }

  @Override
  protected <T> T query(QuerySpecification query, SQLRunner.ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
    return sqlRunner.query(query, resultSetTransformer, cancellationService);
  }

  @Override
  public Collection<FieldJDBC> getFieldsThatHaveSameCardinality(DatasetJDBC dataset,
                                                                EntityType<FieldJDBC> entityType,
                                                                Collection<FieldJDBC> fields,
                                                                CancellationService cancellationService) {

    final List<FieldJDBC> entityFields = entityType.getFields();
    final List<String> childFields = entityFields.stream().map(Field::getChildFields).flatMap(Collection::stream).distinct().collect(Collectors.toList());
    // Candidates exclude geometry fields and any field that is a child of an entity field;
    // children are added back only through their parent's result. The given fields are merged into
    // the select list so the source query exposes them for GROUP BY.
    final List<FieldJDBC> candidates = entityFields.stream().filter(f -> f.getType() != FieldType.GEOMETRY && !childFields.contains(f.getName())).collect(Collectors.toList());
    final List<FieldJDBC> selectFields = ListUtils.merge(candidates, fields);
    final QuerySpecification sourceQuery = getSourceQuery(dataset, entityType, selectFields);
    final QuerySpecification cardinalityQuery = getCardinalityQuery(candidates, sourceQuery, fields);
    final Set<FieldJDBC> fieldsAtSameCardinality = new LinkedHashSet<>();

    // a candidate has the same cardinality when its maximum distinct count per group is 1
    return query(cardinalityQuery, resultSet -> {
      final Set<FieldJDBC> set = fieldsAtSameCardinality;
      if (resultSet.next()) {
        for (int i = 0; i < candidates.size(); i++) {
          // Column i+1 holds the maximum for candidates[i], so the columns line up with candidate
          // order. With no row the set stays empty. The LinkedHashSet keeps insertion order, with
          // each qualifying field followed by its children.
          if (resultSet.getLong(i + 1) == 1) {
            set.add(candidates.get(i));
            for (String childField : candidates.get(i).getChildFields()) {
              set.add(dataset.getField(childField));
            }
          }
        }
      }
      return set;
    }, cancellationService);
  }

  private QuerySpecification getCardinalityQuery(List<FieldJDBC> candidates, QuerySpecification source, Collection<FieldJDBC> sourceFields) {

    final SQLFunction countDistinct = dialect.getFunction(SQLFunctionName.COUNT_DISTINCT);
    // The counter gives the lambda a mutable alias number. It is incremented before use, so
    // aliases run c1 to cN, matching the 1-based range used for the outer MAX list.
    final AtomicInteger i = new AtomicInteger(0);

    final String countsSql = candidates.stream()
      .map(c -> {
        i.getAndIncrement();
        return countDistinct.translate(dialect.enquote(c.getInternalName())) + " AS " + dialect.enquote("c" + i);
      }).collect(Collectors.joining(","));

    final SQLFunction max = dialect.getFunction(SQLFunctionName.MAX);
    final String outerSql = IntStream.range(1, candidates.size() + 1)
            .mapToObj(index -> max.translate(dialect.enquote("c" + index)))
            .collect(Collectors.joining(","));

    final String groupBy = sourceFields.stream().map(f -> dialect.enquote(f.getInternalName())).collect(Collectors.joining(","));

    // With candidates a and b grouped by k, the query is shaped like SELECT MAX(c1),MAX(c2) FROM
    // (SELECT count-distinct of a AS c1, of b AS c2 FROM (source) s GROUP BY k) t, in the
    // dialect's function syntax, returning one row of N values.
    return QuerySpecification.newInstance(new StringTemplate("SELECT ${countAndSum} FROM (SELECT ${counts} FROM (${source}) s GROUP BY ${groupBy}) t")
            .put("countAndSum", outerSql)
            .put("counts", countsSql)
            .put("source", source.getTableSource())
            .put("groupBy", groupBy)
            .build(), source);
  }

}

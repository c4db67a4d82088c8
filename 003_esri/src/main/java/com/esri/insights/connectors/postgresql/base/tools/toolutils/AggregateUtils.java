/*
 * Builds the comma-separated SELECT-list SQL for aggregate statistics over a Postgres dataset,
 * plus the matching result field definitions. Each statistic becomes one aggregate expression.
 * getStatisticSql resolves the field and builds the column expression, and getSQLAggregateFunction
 * wraps it in the function template for the statistic type, with extent handled per spatial type.
 * The grouped variant also carries extra output fields through the aggregation. Non-geometry
 * fields are taken as MAX values, and geometry fields come from a correlated subquery that matches
 * on the group-by keys.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface AggregateUtils {

  /**
   * Ungrouped form: statistic columns are left unqualified and joined with commas.
   */
  static String createStatisticsSql(PostgresDataset inputDataset, Collection<Statistic> statistics,
      UnaryOperator<String> nameToInternalName) {
    return createStatisticsSqlStream(inputDataset, statistics, null, nameToInternalName)
        .collect(Collectors.joining(","));
  }

  static String createStatisticsSql(PostgresDataset inputDataset, Collection<Statistic> stats,
      @Nullable String queryAlias, Collection<String> groupBy, Collection<String> outFields,
      UnaryOperator<String> nameToInternalName) {

    // Works on a copy, so the MAX statistics added for output fields do not change the caller's
    // collection.
    List<Statistic> statistics = ListUtils.newList(stats);
    List<PostgresField> outGeometryFields = new ArrayList<>();
    if (!outFields.isEmpty()) {
      for (String outFieldName : outFields) {
        PostgresField outField = inputDataset.getField(outFieldName);
        if (outField.getType() != FieldType.GEOMETRY) {
          // A non-geometry output field becomes MAX(field) under its own name, so it can appear in
          // a grouped SELECT.
          statistics.add(new Statistic(StatisticType.MAX, outFieldName, outFieldName));
        } else {
          outGeometryFields.add(outField);
        }
      }
    }
    return Stream.concat(
        createStatisticsSqlStream(inputDataset, statistics, queryAlias, nameToInternalName),
        outGeometryFields.stream().map(geometryField -> {
          // The subquery picks the first geometry from rows whose group-by keys match the outer
          // row. A non-null queryAlias is required here, or requireNonNull throws
          // NullPointerException once any geometry output field meets a group-by field.
          String groupByJoinSql = groupBy.stream()
              .map(f -> createGeometryFieldSubqueryWherePredicate(inputDataset, f, Objects.requireNonNull(queryAlias)))
              .collect(Collectors.joining(" AND "));
          return String.format("(SELECT %s FROM (%s) sp WHERE %s LIMIT 1)",
              IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField.getInternalName()),
              inputDataset.getQuerySpec().getTableSource(),
              groupByJoinSql);
        })
    ).collect(Collectors.joining(","));
  }

  /**
   * Builds the predicate linking a subquery row to the outer group on one key. String keys are
   * compared after lower() and trim(), so " Foo" matches "foo ". On the outer side, if any value
   * in the group trims to empty, the CASE yields NULL and no row matches; otherwise it yields the
   * group's trimmed MAX. Other types use plain equality against the alias-qualified column.
   */
  static String createGeometryFieldSubqueryWherePredicate(PostgresDataset inputDataset, String keyFieldName, String outerTableAlias) {
    PostgresField keyField = inputDataset.getField(keyFieldName);
    if (keyField.getType() == FieldType.STRING) {
      return new StringTemplate("lower(trim(${fieldAlias})) = lower(trim(CASE WHEN MAX(CASE WHEN trim(${outerTableAlias}.${fieldAlias}) = '' THEN 1 ELSE 0 END) = 0 THEN MAX(trim(${outerTableAlias}.${fieldAlias})) END))")
          .put("fieldAlias", IdentifierEnquoterPostgres.ENQUOTER.enquote(keyField.getInternalName()))
          .put("outerTableAlias", IdentifierEnquoterPostgres.ENQUOTER.enquote(Objects.requireNonNull(outerTableAlias)))
          .build();
    }
    return String.format("%1$s=%2$s.%1$s", IdentifierEnquoterPostgres.ENQUOTER.enquote(keyField.getInternalName()), Objects.requireNonNull(outerTableAlias));
  }

  static Stream<String> createStatisticsSqlStream(PostgresDataset inputDataset, Collection<Statistic> statistics,
                                                   @Nullable String queryAlias, UnaryOperator<String> nameToInternalName) {
    return statistics.stream().map(statistic -> getStatisticSql(inputDataset, queryAlias, statistic, nameToInternalName));
  }

  static String getStatisticSql(PostgresDataset inputDataset, @Nullable String queryAlias, Statistic statistic,
                                UnaryOperator<String> nameToInternalName) {
    // The output column name goes through the caller's mapping, while the input field uses its own
    // internal name.
    final String outFieldInternalName = nameToInternalName.apply(statistic.getOutField());
    if (statistic.getField() != null) {
      // needed for extent subquery
      SpatialType spatialType = null;
      String aggregateExpression;
      // COUNT with a field still renders COUNT(*), because its template ignores the expression, so
      // null values are counted too.
      if (statistic.getType() != StatisticType.COUNT) {
        PostgresField onField = inputDataset.getField(statistic.getField());
        spatialType = onField.getSpatialType();
        aggregateExpression = trimOnFieldInternalName(queryAlias, onField);
        // Integer columns are cast so that STDDEV_SAMP gets floating-point input.
        if (statistic.getType() == StatisticType.STDDEV && onField.getType().isInteger()) {
          aggregateExpression = aggregateExpression + "::double precision";
        }
      } else {
        aggregateExpression = null;
      }
      return getSQLAggregateFunction(statistic, aggregateExpression,
          outFieldInternalName, spatialType);
    } else if (statistic.getType() == StatisticType.COUNT) {
      return "COUNT(*) AS " + IdentifierEnquoterPostgres.ENQUOTER.enquote(outFieldInternalName);
    } else {
      // Only COUNT may omit the field.
      throw new IllegalArgumentException("Field cannot be null with statistic " + statistic.getType());
    }

  }

  /**
   * String columns have NULL replaced by '' and are trimmed otherwise, so MIN, MAX, MODE and COUNT
   * DISTINCT treat null and blank alike. Other types are passed through as the quoted column,
   * prefixed with "alias." when an alias is given.
   */
  static String trimOnFieldInternalName(@Nullable String queryAlias, PostgresField onField) {
    if (onField.getType() == FieldType.STRING) {
      return new StringTemplate("case when ${queryAlias}${onField} is null then '' else trim(${onField}) end")
          .put("queryAlias", queryAlias != null ? queryAlias + "." : "")
          .put("onField", IdentifierEnquoterPostgres.ENQUOTER.enquote(onField.getInternalName()))
          .build();
    }
    return new StringTemplate("${queryAlias}${onField}")
        .put("queryAlias", queryAlias != null ? queryAlias + "." : "")
        .put("onField", IdentifierEnquoterPostgres.ENQUOTER.enquote(onField.getInternalName()))
        .build();
  }

  static String getSQLAggregateFunction(Statistic statistic,
                                        @Nullable String aggregateExpression,
                                        String outFieldInternalName, SpatialType spatialType) {
    return getSQLAggregateFunction(statistic.getType(), statistic.getValue(), aggregateExpression, outFieldInternalName, spatialType);
  }

  /**
   * Picks a template by statistic type and fills aggregateExpression and the quoted outField
   * afterwards, which means the extent template must use those same placeholders. STDDEV and VAR
   * use the sample (n-1) forms. MEDIAN is the interpolating percentile_cont at 0.5, and PERCENTILE
   * puts the statistic's value straight into SQL, where PostgreSQL requires a fraction from 0 to
   * 1. For example, 0.9 gives percentile_cont(0.9).
   */
  static String getSQLAggregateFunction(StatisticType statisticType, Double value, @Nullable String aggregateExpression,
                                        String outFieldInternalName, SpatialType spatialType) {
    String function;
    switch (statisticType) {
      case COUNT:
        function = "COUNT(*) AS ${outField}";
        break;
      case SUM:
        function = "SUM(${aggregateExpression}) AS ${outField}";
        break;
      case MIN:
        function = "MIN(${aggregateExpression}) AS ${outField}";
        break;
      case MAX:
        function = "MAX(${aggregateExpression}) AS ${outField}";
        break;
      case AVG:
        function = "AVG(${aggregateExpression}) AS ${outField}";
        break;
      case STDDEV:
        function = "STDDEV_SAMP(${aggregateExpression}) AS ${outField}";
        break;
      case VAR:
        function = "VAR_SAMP(${aggregateExpression}) AS ${outField}";
        break;
      case MEDIAN:
        function = "percentile_cont(0.5) " +
            " WITHIN GROUP (order by ${aggregateExpression}) " +
            " AS ${outField}";
        break;
      case PERCENTILE:
        function = "percentile_cont(" + value + ") " +
            " WITHIN GROUP (order by ${aggregateExpression}) " +
            " AS ${outField}";
        break;
      case COUNT_DISTINCT:
        function = "COUNT(DISTINCT (${aggregateExpression})) AS ${outField}";
        break;
      case SPATIAL_EXTENT:
        function = createExtentSubquery(spatialType);
        break;
      case MODE:
        function = "mode() WITHIN GROUP (ORDER BY ${aggregateExpression}) AS ${outField}";
        break;
      default:
        // Reached by any StatisticType without a case above.
        throw new UnsupportedStatisticException(statisticType);
    }
    return new StringTemplate(function)
        .put("aggregateExpression", aggregateExpression)
        .put("outField", IdentifierEnquoterPostgres.ENQUOTER.enquote(outFieldInternalName))
        .build();
  }

  /**
   * Produces a text value of the form "(xmin ymin,xmax ymax)" by taking the minimum of the minima
   * and the maximum of the maxima across the group. SDE values are cast to DECIMAL(38,15) before
   * concatenation, and PostGIS input is cast to geometry first. A null spatial type raises an
   * InsightsException, and any other type raises IllegalStateException.
   */
  static String createExtentSubquery(SpatialType spatialType) {
    if (spatialType == null) {
      throw InsightsException.unknown("spatial field should have a sptial type");
    }
    if (spatialType == SpatialType.SDE) {
      return "'(' || CAST(MIN(SDE.ST_MINX(${aggregateExpression})) AS DECIMAL(38,15)) || ' ' || CAST(MIN(SDE.ST_MINY(${aggregateExpression})) AS DECIMAL(38,15)) "
          + "|| ',' || CAST(MAX(SDE.ST_MAXX(${aggregateExpression})) AS DECIMAL(38,15)) || ' ' ||"
          + " CAST(MAX(SDE.ST_MAXY(${aggregateExpression})) AS DECIMAL(38,15)) || ')' AS ${outField}";
    }

    if (SpatialType.isPostGIS(spatialType)) {
      return "'(' || MIN(ST_XMIN((${aggregateExpression})::geometry)) || ' ' || MIN(ST_YMIN((${aggregateExpression})::geometry)) "
          + "|| ',' || MAX(ST_XMAX((${aggregateExpression})::geometry)) || ' ' ||"
          + " MAX(ST_YMAX((${aggregateExpression})::geometry)) || ')' AS ${outField}";
    }
    throw new IllegalStateException("cannot query extent of spatial type: " + spatialType);
  }

  /**
   * Produces one field per statistic in the same order as the statistic SQL. The output type comes
   * from the statistic type applied to the input field's type, and COUNT without a field gives
   * DOUBLE. Field lookups and exceptions are deferred until the stream is consumed.
   */
  static Stream<PostgresField> createStatisticsFields(PostgresDataset inputDataset, Collection<Statistic> statistics,
                                                      InternalFieldNameService internalFieldNameService) {
    return statistics.stream().map(statistic -> {
      PostgresField onField = null;
      FieldType outType;
      if (statistic.getField() != null) {
        onField = inputDataset.getField(statistic.getField());
        outType = statistic.getType().getResultFieldType(onField.getType());
      } else if (statistic.getType() == StatisticType.COUNT) {
        outType = FieldType.DOUBLE;
      } else {
        throw new IllegalArgumentException("Field cannot be null with statistic " + statistic.getType());
      }
      return new PostgresField.Builder(statistic.getOutField(), outType)
          .withAlias(statistic.getOutField())
          .withInternalName(internalFieldNameService.generateInternalName(statistic.getOutField()))
          .withGdbDomain(copyCodedValues(onField, statistic, inputDataset))
          .build();
    });
  }

  /**
   * When the statistic targets the entity type's GDB type-id field, builds an "aggre_"-prefixed
   * coded-value domain from that type's ids and names, so aggregated values keep their labels.
   * Otherwise it reuses the field's own domain, and it returns null when there is no input field.
   */
  @Nullable
  private static CodedValueDomainDataset copyCodedValues(PostgresField onField, Statistic statistic,
                                                         PostgresDataset inputDataset) {
    if (onField != null) {
      EntityType<PostgresField> entityType = inputDataset.getEntityTypeForField(onField);
      if (statistic.getField().equals(entityType.getGdbTypeIdField())) {
        return new CodedValueDomainDataset("aggre_" + statistic.getField(), entityType.getGdbTypes()
            .stream().map(f -> new CodedValue(f.getId(), f.getName())).collect(Collectors.toList()));
      } else {
        return onField.getGdbDomain();
      }
    }
    return null;
  }

  /**
   * Thrown by getSQLAggregateFunction for a statistic type it has no template for.
   */
  final class UnsupportedStatisticException extends RuntimeException {
    private UnsupportedStatisticException(StatisticType statisticType) {
      super("Unsupported statistic type: " + statisticType);
    }
  }

}

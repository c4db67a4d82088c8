/*
 * Builds SQL Server select-list expressions that compute statistics over a dataset, along with the
 * output field definitions that describe their results. The createStatisticsSql overloads feed
 * createStatisticsSqlStream, which calls getAggregateFunctionWithTable once per statistic and
 * appends " AS " plus the quoted internal output name. That dispatcher chooses a plain aggregate,
 * COUNT DISTINCT, a spatial-extent subquery, a percentile subquery or a mode subquery. Grouped
 * variants correlate their subqueries to the outer query through queryAlias and the group-by key
 * fields, so a non-null alias is needed whenever groupBy is non-empty. Every method is static and
 * no state is shared.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface AggregateUtils {

  /**
   * Maps each statistic lazily to an output field, so the IllegalArgumentException for a
   * field-less non-COUNT statistic is only thrown when the stream is consumed. The field's type
   * comes from the statistic type's getResultFieldType, and its internal name comes from the name
   * service.
   */
  static Stream<SqlServerField> createStatisticsFields(
    SqlServerDataset inputDataset,
    Collection<Statistic> statistics,
    InternalFieldNameService internalFieldNameService
  ) {
    return statistics.stream().map(statistic -> {
      FieldType outType;
      @Nullable
      SqlServerField onField = null;
      // A statistic with a field takes its input type from that dataset field.
      if (statistic.getField() != null) {
        onField = inputDataset.getField(statistic.getField());
          outType = statistic.getType().getResultFieldType(onField.getType());
      } else if (statistic.getType() == StatisticType.COUNT) {
          outType = FieldType.DOUBLE;
      } else {
        throw new IllegalArgumentException("AdsField cannot be null with statistic " + statistic.getType());
      }
      return new SqlServerField.Builder(statistic.getOutField(), statistic.getType().getResultFieldType(outType))
        .withAlias(statistic.getOutField())
          .withInternalName(internalFieldNameService.generateInternalName(statistic.getOutField()))
        .withGdbDomain(
            copyCodedValues(onField, statistic, inputDataset)
            )
        .build();
    });
  }

  /**
   * Gives the output field a coded-value domain. When the statistic's field is the entity type's
   * type-id field, it builds a domain named "aggre_" plus the field name from each entity type's
   * id and name pairs. Otherwise it reuses the input field's own domain. It returns null for a
   * field-less statistic such as COUNT(*).
   */
  static CodedValueDomainDataset copyCodedValues(@Nullable SqlServerField onField, Statistic statistic, SqlServerDataset inputDataset) {
    if (onField != null) {
      EntityType<SqlServerField> entityType = inputDataset.getEntityTypeForField(onField);
        if (statistic.getField().equals(entityType.getGdbTypeIdField())) {
            return new CodedValueDomainDataset("aggre_" + statistic.getField(), entityType.getGdbTypes().stream().map(
                            f -> new CodedValue(f.getId(), f.getName())
                    ).collect(Collectors.toList()));
        }
        return onField.getGdbDomain();
    }
    return null;
  }

  /**
   * Picks the SQL expression for one statistic by its type. Types not listed in the switch leave
   * the result null. COUNT_DISTINCT and the plain aggregates qualify the column with the quoted
   * alias, percentile passes the alias through unquoted, and spatial extent ignores it.
   */
  static String getAggregateFunctionWithTable(
    SqlServerDataset inputDataset,
    Statistic statistic,
    @Nullable String tableAlias,
    Collection<String> groupBy,
    QuerySpecification querySpec
  ) {
    @Nullable String function = null;
    switch (statistic.getType()) {
      case COUNT:
        // Becomes COUNT_BIG(*), which counts rows whatever the field values are.
        function = toSQL(StatisticType.COUNT) + "(*)";
        break;
      case COUNT_DISTINCT:
        function = getCountDistinctFunction(inputDataset.getField(statistic.getField()), tableAlias);
        break;
      case AVG:
      case SUM:
      case MAX:
      case MIN:
      case STDDEV:
      case VAR:
        function = getStatisticFunction(statistic.getType(), inputDataset.getField(statistic.getField()), tableAlias);
        break;
      case SPATIAL_EXTENT:
        function = getSpatialExtentSubquery(inputDataset.getField(statistic.getField()));
        break;
      case MEDIAN:
      case PERCENTILE:
        function = getPercentileSubquery(inputDataset, statistic, tableAlias, querySpec, groupBy);
        break;
      case MODE:
        function = createFirstModeSubquery(inputDataset, statistic.getField(), tableAlias, groupBy, querySpec.getTableSource());
        break;
    }
    return function;
  }

  /**
   * MEDIAN is computed as the 0.5 percentile, and PERCENTILE uses the statistic's value. The
   * result is wrapped in parentheses so it can stand as a scalar subquery in a select list.
   */
  static String getPercentileSubquery(
    SqlServerDataset inputDataset,
    Statistic statistic,
    @Nullable String tableAlias,
    QuerySpecification querySpec,
    Collection<String> groupBy
  ) {
    List<SqlServerField> groupByFields = groupBy.stream()
      .map(inputDataset::getField)
      .collect(Collectors.toList());
    String subQuery = getPercentileSQL(
      /*inDataset=*/
      inputDataset, /*inFieldName=*/
      statistic.getField(), /*outFieldName=*/
      statistic.getOutField(), /*percent=*/
        statistic.getType() == StatisticType.MEDIAN ? 0.5 : statistic.getValue().doubleValue(), /*groupByFields=*/
      groupByFields, /*tableAlias=*/
      tableAlias, /*sourceQuery=*/
      querySpec
    );
    return "(" + subQuery + ")";
  }

  /**
   * Builds a correlated PERCENTILE_CONT subquery. Example: group field g, alias t, value field v,
   * out field p, percent 0.25 gives SELECT DISTINCT PERCENTILE_CONT(0.25) WITHIN GROUP ( ORDER BY
   * v) OVER (PARTITION BY g) AS p FROM (source) ta WHERE g = t.g, with identifiers quoted. The
   * window repeats one value on every row of the partition, so DISTINCT collapses them to the
   * single value that the scalar subquery needs.
   */
  static String getPercentileSQL(
    SqlServerDataset inDataset,
    String inFieldName,
    String outFieldName,
    Double percent,
    List<SqlServerField> groupByFields,
    @Nullable String tableAlias,
    QuerySpecification sourceQuery
  ) {
    // The quoted group list is only used for PARTITION BY. With no groups, OVER() treats the whole
    // source as one partition.
    String groupsSql = groupByFields.isEmpty() ? "" : getFieldsListSql(groupByFields);
    StringBuilder whereClause = new StringBuilder();
    if (!groupByFields.isEmpty()) {
      // The unqualified column resolves to the inner rows and the alias-qualified one resolves to
      // the outer query, so each group's subquery sees only its own rows. This relies on
      // tableAlias being set.
      whereClause.append(" WHERE ");
      // add join between the two tables
      whereClause.append(
        groupByFields.stream()
          .map(
            f ->
              IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) +
              " = " +
              tableAlias +
              "." +
              IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())
          )
          .collect(Collectors.joining(" AND "))
      );
    }

    String percentileField = new StringTemplate(
      "PERCENTILE_CONT(${percent}) WITHIN GROUP ( ORDER BY ${orderby}) ${over} AS ${outField} "
    )
      .put(
        "percent",
        percent.doubleValue()
      )
      .put(
        "orderby",
        IdentifierEnquoterMSSQL.ENQUOTER.enquote(inDataset.getField(inFieldName).getInternalName())
      )
      .put(
        "over",
        groupByFields.isEmpty() ? " OVER() " : " OVER (PARTITION BY " + groupsSql + ") "
      )
      .put("outField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outFieldName))
      .build();
    // the outer table requires an alias, so make one up if necessary...
    String percentileSubQuery = String.format(
      "SELECT DISTINCT %s FROM (%s) %s %s",
      percentileField,
      sourceQuery.getTableSource(),
      tableAlias != null ? tableAlias + "a" : "a",
      whereClause.toString()
    );
    return percentileSubQuery;
  }

  /**
   * Example: alias t and field f give COUNT(DISTINCT t.f) with both parts quoted. Without an alias
   * the column stays unqualified.
   */
  static String getCountDistinctFunction(SqlServerField field, @Nullable String tableAlias) {
    return String.format(
      "COUNT(DISTINCT %s%s)",
        tableAlias != null ? IdentifierEnquoterMSSQL.ENQUOTER.enquote(tableAlias) + "." : "",
      IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName())
    );
  }

  /**
   * Returns the extent as a string "(xmin ymin,xmax ymax)". Points go to a min/max-of-coordinates
   * query. Other shapes use EnvelopeAggregate, where envelope vertices 1 and 3 are opposite
   * corners. CAST to DECIMAL(38,15) prints each coordinate in fixed-point form.
   */
  static String getSpatialExtentSubquery(SqlServerField field) {
    if (field.getGeometryType() == GeometryType.POINT) {
      return getSpatialExtentSubqueryPoints(field);
    }
    String envelop = "";
    if (field.getSqlServerType() == SqlServerType.GEOMETRY) {
      envelop =
        " geometry::EnvelopeAggregate(${fieldAlias}) AS [SPATIAL_EXTENT] ";
    } else {
      // A non-geometry column is rebuilt as geometry from its WKB and SRID, because the geometry
      // EnvelopeAggregate is used for both column types.
      envelop =
        " geometry::EnvelopeAggregate(geometry::STGeomFromWKB(${fieldAlias}.STAsBinary(), ${fieldAlias}.STSrid)) AS [SPATIAL_EXTENT] ";
    }
    return new StringTemplate(
      "(SELECT CONCAT('(',CAST([SPATIAL_EXTENT].STPointN(1).STX as DECIMAL(38,15)),' ',CAST([SPATIAL_EXTENT].STPointN(1).STY as DECIMAL(38,15)),',',CAST([SPATIAL_EXTENT].STPointN(3).STX as DECIMAL(38,15)),' ',CAST([SPATIAL_EXTENT].STPointN(3).STY as DECIMAL(38,15)),')') FROM ( SELECT " +
      envelop +
      ") t)"
    )
      .put("fieldAlias", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()))
      .build();
  }

  /**
   * For points the extent is just the minimum and maximum coordinates. Geography lists Long before
   * Lat so its x/y order matches the geometry branch. Any other SQL Server type throws
   * IllegalStateException.
   */
  static String getSpatialExtentSubqueryPoints(SqlServerField field) {
    if (field.getSqlServerType() == SqlServerType.GEOMETRY) {
      return StringTemplate.format(
        "(SELECT CONCAT('(',CAST(MIN(${shape}.STX) AS DECIMAL(38,15)),' ',CAST(MIN(${shape}.STY) AS DECIMAL(38,15)),',',CAST(MAX(${shape}.STX) AS DECIMAL(38,15)),' ',CAST(MAX(${shape}.STY) AS DECIMAL(38,15)),')'))"
      )
        .put("shape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()))
        .build();
    } else if (field.getSqlServerType() == SqlServerType.GEOGRAPHY) {
      return StringTemplate.format(
        "(SELECT CONCAT('(',CAST(MIN(${shape}.Long) AS DECIMAL(38,15)),' ',CAST(MIN(${shape}.Lat) AS DECIMAL(38,15)),',',CAST(MAX(${shape}.Long) AS DECIMAL(38,15)),' ',CAST(MAX(${shape}.Lat) AS DECIMAL(38,15)),')'))"
      )
        .put("shape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()))
        .build();
    } else {
      throw new IllegalStateException("Invalid spatial type: " + field.getSqlServerType());
    }
  }

  /**
   * Example: INT field n, AVG, alias t gives AVG(CAST(t.n AS DECIMAL(38, 8))) with quoted names.
   * In SQL Server, AVG of an integer column returns a truncated integer and SUM can overflow int,
   * so the cast keeps fractions and range. MAX and MIN are never cast.
   */
  static String getStatisticFunction(
    StatisticType statisticType,
    SqlServerField field,
    @Nullable String tableAlias
  ) {
      if (isCastRequired(field, statisticType)) {
          return String.format(
                  "%s(CAST(%s%s AS DECIMAL(38, 8)))",
                  toSQL(statisticType),
                  tableAlias != null ? IdentifierEnquoterMSSQL.ENQUOTER.enquote(tableAlias) + "." : "",
                  IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName())
          );
      }
    return String.format(
      "%s(%s%s)",
      toSQL(statisticType),
        tableAlias != null ? IdentifierEnquoterMSSQL.ENQUOTER.enquote(tableAlias) + "." : "",
      IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName())
    );
  }


  /**
   * Category keys are correlated exactly like geometry keys: key = outerAlias.key.
   */
  static String createCategoryFieldSubqueryWherePredicate(
    SqlServerDataset inputDataset,
    String keyFieldName,
    String outerTableAlias
  ) {
    return createGeometryFieldSubqueryWherePredicate(inputDataset, keyFieldName, outerTableAlias);
  }

  /**
   * Finds the most frequent value of the field by grouping on the group keys plus the field and
   * taking TOP 1 by COUNT(*) DESC. When counts tie, SQL Server may return any of the tied values.
   * A non-empty groupBy makes requireNonNull throw if queryAlias is null.
   */
  static String createFirstModeSubquery(
    SqlServerDataset inputDataset,
    String fieldName,
    @Nullable String queryAlias,
    Collection<String> groupBy,
    String sourceQuery
  ) {
    String groupByJoinSql = groupBy.isEmpty()
      ? ""
      : " WHERE " +
      groupBy
        .stream()
        .map(f -> createCategoryFieldSubqueryWherePredicate(inputDataset, f, Objects.requireNonNull(queryAlias)))
        .collect(Collectors.joining(" AND "));

    // The trailing ", " lets the group keys sit directly before the field in the template's GROUP
    // BY.
    String groupByExpression = groupBy.isEmpty()
      ? ""
      : groupBy
          .stream()
          .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
          .collect(Collectors.joining(",")) +
        ", ";

    return new StringTemplate(
      "(" +
      "  SELECT TOP 1 ${inField}" +
      "    FROM (${sourceQuery}) a" +
      "      ${groupByJoinSql}" +
      "    GROUP BY ${groupByExpression} ${inField}" +
      "    ORDER BY COUNT(*) DESC" +
      ") "
    )
      .put("inField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(inputDataset.getField(fieldName).getInternalName()))
      .put("sourceQuery", sourceQuery)
      .put("groupByJoinSql", groupByJoinSql)
      .put("groupByExpression", groupByExpression)
      .build();
  }

  /**
   * Ungrouped form with no outer alias, so plain aggregates use unqualified columns.
   */
  static String createStatisticsSql(
    SqlServerDataset inputDataset,
    Collection<Statistic> statistics,
    QuerySpecification querySpec,
    Function<String, String> nameToInternalName
  ) {
    return createStatisticsSql(inputDataset, statistics, null, querySpec, nameToInternalName);
  }

  /**
   * Joins the per-statistic expressions with commas for a select list that has no group-by.
   */
  static String createStatisticsSql(
    SqlServerDataset inputDataset,
    Collection<Statistic> statistics,
    @Nullable String queryAlias,
    QuerySpecification querySpec,
    Function<String, String> nameToInternalName
  ) {
    return createStatisticsSqlStream(
      inputDataset,
      statistics,
      queryAlias,
      Collections.emptyList(),
      querySpec,
      nameToInternalName
    )
      .collect(Collectors.joining(","));
  }

  /**
   * Grouped form that also carries extra output fields. Non-geometry out fields are added as
   * MAX(field) AS field, which gives one value per group. Geometry fields instead get a TOP 1
   * subquery correlated on the group keys, and these come after all statistic columns.
   */
  static String createStatisticsSql(
    SqlServerDataset inputDataset,
    Collection<Statistic> stats,
    @Nullable String queryAlias,
    Collection<String> groupBy,
    Collection<String> outFields,
    QuerySpecification querySpec,
    Function<String, String> nameToInternalName
  ) {
    List<Statistic> statistics = ListUtils.newList(stats);

    List<SqlServerField> outGeometryFields = new ArrayList<>();
    if (!outFields.isEmpty()) {
      for (String outFieldName : outFields) {
        SqlServerField outField = inputDataset.getField(outFieldName);
        if (outField.getType() != FieldType.GEOMETRY) {
          statistics.add(new Statistic(StatisticType.MAX, outFieldName, outFieldName));
        } else {
          outGeometryFields.add(outField);
        }
      }
    }

    return Stream.concat(
      createStatisticsSqlStream(inputDataset, statistics, queryAlias, groupBy, querySpec, nameToInternalName),
      outGeometryFields.stream().map(geometryField -> {
        // Each group key becomes key=alias.key, and the keys are joined with AND.
        String groupByJoinSql = groupBy.stream()
          .map(f -> createGeometryFieldSubqueryWherePredicate(inputDataset, f, Objects.requireNonNull(queryAlias)))
          .collect(Collectors.joining(" AND "));
        String geometry = IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryField.getInternalName());
        return String.format(
          "(SELECT TOP 1 %s FROM (%s) sp WHERE %s) AS %s",
          geometry,
          inputDataset.getQuerySpec().getTableSource(),
          groupByJoinSql,
          geometry
        );
      })
    )
      .collect(Collectors.joining(","));
  }

  /**
   * Example: key internal name r and alias t give r=t.r with r quoted. %1$s inserts the same
   * quoted name on both sides.
   */
  static String createGeometryFieldSubqueryWherePredicate(
    SqlServerDataset inputDataset,
    String keyFieldName,
    String outerTableAlias
  ) {
    SqlServerField keyField = inputDataset.getField(keyFieldName);
     return String.format(
      "%1$s=%2$s.%1$s",
      IdentifierEnquoterMSSQL.ENQUOTER.enquote(keyField.getInternalName()),
      Objects.requireNonNull(outerTableAlias)
    );
  }

  /**
   * Each expression is named with nameToInternalName applied to the statistic's out field, then
   * quoted.
   */
  static Stream<String> createStatisticsSqlStream(
    SqlServerDataset inputDataset,
    Collection<Statistic> statistics,
    @Nullable String queryAlias,
    Collection<String> groupBy,
    QuerySpecification querySpec,
    Function<String, String> nameToInternalName
  ) {
    return statistics
      .stream()
      .map(statistic ->
        getAggregateFunctionWithTable(inputDataset, statistic, queryAlias, groupBy, querySpec) +
        " AS " +
        IdentifierEnquoterMSSQL.ENQUOTER.enquote(nameToInternalName.apply(statistic.getOutField()))
      );
  }

    /**
     * Looks up the (field type, statistic) pair. A pair missing from the table yields null, which
     * Boolean.TRUE.equals turns into false. Only INT, SMALLINT, SINGLE and OID with SUM, AVG,
     * STDDEV or VAR return true.
     */
    static boolean isCastRequired(Field field, StatisticType statisticType) {
        FieldType type = field.getType();

        Table<FieldType, StatisticType, Boolean> requiresCast =
                new ImmutableTable.Builder<FieldType, StatisticType, Boolean>()
                        .put(FieldType.INT, StatisticType.SUM, true)
                        .put(FieldType.INT, StatisticType.AVG, true)
                        .put(FieldType.INT, StatisticType.STDDEV, true)
                        .put(FieldType.INT, StatisticType.VAR, true)
                        .put(FieldType.SMALLINT, StatisticType.SUM, true)
                        .put(FieldType.SMALLINT, StatisticType.AVG, true)
                        .put(FieldType.SMALLINT, StatisticType.STDDEV, true)
                        .put(FieldType.SMALLINT, StatisticType.VAR, true)
                        .put(FieldType.SINGLE, StatisticType.SUM, true)
                        .put(FieldType.SINGLE, StatisticType.AVG, true)
                        .put(FieldType.SINGLE, StatisticType.STDDEV, true)
                        .put(FieldType.SINGLE, StatisticType.VAR, true)
                        .put(FieldType.OID, StatisticType.SUM, true)
                        .put(FieldType.OID, StatisticType.AVG, true)
                        .put(FieldType.OID, StatisticType.STDDEV, true)
                        .put(FieldType.OID, StatisticType.VAR, true)
                                .build();

        return Boolean.TRUE.equals(requiresCast.get(type, statisticType));
    }

  /**
   * Maps statistic types to T-SQL names such as COUNT_BIG and STDEV. Types without a plain
   * aggregate, such as MEDIAN or MODE, throw IllegalArgumentException.
   */
  static String toSQL(StatisticType statisticType) {
    final Map<StatisticType, String> sql = Map.of(
      StatisticType.SUM, "SUM",
      StatisticType.COUNT, "COUNT_BIG",
      StatisticType.AVG, "AVG",
      StatisticType.MAX, "MAX",
      StatisticType.MIN, "MIN",
      StatisticType.STDDEV, "STDEV",
      StatisticType.VAR, "VAR"
    );
    if (!sql.containsKey(statisticType)) {
      throw new IllegalArgumentException("aggregate function for statistic" + statisticType.valueOf());
    }
    return sql.get(statisticType);
  }

  /**
   * Produces the quoted internal names joined by commas in iteration order. An empty iterable
   * gives an empty string.
   */
  static String getFieldsListSql(Iterable<SqlServerField> fields) {
    StringJoiner joiner = new StringJoiner(",");
    for (SqlServerField field : fields) {
      joiner.add(IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()));
    }
    return joiner.toString();
  }
}

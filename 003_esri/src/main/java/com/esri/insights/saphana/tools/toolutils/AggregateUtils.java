/*
 * Builds SAP HANA SQL select-list expressions and matching output field definitions for a
 * collection of statistics. The createStatisticsSql overloads fill in defaults and funnel into
 * createStatisticsSqlStream, which turns each statistic into one expression through
 * getAggregateFunctionWithTable, aliases it with the out field's internal name and joins the
 * results with commas. Simple statistics become plain aggregate calls, while percentiles other
 * than the median and mode become scalar subqueries over the source query's table source, tied to
 * the outer grouping by key-field predicates. createStatisticsFields builds the HanaField metadata
 * for the same statistics and carries coded-value domains across.
 */
package com.esri.insights.saphana.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import static com.esri.insights.api.StatisticType.SUM;
import static com.esri.insights.api.utils.ListUtils.newList;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static java.lang.String.format;
import static java.util.Collections.emptyList;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Stream.concat;

/**
 * Holds only static helpers and no state.
 */
public interface AggregateUtils {

  /**
   * Maps each statistic to an output field whose name and alias are the out field and whose
   * internal name comes from the name service. The stream is lazy, so the exception for a missing
   * field is thrown when the stream is consumed, not when this method returns.
   */
  public static Stream<HanaField> createStatisticsFields(HanaDataset inputDataset, Collection<Statistic> statistics,
                                                         InternalFieldNameService internalFieldNameService) {
    return statistics.stream().map(s -> {
      HanaField onField = null;
      FieldType outType;
      if (s.getField() != null) {
        onField = inputDataset.getField(s.getField());
        outType = s.getType().getResultFieldType(onField.getType());
      } else if (s.getType() == StatisticType.COUNT) {
        outType = FieldType.DOUBLE;
      } else {
        // Every statistic other than COUNT needs a source field.
        throw new IllegalArgumentException("Field cannot be null with statistic " + s.getType());
      }
      return new HanaField.Builder(s.getOutField(),
              s.getType().getResultFieldType(outType))
              .withAlias(s.getOutField())
              .withInternalName(internalFieldNameService.generateInternalName(s.getOutField()))
              .withGdbDomain(copyCodedValues(onField, s, inputDataset)
              )
              .build();
    });
  }

  /**
   * Returns the domain the aggregated field should carry. If the statistic's field is the entity
   * type's type-id field, a new coded-value domain named "aggre_" plus the field name is built
   * from the entity's types (id to name), so aggregated type ids keep their labels. Otherwise the
   * source field's own domain is reused, and null is returned when there is no field, as for
   * COUNT(*).
   */
  static CodedValueDomainDataset copyCodedValues(HanaField onField, Statistic s, HanaDataset inputDataset) {
    if (onField != null) {
      EntityType<HanaField> entityType = inputDataset.getEntityTypeForField(onField);
      // s.getField() is non-null here because onField is only set when the statistic names a
      // field.
      if (s.getField().equals(entityType.getGdbTypeIdField())) {
        return new CodedValueDomainDataset(
                "aggre_" + s.getField(),
                entityType.getGdbTypes().stream().map(sub -> new CodedValue(
                        sub.getId(), sub.getName()
                )).collect(Collectors.toList()));
      }
      return onField.getGdbDomain();
    }
    return null;
  }

  /**
   * Picks the SQL expression for one statistic; the caller appends the AS alias. COUNT ignores the
   * field and counts rows. PERCENTILE with a value other than 0.5, and MODE, read sourceQuery's
   * table source, so those cases need a non-null sourceQuery.
   */
  public static String getAggregateFunctionWithTable(HanaDataset inputDataset, Statistic s, String inputDatasetAlias,
                                                     Collection<String> groupBy, @Nullable HanaQuery sourceQuery) {
    final StatisticType t = s.getType();
    final String fieldName = s.getField();

    String query;
    switch (t) {
      case COUNT:
        query = toSQL(StatisticType.COUNT) + "(*)";
        break;
      case COUNT_DISTINCT:
        query = getCountDistinctFunction(inputDataset.getField(fieldName), inputDatasetAlias);
        break;
      case AVG:
      case SUM:
      case MAX:
      case MIN:
      case STDDEV:
      // MEDIAN shares the plain aggregate path because toSQL maps it to the HANA MEDIAN function.
      case MEDIAN:
      case VAR:
        query = getStatisticFunction(t, inputDataset.getField(fieldName), inputDatasetAlias);
        break;
      // Percentile needs the group-by list to correlate its subquery with the outer group.
      case PERCENTILE:
        query = getPercentileFunction(inputDataset, s, inputDatasetAlias, sourceQuery, groupBy);
        break;
      case SPATIAL_EXTENT:
        query = getSpatialExtentSubquery(inputDataset.getField(fieldName));
        break;
      case MODE:
        query = createFirstModeSubquery(inputDataset, inputDatasetAlias, s, groupBy, sourceQuery);
        break;
      // COUNT_DISTINCT, PERCENTILE, SPATIAL_EXTENT and MODE must keep their own cases, because
      // toSQL has no mapping for them.
      default:
        throw new UnsupportedOperationException("invalid statistic operation");
    }//switch
    return query;
  }

  /**
   * A value of exactly 0.5 uses the MEDIAN aggregate and avoids a subquery. For example, 0.5 gives
   * MEDIAN(t.<field>) with alias t, while 0.25 goes to the windowed subquery.
   */
  static String getPercentileFunction(HanaDataset inputDataset, Statistic s, String inputDatasetAlias,
                                      HanaQuery sourceQuery, Collection<String> groupBy) {
    String query;
    if (Double.compare(s.getValue().doubleValue(), 0.5) == 0) {
      query = format("MEDIAN(%s%s)", inputDatasetAlias != null ? inputDatasetAlias + "." : "",
              IdentifierEnquoterHANA.ENQUOTER.enquote(inputDataset.getField(s.getField()).getInternalName()));
    } else {
      query = getPercentileSubquery(inputDataset, s, sourceQuery, inputDatasetAlias, groupBy);
    }
    return query;
  }

  /**
   * Group-by names are resolved to fields here, and the SELECT is wrapped in parentheses so it can
   * sit in a select list as a scalar subquery.
   */
  static String getPercentileSubquery(HanaDataset inDataset, Statistic s, HanaQuery sourceQuery, String innerTableAlias, Collection<String> groupBy) {
    List<HanaField> groupByFields = groupBy.stream().map(inDataset::getField).collect(Collectors.toList());
    String subQuery = getPercentileSQL(inDataset, s, groupByFields, innerTableAlias, sourceQuery);
    return "(" + subQuery + ")";
  }

  /**
   * Computes PERCENTILE_CONT as a window function over the whole source table, partitioned by the
   * group-by fields. DISTINCT collapses the identical per-row window values to one row, and the
   * WHERE keeps only rows whose group keys equal the outer row's keys, so the subquery yields one
   * value per outer group.
   */
  static String getPercentileSQL(HanaDataset inDataset, Statistic s, List<HanaField> groupByFields,
                                 String innerTableAlias,
                                 HanaQuery sourceQuery) {
    String groupsSql = groupByFields.isEmpty() ? "" : groupByFields.stream()
            .map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName())).collect(joining(","));
    // relation between groupby fields
    StringBuilder whereClause = new StringBuilder();
    // With no group-by fields there is no WHERE, and the window runs over all rows.
    if (!groupByFields.isEmpty()) {
      whereClause.append(" WHERE ");
      whereClause.append(
              groupByFields.stream().map(g -> GroupByFieldSquasher.getGroupByExpression(g) + " = " +
                      GroupByFieldSquasher.getGroupByExpression(g, innerTableAlias)).collect(joining(" AND "))
      );
    }
    // The value is formatted with its toString, so 0.9 gives PERCENTILE_CONT(0.9). With group
    // fields a and b the window is OVER (PARTITION BY a,b); with none it is OVER().
    String percentileField = format("PERCENTILE_CONT(%s) WITHIN GROUP ( ORDER BY %s) %s AS %s",
            s.getValue(),
            IdentifierEnquoterHANA.ENQUOTER.enquote(inDataset.getField(s.getField()).getInternalName()),
            groupByFields.isEmpty() ? "OVER() " : " OVER (PARTITION BY " + groupsSql + ") ",
            IdentifierEnquoterHANA.ENQUOTER.enquote(s.getOutField())
    );
    // The inner derived table is aliased innerTableAlias plus "a" (alias t gives ta), which keeps
    // it distinct from the outer alias used on the WHERE's right-hand side. A null alias leaves
    // the derived table unaliased.
    return format("SELECT DISTINCT  %s FROM (%s) %s  %s", percentileField, sourceQuery.getTableSource(), innerTableAlias != null ? innerTableAlias + "a" : "", whereClause.toString());
  }

  /**
   * The alias prefix is optional. With alias t and internal name F1 this yields COUNT(DISTINCT
   * t.F1), with F1 quoted by the enquoter.
   */
  static String getCountDistinctFunction(HanaField field, String inputDatasetAlias) {
    return format("COUNT(DISTINCT %s%s)", inputDatasetAlias != null ? inputDatasetAlias + "." : "",
            IdentifierEnquoterHANA.ENQUOTER.enquote(field.getInternalName()));
  }

  /**
   * Concatenates the minimum and maximum bounding coordinates of the geometry column into a text
   * value shaped like "(xmin ymin,xmax ymax)". Unlike the other builders, it never prefixes a
   * table alias.
   */
  static String getSpatialExtentSubquery(HanaField field) {
    return new StringTemplate(
            "'(' || MIN(${fieldAlias}.ST_XMin()) || ' ' || MIN(${fieldAlias}.ST_YMin()) || ',' || MAX(${fieldAlias}.ST_XMax()) || ' ' || MAX(${fieldAlias}.ST_YMax()) || ')'")
            .put("fieldAlias", ENQUOTER.enquote(field.getInternalName()))
            .build();


  }

  /**
   * Numeric types listed by isCastRequired are converted to double before aggregating, and the
   * result is rounded up to 8 decimals. For example, SUM on an INT field with alias t gives
   * ROUND(SUM(TO_DOUBLE(t.x)), 8, ROUND_UP). Other pairs give a plain call such as MAX(x), without
   * the alias prefix.
   */
  static String getStatisticFunction(StatisticType t, HanaField field, String inputDatasetAlias) {
    if (isCastRequired(field, t)) {
      return String.format("ROUND(%s(TO_DOUBLE(%s%s)), 8, ROUND_UP)", toSQL(t),
              inputDatasetAlias != null ? inputDatasetAlias + "." : "",
              ENQUOTER.enquote(field.getInternalName()));
    }
    return String.format("%s(%s)", toSQL(t), ENQUOTER.enquote(field.getInternalName()));
  }

  /**
   * Builds a mode expression. If the group holds at most one distinct value, MAX returns it
   * directly. Otherwise a subquery counts each value within the matching group and numbers the
   * values by count descending, then value ascending, and takes row 1, so ties go to the smallest
   * value. For example, values 3,3,5,5,7 tie at 3 and 5, and 3 is returned. A non-empty groupBy
   * requires a non-null alias.
   */
  static String createFirstModeSubquery(HanaDataset inputDataset,
                                        @Nullable String inputDatasetAlias, Statistic statistic,
                                        Collection<String> groupBy, HanaQuery sourceQuery) {
    // The WHERE correlates the subquery's rows with the outer group through one predicate per key,
    // joined with AND.
    String groupByJoinSql = groupBy.isEmpty() ? "" : "WHERE " + groupBy.stream().map(
            (String t) -> createCategoryFieldSubqueryWherePredicate(inputDataset, t, requireNonNull(inputDatasetAlias))
    ).collect(joining(" AND "));

    // The trailing ", " lets the template append the mode field's own group-by expression straight
    // after the key expressions.
    String groupByExpression = groupBy.isEmpty() ? "" :
            groupBy.stream()
                    .map(c -> GroupByFieldSquasher.getGroupByExpression(inputDataset.getField(c)))
                    .collect(joining(",")) + ", ";
    HanaField inField = inputDataset.getField(statistic.getField());
    return new StringTemplate(
            "(CASE WHEN COUNT(DISTINCT ${inField})<=1 THEN MAX(${inField}) " +
                    " ELSE " +
                    " (  SELECT ${inField} FROM " +
                    "   (SELECT ${inSelectField}, row_number() " +
                    " over (order by count(*) desc, ${inField}) rn " +
                    "     FROM (${sourceQuery}) a  " +
                    "      ${groupByJoinSql} " +
                    "     GROUP BY ${groupByExpression} ${inFieldGroupByExpression}, ${inField} )" +
                    "     WHERE rn=1)" +
                    "  END) ")
            .put("inField", IdentifierEnquoterHANA.ENQUOTER.enquote(inField.getInternalName()))
            .put("inSelectField", GroupByFieldSquasher.getSelectExpression(inField))
            .put("sourceQuery", sourceQuery.getTableSource())
            .put("groupByJoinSql", groupByJoinSql)
            .put("groupByExpression", groupByExpression)
            .put("inFieldGroupByExpression", GroupByFieldSquasher.getGroupByExpression(inField))
            .build();
  }

  /**
   * Form with no table alias and no group-by; the source query is still passed through for
   * percentile and mode.
   */
  public static String createStatisticsSql(HanaDataset inputDataset, Collection<Statistic> statistics,
                                           HanaQuery sourceQuery, Function<String, String> nameToInternalName) {
    return createStatisticsSql(inputDataset, statistics, null, sourceQuery, nameToInternalName);
  }

  /**
   * Form with no source query, so only statistics that do not read sourceQuery can be built.
   */
  public static String createStatisticsSql(HanaDataset inputDataset, Collection<Statistic> statistics,
                                           @Nullable String inputDatasetAlias, Function<String, String> nameToInternalName) {
    return createStatisticsSql(inputDataset, statistics, inputDatasetAlias, null, nameToInternalName);
  }

  /**
   * Form with no group-by keys, so percentile windows and mode subqueries run over all source
   * rows.
   */
  public static String createStatisticsSql(HanaDataset inputDataset, Collection<Statistic> statistics,
                                           @Nullable String inputDatasetAlias, @Nullable HanaQuery sourceQuery, Function<String, String> nameToInternalName) {
    return createStatisticsSql(inputDataset, statistics, inputDatasetAlias, emptyList(), sourceQuery, nameToInternalName);
  }

  /**
   * An empty statistics collection yields an empty string.
   */
  public static String createStatisticsSql(HanaDataset inputDataset, Collection<Statistic> statistics,
                                           @Nullable String inputDatasetAlias, Collection<String> groupByFields,
                                           @Nullable HanaQuery sourceQuery, Function<String, String> nameToInternalName) {
    return createStatisticsSqlStream(inputDataset, statistics, inputDatasetAlias, groupByFields, sourceQuery,
            nameToInternalName).collect(joining(","));
  }

  /**
   * Adds pass-through output fields to the statistics. Each non-geometry field becomes MAX(field)
   * under its own name, so every group yields one value. Geometry fields are not aggregated; each
   * gets a getGeometricSql subquery appended after the statistic expressions.
   */
  public static String createStatisticsSql(HanaDataset inputDataset, Collection<Statistic> stats,
                                           @Nullable String inputDatasetAlias, Collection<String> groupByFields,
                                           Collection<String> outFields, @Nullable HanaQuery sourceQuery,
                                           Function<String, String> nameToInternalName) {
    List<Statistic> statistics = newList(stats);
    List<HanaField> outGeometryFields = new ArrayList<>();
    if (!outFields.isEmpty()) {
      for (String outFieldName : outFields) {
        HanaField outField = inputDataset.getField(outFieldName);
        if (outField.getType() != FieldType.GEOMETRY) {
          statistics.add(new Statistic(StatisticType.MAX, outFieldName, outFieldName));
        } else {
          outGeometryFields.add(outField);
        }
      }
    }
    return concat(createStatisticsSqlStream(inputDataset, statistics, inputDatasetAlias, groupByFields,
            sourceQuery, nameToInternalName),
            outGeometryFields.stream().map(geometryField -> getGeometricSql(
                    inputDataset, inputDatasetAlias,
                    groupByFields, geometryField))).collect(joining(","));
  }

  /**
   * Selects one geometry per group from the dataset's own query, not from sourceQuery. Rows
   * matching the outer group's keys are numbered within each key partition, and row 1 is kept.
   * Because the key predicates use requireNonNull, a non-empty group-by needs a non-null alias.
   */
  static String getGeometricSql(HanaDataset inputDataset, @Nullable String inputDatasetAlias,
                                Collection<String> groupByAlias, HanaField geometryField) {
    String groupByJoinSql = groupByAlias.stream().map(
            (String t) -> createGeometryFieldSubqueryWherePredicate(inputDataset, t, requireNonNull(inputDatasetAlias))
    ).collect(joining(" AND "));
    return new StringTemplate(
            "(SELECT ${geometry} FROM (" +
                    "   SELECT ROW_NUMBER() OVER (PARTITION BY ${keyFields}) AS ${rownum}, ${geometry}" +
                    "   FROM (${iputDatasetQuery}) sp" +
                    "   WHERE (${groupByJoinSql})) p" +
                    " WHERE p.${rownum} = 1) AS ${geometry}")
            .put("geometry", IdentifierEnquoterHANA.ENQUOTER.enquote(geometryField.getInternalName()))
            .put("keyFields", groupByAlias.stream().map(
                    f -> IdentifierEnquoterHANA.ENQUOTER.enquote(inputDataset.getInteralFieldName(f))
            ).collect(joining(", ")))
            .put("iputDatasetQuery", inputDataset.getQuery().getTableSource())
            .put("groupByJoinSql", groupByJoinSql)
            .put("rownum", IdentifierEnquoterHANA.ENQUOTER.enquote("ROWNUM"))
            .build();
  }

  /**
   * Category keys use exactly the same predicate as geometry keys.
   */
  public static String createCategoryFieldSubqueryWherePredicate(HanaDataset inputDataset,
                                                                 String keyFieldName, String outerTableAlias) {
    return createGeometryFieldSubqueryWherePredicate(inputDataset, keyFieldName, outerTableAlias);
  }

  /**
   * The right-hand side aggregates the outer alias's key column, so the predicate is meant for a
   * subquery inside a grouped outer query. String keys are trimmed and lower-cased on both sides,
   * so an outer key " Ab " matches an inner "ab". Both branches throw NullPointerException on a
   * null alias.
   */
  public static String createGeometryFieldSubqueryWherePredicate(HanaDataset inputDataset, String keyFieldName, String outerTableAlias) {
    HanaField keyField = inputDataset.getField(keyFieldName);
    if (keyField.getType() == FieldType.STRING) {
      // the CASE is required because MAX does not exclude '' values;
      // a blank key yields NULL instead of matching
      return new StringTemplate("lower(trim(${fieldAlias})) = lower(trim(" +
              "CASE WHEN MAX(CASE WHEN trim(${outerTableAlias}.${fieldAlias}) = '' THEN 1 ELSE 0 END) = 0 THEN MAX(trim(" +
                      "${outerTableAlias}.${fieldAlias})) END))")
              .put("fieldAlias", IdentifierEnquoterHANA.ENQUOTER.enquote(keyField.getInternalName()))
              .put("outerTableAlias", requireNonNull(outerTableAlias))
              .build();
    } else {
      // The positional index reuses the quoted key, so key K with alias t gives K=t.K.
      return format("%1$s=%2$s.%1$s", IdentifierEnquoterHANA.ENQUOTER.enquote(keyField.getInternalName()), requireNonNull(outerTableAlias));
    }
  }

  /**
   * Each statistic becomes "expression AS name", where the name is nameToInternalName applied to
   * the out field and then quoted.
   */
  static Stream<String> createStatisticsSqlStream(HanaDataset inputDataset, Collection<Statistic> statistics,
                                                  @Nullable String queryAlias,
                                                  Collection<String> groupBy,
                                                  @Nullable HanaQuery sourceQuery, Function<String, String> nameToInternalName) {
    return statistics.stream().map(s -> getAggregateFunctionWithTable(inputDataset, s, queryAlias, groupBy, sourceQuery)
            + " AS " + IdentifierEnquoterHANA.ENQUOTER.enquote(nameToInternalName.apply(s.getOutField()))
    );
  }

  /**
   * True only for SUM, AVG, STDDEV and VAR on INT, SMALLINT, SINGLE, DOUBLE or OID fields. The
   * table is rebuilt on every call.
   */
  static boolean isCastRequired(Field field, StatisticType statisticType) {
    FieldType type = field.getType();
    Table<FieldType, StatisticType, Boolean> requiresCast = new ImmutableTable.Builder<FieldType, StatisticType,
            Boolean>()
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

            .put(FieldType.DOUBLE, StatisticType.SUM, true)
            .put(FieldType.DOUBLE, StatisticType.AVG, true)
            .put(FieldType.DOUBLE, StatisticType.STDDEV, true)
            .put(FieldType.DOUBLE, StatisticType.VAR, true)

            .put(FieldType.OID, StatisticType.SUM, true)
            .put(FieldType.OID, StatisticType.AVG, true)
            .put(FieldType.OID, StatisticType.STDDEV, true)
            .put(FieldType.OID, StatisticType.VAR, true)

            .build();
    // A missing pair makes get return null, which counts as false.
    return Boolean.TRUE.equals(requiresCast.get(type, statisticType));

  }

  /**
   * Maps eight statistic types to the HANA function of the same name and rejects every other type.
   * The map is rebuilt on every call.
   */
  public static String toSQL(StatisticType statisticType) {
    Map<StatisticType, String> sql = Map.of(
            SUM, "SUM",
            StatisticType.COUNT, "COUNT",
            StatisticType.AVG, "AVG",
            StatisticType.MAX, "MAX",
            StatisticType.MIN, "MIN",
            StatisticType.STDDEV, "STDDEV",
            StatisticType.VAR, "VAR",
            StatisticType.MEDIAN, "MEDIAN");
    if (!sql.containsKey(statisticType)) {
      throw new IllegalArgumentException("aggregate function for statistic" + statisticType.valueOf());
    }
    return sql.get(statisticType);
  }
}

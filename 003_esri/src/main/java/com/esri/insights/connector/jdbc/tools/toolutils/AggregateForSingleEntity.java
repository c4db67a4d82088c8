/*
 * Builds aggregate SQL over one JDBC dataset and wraps each result in a QuerySpecification
 * together with the dataset's own specification. Without group-by, the statistics (or the parent's
 * spatial extent query) are computed over the whole source, and starStatistics are added as a
 * separate subquery aliased cq. With group-by, a grouped statistics subquery aliased stq and a
 * grouped count subquery cq are joined on equal group fields, and geometry out fields are added
 * afterwards by addOutGeometry. The statistics, starStatistics, spatialExtent and enquoter state
 * comes from AggregateForEntity.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.api.Statistic;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AggregateForSingleEntity extends AggregateForEntity {

  /**
   * Alias of the statistics subquery; the column references built in getQueryWithGroupBy and
   * getSubQueryJoin are qualified with it, so it must match the alias that getStatSubQuery gives.
   */
  private static final String STAT_SUBQUERY = "stq";

  public AggregateForSingleEntity(SQLDialect sqlDialect,
                                  DatasetJDBC dataset,
                                  Collection<Statistic> statistics,
                                  UnaryOperator<String> nameToInternalName) {
    super(sqlDialect, dataset, statistics, nameToInternalName);
  }


  @Override
  public QuerySpecification getQueryWithoutGroupBy() {
    // With no statistics and no extent, only the starStatistics query over the full source remains
    // to run.
    if (statistics.isEmpty() && spatialExtent == null) {
      return QuerySpecification.newInstance(getStarStatisticsQuery(), dataset.getQuerySpecification(enquoter));
    }

    String statsQuery;

    // When a spatial extent is set, this branch builds its query instead of the statistics list.
    if (this.spatialExtent != null) {
      statsQuery = createSpatialExtentQuery();
    } else {
      String statsFields = AggregateUtils.createStatisticsSql(dataset, statistics, nameToInternalName, sqlDialect);
      statsQuery = StringTemplate.format("(SELECT ${statsFields} FROM (${sourceQuery}) q) ${queryAlias}")
        .put("statsFields", statsFields)
        .put("sourceQuery", dataset.getQuerySpecification(enquoter).getTableSource())
        .put("queryAlias", STAT_SUBQUERY).build();
    }

    String countQuery = null;
    if (!starStatistics.isEmpty()) {
      countQuery = getStarStatisticsQuery();
    }
    // When starStatistics exist, the result is "SELECT * FROM (...) stq, (SELECT ... FROM (...) q)
    // cq", a comma join of the two subqueries; otherwise it is just "SELECT * FROM (...) stq".
    String statsSql = StringTemplate.format("SELECT * FROM ${statsQuery}${countQuery}")
      .put("statsQuery", statsQuery)
      .put("countQuery", starStatistics.isEmpty() ? "" : ", (" + countQuery + ") cq")
      .build();
    return QuerySpecification.newInstance(statsSql, dataset.getQuerySpecification(enquoter));
  }

  @Override
  public QuerySpecification getQueryWithGroupBy(Collection<String> groupBy,
                                                Collection<String> outFields,
                                                Collection<GeometryFieldJDBC> geometryFields) {

    // outStats holds at most one string: the comma-joined MAX expressions for the non-geometry out
    // fields, reused by both grouped subqueries.
    List<String> outStats = new ArrayList<>();
    if (!outFields.isEmpty()) {
      //add fields with MAX function
      outStats.add(
        AggregateUtils.createStatisticsSql(
          dataset,
          AggregateUtils.getOutFieldsStatistics(this.dataset, outFields),
          nameToInternalName,
          sqlDialect
        )
      );
    }

    // The groupBy order is kept, and it fixes the column order in the SELECT and GROUP BY clauses
    // built below.
    List<FieldJDBC> groupByFields = groupBy.stream()
      .map(dataset::getField)
      .collect(Collectors.toList());

    String baseQuery;

    // With no statistics, the grouped count subquery alone supplies the group fields,
    // starStatistics and out-field maxima.
    if (statistics.isEmpty()) {
      baseQuery = getCountSubQuery(groupByFields, outStats);
    } else {
      String groupBys = groupBy.stream()
        .map(f -> STAT_SUBQUERY + "." + enquoter.enquote(dataset.getField(f).getInternalName()))
        .collect(Collectors.joining(","));

      String statsFields = statistics.stream()
        .map(stat -> nameToInternalName.apply(stat.getOutField()))
        .map(f -> STAT_SUBQUERY + "." + enquoter.enquote(f))
        .collect(Collectors.joining(","));

      // Geometry out fields cannot go through MAX, so they are skipped here and added by
      // addOutGeometry below.
      String outStatFields = outFields.stream()
        .filter(f -> !(dataset.getField(f) instanceof GeometryFieldJDBC))
        .map(f -> STAT_SUBQUERY + "." + enquoter.enquote(dataset.getField(f).getInternalName()))
        .collect(Collectors.joining(","));

      String starStatsFields = starStatistics.stream()
        .map(stat -> nameToInternalName.apply(stat.getOutField()))
        .map(f -> "cq." + enquoter.enquote(f))
        .collect(Collectors.joining(","));

      // Example: groupBy [a], statistics [s], starStatistics [c] and no out fields give "SELECT *
      // FROM (SELECT stq.a,stq.s,cq.c FROM (...) stq,(...) cq WHERE stq.a = cq.a ) p", with names
      // quoted.
      baseQuery = new StringTemplate("SELECT * FROM (SELECT ${groupBys}${statsFields}${starStatsFields}${outStatFields} FROM ${statSubQuery}${countSubQuery}${subQueryJoin}) p")
        .put("groupBys", groupBys)
        .put("statsFields", StringUtils.isEmpty(statsFields) ? "" : "," + statsFields)
        .put("starStatsFields", StringUtils.isEmpty(starStatsFields) ? "" : "," + starStatsFields)
        .put("outStatFields", StringUtils.isEmpty(outStatFields) ? "" : "," + outStatFields)
        .put("statSubQuery", getStatSubQuery(groupByFields, outStats, outFields))
        .put("countSubQuery", starStatistics.isEmpty() ? "" : (",(" + getCountSubQuery(groupByFields, outStats) + ") cq"))
        .put("subQueryJoin", (groupBy.isEmpty() || starStatistics.isEmpty()) ? "" : getSubQueryJoin(groupByFields))
        .build();
    }

    // Geometry is applied last, to the finished base query, and is keyed by the same group fields.
    if (!geometryFields.isEmpty()) {
      baseQuery = addOutGeometry(geometryFields, groupByFields, baseQuery);
    }

    return QuerySpecification.newInstance(baseQuery, dataset.getQuerySpecification(enquoter));
  }

  private String getStatSubQuery(Collection<FieldJDBC> groupByFields,
                                 Collection<String> outStats,
                                 Collection<String> outFields) {
    // Collects every column the grouped subquery reads: group fields, statistic fields and out
    // fields. The dataset can then project just these into the source query.
    Collection<FieldJDBC> fields = ListUtils.newList(groupByFields);
    statistics.forEach(statistic -> {
      if (statistic.getField() != null) {
        fields.add(dataset.getField(statistic.getField()));
      }
    });

    statistics.forEach(statistic -> {
      if (statistic.getField() != null) {
        fields.add(dataset.getField(statistic.getField()));
      }
    });
    outFields.forEach(outField -> {
      fields.add(dataset.getField(outField));
    });
    // Aggregate arguments are qualified with "p", the alias given to the source query in the
    // template below.
    String statsField = AggregateUtils.getStatisticsSql(dataset, statistics, "p", nameToInternalName, sqlDialect);
    String outStatFields;
    if (outStats.isEmpty()) {
      outStatFields = "";
    } else {
      if (starStatistics.isEmpty()) {
        outStatFields = "," + String.join(",", outStats);
      } else {
        outStatFields = "," + String.join(",", outStats);
      }
    }
    // Example: group field a and statistic SUM(x) as s give "(SELECT a,SUM(p.x) AS s FROM (...) p
    // GROUP BY a) stq".
    return StringTemplate.format("(SELECT ${groupByFields}${statsField}${outStatFields} FROM (${sourceQuery}) p GROUP BY ${groupByFields}) ${queryAlias}")
      .put("groupByFields", AggregateUtils.getGroupFieldsSql(groupByFields, enquoter))
      .put("statsField", StringUtils.isEmpty(statsField) ? "" : "," + statsField)
      .put("outStatFields", outStatFields)
      .put("sourceQuery", dataset.getQuerySpecification(fields, enquoter).getTableSource())
      .put("queryAlias", STAT_SUBQUERY).build();
  }

  /**
   * Builds the join condition " WHERE stq.a = cq.a AND stq.b = cq.b " for group fields a and b, so
   * each stq row pairs with the cq row of the same group.
   */
  private String getSubQueryJoin(Collection<FieldJDBC> groupByFields) {
    return StringTemplate.format(" WHERE ${groupByFields} ")
      .put("groupByFields", groupByFields.stream().map(field ->
        String.format("%s.%s = cq.%s",
          STAT_SUBQUERY,
          enquoter.enquote(field.getInternalName()),
          enquoter.enquote(field.getInternalName()))
      ).collect(Collectors.joining(" AND ")))
      .build();
  }

  /**
   * When outStats exist, the full dataset projection is used because the MAX expressions read
   * out-field columns. Otherwise only the group fields are projected.
   */
  private String getCountSubQuery(Collection<FieldJDBC> groupByFields, Collection<String> outStats) {
    String countFields = AggregateUtils.getStatisticsSql(dataset, starStatistics, "p", nameToInternalName, sqlDialect);
    return StringTemplate.format("SELECT ${groupByFields}${countFields}${outStats} FROM (SELECT * FROM (${sourceQuery}) t) p GROUP BY ${groupByFields}")
      .put("groupByFields", AggregateUtils.getGroupFieldsSql(groupByFields, enquoter))
      .put("countFields", StringUtils.isEmpty(countFields) ? "" : ", " + countFields)
      .put("outStats", outStats.isEmpty() ? "" : "," + outStats.stream().collect(Collectors.joining(",")))
      .put("sourceQuery", (outStats.isEmpty() ? dataset.getQuerySpecification(groupByFields, enquoter) : dataset.getQuerySpecification(enquoter)).getTableSource())
      .build();
  }

  /**
   * Runs starStatistics over the whole source without grouping. No alias is passed, so the
   * arguments are unqualified, which is valid inside the single derived table q.
   */
  private String getStarStatisticsQuery() {
    String countField = AggregateUtils.createStatisticsSql(dataset, starStatistics, nameToInternalName, sqlDialect);
    return StringTemplate.format("SELECT ${countField} FROM (${sourceQuery}) q")
      .put("countField", countField)
      .put("sourceQuery", dataset.getQuerySpecification(enquoter).getTableSource())
      .build();
  }
}

package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Static helpers that turn Statistic objects into SQL fragments for a given SQLDialect.
 */
public final class AggregateUtils {

  private AggregateUtils() {
  }

  /**
   * Marks an unsupported statistic - thrown when the dialect has no function
   * for the statistic type
   */
  static final class UnsupportedStatisticException extends RuntimeException {
    private UnsupportedStatisticException(StatisticType statisticType) {
      super("Unsupported statistic type: " + statisticType);
    }
  }

  /**
   * Map which matches statistic with SQL function
   */
  protected static final Map<StatisticType, SQLFunctionName> TYPE_TO_FUNCTION =
    new EnumMap<>(StatisticType.class);

  static {
    // A statistic type works only if it has an entry here and the dialect returns a function for
    // the mapped name. Otherwise getStatisticsSql and getStatisticsSqlWithCase throw
    // UnsupportedStatisticException.
    TYPE_TO_FUNCTION.put(StatisticType.COUNT, SQLFunctionName.COUNT);
    TYPE_TO_FUNCTION.put(StatisticType.COUNT_DISTINCT, SQLFunctionName.COUNT_DISTINCT);
    TYPE_TO_FUNCTION.put(StatisticType.SUM, SQLFunctionName.SUM);
    TYPE_TO_FUNCTION.put(StatisticType.MIN, SQLFunctionName.MIN);
    TYPE_TO_FUNCTION.put(StatisticType.MAX, SQLFunctionName.MAX);
    TYPE_TO_FUNCTION.put(StatisticType.AVG, SQLFunctionName.AVG);
    TYPE_TO_FUNCTION.put(StatisticType.STDDEV, SQLFunctionName.STDDEV);
    TYPE_TO_FUNCTION.put(StatisticType.VAR, SQLFunctionName.VAR);
    TYPE_TO_FUNCTION.put(StatisticType.MODE, SQLFunctionName.MODE);
    TYPE_TO_FUNCTION.put(StatisticType.MEDIAN, SQLFunctionName.MEDIAN);
    TYPE_TO_FUNCTION.put(StatisticType.PERCENTILE, SQLFunctionName.PERCENTILE);
  }

  //creates statistic fields for the dataset from list of statistics and name service
  public static List<FieldJDBC> createStatisticsFields(DatasetJDBC dataset,
                                                       Collection<Statistic> statistics,
                                                       InternalFieldNameService<?> nameService) {
    // Only COUNT may omit its field; it is typed DOUBLE. Any other field-less statistic throws
    // IllegalArgumentException. With a field, the result type is derived from that field's type.
    return statistics.stream()
      .map(statistic -> {
        FieldJDBC onField = null;
        FieldType outType;
        if (statistic.getField() != null) {
          onField = dataset.getField(statistic.getField());
          outType = statistic.getType().getResultFieldType(onField.getType());
        } else {
          if (statistic.getType() != StatisticType.COUNT) {
            throw new IllegalArgumentException("Field cannot be null with statistic " + statistic.getType());
          }
          outType = FieldType.DOUBLE;
        }
        return new FieldJDBC.Builder<>(statistic.getOutField(), outType)
          .withAlias(statistic.getOutField())
          .withInternalName(nameService.generateInternalName(statistic.getOutField()))
          .build();
      })
      .collect(Collectors.toList());
  }


  /**
   * Collect statistics with MAX for all out fields, except geometry fields
   *
   * @param inputDataset Input dataset
   * @return List of statistics
   */
  public static Collection<Statistic> getOutFieldsStatistics(DatasetJDBC inputDataset, Collection<String> outFields) {
    // The same name is used as both field and output name, so each MAX column keeps the out
    // field's name. Geometry fields are skipped.
    List<Statistic> statistics = new ArrayList<>();
    if (!outFields.isEmpty()) {
      for (String outFieldName : outFields) {
        FieldJDBC outField = inputDataset.getField(outFieldName);
        if (outField.getType() != FieldType.GEOMETRY) {
          statistics.add(new Statistic(StatisticType.MAX, outFieldName, outFieldName, null));
        }
      }
    }
    return statistics;
  }


  /**
   * Construct statistics fields SQL, joined by ',', from list of statistics. Statistics fields name
   * is specified by {@link Statistic#getOutField()}
   *
   * @param inputDataset       Input dataset
   * @param statistics         List of statistics
   * @param nameToInternalName Maps an out field name to its internal name
   * @param sqlDialect         SQL dialect
   * @return Statistics fields SQL
   */
  public static String createStatisticsSql(DatasetJDBC inputDataset, Collection<Statistic> statistics,
                                           UnaryOperator<String> nameToInternalName, SQLDialect sqlDialect) {
    return getStatisticsSql(inputDataset, statistics, null, nameToInternalName, sqlDialect);
  }


  /**
   * Each statistic becomes "<function>(arg) AS <enquoted internal out name>", joined by "," with
   * no spaces. An empty collection gives "". For SUM on field pop with queryAlias p, arg is
   * p.<enquoted internal name of pop>. A field-less statistic uses "*", which never gets the
   * alias.
   */
  public static String getStatisticsSql(DatasetJDBC dataset, Collection<Statistic> statistics,
                                        @Nullable String queryAlias, UnaryOperator<String> nameToInternalName, SQLDialect sqlDialect) {
    return statistics.stream()
      .map(statistic -> {
        SQLFunction function = sqlDialect.getFunction(TYPE_TO_FUNCTION.get(statistic.getType()));
        if (function == null) {
          throw new UnsupportedStatisticException(statistic.getType());
        }

        String arg = null;
        if (statistic.getField() == null) {
          arg = "*";
        } else {
          arg = sqlDialect.getIdentifierEnquoter().enquote(dataset.getField(statistic.getField()).getInternalName());
          //prepend alias, if present
          if (queryAlias != null) {
            arg = queryAlias + "." + arg;
          }
        }
        return translateAggregateFunction(function, statistic, arg) + " AS " + sqlDialect.enquote(nameToInternalName.apply(statistic.getOutField()));
      })
      .collect(Collectors.joining(","));
  }


  public static String getSubQueryFields(DatasetJDBC dataset, Collection<String> fields, String subQuery, IdentifierEnquoter enquoter) {
    return fields.stream()
      .map(f -> subQuery + "." + enquoter.enquote(dataset.getField(f).getInternalName()))
      .collect(Collectors.joining(","));
  }


  private static String translateAggregateFunction(SQLFunction function, Statistic statistic, String arg) {
    String withtable;
    // PERCENTILE also passes the statistic's value to the function, ahead of the column argument.
    if (function.getName() == SQLFunctionName.PERCENTILE) {
      withtable = function.translate(statistic.getValue(), arg);
    } else {
      withtable = function.translate(arg);
    }
    return withtable;
  }

  /**
   * Returns group by field names joined by ','
   *
   * @param fields   List of group by fields to translate to SQL
   * @param enquoter Enquoter for the internal field names
   * @return Enquoted group by field names
   */
  public static String getGroupFieldsSql(Collection<FieldJDBC> fields, IdentifierEnquoter enquoter) {
    // Keeps the collection's order, and returns "" for no fields. Callers rely on this so the
    // select list and GROUP BY match.
    StringJoiner joiner = new StringJoiner(",");
    for (FieldJDBC field : fields) {
      joiner.add(enquoter.enquote(field.getInternalName()));
    }
    return joiner.toString();
  }


  /**
   * Every statistic must name a field. rnrAlias must be a column in scope that holds the row
   * number for each row.
   */
  public static String getStatisticsSqlWithCase(DatasetJDBC dataset, Collection<Statistic> statistics,
                                                String rnrAlias, UnaryOperator<String> nameToInternalName, SQLDialect sqlDialect) {
    return statistics.stream()
      .map(statistic -> {
        SQLFunction function = sqlDialect.getFunction(TYPE_TO_FUNCTION.get(statistic.getType()));
        if (function == null) {
          throw new UnsupportedStatisticException(statistic.getType());
        }

        //wrap the field in case when, so aggregate works only on rows with row number 1
        String arg = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN).translate(String.format("%s=1", rnrAlias), sqlDialect.getIdentifierEnquoter().enquote(dataset.getField(statistic.getField()).getInternalName()));
        return translateAggregateFunction(function, statistic, arg) + " AS " + sqlDialect.getIdentifierEnquoter().enquote(nameToInternalName.apply(statistic.getOutField()));
      })
      .collect(Collectors.joining(","));
  }

  /**
   * Generates partitioned row number SQL for the fields provided. Column names are enquoted
   * by {@link SQLDialect#enquote(String)}.
   *
   * @param fields     Fields to apply `row_number`
   * @param sqlDialect SQL dialect
   * @return `row_number` SQL function clause
   */
  public static String generateRowNumSql(List<FieldJDBC> fields, SQLDialect sqlDialect) {
    // The ORDER BY uses the same columns as the partition, so within a partition the order is
    // undetermined and any one row of the group may get number 1.
    String orderBySql = fields.stream()
      .map(f -> sqlDialect.enquote(f.getInternalName()))
      .collect(Collectors.joining(","));

    //sanitize input to 'partition by' clause. Convert all real/double to fixed when the dialect doesn't support them there
    String partitionBySql = orderBySql;
    // If any field is floating point, all partition fields are cast to the dialect's FIXED type,
    // not just the floating ones. The ORDER BY list stays uncast. For a double a and a string b,
    // both a and b are cast.
    if (!sqlDialect.supportCapability(Capabilities.FLOAT_IN_PARTITION_BY) &&
      fields.stream().anyMatch(f -> f.getType().isFloatingPoint())
    ) {
      SQLFunction cast = sqlDialect.getFunction(SQLFunctionName.CAST);
      String fixedType = sqlDialect.getColumnTypes().get(SQLParameterType.FIXED);
      partitionBySql = fields.stream()
        .map(f -> cast.translate(sqlDialect.enquote(f.getInternalName()), fixedType))
        .collect(Collectors.joining(","));
    }

    // The partition list comes first and the order list second.
    return sqlDialect.createSql(SQLFunctionName.PARTITIONED_ROW_NUMBER, partitionBySql, orderBySql);
  }

}

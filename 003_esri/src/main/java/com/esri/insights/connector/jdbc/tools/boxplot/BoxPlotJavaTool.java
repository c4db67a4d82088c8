/*
 * Computes box-plot statistics in Java: rows are read into per-category value lists, and each list
 * of five or more values yields quartiles and whisker limits and is then split into low outliers,
 * whisker range and high outliers. BoxPlotQueryGenerator turns these maps into SQL, which
 * BoxPlotUtils wraps in a STATIC result dataset for the ResultReceiver. The later steps index and
 * binary-search each list by position, so they rely on its values arriving in ascending order.
 */
package com.esri.insights.connector.jdbc.tools.boxplot;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.jdbc.SQLRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implements Box-plot tool which is executed from the Java code.
 */
public class BoxPlotJavaTool implements Tool {
  private final DatasetJDBC dataset;
  private final BoxPlotParameters.Params params;
  private final SQLRunner sqlRunner;
  private final SQLDialect sqlDialect;
  private final BoxPlotQueryGenerator queryGenerator;
  private final FieldJDBC categoryField;

  public BoxPlotJavaTool(DatasetJDBC dataset, BoxPlotParameters.Params params, SQLRunner sqlRunner, SQLDialect sqlDialect) {
    this.dataset = dataset;
    this.params = params;
    this.sqlRunner = sqlRunner;
    this.sqlDialect = sqlDialect;
    String categoryName = null;
    if (params.getCategoryField() != null) {
      categoryField = dataset.getField(params.getCategoryField());
      categoryName = categoryField.getInternalName();
    } else {
      categoryField = null;
    }
    queryGenerator = new BoxPlotQueryGenerator(sqlDialect, categoryName);
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    FieldJDBC valueField = dataset.getField(params.getValueField());
    Map<Object, List<Double>> categoriesAndValues = loadData(categoryField, valueField, cancellationService);
    Map<Object, BoxPlotQuartiles> quartileStatistics = findQuartiles(categoriesAndValues);
    Map<Object, BoxPlotStatistics> boxPlot = findBoxPlot(categoriesAndValues, quartileStatistics);

    // The three maps share the category keys of quartileStatistics, since findBoxPlot adds one
    // entry per quartile entry.
    String sql = queryGenerator.generateInlineResultQuery(
            quartileStatistics,
            boxPlot.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getLowOutlier())),
            boxPlot.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getHighOutlier())),
            boxPlot.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getWhiskerStat())));
    DatasetJDBC outDataset = BoxPlotUtils.createResultDataset(dataset, categoryField, valueField, QuerySpecification.newInstance(sql), State.STATIC);
    resultReceiver.update(outDataset);
  }

  /**
   * See {@link BoxPlotSQLTool} for SQL version
   */
  private Map<Object, List<Double>> loadData(FieldJDBC categoryField, FieldJDBC valueField, CancellationService cancellationService) {
    //Load values from database
    QuerySpecification source = BoxPlotUtils.createSourceQuery(dataset, categoryField, valueField, sqlDialect.getIdentifierEnquoter());
    var inputSql = queryGenerator.baseQuery(valueField.getInternalName(), source.getTableSource(), true);
    var inputQuery = QuerySpecification.newInstance(inputSql, dataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()));
    return sqlRunner.query(inputQuery, rs -> {
      Map<Object, List<Double>> res = new HashMap<>();
      while (rs.next()) {
        final Object category;
        final double value;
        // Without a category field every value goes under the constant key 1, giving a single box
        // plot.
        if (categoryField != null) {
          category = rs.getObject(1);
          value = rs.getDouble(2);
        } else {
          category = 1;
          value = rs.getDouble(1);
        }
        // wasNull checks the value column, which is read last in both branches; getDouble returns
        // 0 for NULL, so this keeps nulls from counting as zeros.
        if (!rs.wasNull()) {
          if (!res.containsKey(category)) res.put(category, new ArrayList<>());
          res.get(category).add(value);
        }
      }
      return res;
    }, cancellationService);
  }

  private static Map<Object, BoxPlotQuartiles> findQuartiles(Map<Object, List<Double>> categoriesAndValues) {
    Map<Object, BoxPlotQuartiles> result = new HashMap<>();

    for (Map.Entry<Object, List<Double>> entry : categoriesAndValues.entrySet()) {
      final Object category = entry.getKey();
      List<Double> numbers = entry.getValue();
      int size = numbers.size();

      Double q1 = null, median = null, q3 = null, minWhisker = null, maxWhisker = null;
      // Fewer than five values leaves all five statistics null, which findBoxPlot turns into
      // BoxPlotStatistics.empty().
      if (size >= 5) {
        q1 = calculateQ1(numbers);
        // Six values average indices 2 and 3; five take index 2.
        median = size % 2 == 0
                ? (numbers.get(size / 2) + numbers.get(size / 2 - 1)) / 2.0
                : numbers.get(size / 2);
        q3 = calculateQ3(numbers);

        // Whiskers reach one interquartile range past the quartiles: q1 = 2 and q3 = 5 give limits
        // -1 and 8.
        double interQuartileRange = q3 - q1;
        minWhisker = q1 - interQuartileRange;
        maxWhisker = q3 + interQuartileRange;
      }
      result.put(category, new BoxPlotQuartiles(minWhisker, q1, median, q3, maxWhisker));
    }

    return result;
  }

  /**
   * Even size 6 runs from ceil(0.5) = 1 to floor(1.5) = 1, so it takes element 1; size 8 averages
   * elements 1 and 2. Odd size 5 takes element 1 (floor and round of 1.25); size 7 averages
   * elements 1 and 2.
   */
  private static Double calculateQ1(List<Double> numbers) {
    int size = numbers.size();
    if (size % 2 == 0) {
      int start = (int) Math.ceil(size / 4.0 - 1);
      int end = (int) Math.floor(size / 4.0);
      return numbers.subList(start, end + 1).stream().mapToDouble(a -> a).average().orElse(0.0);
    } else {
      int first = (int) Math.floor(size / 4.0);
      int second = (int) Math.round(size / 4.0);
      return (numbers.get(first) + numbers.get(second)) / 2.0;
    }
  }

  /**
   * Mirrors calculateQ1 from the top: size 6 takes element 4, size 8 averages 5 and 6, size 5
   * takes element 3 (floor(3.75), round(2.75)), and size 7 averages 4 and 5.
   */
  private static Double calculateQ3(List<Double> numbers) {
    int size = numbers.size();
    if (size % 2 == 0) {
      int start = (int) Math.ceil(size / 4.0 * 3 - 1);
      int end = (int) Math.floor(size / 4.0 * 3);
      return numbers.subList(start, end + 1).stream().mapToDouble(a -> a).average().orElse(0.0);
    } else {
      int first = (int) Math.floor(size / 4.0 * 3);
      int second = (int) Math.round(size / 4.0 * 3 - 1);
      return (numbers.get(first) + numbers.get(second)) / 2.0;
    }
  }

  /**
   * minWhiskerIndex becomes the first index with a value at least minWhisker, and maxWhiskerIndex
   * the first with a value above maxWhisker. Example: [1,2,3,4,5,100] with limits -1 and 8 gives
   * indices 0 and 5, so there are no low outliers, one high outlier 100, a minimum of 1 and a
   * maximum of 5.
   */
  private static Map<Object, BoxPlotStatistics> findBoxPlot(Map<Object, List<Double>> categoriesAndValues, Map<Object, BoxPlotQuartiles> quartiles) {
    Map<Object, BoxPlotStatistics> result = new HashMap<>();
    for (Map.Entry<Object, BoxPlotQuartiles> e : quartiles.entrySet()) {
      final Object key = e.getKey();
      final BoxPlotQuartiles quartileStats = e.getValue();
      final List<Double> numbers = categoriesAndValues.get(key);
      // This must precede the whisker getters, which unbox to double and would throw on the null
      // limits of short lists.
      if (quartileStats.getQ1() == null && quartileStats.getQ3() == null) {
        result.put(key, BoxPlotStatistics.empty());
        continue;
      }
      final double minWhisker = quartileStats.getMinWhisker();
      // binarySearch may land on any of several equal values, so an exact match uses indexOf to
      // take the first, keeping values equal to the limit out of the low outliers.
      final boolean isMinWhiskerFound = numbers.contains(minWhisker);
      final int minWhiskerIndex = isMinWhiskerFound ? numbers.indexOf(minWhisker)
              : convertIndex(Collections.binarySearch(numbers, minWhisker));

      final double maxWhisker = quartileStats.getMaxWhisker();
      final boolean isMaxWhiskerFound = numbers.contains(maxWhisker);
      // One past the last value equal to maxWhisker, so values equal to the limit are not high
      // outliers.
      final int maxWhiskerIndex = isMaxWhiskerFound ? numbers.lastIndexOf(maxWhisker) + 1
              : convertIndex(Collections.binarySearch(numbers, maxWhisker));

      //"Low" means below the minimum whisker
      final BoxPlotOutlierInfo minOutlier = minWhiskerIndex == 0
              ? new BoxPlotOutlierInfo(null, null, 0)
              : new BoxPlotOutlierInfo(numbers.get(0), numbers.get(minWhiskerIndex - 1),
              minWhiskerIndex);
      //"High" means from the maximum whisker index up to the end of the list
      final BoxPlotOutlierInfo maxOutlier = maxWhiskerIndex == numbers.size()
              ? new BoxPlotOutlierInfo(null, null, 0)
              : new BoxPlotOutlierInfo(numbers.get(maxWhiskerIndex), numbers.get(numbers.size() - 1),
              numbers.size() - maxWhiskerIndex);

      // The smallest and largest values within the whisker limits, not the extremes of the data.
      final double minimum = numbers.get(minWhiskerIndex);
      // The maximum is the value just before the maximum whisker index.
      final int maximumIndex = maxWhiskerIndex - 1;
      final double maximum = numbers.get(maximumIndex);
      final BoxPlotWhiskerInfo whiskerStats = new BoxPlotWhiskerInfo(minimum, maximum);
      result.put(key, new BoxPlotStatistics(minOutlier, maxOutlier, whiskerStats));
    }
    return result;
  }

  /**
   * Recovers the insertion point from binarySearch's not-found result -(insertionPoint) - 1; -6
   * becomes 5.
   */
  private static int convertIndex(int negativeIndex) {
    return -(negativeIndex + 1);
  }
}

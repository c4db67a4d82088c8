/*
 * Describes a time-series tool request: a dataset, a date-typed field to bucket on, optional
 * group-by fields, statistics, an interval type and a step. The framework gets the dataset id from
 * getInputIds and then calls validate. validate fetches the dataset once and runs a fixed chain of
 * checks, and each failure throws an invalid-parameter exception that ends validation. Group-by
 * checks run before the interval and date-field checks, and the statistic operation check runs
 * last.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

@JsonDeserialize(
    as = TimeSeriesParameters.class
)
@ToolType(
    name = TimeSeriesParameters.NAME
)
public class TimeSeriesParameters extends ToolParameters {
  public static final String NAME = "timeseries";

  public final Params params;

  public TimeSeriesParameters(
      @JsonProperty("outDataset")
          String outDataset,
      @JsonProperty("params")
          Params params) {
    super(outDataset);
    this.params = params;
  }
  /**
   * Null is the only value rejected; any non-null TimeIntervalType passes.
   */
  private static void checkForIntervalType(TimeIntervalType intervalType) {
    if (intervalType == null) {
      throw Errors.INVALID_PARAMETER.exception("Interval type can't be null");
    }
  }

  /**
   * Numeric, date/time and string field types are accepted. A single field of any other type, such
   * as geometry, fails the whole list.
   */
  private static void validateGroupByParameterType(Dataset dataset, List<String> groupByFields) {
    List<FieldType> groupBySupportedFieldTypes =
        Lists.newArrayList(
            FieldType.DOUBLE,
            FieldType.INT,
            FieldType.SINGLE,
            FieldType.SMALLINT,
            FieldType.DATE,
            FieldType.TIME,
            FieldType.TIMESTAMP,
            FieldType.STRING);

    // allMatch on an empty list is true, so a request with no group-by fields passes. getField is
    // called for each name with no existence test, which is why validate runs the unknown-field
    // check first.
    boolean isValidDataType =
        groupByFields.stream()
            .allMatch(f -> groupBySupportedFieldTypes.contains(dataset.getField(f).getType()));

    if (!isValidDataType) {
      throw Errors.INVALID_PARAMETER.exception("GroupBy Field is not a numeric/text/date field");
    }
  }

  public Params getParams() {
    return params;
  }

  @Override
  public List<String> getInputIds() {
    // Only the single dataset id is needed; Guava's newArrayList builds a new mutable list on each
    // call.
    return Lists.newArrayList(params.getDataset());
  }



  @Override
  public void validate(final ResultProvider resultProvider) {
    Dataset dataset = resultProvider.get(this.params.dataset, Dataset.class);
    // One list of the statistics is built here, and the same list is passed to every statistics
    // check below.
    final List<Statistic> statistics = ListUtils.newList(params.statistics);

    AggregateParametersInputValidation.checkForUnknownFieldsInStatistics(dataset, statistics);
    // This must stay ahead of validateGroupByParameterType, which looks fields up without first
    // testing that they exist.
    AggregateParametersInputValidation.checkForUnknownFields(dataset, params.groupByFields,
        "unknown groupBy fields");
    validateGroupByParameterType(dataset, params.groupByFields);
    checkForIntervalType(params.intervalType);
    checkFieldType(dataset);
    AggregateParametersInputValidation.checkForNoStatisticsAndNoGroupBy(params.groupByFields, statistics);
    AggregateParametersInputValidation.validateStatisticOperations(dataset, statistics);
  }

  private void checkFieldType(Dataset dataset) {
    if (!dataset.hasField(this.params.field)) {
      throw Errors.INVALID_PARAMETER.exception("Field not found");
    }

    // hasField is checked first, so getField is only called for a field the dataset has; that
    // field's type must then report isDateType.
    if (!dataset.getField(this.params.field).getType().isDateType()) {
      throw Errors.INVALID_PARAMETER.exception("Invalid data type");
    }
  }

  @Override
  public String toString() {
    return "TimeSeriesParameters{" +
        "params=" + params +
        "} " + super.toString();
  }

  public static class Params {

    /**
     * Used when the JSON omits step or sends null.
     */
    private static final int DEFAULT_STEP = 1;

    private final String dataset;
    private final String field;
    private final List<String> groupByFields;
    private final Collection<Statistic> statistics;
    private final TimeIntervalType intervalType;
    private final int step;

    public Params(
        @JsonProperty(
            "dataset")
                String dataset,
        @JsonProperty(
            "field")
                String field,
        @JsonProperty(
            "statistics")
                Collection<Statistic> statistics,
        @JsonProperty(
            "groupByFields")
                List<String> groupByFields,
        @JsonProperty(
            "intervalType")
                TimeIntervalType intervalType,
        @Nullable @JsonProperty("step")
                Integer step
    ) {
      this.dataset = dataset;
      this.field = field;
      this.groupByFields = ListUtils.newList(groupByFields);
      this.statistics = ListUtils.newList(statistics);
      this.intervalType = intervalType;

      // A missing step becomes 1, while an explicit 3 stays 3; the boxed Integer is unboxed only
      // after the null test.
      this.step = step == null ? DEFAULT_STEP : step;
    }

    public int getStep() {
      return step;
    }

    public String getDataset() {
      return dataset;
    }

    public String getField() {
      return field;
    }

    public List<String> getGroupByFields() {
      return ListUtils.newList(groupByFields);
    }

    public Collection<Statistic> getStatistics() {
      return ListUtils.newList(statistics);
    }

    public TimeIntervalType getTimeIntervalType() {
      return intervalType;
    }

    @Override
    public String toString() {
      return "Params{" +
          "dataset='" + dataset + '\'' +
          ", field='" + field + '\'' +
          ", groupByFields=" + groupByFields +
          ", statistics=" + statistics +
          ", intervalType=" + intervalType +
          ", step=" + step +
          '}';
    }
  }
}

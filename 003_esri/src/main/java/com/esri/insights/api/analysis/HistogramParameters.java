/*
 * Carries the histogram tool's inputs: a dataset id, a field name and an optional bin count, plus
 * the output dataset id. The constructor takes params first and outDataset second, unlike sibling
 * tools. validate checks the bin count before resolving the dataset through the ResultProvider. It
 * then requires the named field to be present and numeric. getInputIds reports the single dataset
 * id. Each failed rule throws an invalid-parameters exception.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

@JsonDeserialize(as = HistogramParameters.class)
@ToolType(name = HistogramParameters.NAME)
public class HistogramParameters extends ToolParameters {

  public static final String NAME = "histogram";

  private final Params params;

  /**
   * JSON binding goes by property name, so the swapped argument order only matters for direct Java
   * callers.
   */
  public HistogramParameters(@JsonProperty("params") Params params, @JsonProperty("outDataset") String outDataset) {
    super(outDataset);
    this.params = params;
  }

  @Override
  public List<String> getInputIds() {
    return Lists.newArrayList(params.getDataset());
  }

  public Params getParams() {
    return params;
  }

  @Override
  public void validate(ResultProvider resultProvider) {
    // Null passes, and so does any positive count; for example bins 0 or -2 is rejected and bins 1
    // is accepted. This check needs no dataset, so it runs before the lookup.
    if (params.bins != null && params.bins < 1) {
      throw InsightsException.invalidParameters("bins must be > 0 or null");
    }

    // Raw Dataset type here; it must already exist as a Dataset result in the provider.
    Dataset dataset = resultProvider.get(params.dataset, Dataset.class);

    // A missing field is detected by getField returning null, unlike the hasField check used by
    // other tools.
    Field field = dataset.getField(params.field);
    if (field == null) {
      throw InsightsException.invalidParameters("field is missing from dataset");
    }

    if (!field.getType().isNumeric()) {
      throw InsightsException.invalidParameters("field must be numeric");
    }
  }

  @Override
  public String toString() {
    return "HistogramParameters{" +
        "params=" + params +
        "} " + super.toString();
  }

  public static class Params {
    private final String dataset;
    private final String field;
    /**
     * Boxed Integer so an absent "bins" stays null instead of becoming 0.
     */
    private final Integer bins;

    public Params(@JsonProperty("dataset") String dataset,
                  @JsonProperty("field") String field,
                  @JsonProperty("bins") Integer bins) {
      this.dataset = dataset;
      this.field = field;
      this.bins = bins;
    }

    public String getDataset() {
      return dataset;
    }

    public String getField() {
      return field;
    }

    public Integer getBins() {
      return bins;
    }

    @Override
    public String toString() {
      return "Params{" +
          "dataset='" + dataset + '\'' +
          ", field='" + field + '\'' +
          ", bins=" + bins +
          '}';
    }
  }
}

/*
 * Applies a filter to the tool's input dataset by turning it into analytic-dataset filters. The
 * output dataset then takes the input's analytic definition and is published as a feature service
 * whose name starts with "Filtered_". For simple datasets, the extent is read from the geometry
 * field after filtering.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.FilterTools;

import java.util.Optional;

public class FilterToolAdhoc extends FilterToolADS {

  public FilterToolAdhoc(FilterParameters inParams, Context context, ADSDataset inDataset) {
    super(inParams, context, inDataset);
  }

  @Override
  protected Dataset executeFilter(ADSDataset dataset) {

    // The filter is applied to inDataset, not to the dataset argument. The argument then takes
    // inDataset's analytic definition, so it carries the filtered state.
    applyFilter(inDataset, ((FilterParameters) params).filter);
    dataset.setAnalyticDataset(inDataset.getAnalyticDataset());
    AnalyticDataset.EntityDefinition entityDefinition = dataset.getAnalyticDataset().entity;

    return saveDataset(dataset, entityDefinition.name);
  }


  public static void applyFilter(ADSDataset inDataset, final Filter filter) {
    Optional<AnalyticDataset.Filter> convertedFilter = FilterTools.convertFilter(inDataset, filter, true);
    AnalyticDataset adsCopy = inDataset.getAnalyticDataset();

    // When conversion yields nothing, the analytic dataset is left unchanged.
    if (convertedFilter.isPresent()) {
      // Each converted filter part is applied in turn to the same analytic dataset returned by
      // inDataset, so their effects add up.
      FilterTools.filterForEach(f -> FilterToolAdhoc.applyFilter(adsCopy, f), convertedFilter.get(), false);
    }
  }

  @Override
  protected Dataset saveDataset(ADSDataset dataset, String name) {

    // Stays null for non-simple datasets or when there is no geometry field, and null is then
    // passed as the extent.
    FeatureLayer.Extent outExtent = null;
    if (dataset instanceof ADSDataset.Simple) {
      // The filter could have reduced the extent of the layer. Dynamically retrieve the extent from
      // ADS.
      AnalyticDataset ads = dataset.getAnalyticDataset();
      if (ads.geometryField != null) {
        AnalyticDataset.Field field = ads.getField(ads.geometryField.name);
        outExtent = field.extent;
      }
    }

    dataset.createFeatureService(
        "Filtered_" + name,
        inDataset.getName(),
        workspace,
        featureServiceService,
        null,
        outExtent,
        false);

    return dataset;
  }
}

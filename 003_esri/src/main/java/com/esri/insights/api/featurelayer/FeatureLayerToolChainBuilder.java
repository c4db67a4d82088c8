/*
 * Adds a generated object-id field to a dataset's tool chain when the feature layer description
 * asks for one. The id is computed by a rownum expression over the entity's key fields and written
 * into the layer's object-id field.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.CalcFieldParameters;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class FeatureLayerToolChainBuilder {
  private final FeatureLayerDescription featureLayerDescription;

  public FeatureLayerToolChainBuilder(FeatureLayerDescription featureLayerDescription) {
    this.featureLayerDescription = featureLayerDescription;
  }

  /**
   * Returns either one calc-field tool or an empty list, and both are mutable, so callers can
   * append further tools.
   */
  public List<ToolParameters> getOidGeneratorTools(String inDatasetId) {
    if (featureLayerDescription.isGeneratedOid()) {
      CalcFieldParameters.Params.Calculation calculation = new CalcFieldParameters.Params.Calculation(oidCalcField(),
          featureLayerDescription.getObjectIdField());

      CalcFieldParameters.Params params = new CalcFieldParameters.Params(inDatasetId, ListUtils.newArrayList(calculation));
      // A fresh random UUID gives each generated calc-field tool its own identifier.
      return new ArrayList<>(Arrays.asList(new CalcFieldParameters(UUID.randomUUID().toString(), params)));
    }
    return new ArrayList<>();
  }

  private String oidCalcField() {
    // For example, key fields "a" and "b" yield "rownum(a,b)".
    return new StringTemplate("rownum(${fields})")
        .put("fields", StringUtils.join(featureLayerDescription.getEntityType().getKeyFieldNames(), ","))
        .build();
  }
}

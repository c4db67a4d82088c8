/*
 * Specializes the shared InternalFieldNameService for HanaField, seeding it with existing fields
 * and HanaUtils::getValidFieldName as its name function.
 */
package com.esri.insights.saphana;

import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.saphana.dataset.HanaField;

import java.util.Collection;

public class HanaInternalFieldNameService extends InternalFieldNameService<HanaField> {

  public HanaInternalFieldNameService(Collection<HanaField> seed) {
    super(seed, HanaUtils::getValidFieldName);
  }
}

/*
 * Adapts the generic JoinHelper to HANA datasets; its one override creates a
 * HanaInternalFieldNameService over the given field collection.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.JoinHelper;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.saphana.HanaInternalFieldNameService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;

import java.util.Collection;

public class JoinHelperHana extends JoinHelper<HanaField, HanaDataset> {

  @Override
  protected InternalFieldNameService<HanaField> createInternalFieldNameService(Collection<HanaField> fields) {
    return new HanaInternalFieldNameService(fields);
  }
}

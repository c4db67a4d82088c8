/*
 * Reports OracleDataset as the one result class this provider knows about; a new list holding just
 * that class is built on every call.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.oracle.dataset.OracleDataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OracleResultTypeProvider implements ResultTypeProvider {
  @Override
  public Collection<Class<? extends Result>> registerResultClasses() {
    List<Class<? extends Result>> resultClasses = new ArrayList<>();
    resultClasses.add(OracleDataset.class);
    return resultClasses;
  }
}

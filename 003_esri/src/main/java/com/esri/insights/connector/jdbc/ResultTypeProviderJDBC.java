/*
 * Registers DatasetJDBC as the single result class this connector supplies. Each call builds a new
 * mutable list.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResultTypeProviderJDBC implements ResultTypeProvider {

  @Override
  public Collection<Class<? extends Result>> registerResultClasses() {
    List<Class<? extends Result>> resultClasses = new ArrayList<>();
    resultClasses.add(DatasetJDBC.class);
    return resultClasses;
  }

}

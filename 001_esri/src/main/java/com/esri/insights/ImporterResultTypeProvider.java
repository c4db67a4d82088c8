/*
 * Registers PackageItem as the only Result subclass this provider contributes. Each call returns a
 * new list.
 */
package com.esri.insights;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ImporterResultTypeProvider implements ResultTypeProvider {

  @Override
  public Collection<Class<? extends Result>> registerResultClasses() {
    List<Class<? extends Result>> resultClasses = new ArrayList<>();

    resultClasses.add(PackageItem.class);
    return resultClasses;
  }
}

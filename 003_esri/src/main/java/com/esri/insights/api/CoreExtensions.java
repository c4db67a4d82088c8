/*
 * Registers three core result classes, Empty, ErrorResult and BaseDataset, through the
 * ResultTypeProvider hook.
 */
package com.esri.insights.api;

import com.esri.insights.api.analysis.BaseDataset;

import java.util.Collection;
import java.util.HashSet;

public class CoreExtensions implements ResultTypeProvider {

  @Override
  public Collection<Class<? extends Result>> registerResultClasses() {
    // A new HashSet is built on each call, so a class added twice keeps only one entry.
    Collection<Class<? extends Result>> results = new HashSet<>();
    results.add(Empty.class);
    results.add(ErrorResult.class);
    results.add(BaseDataset.class);
    return results;
  }
}

/*
 * Registers one startup parameter class and one startup result class with the host through two
 * provider interfaces. Each method fills a HashSet and then copies it into a new ArrayList, so
 * every call returns a fresh list without duplicates.
 */
package com.esri.insights.jupyter;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolTypeProvider;
import com.esri.insights.jupyter.tools.params.StartupParams;
import com.esri.insights.jupyter.tools.results.StartupResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class Extensions implements ToolTypeProvider, ResultTypeProvider {


  public Collection<Class<? extends Result>> registerResultClasses() {
    Collection<Class<? extends Result>> resultOptions = new HashSet<>();
    resultOptions.add(StartupResult.class);
    return new ArrayList<>(resultOptions);
  }

  public Collection<Class<? extends ToolParameters>> registerToolParameterClasses() {
    Collection<Class<? extends ToolParameters>> toolParameters = new HashSet<>();
    toolParameters.add(StartupParams.class);
    return new ArrayList<>(toolParameters);
  }
}

/*
 * Registers the Jupyter extension's types with the host through the two provider interfaces:
 * StartupResult is the only result class and StartupParams the only tool parameter class.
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

public class Extensions implements ToolTypeProvider, ResultTypeProvider
   {

   public Collection<Class<? extends Result>> registerResultClasses()
      {
      Collection<Class<? extends Result>> resultOptions;
      resultOptions = new HashSet<>();
      // results
      resultOptions.add(StartupResult.class);
      // Duplicates are dropped by the set, and a fresh list copy is returned each call.
      return new ArrayList<>(resultOptions);
      }

   public Collection<Class<? extends ToolParameters>> registerToolParameterClasses()
      {
      Collection<Class<? extends ToolParameters>> toolParameters;
      toolParameters = new HashSet<>();
      // params
      toolParameters.add(StartupParams.class);
      return new ArrayList<>(toolParameters);
      }
   }

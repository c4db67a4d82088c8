/*
 * Turns tool parameters into a tool: StartupParams under QUERY execution yields a StartupTool,
 * StartupParams under any other execution type throws, and any other parameter type yields an
 * empty Optional.
 */
package com.esri.insights.jupyter;

import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.jupyter.tools.StartupTool;
import com.esri.insights.jupyter.tools.params.StartupParams;

import java.util.Optional;

public class JupyterToolFactory implements ToolFactory
   {
   public Optional<Tool> createTool(ToolParameters toolParameters,
                                    ResultProvider resultProvider,
                                    ExecutionType executionType)
      {
      Tool tool = null;
      if (toolParameters instanceof StartupParams)
         {
         // Checked before the tool is built, so a non-QUERY request fails with
         // IllegalStateException and creates no tool.
         validateType(toolParameters, executionType);
         tool = new StartupTool((StartupParams) toolParameters);
         }
      // Stays empty for any parameter type other than StartupParams.
      return Optional.ofNullable(tool);
      }

   private static void validateType(ToolParameters toolParameters, ExecutionType executionType)
      {
      if (executionType != ExecutionType.QUERY)
         {
         throw new IllegalStateException("Unsupported execution type for " + toolParameters.getClass());
         }
      }

   }

/*
 * Turns tool parameters into a tool. Startup parameters produce a StartupTool, but only under the
 * QUERY execution type. Any other parameter type yields an empty Optional instead of an error.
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

public class JupyterToolFactory implements ToolFactory {
  @Override
  public Optional<Tool> createTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {
    // Stays null for non-startup parameters, which Optional.ofNullable turns into
    // Optional.empty().
    Tool tool = null;
    if (toolParameters instanceof StartupParams) {
      // Runs before the cast and construction, so a startup request with a non-QUERY type throws
      // IllegalStateException naming the parameter class rather than returning empty.
      validateType(toolParameters, executionType);
      tool = new StartupTool((StartupParams) toolParameters);
    }
    return Optional.ofNullable(tool);
  }

  /**
   * Only the QUERY execution type is supported.
   */
  private static void validateType(ToolParameters toolParameters, ExecutionType executionType) {
    if (executionType != ExecutionType.QUERY)
      throw new IllegalStateException("Unsupported execution type for " + toolParameters.getClass());
  }
}

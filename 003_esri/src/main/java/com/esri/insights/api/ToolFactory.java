/*
 * Builds a tool from parameters, results and execution type; an empty Optional means none was
 * built.
 */
package com.esri.insights.api;

import java.util.Optional;

public interface ToolFactory {
    Optional<Tool> createTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType);
}

package com.esri.insights.api;

import java.util.Collection;

/**
 * Interface tools extensions need to implement to provide list of custom tool parameters.
 */
public interface ToolTypeProvider {

    /**
     * Returns the custom tool parameter classes supported by this extension.
     */
    Collection<Class<? extends ToolParameters>> registerToolParameterClasses();

}

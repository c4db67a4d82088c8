/*
 * Base for tools run against an ArcGIS Server feature service context; it only passes parameters
 * and context up to Tool.
 */
package com.esri.insights.tools;

import com.esri.insights.Context;
import com.esri.insights.FeatureServiceServiceAGS;

public abstract class AGSTool<T extends ToolParameters> extends Tool<T> {

    public AGSTool(T parameters, Context<FeatureServiceServiceAGS> context) {
        super(parameters, context);
    }
}

/*
 * Abstract base that only forwards tool parameters and a feature-service context to Tool.
 */
package com.esri.insights.tools;

import com.esri.insights.Context;
import com.esri.insights.FeatureServiceService;

public abstract class ADSTool<T extends ToolParameters> extends Tool<T> {

    public ADSTool(T parameters, Context<FeatureServiceService> context) {
        super(parameters, context);
    }

}

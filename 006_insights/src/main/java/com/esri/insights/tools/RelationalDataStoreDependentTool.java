/*
 * Base for tools that need the relational data store: takes the store service from the context at
 * construction and exposes it to subclasses such as GPServiceTool.
 */
package com.esri.insights.tools;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.RelationalDataStoreService;

public abstract class RelationalDataStoreDependentTool<T extends ToolParameters> extends AGSTool<T> {
    protected final RelationalDataStoreService relationalDataStoreService;

    public RelationalDataStoreDependentTool(T parameters, ArcGISServerRelationalDataStoreContext context) {
        super(parameters, context);
        this.relationalDataStoreService = context.relationalDataStoreService;
    }
}

/*
 * Base for spatial tools that, at construction, picks the OGC function set matching the given
 * spatial type and keeps it for subclasses to use.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.Tool;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.OGCFunctionsPostGIS;
import com.esri.insights.connectors.postgresql.base.OGCFunctionsSDE;

public abstract class SpatialTool implements Tool {
    protected final OGCFunctions ogcFunctions;

    protected final SpatialType spatialType;

    protected SpatialTool(SpatialType spatialType) {
        this.spatialType = spatialType;
        // SDE is matched exactly; any type that isPostGIS accepts gets the PostGIS set.
        if (spatialType == SpatialType.SDE) {
            ogcFunctions = OGCFunctionsSDE.INSTANCE;
        } else if (SpatialType.isPostGIS(spatialType)) {
            ogcFunctions = OGCFunctionsPostGIS.INSTANCE;
        } else {
            // Any other type fails construction, so no tool exists without a function set.
            throw new IllegalArgumentException("spatialType");
        }
    }
}

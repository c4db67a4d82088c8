/*
 * Extends the PostgreSQL connector under the fixed id desktop-connector with the SDE spatial type,
 * and adds desktop tools to it. Tool creation asks the parent first, then handles
 * AddDesktopFeatureLayer parameters, then falls back to a new Jupyter tool factory. File import
 * and file analysis are replaced by desktop variants, each built only after a read-write check.
 */
package com.esri.insights.desktop.connector;

import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AnalyzeFileParameters;
import com.esri.insights.api.analysis.ImportFileParameters;
import com.esri.insights.connectors.postgresql.PostgreSQLConnector;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.STGeometryRelease;
import com.esri.insights.connectors.postgresql.base.tools.upload.AnalyzeFileTool;
import com.esri.insights.connectors.postgresql.base.tools.upload.ImportFileTool;
import com.esri.insights.desktop.connector.params.AddDesktopFeatureLayer;
import com.esri.insights.desktop.connector.tools.AddDesktopFeatureLayerTool;
import com.esri.insights.desktop.connector.tools.AnalyzeFileToolDesktop;
import com.esri.insights.desktop.connector.tools.ImportFileToolDesktop;
import com.esri.insights.jupyter.JupyterToolFactory;

import java.util.Optional;

import javax.sql.DataSource;

public class DesktopConnector extends PostgreSQLConnector {

    public static final String ID = "desktop-connector";

    public static final SpatialType SPATIAL_TYPE = SpatialType.SDE;

    public DesktopConnector(DataSource dataSource, DesktopServiceBundle services, STGeometryRelease stGeometryRelease) {
        super(ID, dataSource, SPATIAL_TYPE, false, services, stGeometryRelease);
    }

    /**
     * The order matters: any parameters the parent already turns into a tool never reach the
     * desktop or Jupyter branches.
     */
    @Override
    public Optional<Tool> createTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {
        Optional<Tool> tool = super.createTool(toolParameters, resultProvider, executionType);
        if (tool.isPresent()) {
            return tool;
        }
        if (toolParameters instanceof AddDesktopFeatureLayer) {
            AddDesktopFeatureLayer.Params params = ((AddDesktopFeatureLayer) toolParameters).getParams();
            // A new dataset factory, and with it a new desktop owner check, is built for each tool
            // from the request service and data source inherited from the parent.
            return Optional.of(new AddDesktopFeatureLayerTool(params.getUrl(),
                    params.isLowerCaseFieldNames(),
                    new DesktopDatasetFactory(requestService, postgresDatasource,
                            new AdminFeatureServiceInfoProviderDesktop(requestService))));
        } else {
            // All other parameters go to the Jupyter factory, and its Optional, which may be
            // empty, is returned as it is.
            return createJupyterTool(toolParameters, resultProvider, executionType);
        }
    }

    /**
     * Static, and it makes a new factory on every call, so no factory state is kept between calls.
     */
    private static Optional<Tool> createJupyterTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {
        JupyterToolFactory toolsFactory = new JupyterToolFactory();
        return toolsFactory.createTool(toolParameters, resultProvider, executionType);
    }

    /**
     * Always false, which tells the parent that this connector can't create unlogged tables.
     */
    @Override
    protected boolean canCreateUnloggedTables() {
        return false;
    }

    @Override
    protected ImportFileTool createImportFileTool(ImportFileParameters toolParameters) {
        // Returns null instead of a tool when the parent's verifyReadWrite check fails for these
        // parameters.
        if (!verifyReadWrite(toolParameters)) {
            return null;
        }

        // The import tool gets the connector's data source, id and spatial type, a spatial
        // reference service for that type and the parent's insert service.
        return new ImportFileToolDesktop(toolParameters, postgresDatasource, getId(),
                createSpatialReferenceService(spatialType), spatialType, getInsertService());
    }

    @Override
    protected AnalyzeFileTool createAnalyzeFileTool(AnalyzeFileParameters toolParameters) {
        // Same rule as for import: a failed read-write check yields null.
        if (!verifyReadWrite(toolParameters)) {
            return null;
        }

        return new AnalyzeFileToolDesktop(toolParameters, getId());
    }
}

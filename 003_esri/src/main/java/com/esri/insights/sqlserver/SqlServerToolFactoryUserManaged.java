/*
 * Extends SqlServerToolFactory with handling for AddDataParameters. Such a request must run under
 * the WORKSPACE execution type, and it gets an AddSqlServer tool built from the user-managed
 * connector's catalog service and the connector's extent service. Any other parameters fall
 * through to the parent factory's createTool.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AddDataParameters;
import com.esri.insights.sqlserver.tools.AddSqlServer;
import com.esri.insights.sqlserver.tools.SqlServerToolFactory;

import java.util.Optional;

public class SqlServerToolFactoryUserManaged extends SqlServerToolFactory {

    public SqlServerToolFactoryUserManaged(SqlServerConnectorUserManaged connector) {
        super(connector);
    }

    @Override
    public Optional<Tool> createTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {

        if (toolParameters instanceof AddDataParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            Tool tool = new AddSqlServer((AddDataParameters) toolParameters, ((SqlServerConnectorUserManaged)connector).getCatalogService(), connector.getExtentService());
            return Optional.of(tool);
        }

        return super.createTool(toolParameters, resultProvider, executionType);
    }
}

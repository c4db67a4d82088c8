/*
 * Lists the classes the desktop connector contributes through three provider interfaces:
 * PostgresDataset as a result type, AddDesktopFeatureLayer as tool parameters, and the table, SQL
 * and join Postgres sources.
 */
package com.esri.insights.desktop.connector;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolTypeProvider;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceTypeProvider;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.desktop.connector.params.AddDesktopFeatureLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class DesktopExtensions implements ToolTypeProvider, ResultTypeProvider, SourceTypeProvider {
    @Override
    public Collection<Class<? extends Result>> registerResultClasses() {
        // A new collection is built on each call, so a caller that changes it doesn't affect later
        // calls.
        List<Class<? extends Result>> resultClasses = new ArrayList<>();
        resultClasses.add(PostgresDataset.class);
        return resultClasses;
    }

    @Override
    public Collection<Class<? extends ToolParameters>> registerToolParameterClasses() {
        // Tool parameter classes go into a HashSet, so duplicates collapse and no order is kept,
        // unlike the two lists.
        Collection<Class<? extends ToolParameters>> toolParameters = new HashSet<>();
        toolParameters.add(AddDesktopFeatureLayer.class);
        return toolParameters;
    }

    @Override
    public Collection<Class<? extends Source>> registerSourceClasses() {
        List<Class<? extends Source>> sourceClasses = new ArrayList<>();
        // Sources are listed in a fixed order: table, then SQL, then join.
        sourceClasses.add(PostgresSourceTable.class);
        sourceClasses.add(PostgresSourceSql.class);
        sourceClasses.add(PostgresSourceJoin.class);
        return sourceClasses;
    }
}

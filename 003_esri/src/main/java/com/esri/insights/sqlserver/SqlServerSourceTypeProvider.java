/*
 * Registers three source classes for SQL Server data: a table source, a SQL source and a join
 * source. Each call builds a new mutable list, so a caller that changes the list does not affect
 * later calls.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceTypeProvider;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceJoin;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlServerSourceTypeProvider implements SourceTypeProvider {
    @Override
    public Collection<Class<? extends Source>> registerSourceClasses() {
        List<Class<? extends Source>> sourceClasses = new ArrayList<>();
        sourceClasses.add(SqlServerSourceTable.class);
        sourceClasses.add(SqlServerSourceSql.class);
        sourceClasses.add(SqlServerSourceJoin.class);
        return sourceClasses;
    }
}

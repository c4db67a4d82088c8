/*
 * Builds a SQL Server table dataset and a ReadOnlyConnector in memory, runs the aggregate tool
 * from JSON through ToolResults, and compares the generated SQL text. The pool is an unconfigured
 * tomcat DataSource, so nothing is run against a database.
 */
package com.esri.insights.sqlserver;

import static org.junit.Assert.assertEquals;

import com.esri.insights.ToolResults;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;

import java.util.List;

import org.junit.Test;

/**
 * The SQL of the SQL Server aggregate tool, made by the connector's tool factory for a table
 * dataset.
 */
public class SqlServerAggregateSqlTest {

    @Test
    public void aggregateSumsByGroupInSqlServerSql() {
        // The internal names match the public names, so the SQL uses the same lowercase
        // identifiers.
        List<SqlServerField> fields = List.of(new SqlServerField.Builder("id", FieldType.INT).withInternalName("id").build(),
                new SqlServerField.Builder("grp", FieldType.STRING).withInternalName("grp").build(),
                new SqlServerField.Builder("val", FieldType.DOUBLE).withInternalName("val").build());
        SqlServerDataset input = new SqlServerDataset.Builder().withConnectorId("mssql").withName("points").withState(State.LIVE)
                .withEntityTypes(List.of(new EntityType<>(List.of("id"), fields)))
                .withSource(new SqlServerSourceTable(new CatalogTable("dbo", "points"), List.of("id", "grp", "val"))).build();
        // The connector only supplies the dialect that turns the tool into SQL; its pool is left
        // unconfigured.
        ReadOnlyConnector connector = new ReadOnlyConnector("mssql", new org.apache.tomcat.jdbc.pool.DataSource(), null);

        // "p" names the input dataset and becomes the alias of the source subquery, while "g"
        // names the result.
        SqlServerDataset result = (SqlServerDataset) ToolResults.run(connector, "{\"name\":\"aggregate\",\"outDataset\":\"g\","
                + "\"params\":{\"dataset\":\"p\",\"groupBy\":[\"grp\"],\"statistics\":[{\"type\":\"sum\",\"field\":\"val\",\"outField\":\"s\"}]}}", input);

        // Identifiers are quoted with square brackets. The GROUP BY uses the raw [grp] column with
        // no trimming or case folding, unlike the fuzzy grouping in the Oracle aggregate test.
        assertEquals("SELECT * FROM (SELECT t1.[grp],t1.[s] FROM (SELECT [grp],SUM([p].[val]) AS [s]"
                + " FROM (SELECT * FROM [dbo].[points]) p GROUP BY [grp]) t1 ) p", result.getQuerySpec().getTableSource());
    }
}

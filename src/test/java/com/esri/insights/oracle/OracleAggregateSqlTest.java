/*
 * Builds an Oracle table dataset and connector in memory, runs the aggregate tool from JSON
 * through ToolResults, and compares the generated SQL text. The connector's pool is an
 * unconfigured tomcat DataSource, and the assertion reads only the query specification's table
 * source.
 */
package com.esri.insights.oracle;

import static org.junit.Assert.assertEquals;

import com.esri.insights.ToolResults;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;

import java.util.List;

import org.junit.Test;

/**
 * The SQL of the Oracle aggregate tool, made by the connector's tool factory for a table dataset.
 */
public class OracleAggregateSqlTest {

    @Test
    public void aggregateSumsByGroupInOracleSql() {
        // Each public field name maps to an uppercase internal name, and only the internal names
        // appear in the SQL.
        List<OracleField> fields = List.of(new OracleField.Builder("id", FieldType.INT).withInternalName("ID").build(),
                new OracleField.Builder("grp", FieldType.STRING).withInternalName("GRP").build(),
                new OracleField.Builder("val", FieldType.DOUBLE).withInternalName("VAL").build());
        OracleDataset input = new OracleDataset.Builder().withConnectorId("oracle").withName("points").withState(State.LIVE)
                .withEntityTypes(List.of(new EntityType<>(List.of("id"), fields)))
                .withSource(new OracleSourceTable(new CatalogTable("S", "POINTS"), List.of("ID", "GRP", "VAL"))).build();
        // fuzzyMatch on, as the connector factory builds it from settings without fuzzyMatch
        OracleConnector connector = new OracleConnector("oracle", new org.apache.tomcat.jdbc.pool.DataSource(),
                new ConnectionDetails(false, new Version(19, 0), null, false), null, SpatialType.SDO_GEOMETRY, true);

        // "p" in the tool params names the input dataset, which also becomes the alias of the
        // source subquery in the SQL.
        OracleDataset result = (OracleDataset) ToolResults.run(connector, "{\"name\":\"aggregate\",\"outDataset\":\"g\","
                + "\"params\":{\"dataset\":\"p\",\"groupBy\":[\"grp\"],\"statistics\":[{\"type\":\"sum\",\"field\":\"val\",\"outField\":\"s\"}]}}", input);

        // With fuzzy matching, rows are grouped by LOWER(TRIM(GRP)), so ' A' and 'a' fall into one
        // group. That group shows MIN(TRIM(GRP)), which is 'A' under binary ordering. If any value
        // in a group trims to '', the MAX over the CASE becomes 1 and the group's GRP is null.
        assertEquals("SELECT * FROM (SELECT t1.\"GRP\",t1.\"S\" FROM (SELECT CASE WHEN MAX(CASE WHEN TRIM(\"GRP\") = '' THEN 1 ELSE 0 END)=0"
                + " THEN MIN(TRIM(\"GRP\")) END AS \"GRP\",SUM(\"p\".\"VAL\") AS \"S\" FROM (SELECT * FROM \"S\".\"POINTS\") \"p\""
                + " GROUP BY COALESCE(LOWER(TRIM(\"GRP\")), NULL)) t1 ) p", result.getQuerySpec().getTableSource());
    }
}

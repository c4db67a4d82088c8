/*
 * Builds a SAP HANA table dataset and connector in memory for each call of filterSql, runs a
 * filter tool from JSON through ToolResults, and returns the generated SQL text. The filter is an
 * AND of a date expression and a polygon intersect on a point column. The only difference between
 * the two calls is the flag passed to the connection details, which decides how the WGS84 column
 * reaches the round-earth SRID.
 */
package com.esri.insights.saphana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.insights.ToolResults;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;

import java.util.List;

import org.junit.Test;

/**
 * The SQL of the SAP HANA filter tool, made by the connector's tool factory for a table dataset:
 * a date expression through HanaVisitor and HanaDateVisitor, and a polygon filter on a WGS84
 * column, which HANA tests in its round-earth SRID.
 */
public class HanaFilterSqlTest {

    @Test
    public void filterWritesDateExpressionAndSpatialConditionInHanaSql() {
        // DATEDIF with 'd' becomes SECONDS_BETWEEN divided by 86400.0, the number of seconds in a
        // day. The text column is trimmed and its separators are turned into '-', which is why the
        // 'yyyy/MM/dd' pattern becomes 'YYYY-MM-DD'. DATE(2020, 1, 2) is built by joining its
        // parts with '-'. With the flag set to true, the column is only relabelled with ST_SRID.
        assertEquals("SELECT f.* FROM (SELECT * FROM \"S\".\"POINTS\") f WHERE ((SECONDS_BETWEEN("
                + "TO_TIMESTAMP(NULLIF(REPLACE_REGEXPR('[^a-zA-Z0-9]+' IN REPLACE_REGEXPR('(?<=[0-9])T(?=[0-9])' IN TRIM(\"T\") "
                + "WITH '-' OCCURRENCE ALL) WITH '-' OCCURRENCE ALL), ''), 'YYYY-MM-DD'), "
                + "TO_TIMESTAMP(TO_NVARCHAR(2020) || '-' || TO_NVARCHAR(1) || '-' || TO_NVARCHAR(2), 'YYYY-MM-DD')) / 86400.0) > 1"
                + " AND f.\"SHAPE\".ST_SRID(1000004326).ST_Intersects(ST_GeomFromWKT('POLYGON ((0 0, 2 2, 2 0, 0 0))', 1000004326))= 1) ",
                filterSql(true));
        // where the database's planar WGS84 is sound, the column is transformed rather than relabelled
        assertTrue(filterSql(false).contains(" AND f.\"SHAPE\".ST_Transform(1000004326).ST_Intersects("));
    }

    private static String filterSql(boolean faultyWGS84Planar) {
        // The spatial reference is round-earth WGS84, and the shape field's extent uses it.
        HanaSpatialReference wgs84 = new HanaSpatialReference(4326, 4326, null, 4326, HanaSpatialReference.SrsType.ROUND_EARTH, true);
        // Only the internal names ID, T and SHAPE appear in the SQL. The shape field is a point
        // column with a 0, 0 to 10, 10 extent.
        List<HanaField> fields = List.of(new HanaField.Builder("id", FieldType.INT).withInternalName("ID").build(),
                new HanaField.Builder("t", FieldType.STRING).withInternalName("T").build(),
                new HanaField.Builder("shape", FieldType.GEOMETRY).withInternalName("SHAPE").withGeometryType(GeometryType.POINT)
                        .withExtent(new HanaExtent(0, 0, 10, 10, wgs84)).build());
        HanaDataset input = new HanaDataset.Builder().withConnectorId("hana").withName("points").withState(State.LIVE)
                .withEntityTypes(List.of(new EntityType<>(List.of("id"), fields)))
                .withSource(new HanaSourceTable(new CatalogTable("S", "POINTS"), List.of("ID", "T", "SHAPE"))).build();
        // The last argument of HanaConnectionDetails is the faultyWGS84Planar flag, the one input
        // that changes between the two calls.
        HanaConnector connector = new HanaConnector("hana", new org.apache.tomcat.jdbc.pool.DataSource(),
                new HanaConnectionDetails(false, new HanaVersion(2, 0, 40), null, faultyWGS84Planar), null);
        // The ring [0,0],[2,0],[2,2],[0,0] appears in the expected WKT as (0 0, 2 2, 2 0, 0 0),
        // with its vertex order reversed.
        String filter = "{\"name\":\"filter\",\"outDataset\":\"f\",\"params\":{\"dataset\":\"p\",\"filter\":"
                + "{\"type\":\"compound\",\"op\":\"AND\",\"filters\":["
                + "{\"type\":\"expression\",\"value\":\"DATEDIF(DATEVALUE(t, 'yyyy/MM/dd'), DATE(2020, 1, 2), 'd') > 1\"},"
                + "{\"type\":\"spatial\",\"field\":\"shape\",\"op\":\"intersects\",\"geometry\":"
                + "{\"rings\":[[[0,0],[2,0],[2,2],[0,0]]],\"spatialReference\":{\"wkid\":4326}}}]}}}";
        // Only the table source of the resulting dataset's query is returned, and that is the text
        // the test compares.
        return ((HanaDataset) ToolResults.run(connector, filter, input)).getQuery().getTableSource();
    }
}

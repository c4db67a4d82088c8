package com.esri.ads2.dialect.impl.postgresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.rest.FeatureLayerResource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ADS feature layer over a PostGIS table, as the feature service joins it: the datastore type
 * registered in DialectRegistry names PostgreSQLDialect, the layer is read from the service JSON
 * through the catalog, and query, statistics and histogram run on the dialect the registry makes.
 */
public class PostgreSQLDialectTest {

    private static final String PORT = System.getenv().getOrDefault("INSIGHTS_PG_PORT", "5432");
    private static final String PASSWORD = System.getenv().getOrDefault("INSIGHTS_PG_PASSWORD", "insights");
    private static final String TABLE = "t_ads_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static final String URL = "jdbc:postgresql://localhost:" + PORT + "/insights";

    private static Connection connection;
    private static FeatureLayerInfo layer;

    @BeforeClass
    public static void createLayer() throws Exception {
        connection = DriverManager.getConnection(URL, "insights", PASSWORD);
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE insights." + TABLE + " (id integer PRIMARY KEY, grp text, val double precision, geom geometry(Point, 4326))");
            st.execute("INSERT INTO insights." + TABLE + " VALUES "
                    + "(1, 'a', 1, ST_SetSRID(ST_MakePoint(1, 10), 4326)), (2, 'a', 3, ST_SetSRID(ST_MakePoint(2, 20), 4326)),"
                    + "(3, 'b', 5, ST_SetSRID(ST_MakePoint(3, 30), 4326)), (4, 'b', 7, ST_SetSRID(ST_MakePoint(4, 40), 4326)),"
                    + "(5, 'c', 10, ST_SetSRID(ST_MakePoint(5, 50), 4326))");
        }
        DialectRegistry.ensureDialectsRegistered(new JSONObject("{\"id\":\"test.postgresql\",\"name\":\"PostgreSQL\","
                + "\"dialectClassName\":\"com.esri.ads2.dialect.impl.postgresql.PostgreSQLDialect\","
                + "\"adminProperties\":{\"driverClassName\":\"org.postgresql.Driver\"}}"));
        RelationalCatalogInfo catalog = new RelationalCatalogInfo(new JSONObject().put("jsonProperties", new JSONObject()
                .put("connectionProperties", new JSONObject().put("relationalDatastoreType", "test.postgresql")
                        .put("userDefinedProperties", new JSONArray().put(property("url", URL))
                                .put(property("user", "insights")).put(property("password", PASSWORD))))));
        String e = "insights." + TABLE;
        layer = FeatureLayerResource.createFeatureLayerInfo(catalog, new JSONObject("{\"jsonProperties\":{\"layers\":{\"0\":{"
                + "\"name\":\"points\",\"maxRecordCount\":1000,\"entity\":{\"name\":\"e0\",\"catalogId\":\"" + e + "\"},\"fields\":["
                + "{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"entityName\":\"e0\",\"catalogId\":\"" + e + ".id\"},"
                + "{\"name\":\"GRP\",\"type\":\"esriFieldTypeString\",\"entityName\":\"e0\",\"catalogId\":\"" + e + ".grp\"},"
                + "{\"name\":\"VAL\",\"type\":\"esriFieldTypeDouble\",\"entityName\":\"e0\",\"catalogId\":\"" + e + ".val\"}],"
                + "\"geometryField\":{\"name\":\"SHAPE\",\"entityName\":\"e0\",\"catalogId\":\"" + e + ".geom\"}}}}}"));
    }

    private static JSONObject property(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    @AfterClass
    public static void dropTable() throws Exception {
        try (Statement st = connection.createStatement()) {
            st.execute("DROP TABLE IF EXISTS insights." + TABLE);
        }
        connection.close();
    }

    @Test
    public void queryWithWhereReturnsTheMatchingRowsAndTheirPoints() throws Exception {
        JSONObject result = new FeatureLayerResource(layer).query(Map.of("where", "VAL > 4 AND GRP <> 'c'",
                "outFields", "OBJECTID,GRP", "returnGeometry", "true", "orderByFields", "OBJECTID"));

        JSONArray features = result.getJSONArray("features");
        assertEquals(features.toString(), 2, features.length());
        for (int i = 0; i < 2; i++) {
            JSONObject feature = features.getJSONObject(i);
            assertEquals(3 + i, feature.getJSONObject("attributes").getInt("OBJECTID"));
            assertEquals("b", feature.getJSONObject("attributes").getString("GRP"));
            assertEquals(3 + i, feature.getJSONObject("geometry").getDouble("x"), 1e-9);
            assertEquals(30 + 10 * i, feature.getJSONObject("geometry").getDouble("y"), 1e-9);
        }
    }

    @Test
    public void outStatisticsSumAndCountByGroup() throws Exception {
        JSONObject result = new FeatureLayerResource(layer).query(Map.of("groupByFieldsForStatistics", "GRP",
                "outStatistics", "[{\"statisticType\":\"sum\",\"onStatisticField\":\"VAL\",\"outStatisticFieldName\":\"S\"},"
                        + "{\"statisticType\":\"count\",\"onStatisticField\":\"VAL\",\"outStatisticFieldName\":\"N\"}]",
                "orderByFields", "GRP"));

        List<String> rows = new ArrayList<>();
        JSONArray features = result.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject attributes = features.getJSONObject(i).getJSONObject("attributes");
            rows.add(attributes.getString("GRP") + " " + attributes.getDouble("S") + " " + attributes.getInt("N"));
        }
        assertEquals(List.of("a 4.0 2", "b 12.0 2", "c 10.0 1"), rows);
    }

    @Test
    public void histogramCountsTheValuesOfEachBin() throws Exception {
        IField val = layer.getFields().stream().filter(f -> f.getName().equals("VAL")).findFirst().orElseThrow();
        List<String> rows = new ArrayList<>();
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(layer);
             ResultSet rs = ((IAdvancedCapabilities) dialect).histogram(layer, new IHistogramParameters() {
                 @Override
                 public IField getField() {
                     return val;
                 }

                 @Override
                 public int getBins() {
                     return 3;
                 }
             })) {
            while (rs.next()) {
                rows.add(rs.getInt("bucket") + " " + rs.getInt("frequency") + " " + rs.getDouble("low") + " " + rs.getDouble("high"));
            }
        }
        // 1..10 in three bins of 3: [1, 4) holds 1 and 3, [4, 7) holds 5, [7, 10] holds 7 and 10
        assertEquals(List.of("1 2 1.0 4.0", "2 1 4.0 7.0", "3 2 7.0 10.0"), rows);
    }

    @Test
    public void histogramOfARangeLeavesOutTheValuesOutsideIt() throws Exception {
        IField val = layer.getFields().stream().filter(f -> f.getName().equals("VAL")).findFirst().orElseThrow();
        List<String> rows = new ArrayList<>();
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(layer);
             ResultSet rs = ((IAdvancedCapabilities) dialect).histogram(layer, new IHistogramParameters() {
                 @Override
                 public IField getField() {
                     return val;
                 }

                 @Override
                 public int getBins() {
                     return 2;
                 }

                 @Override
                 public double getMin() {
                     return 1;
                 }

                 @Override
                 public double getMax() {
                     return 5;
                 }
             })) {
            while (rs.next()) {
                rows.add(rs.getInt("bucket") + " " + rs.getInt("frequency") + " " + rs.getDouble("low") + " " + rs.getDouble("high"));
            }
        }
        // 7 and 10 lie above the range
        assertEquals(List.of("1 1 1.0 3.0", "2 2 3.0 5.0"), rows);
    }

    @Test
    public void catalogListsTheColumnsOfTheNamedTableAlone() throws Exception {
        // a table whose name the layer's table name matches as a pattern ("_" matches any character)
        String lookalike = TABLE.replace('_', 'x');
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE insights." + lookalike + " (other integer)");
        }
        List<String> columns = new ArrayList<>();
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(layer)) {
            ((AbstractSQLDialect) dialect).fieldInfos("insights." + TABLE).forEachRemaining(f -> columns.add(f.getCatalogId()));
        } finally {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP TABLE insights." + lookalike);
            }
        }
        assertEquals(List.of("id", "grp", "val", "geom").stream().map(c -> "insights." + TABLE + "." + c).collect(Collectors.toList()), columns);
    }

    @Test
    public void invalidWhereIsRejectedBeforeAnyQuery() throws Exception {
        // an incomplete condition, an unknown field, and text left after a whole condition
        for (String where : new String[] {"VAL >", "NOSUCH > 1", "VAL > 4 GRP"}) {
            try {
                new FeatureLayerResource(layer).query(Map.of("where", where, "outFields", "*"));
                fail(where);
            } catch (ADSInternalException expected) {
                assertTrue(where, expected.getErrorDetails()[0].startsWith("Invalid Syntax: "));
            }
        }
    }
}

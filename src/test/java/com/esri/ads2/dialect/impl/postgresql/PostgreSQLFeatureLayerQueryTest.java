package com.esri.ads2.dialect.impl.postgresql;

import static org.junit.Assert.assertEquals;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.FeatureLayerInfoFactory;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Builds the SQL of a feature layer query over a PostgreSQL table, as the PostgreSQL dialect
 * sends it, from a layer definition read from its feature service JSON.
 */
public class PostgreSQLFeatureLayerQueryTest {

    private static final String SERVICE = "{\"jsonProperties\":{\"layers\":{\"0\":{"
            + "\"name\":\"cities\",\"maxRecordCount\":1000,"
            + "\"entity\":{\"name\":\"e0\",\"catalogId\":\"public.cities\"},"
            + "\"fields\":["
            + "{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"entityName\":\"e0\",\"catalogId\":\"public.cities.gid\"},"
            + "{\"name\":\"POP\",\"type\":\"esriFieldTypeInteger\",\"entityName\":\"e0\",\"catalogId\":\"public.cities.pop\"}],"
            + "\"geometryField\":{\"name\":\"SHAPE\",\"entityName\":\"e0\",\"catalogId\":\"public.cities.geom\"}}}}}";

    @Test
    public void queryWithWhereBindsTheValueAndReadsTheTableThroughTheView() throws Exception {
        FeatureLayerInfo layer = FeatureLayerInfoFactory.create(new JSONObject(SERVICE), new Catalog(), null);
        PostgreSQLFunctions functions = new PostgreSQLFunctions();

        FeatureServiceSelectQuery query = new FeatureServiceSelectQuery(new FeatureLayerQueryConfig(functions, layer,
                new FeatureLayerParameterBuilder(layer).setWhere("POP > 100").setOutFields("POP").setReturnGeometry("true").build()));
        SQLPart sql = query.assemble(new PostgreSQLQueryAssembler());

        assertEquals("SELECT \"FeatureLayer\".\"POP\" AS \"POP\", ST_AsBinary(\"FeatureLayer\".\"SHAPE\"::geometry) AS \"shape\""
                + " FROM (SELECT \"e0\".\"pop\" AS \"POP\", \"e0\".\"geom\" AS \"SHAPE\""
                + " FROM (SELECT " + columns(sql) + " FROM \"public\".\"cities\") \"e0\""
                + " WHERE \"e0\".\"pop\" > ?) \"FeatureLayer\" LIMIT 1000", sql.SQL());
        assertEquals(Arrays.asList(100), sql.parameters().stream().map(p -> p.value).collect(Collectors.toList()));
    }

    /**
     * The entity subquery lists its columns in no fixed order.
     */
    private static String columns(SQLPart sql) {
        String text = sql.SQL();
        int start = text.indexOf("FROM (SELECT ", text.indexOf("FROM (SELECT ") + 1) + "FROM (SELECT ".length();
        String columns = text.substring(start, text.indexOf(" FROM \"public\""));
        assertEquals(Arrays.asList("\"geom\"", "\"pop\""), Arrays.stream(columns.split(", ")).sorted().collect(Collectors.toList()));
        return columns;
    }

    /**
     * The catalog of the table public.cities.
     */
    private static final class Catalog implements IRelationalCatalogSupport {

        @Override
        public Iterator<ICatalogFieldInfo> fieldInfos(String entityId) {
            CatalogFieldInfo geom = column("geom", esriFieldType.esriFieldTypeGeometry, "geometry");
            geom.set("geometryType", "esriGeometryPoint");
            geom.set("srid", "4326");
            geom.set("spatialReference", SpatialReference.create(4326));
            List<ICatalogFieldInfo> columns = Arrays.asList(column("gid", esriFieldType.esriFieldTypeInteger, "int4"),
                    column("pop", esriFieldType.esriFieldTypeInteger, "int4"), geom);
            return columns.iterator();
        }

        private static CatalogFieldInfo column(String name, esriFieldType type, String dataType) {
            CatalogFieldInfo info = new CatalogFieldInfo("public.cities." + name, type, name, true);
            info.set("sqlSchema", "public");
            info.set("sqlTable", "cities");
            info.set("sqlColumn", name);
            info.set("dataType", dataType);
            return info;
        }

        @Override
        public Iterator<IEntityInfo> entityInfos() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<IEntityRelationshipInfo> relatedEntityInfos(String entityId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IEntityDetailedInfo entityDetailedInfo(String entityId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean verifyIsOIDField(IField field) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IEntityInfo entityInfo(String entityId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<Envelope> getEnvelope(IRelationalCatalogSupport dialect, String entityId) {
            return Optional.empty();
        }

        @Override
        public void close() {
        }
    }
}

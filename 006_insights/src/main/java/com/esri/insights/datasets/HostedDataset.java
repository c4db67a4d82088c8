package com.esri.insights.datasets;

import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.workspace.AGSConnection;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * A type representing a hosted dataset type
 * @param <T> represents a field type
 */
public interface HostedDataset<T extends Dataset.Field> extends Dataset<T>, FeatureServiceHandler {

    /**
     * Default API
     * @return A RelationalDataStoreService object
     */
    @JsonIgnore
    RelationalDataStoreService getRelationalDataStoreService();

    /**
     * Default API
     * @return SQL table
     */
    @JsonView(View.Internal.class)
    String getTable();

    /**
     * Default API
     * @param table SQL table
     */
    void setTable(String table);

    /**
     * Method adds field. Based on passed parameters it also performs sanitation on field name and
     * generate and attaches proper type handler based on field type
     * @param field dataset field
     * @param clear clear any previous field statistics
     */
    void addField(T field, boolean clear);

    /**
     * Method creates feature layer and attaches it to the dataset
     * @param featureServiceService FeatureService service object
     * @param maxRecordCount MaxRecordCount number
     * @param layerDefinition Update layer definition properties
     * @param pbfQueryOptimization set froce PBF Query Optimization
     */
    void createAndSetFeatureLayer(FeatureServiceService featureServiceService, Integer maxRecordCount, JsonNode layerDefinition, String pbfQueryOptimization);

    /**
     * Default API
     * @param featureServiceService FeatureService service object
     */
    default void createAndSetFeatureLayer(final FeatureServiceService featureServiceService) {
        // Delegates with no max record count, no layer definition update and no PBF option.
        this.createAndSetFeatureLayer(featureServiceService, null, null, null);
    }

    /**
     * Returns key field
     * @param fields fields
     * @return a key field
     */
    Field getKeyField(List<Field> fields);

    /**
     * Feature representation
     */
    class Feature {

        /**
         * field value
         */

        @JsonRawValue
        public String geometry;

        /**
         * hash map of key-values
         */
        public Map<String, Object> attributes;
    }

    /**
     * Simple hosted dataset type interface
     */
    interface Simple extends HostedDataset<Field.Simple>, SimpleDataset {

        /**
         * Default API
         * @param name new field name
         * @param alias new field alias
         * @param type new field type
         * @param role new field role
         * @param nullable - is a field nullable
         * @param description - field description
         * @return a new SimpleField
         */
        Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role, boolean nullable, String description);

        /**
         * Default API
         * @param name new field name
         * @param alias new field alias
         * @param type new field type
         * @param role new field role
         * @param nullable - is a field nullable
         * @param description - field description
         * @param domain name of domain
         * @return a new SimpleField
         */
        Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role, boolean nullable, String description, String domain);

        /**
         * Default API
         * @param name new field name
         * @param alias new field alias
         * @param type new field type
         * @param role new field role
         * @param domain name of domain
         * @param nullable - is a field nullable
         * @param description - field description
         * @return a new SimpleField
         */
        Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role, String domain, List<String> nullable, String description);

        /**
         * Default API
         * @param name new field name
         * @param alias new field alias
         * @param type new field type
         * @param nullable - is a field nullable
         * @param description - field description
         * @return a new SimpleField
         */
        Field.Simple addField(String name, String alias, esriFieldType type, boolean nullable, String description);

        /**
         * Add a geometry field
         *
         * @param name field's name
         * @param alias field's alias
         * @param type field's geometry type
         * @param extent field's extent
         * @param nullable - is a field nullable
         * @return a new geometry field
         */
        GeometryField.Simple addField(String name, String alias, esriGeometryType type, FeatureLayer.Extent extent, boolean nullable);

        /**
         * Method returns default layer id of the dataset based on its type
         * @return default layer id
         */
        @JsonIgnore
        String getDefaultLayerId();

        /**
         * Method returns key field name
         * @return dataset key field's name
         */
        @JsonIgnore
        String getKeyFieldName();
    }

    /**
     * Interface represents MultiDataset hosted datasets
     */
    interface Multi extends HostedDataset<Field.Multi>, MultiDataset {

        /**
         * Method add a new geometry field to the dataset
         * @param name new field's name
         * @param alias new field's alias
         * @param geoType new field's geometry type
         * @param nullable - is a field nullable
         * @param description - field description
         * @param extent new field's extent
         * @return new geometry field
         */
        GeometryField.Multi addField(String name, String alias, esriGeometryType geoType, FeatureLayer.Extent extent, String description, boolean nullable);

        /**
         * Method add a new field to the dataset
         * @param name field's name
         * @param alias filed's alias
         * @param type fields type
         * @param scopes list of datasets this field is part of
         * @param description field's description
         * @param nullable - is a field nullable
         * @return a new field
         */
        Field.Multi addField(String name, String alias, esriFieldType type, List<String> scopes, boolean nullable, String description);

        /**
         * Method add a new field to the dataset
         * @param name field's name
         * @param alias filed's alias
         * @param type fields type
         * @param scopes list of datasets this field is part of
         * @param description field's description
         * @param domain field's domain name
         * @param nullable - is a field nullable
         * @return a new field
         */
        Field.Multi addField(String name, String alias, esriFieldType type, List<String> scopes, boolean nullable, String description, String domain);

        /**
         * Method add a new field to the dataset
         * @param name field's name
         * @param alias filed's alias
         * @param type fields type
         * @param description field's description
         * @param nullable - is a field nullable
         * @param domain field's domain name
         * @return a new field
         */
        Field.Multi addField(String name, String alias, esriFieldType type, String domain, boolean nullable, String description);

        /**
         * Returns one of the key fields based on provided multi dataset fields
         * @param fields fields
         * @return a key field
         */
        Field getCommonKeyField(Field.Multi... fields);

        /**
         * Method returns flat view hosted dataset
         * @return flat view hosted dataset if such one exists
         */
        @JsonIgnore
        Entity getFlatViewEntity();
    }

    /**
     * Helper method checks where a dataset or a dataset's table is empty
     * @param relationalDataStoreService a relational data store service
     * @param table table's name
     * @param geometryField geometry field to check
     * @param keyField key field requried to perform query
     * @return true if no features are found
     * @throws SQLException thrown when service returns an error
     */
    static boolean isEmptyGeometry(final RelationalDataStoreService relationalDataStoreService, final String table, final GeometryField geometryField, final Field keyField) throws SQLException {
        // The connection and statement are closed on every path, including when the query throws
        // SQLException.
        try (AGSConnection connection = relationalDataStoreService.getConnection(); Statement stmt = connection.createStatement()) {
            final String sql;
            // With a key field, rows are made distinct on that key. Without one, any row counts.
            if (keyField != null) {
                // In the MessageFormat pattern, {0} is the key column, {1} the geometry column and
                // {2} the table. A doubled single quote gives one literal quote, so ''f'' reaches
                // SQL as 'f', the false result of SDE.ST_ISEMPTY. All three names pass through
                // SQLUtils.escapeIdentifier instead of being inserted as-is.
                sql = MessageFormat.format("SELECT DISTINCT ON({0}) 1 FROM {2} WHERE {1} IS NOT NULL AND SDE.ST_ISEMPTY({1})=''f'' LIMIT 1",
                        SQLUtils.escapeIdentifier(keyField.getInternalName()),
                        SQLUtils.escapeIdentifier(geometryField.getInternalName()),
                        SQLUtils.escapeIdentifier(table));
            } else {
                // Here {0} is the geometry column and {1} the table. LIMIT 1 stops at the first
                // row with a non-null, non-empty geometry.
                sql = MessageFormat.format("SELECT 1 FROM {1} WHERE {0} IS NOT NULL AND SDE.ST_ISEMPTY({0})=''f'' LIMIT 1",
                        SQLUtils.escapeIdentifier(geometryField.getInternalName()),
                        SQLUtils.escapeIdentifier(table));
            }
            try (ResultSet rs = stmt.executeQuery(sql)) {
                // The result is true only when no such row exists, so a table whose geometries are
                // all null or empty counts as empty.
                return !rs.next();
            }
        }
    }
}

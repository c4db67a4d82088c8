/*
 * Builds dotted catalog ids for schemas, tables and columns, parses them back, and answers catalog
 * queries (entity lists, single entities, field lists, entity details and key relationships) by
 * reading JDBC DatabaseMetaData through the wrapped dialect. Each public query opens and closes
 * its own dialect connection unless the caller passes one in, and turns SQLException into the
 * dialect's ADS exception. Relationship discovery calls getSupportedFieldMap, which goes through
 * the dialect's fieldInfos, so that a key is kept only when the columns on both sides map to a
 * supported field type. Ids made by createCatalogId are split by unescapeEntity, so both must
 * agree on the quoting rules.
 */
package com.esri.ads2.dialect.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.EntityDetails;
import com.esri.ads2.EntityInfo;
import com.esri.ads2.EntityRelationshipInfo;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.WKBType;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class RelationalCatalogDelegate {
    /**
     * Supplies connections, the managed table prefix, the ignored schemas, SQL-to-esri type
     * mapping, per-entity key, index and spatial lookups, and SQLException conversion.
     */
    private AbstractSQLDialect dialect;

    public RelationalCatalogDelegate(AbstractSQLDialect dialect) {
        this.dialect = dialect;
    }

    /**
     * Joins the parts with dots. If any part contains a double quote or a dot, every part is
     * wrapped in quotes with its inner quotes doubled. Otherwise the parts are joined unchanged.
     * For example ("public", "roads") gives public.roads, and ("public", "a.b") gives
     * "public"."a.b".
     */
    public static String createCatalogIdFromParts(String... parts) {
        // The quoting choice is made once for the whole id, so every part shares one style;
        // unescapeEntity relies on this by checking only the first character.
        final boolean constainsSpecialChar = Arrays.stream(parts).anyMatch(part -> containsSpecialChar(part));
        List<String> cleaned = IntStream.range(0, parts.length).mapToObj(index -> {
            if (constainsSpecialChar) {
                return ('"' + escapeQuotes(parts[index]) + '"');
            } else {
                return parts[index];
            }
        }).collect(Collectors.toList());
        StringJoiner joiner = new StringJoiner(".");
        cleaned.stream().forEach(joiner::add);
        return joiner.toString();
    }

    public static String createCatalogId(String schema, String entity) {
        return createCatalogIdFromParts(schema, entity);
    }

    public static String createCatalogId(String schema, String entity, String field) {
        return createCatalogIdFromParts(schema, entity, field);
    }

    /**
     * Doubles each double quote, so a"b becomes a""b; unescapeQuotes reverses this.
     */
    protected static String escapeQuotes(String value) {
        return value.replaceAll("\"", "\"\"");
    }

    protected static String unescapeQuotes(String value) {
        return value.replaceAll("\"\"", "\"");
    }

    protected static boolean containsSpecialChar(String value) {
        return (value.contains("\"") || value.contains("."));
    }

    /**
     * JDBC metadata lookups read _ and % in schema and table patterns as wildcards. This prefixes
     * each of them with the driver's search-string escape so that they match literally. With the
     * escape \, my_tab becomes my\_tab. A null name, or a driver with no escape, returns the name
     * unchanged.
     */
    private static String escapePattern(String name, Connection connection) throws SQLException {
        String escape = connection.getMetaData().getSearchStringEscape();
        if (name == null || escape == null || escape.isEmpty()) {
            return name;
        }
        // The escape itself is doubled first; doing it last would also double the escapes just
        // added in front of _ and %.
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * Splits the entity ID into SQLSchema name and SQLTable name.<br>
     * Quoted SQLSchema name and/or SQLTable name are treated as literal strings.<br>
     * Presence of SQLSchema name and/or SQLTable name is not a guarantee. </p>
     *
     * @param catalogId entity or field ID
     * @return {optional, entity} or {optional, entity, field}
     */
    public static String[] unescapeEntity(String catalogId) {
        // Handles the two styles written by createCatalogIdFromParts: an id starting with a quote
        // is parsed as quoted parts, anything else is split on every dot.
        List<String> result = new ArrayList<>();
        String[] parts;
        // Walks the characters, counting the quotes seen since the last part boundary. A dot ends
        // a part only when that count is even, meaning outside quotes; doubled inner quotes add
        // two and keep the parity. len includes the opening and closing quotes, so len - 2 is the
        // content. Trace for "s"."t": the dot at index 3 sees two quotes and yields substring(1,
        // 2) = s. pos then becomes 5, skipping the dot and the next opening quote. The final quote
        // at index 6 yields substring(5, 6) = t.
        if (catalogId.startsWith("\"")) {
            char[] chars = catalogId.toCharArray();
            int pos = 1;
            int len = 0;
            int numOfQuotes = 0;
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\"') {
                    numOfQuotes++;
                    len++;
                    // The last part is added only when the id's final character is a quote, which
                    // is always true for ids built by createCatalogIdFromParts.
                    if (i == chars.length - 1) {
                        result.add(unescapeQuotes(catalogId.substring(pos, pos + (len - 2))));
                    }
                } else if (chars[i] == '.') {
                    if ((numOfQuotes % 2) == 0) {
                        result.add(unescapeQuotes(catalogId.substring(pos, pos + (len - 2))));
                        numOfQuotes = 0;
                        pos = (i + 2);
                        len = 0;
                    } else {
                        len++;
                    }
                } else {
                    len++;
                }
            }
            parts = result.toArray(new String[0]);
        } else {
            // Unquoted ids contain no dots inside a part, so a plain split works: public.roads
            // gives {public, roads}.
            parts = catalogId.split("\\.");
        }
        return parts;
    }

    public EntityInfo createEntityInfo(String schema, String table) {
        EntityInfo entity;
        // A table whose name starts with the dialect's managed prefix is built with the extra true
        // flag. The id is the possibly quoted catalog id, while sqlSchema and sqlTable keep the
        // raw names.
        if (table.startsWith(dialect.getManagedPrefix())) {
            entity = new EntityInfo(createCatalogId(schema, table), table, true);
        } else {
            entity = new EntityInfo(createCatalogId(schema, table), table);
        }
        // populate entity
        entity.set("sqlSchema", schema);
        entity.set("sqlTable", table);
        return entity;
    }

    /**
     * Returns one relationship per group of keys between this table and another table, in both
     * directions. It returns an empty iterator when this table has no supported fields. Per JDBC,
     * exported-key columns 4, 6, 7 and 8 are the referenced column and the referencing schema,
     * table and column. Each row is packed as {this table's column, other schema, other table,
     * other column, group name, direction} for addJoinsForKeys.
     */
    public Iterator<IEntityRelationshipInfo> relatedEntities(String entityCatalogId) throws ADSInternalException {
        try (Connection connection = dialect.getConnection()) {
            DatabaseMetaData dmd = connection.getMetaData();
            String[] parts = unescapeEntity(entityCatalogId);
            final String schema = parts[0];
            final String table = parts[1];

            List<IEntityRelationshipInfo> list = new ArrayList<>();
            Map<String, Object> fieldInfoMap = getSupportedFieldMap(schema, table, connection);
            if (fieldInfoMap != null && !fieldInfoMap.isEmpty()) {
                List<String[]> exportedKeys = new LinkedList<>();
                List<String[]> importedKeys = new LinkedList<>();
                try (ResultSet rs = dmd.getExportedKeys(null, schema, table)) {
                    while (rs.next()) {
                        String pkCol = rs.getString(4);
                        String fkSchema = rs.getString(6);
                        String fkTable = rs.getString(7);
                        String fkCol = rs.getString(8);
                        // Trimmed before the lookup because the field map is keyed by the
                        // sqlColumn values read from getColumns.
                        fkCol = fkCol.trim();
                        // The group name is built from the two schemas and tables rather than the
                        // database constraint name. As a result, all referencing keys between the
                        // same pair of tables merge into one multi-column relationship. For
                        // example, s.orders referenced by s.items gives PK_s_orders_s_items.
                        String fkName = new StringBuffer()
                                .append("PK")
                                .append("_")
                                .append(schema)
                                .append("_")
                                .append(table)
                                .append("_")
                                .append(fkSchema)
                                .append("_")
                                .append(fkTable)
                                .toString();
                        String[] item = new String[]{pkCol, fkSchema, fkTable, fkCol, fkName, "Exported"};
                        // The other table's fields are looked up again for every key row over the
                        // same connection. A row is kept only if both of its columns are supported
                        // fields.
                        Map<String, Object> fieldInfoMapFK = getSupportedFieldMap(fkSchema, fkTable, connection);
                        if (fieldInfoMapFK != null && !fieldInfoMapFK.isEmpty()) {
                            if (fieldInfoMap.containsKey(pkCol) && fieldInfoMapFK.containsKey(fkCol)) {
                                exportedKeys.add(item);
                            }
                        }
                    }
                }
                // Per JDBC, imported-key columns 2, 3, 4 and 8 are the referenced schema, table
                // and column and this table's referencing column. Items use the same layout as
                // above, with this table's column first.
                try (ResultSet rs = dmd.getImportedKeys(null, schema, table)) {
                    while (rs.next()) {
                        String fkCol = rs.getString(8);
                        String pkSchema = rs.getString(2);
                        String pkTable = rs.getString(3);
                        String pkCol = rs.getString(4);
                        fkCol = fkCol.trim();
                        String fkName = new StringBuffer()
                                .append("FK")
                                .append("_")
                                .append(schema)
                                .append("_")
                                .append(table)
                                .append("_")
                                .append(pkSchema)
                                .append("_")
                                .append(pkTable)
                                .toString();
                        String[] item = new String[]{fkCol, pkSchema, pkTable, pkCol, fkName, "Imported"};
                        Map<String, Object> fieldInfoMapPK = getSupportedFieldMap(pkSchema, pkTable, connection);
                        if (fieldInfoMapPK != null && !fieldInfoMapPK.isEmpty()) {
                            if (fieldInfoMap.containsKey(fkCol) && fieldInfoMapPK.containsKey(pkCol)) {
                                importedKeys.add(item);
                            }
                        }
                    }
                }
                if (!exportedKeys.isEmpty() || !importedKeys.isEmpty()) {
                    addJoinsForKeys(schema, table, list, exportedKeys, dialect.getIgnoredSchemas());
                    addJoinsForKeys(schema, table, list, importedKeys, dialect.getIgnoredSchemas());
                }
            }

            return list.iterator();
        } catch (SQLException e) {
            throw dialect.convertSQLExceptionToADS(e);
        }
    }

    /**
     * Groups the rows by their group name, skipping rows whose other-side schema is ignored, and
     * adds one EntityRelationshipInfo per group. Each carries the other entity's id, the other
     * side's field ids, and this table's field ids. Both lists are filled in row order, so index i
     * of one pairs with index i of the other. For example, rows (id, order_id) and (region,
     * region) give [s.items.order_id, s.items.region] and [s.orders.id, s.orders.region]. Groups
     * are appended in HashSet iteration order, not row order.
     */
    private void addJoinsForKeys(String parentSchema, String parentTable, List<IEntityRelationshipInfo> list,
                                 List<String[]> keys, Set<String> ignoredSchemas) throws SQLException {
        Set<String> constraints = new HashSet<>();
        Iterator<?> it = keys.iterator();
        String[] record = null;
        Map<String, String> constraintEntityIds = new HashMap<>();
        Map<String, List<String>> constraintKeyFields = new HashMap<>();
        Map<String, List<String>> constraintParentKeyFields = new HashMap<>();
        String parentKeyFieldName;
        String schemaName;
        String tableName;
        String keyFieldName;
        String constraintName;
        while (it.hasNext()) {
            record = (String[]) it.next();
            parentKeyFieldName = record[0];
            schemaName = record[1];
            tableName = record[2];
            keyFieldName = record[3];
            constraintName = record[4];
            if (!ignoredSchemas.contains(schemaName)) {
                // The first row of a group records its entity id and creates its empty field
                // lists; later rows of the same group only append to them.
                if (!constraints.contains(constraintName)) {
                    constraints.add(constraintName);
                    constraintEntityIds.put(constraintName, new StringBuffer()
                            .append(createCatalogId(schemaName, tableName))
                            .toString());
                    constraintKeyFields.put(constraintName, new ArrayList<>());
                    constraintParentKeyFields.put(constraintName, new ArrayList<>());
                }
                constraintKeyFields.get(constraintName).add(new StringBuffer()
                        .append(createCatalogId(schemaName, tableName, keyFieldName))
                        .toString());
                constraintParentKeyFields.get(constraintName).add(new StringBuffer()
                        .append(createCatalogId(parentSchema, parentTable, parentKeyFieldName))
                        .toString());
            }
        }
        for (String constraint : constraints) {
            list.add(new EntityRelationshipInfo(constraintEntityIds.get(constraint), constraintKeyFields.get(constraint), constraintParentKeyFields.get(constraint)));
        }
    }

    /**
     * The alias is the table part of the id. Primary keys, indexes and the spatial flag come from
     * the dialect over one shared connection. Any non-SQL exception is wrapped as a general ADS
     * error.
     */
    public IEntityDetailedInfo entityDetailedInfo(String entityCatalogId) {
        EntityDetails entityDetails = new EntityDetails();
        try (Connection connection = dialect.getConnection()) {
            entityDetails.setAlias(unescapeEntity(entityCatalogId)[1]);
            entityDetails.setPrimaryKeys(dialect.getEntityPrimaryKeys(connection, entityCatalogId));
            entityDetails.setIndexInfos(dialect.getEntityIndexInfos(connection, entityCatalogId));
            entityDetails.supportsSpatial(dialect.isEntitySpatial(connection, entityCatalogId));
        } catch (SQLException e) {
            throw dialect.convertSQLExceptionToADS(e);
        } catch (Exception e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        return entityDetails;
    }

    /**
     * The caller owns the connection, and it is not closed here. Per JDBC, getColumns columns 2,
     * 3, 4, 5, 6 and 18 are the schema, table, column, SQL type code, type name and IS_NULLABLE.
     * Only "YES" counts as nullable, so "NO" or an empty value counts as not nullable.
     */
    public Iterator<ICatalogFieldInfo> fieldInfos(Connection connection, String entityCatalogId) throws ADSInternalException {
        String[] parts = unescapeEntity(entityCatalogId);
        String schema = parts[0];
        String table = parts[1];
        // Schema and table are passed as escaped JDBC name patterns, so each row's own schema and
        // table are used to build its id.
        try (ResultSet rs = connection.getMetaData().getColumns(null, escapePattern(schema, connection), escapePattern(table, connection), null)) {

            List<ICatalogFieldInfo> fieldInfos = new ArrayList<ICatalogFieldInfo>();
            while (rs.next()) {
                // The parsed schema is replaced by each row's own schema, so the field id reflects
                // what the database reports.
                schema = rs.getString(2);
                String colname = rs.getString(4);
                String tableName = rs.getString(3);
                boolean is_nullable = ("YES".equalsIgnoreCase(rs.getString(18)));

                String catalogId = createCatalogId(schema, tableName, colname);
                int sqlType = rs.getInt(5);
                String sqlTypeName = rs.getString(6);
                esriFieldType esriType = dialect.getEsriFieldType(sqlType, sqlTypeName);

                CatalogFieldInfo catalogFieldInfo = new CatalogFieldInfo(catalogId, esriType, colname, is_nullable);

                // populate field
                catalogFieldInfo.set("sqlType", String.valueOf(sqlType));
                catalogFieldInfo.set("sqlTable", tableName);
                catalogFieldInfo.set("sqlSchema", schema);
                catalogFieldInfo.set("dataType", sqlTypeName);
                catalogFieldInfo.set("sqlColumn", colname);

                // Columns whose SQL type the dialect cannot map, where the esri type is null, are
                // dropped from the result.
                boolean validField = (esriType != null);
                if (esriType == esriFieldType.esriFieldTypeGeometry) {
                    // For a geometry column, the dialect's query must return a row with type,
                    // srid, auth_name, auth_srid and srtext. The spatial reference comes from
                    // auth_srid when the authority is EPSG in any case. Otherwise it is built from
                    // the srtext WKT if present, and finally from the raw srid.
                    try (ResultSet rs2 = dialect.geometryType(connection, catalogFieldInfo)) {

                        // A missing row or an unrecognised WKB type name throws
                        // IllegalArgumentException, which the catch below turns into dropping this
                        // one field. Any other IllegalArgumentException raised inside this block
                        // has the same effect.
                        if (!rs2.next()) {
                            throw new IllegalArgumentException();
                        }

                        String wkType = rs2.getString("type");
                        int srid = rs2.getInt("srid");
                        String auth_name = rs2.getString("auth_name");
                        int auth_srid = rs2.getInt("auth_srid");
                        String srtext = rs2.getString("srtext");

                        WKBType wkbType = WKBType.get(wkType);
                        if (wkbType == null) {
                            throw new IllegalArgumentException();
                        }
                        String geometryType = wkbType.getEsriGeometryType();

                        catalogFieldInfo.set("geometryType", geometryType);
                        catalogFieldInfo.set("srid", String.valueOf(srid));
                        SpatialReference spatialReference = null;
                        if ("EPSG".equalsIgnoreCase(auth_name)) {
                            spatialReference = SpatialReference.create(auth_srid);
                        }
                        if (spatialReference == null && srtext != null) {
                            spatialReference = SpatialReference.create(srtext);
                        }
                        if(spatialReference == null) {
                            spatialReference = SpatialReference.create(srid);
                        }
                        catalogFieldInfo.set("spatialReference", spatialReference);
                        rs2.close();
                    } catch (IllegalArgumentException e) {
                        validField = false;
                    }
                }
                if (validField == true) {
                    fieldInfos.add(catalogFieldInfo);
                }
            }
            return fieldInfos.iterator();
        } catch (SQLException e) {
            throw dialect.convertSQLExceptionToADS(e);
        }
    }

    /**
     * Opens and closes its own connection. This works because the result is fully read into a list
     * before the connection closes.
     */
    public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId) throws ADSInternalException {
        try (Connection connection = dialect.getConnection()) {
            return fieldInfos(connection, entityCatalogId);
        } catch (SQLException e) {
            throw dialect.convertSQLExceptionToADS(e);
        }
    }

    /**
     * Maps each supported field's raw column name to its CatalogFieldInfo. It returns null rather
     * than an empty map when the entity has no supported fields, which is why callers check for
     * both. Collectors.toMap throws IllegalStateException if two fields share a column name, and
     * the cast requires every element to be a CatalogFieldInfo.
     */
    public Map<String, Object> getSupportedFieldMap(String schema, String table, Connection connection) {
        String catalogId = createCatalogId(schema, table);
        List<ICatalogFieldInfo> fieldInfos = Lists.newArrayList(dialect.fieldInfos(catalogId, connection));
        if (!fieldInfos.isEmpty()) {
            return fieldInfos.stream().map(CatalogFieldInfo.class::cast).collect(Collectors.toMap(e -> ((String) e.get("sqlColumn")), Function.identity()));
        }
        return null;
    }

    public boolean verifyIsOIDField(IField field) throws ADSInternalException {
        // True only for an integer field whose nullability is known and false; an unknown, null
        // nullability does not qualify.
        return ((field.getType() == esriFieldType.esriFieldTypeInteger) && (field.getNullable() != null) && (field.getNullable() == false));
    }

    /**
     * Lists every table and view in every schema, since null catalog, schema and name patterns
     * match all of them, then drops rows from the dialect's ignored schemas. The type names TABLE
     * and VIEW are the standard JDBC table types.
     */
    public Iterator<IEntityInfo> entityInfos() {
        List<IEntityInfo> entities = new ArrayList<IEntityInfo>();
        // by default all system and catalog tables are filtered from result set
        String[] tableTypes = new String[]{"TABLE", "VIEW"};
        Set<String> ignoredSchemas = dialect.getIgnoredSchemas();
        try (Connection connection = dialect.getConnection(); ResultSet rs = connection.getMetaData().getTables(null, null, null, tableTypes)) {
            while (rs.next()) {
                String schema = rs.getString(2);
                String alias = rs.getString(3);
                if (ignoredSchemas.contains(schema)) {
                    continue;
                }
                EntityInfo entity = createEntityInfo(schema, alias);
                entities.add(entity);
            }
            return entities.iterator();
        } catch (SQLException e) {
            throw dialect.convertSQLExceptionToADS(e);
        }
    }

    /**
     * Returns the table or view named by the id's schema and table, or null if there is none.
     * Ignored schemas are not filtered here.
     */
    public IEntityInfo entityInfo(String entityCatalogId) {
        String[] parts = unescapeEntity(entityCatalogId);
        String schemaName = parts[0];
        String tableName = parts[1];
        // by default all system and catalog tables are filtered from result set
        String[] tableTypes = new String[]{"TABLE", "VIEW"};
        // The schema and table are escaped so that _ or % in real names match literally instead of
        // as wildcards.
        try (Connection connection = dialect.getConnection(); ResultSet rs = connection.getMetaData().getTables(null, escapePattern(schemaName, connection), escapePattern(tableName, connection), tableTypes)) {
            // Returns on the first row, so this loop acts as an if; an empty result falls through
            // to null.
            while (rs.next()) {
                String schema = rs.getString(2);
                String alias = rs.getString(3);
                return createEntityInfo(schema, alias);
            }
        } catch (SQLException e) {
            throw dialect.convertSQLExceptionToADS(e);
        }
        return null;
    }

}

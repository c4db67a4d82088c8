/*
 * Builds a feature-service definition from a JSON service description and the JDBC metadata of the
 * tables it names, editing the definition in place. collectMetadata drives the work for each layer
 * in turn. It splits the table name with splitTableName, matches it against getFilteredTableNames
 * with findRealTableName, and loads the columns through collectFieldMetadata and
 * getGeometryFields. It then resolves each field named in the layer (id, display, template,
 * relationship, time, edit-tracking, attachment and renderer fields) to the database's spelling
 * through findRealFieldName. State carried across layers includes the service spatial reference
 * taken from the first layer with a geometry field, the service full extent grown by later feature
 * layers, and a flag that stays true only while every layer has a uniquely indexed global id
 * field. Failures surface as JavaSDSException, and the admin connection is closed in a finally
 * block.
 */
package com.esri.insights.utils;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.RelationalDataStoreServiceBase;
import com.esri.insights.SDSFeatureLayer_10_5;
import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.util.Util;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.SQLUtil;
import com.esri.sds.util.WKBType;
import com.esri.sds.util.XSSPrevention;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state apart from the Initializer built in the constructor, so every value read
 * while processing one service definition lives in locals of collectMetadata.
 */
public class MetadataUtil_10_5 implements IMetadataUtil {
        
    /**
     * Log records go under the interface's class name, not this class's, so log configuration must
     * target that name.
     */
    private static Logger theLogger = Logger.getLogger(IMetadataUtil.class.getName());
    /**
     * Message bundle whose keys give the text of every JavaSDSException raised here; MessageFormat
     * fills its placeholders with table, field and layer names, and a missing key makes getString
     * throw MissingResourceException.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle("com.esri.sds.messages");
    /**
     * Bundle of default values: CURRENT_VERSION is parsed as a float, and
     * ADVANCED_QUERY_CAPABILITIES, EDITOR_TRACKING_INFO and LOD_INFOS are parsed as JSON text each
     * time they are read, so every layer gets fresh objects.
     */
    private static ResourceBundle definitions = ResourceBundle.getBundle("com.esri.sds.core.definitions");
    /**
     * Supplies the default maxRecordCount, the admin JDBC connection, the spatial dialect provider
     * lookup and SpatialReference construction used by collectMetadata.
     */
    private final SDSFeatureLayer_10_5.InitializerWrapper Initializer;
    
    /**
     * Both arguments go straight into the wrapper; nothing is validated or connected until
     * collectMetadata runs.
     */
    public MetadataUtil_10_5(JSONObject service, RelationalDataStoreServiceBase relationalDataStoreService) {
        Initializer = new SDSFeatureLayer_10_5.InitializerWrapper(service, relationalDataStoreService);
    }

    /**
     * Picks geometry-like fields by substring match on the lower-cased typeName. For example,
     * "ST_POINT" becomes "st_point", which contains "point", so it is kept. Returns null, not an
     * empty object, when nothing matches, so callers must null-check. Every field must carry a
     * typeName string; getString throws JSONException otherwise.
     */
    public JSONObject getGeometryFields(JSONObject fields) throws JSONException {

        JSONObject geometryFields = null;

        Iterator<String> iter = fields.keys();
        while (iter.hasNext()) {

            // The input is keyed by column name, as built by collectFieldMetadata, so each value
            // is a field object with name, type and typeName.
            JSONObject field = fields.getJSONObject(iter.next());
            
            String typeName = field.getString("typeName").toLowerCase();
            // Because the test is "contains", the longer names in the list are already covered by
            // the shorter ones: "multipolygon" contains "polygon" and "geometrycollection"
            // contains "geometry".
            if (typeName.contains("geometry") || typeName.contains("geometrycollection") || typeName.contains("linestring") ||
                    typeName.contains("multilinestring") || typeName.contains("multipoint") || typeName.contains("multipolygon") ||
                    typeName.contains("point") || typeName.contains("polygon") || typeName.contains("shape")) {
                // Created only on the first match, which is what makes the all-miss result null.
                if (geometryFields == null) {
                    geometryFields = new JSONObject();
                }
                // Keyed by the field's own name, so lookups with has() on this object need the
                // exact database spelling, as produced by findRealFieldName.
                geometryFields.put(field.getString("name"), field);
            }
        }

        return geometryFields;
    }

    /**
     * Case-insensitive lookup of one field by name. The returned object is the very JSONObject
     * stored in fields, not a copy, so a caller that edits it also changes the entry in fields. If
     * two names differ only in case, which one is found depends on key iteration order.
     */
    private JSONObject getGeometryField(JSONObject fields, String geometryFieldName) throws JSONException {

        JSONObject geometryField = null;

        Iterator<String> iter = fields.keys();
        while (iter.hasNext()) {
            JSONObject field = fields.getJSONObject(iter.next());
            if (geometryFieldName.equalsIgnoreCase(field.getString("name"))) {
                geometryField = field;
                // Stops at the first match; null stays the result when no name matches.
                break;
            }
        }

        return geometryField;
    }

    /**
     * Reads DatabaseMetaData.getColumns for one table and builds an object keyed by column name.
     * Each value holds the mapped field type, the SQL type code and name, typeName, length,
     * nullable and editable flags. The schema and table are passed as JDBC name patterns, so '_'
     * and '%' in them act as wildcards. The method throws CANT_ACCESS_TABLE when no supported
     * column is found.
     */
    public JSONObject collectFieldMetadata(DatabaseMetaData dbmd, String tableCatalog, String tableSchema,
                                                  String tableName) throws SQLException, JSONException {
        
        // Product name is used only in the auto-increment test further down.
        String databaseProductName = dbmd.getDatabaseProductName();
        // A null column pattern asks for every column of the matched table.
        ResultSet rs = dbmd.getColumns(tableCatalog, tableSchema, tableName, null);
        boolean hasSupportedField = false;
        // Drivers may omit optional metadata columns, so their names are collected first and each
        // optional read below is guarded by a contains check on this set.
        ResultSetMetaData rsmd = rs.getMetaData();
        HashSet<String> metadataFields = new HashSet<>();
        for (int j = 1; j <= rsmd.getColumnCount(); j++) {
            metadataFields.add(rsmd.getColumnName(j));
        }

        JSONObject allFields = new JSONObject();
        while (rs.next()) {
            // Without a DATA_TYPE column no row is used at all, which leaves hasSupportedField
            // false and ends in CANT_ACCESS_TABLE.
            if (metadataFields.contains("DATA_TYPE")) {
                String columnName = rs.getString("COLUMN_NAME");
                int sqlTypeCode = rs.getInt("DATA_TYPE");
                String typeName = rs.getString("TYPE_NAME");
                // Some drivers report this national character type as OTHER; remapping it to
                // NVARCHAR lets it pass the supported-type check instead of being dropped.
                if (sqlTypeCode == Types.OTHER && typeName.equalsIgnoreCase("NVARCHAR2")) {
                    sqlTypeCode = Types.NVARCHAR;
                }
                // SQLUtil marks type codes it cannot map with the literal "sqlTypeUnsupported";
                // such columns are logged at info level and left out of the result.
                if (!SQLUtil.getSqlTypeName(sqlTypeCode).equals("sqlTypeUnsupported")) {
                    JSONObject field = new JSONObject();
                    field.put("name", columnName);
                    if (metadataFields.contains("TYPE_NAME")) {
                        // When the driver reports TYPE_NAME, the vendor type name refines the
                        // field type mapping; otherwise only the numeric code is used.
                        field.put("type", SQLUtil.getEsriFieldTypeName(sqlTypeCode, typeName));
                    } else {
                        field.put("type", SQLUtil.getEsriFieldTypeName(sqlTypeCode));
                    }
                    field.put("sqlTypeCode", sqlTypeCode);
                    // Derived from the stored code, so it always agrees with the code that passed
                    // the supported-type check above.
                    field.put("sqlType", SQLUtil.getSqlTypeName(field.getInt("sqlTypeCode")));
                    if (metadataFields.contains("TYPE_NAME")) {
                        field.put("typeName", rs.getString("TYPE_NAME"));
                    }
                    if (metadataFields.contains("COLUMN_SIZE")) {
                        field.put("length", rs.getInt("COLUMN_SIZE"));
                    }
                    if (metadataFields.contains("NULLABLE")) {
                        int nullable = rs.getInt("NULLABLE");
                        // In JDBC, NULLABLE is 1 only for columnNullable; columnNoNulls (0) and
                        // columnNullableUnknown (2) both end up as false here.
                        field.put("nullable", (nullable == 1) ? true : false);
                    } else {
                        field.put("nullable", false);
                    }
                    // auto-increment and serial columns are filled by the database
                    if ((databaseProductName.contains("DB2") || metadataFields.contains("IS_AUTOINCREMENT")) &&
                            rs.getString("IS_AUTOINCREMENT").equalsIgnoreCase("YES") ||
                            metadataFields.contains("TYPE_NAME") && rs.getString("TYPE_NAME").equalsIgnoreCase("serial")) {
                        // Database-filled columns become read-only and non-nullable, and are
                        // tagged with a trigger-based unique value generator. A TYPE_NAME of
                        // "SERIAL" matches too, because the comparison ignores case.
                        field.put("editable", false);
                        field.put("nullable", false);
                        field.put("adminFieldInfo", new JSONObject().put("uniqueValueGenerator", new JSONObject().put("trigger", true)));
                    } else {
                        // Every other supported column is editable and has no adminFieldInfo.
                        field.put("editable", true);
                    }
                    // Keyed by the exact driver spelling. If the name pattern matched several
                    // tables, a later row with the same column name replaces the earlier one.
                    allFields.put(columnName, field);
                    hasSupportedField = true;
                } else {
                    theLogger.info(MessageFormat.format(rb.getString("FIELD_IS_OF_AN_UNSUPPORTED_TYPE"), columnName, sqlTypeCode));
                }
            }
        }

        rs.close();

        // hasSupportedField stays false when getColumns returned no row or no supported column, which covers a
        // missing table too. Empty name parts are left out of the message, so a null catalog,
        // schema "dbo" and table "roads" read "dbo.roads".
        if (!hasSupportedField) {
            throw new JavaSDSException(SDSErrorCodes.CANT_ACCESS_TABLE.getCode(),
                MessageFormat.format(rb.getString("CANT_ACCESS_TABLE"), ((tableCatalog != null && !tableCatalog.isEmpty()) ? (tableCatalog + ".") : ""),
                ((tableSchema != null && !tableSchema.isEmpty()) ? (tableSchema + ".") : ""), tableName), null);
        }

        // Never empty on return, because an empty result throws above; callers such as
        // findRealFieldName rely on JSONObject.getNames returning an array, not null.
        return allFields;
    }

    /**
     * Case-insensitive suffix match against the metadata names, taking the first hit in the set's
     * iteration order. For example, the requested "mydb.dbo.roads" with an entry "mydb.dbo.Roads"
     * returns "mydb.dbo.Roads", so the caller gets the database's casing. It returns null when no
     * entry is a tail of the requested name.
     */
    private String findRealTableName(Set<String> realTableNames, String table) {
        String result = null;
        for (String realTableName: realTableNames) {
            // Lower-casing both sides on each pass makes the result independent of the case the
            // caller used.
            if (table.toLowerCase().endsWith(realTableName.toLowerCase())) {
                result = realTableName;
                break;
            }
        }
        return result;
    }

    // Resolves a possibly qualified field name to the case-exact name in allFields.
    private String findRealFieldName(String tableCatalog, String tableSchema, String tableName, JSONObject allFields, String field) {
        
        String fieldName = null;
        // The dot is escaped because split takes a regex. One part is a bare field name, three
        // parts are schema.table.field, and four parts are catalog.schema.table.field. Two parts
        // or more than four throw FIELD_NAMES_SHOULD_FOLLOW.
        String[] parts = field.split("\\.");

        if (parts.length == 1) {
            // The exact spelling is tried first, then a case-insensitive scan. For example, "name"
            // against a stored key "NAME" returns "NAME". It returns null when no key matches.
            if (!allFields.has(field)) {
                String[] allFieldNames = JSONObject.getNames(allFields);
                for (int i = 0; i < allFieldNames.length; i++) {
                    if (allFieldNames[i].equalsIgnoreCase(field)) {
                        fieldName = allFieldNames[i];
                        break;
                    }
                }
            }
            else {
                fieldName = field;
            }
        } else if (parts.length == 3) {
            // Three parts count only when schema and table match the current table, ignoring case;
            // otherwise the result stays null and the caller reports the field as missing. The
            // catalog is not compared in this form.
            if (tableSchema.equalsIgnoreCase(parts[0]) && tableName.equalsIgnoreCase(parts[1])) {
                if (!allFields.has(fieldName)) {
                    String[] allFieldNames = JSONObject.getNames(allFields);
                    for (int i = 0; i < allFieldNames.length; i++) {
                        if (allFieldNames[i].equalsIgnoreCase(parts[2])) {
                            fieldName = allFieldNames[i];
                            break;
                        }
                    }
                } else {
                    fieldName = parts[2];
                }
            }
        } else if (parts.length == 4) {
            // All three qualifiers must match. For example, "mydb.dbo.roads.Name" against a stored
            // key "NAME" sets fieldName to "Name", finds no exact key, then the scan returns
            // "NAME".
            if (parts[0].equalsIgnoreCase(tableCatalog) && parts[1].equalsIgnoreCase(tableSchema) && parts[2].equalsIgnoreCase(tableName)) {
                fieldName = parts[3];
                if (!allFields.has(fieldName)) {
                    String[] allFieldNames = JSONObject.getNames(allFields);
                    for (int i = 0; i < allFieldNames.length; i++) {
                        if (allFieldNames[i].equalsIgnoreCase(parts[3])) {
                            fieldName = allFieldNames[i];
                            break;
                        }
                    }
                } else {
                    fieldName = parts[3];
                }
            }
        } else {
            // The message carries the name exactly as given.
            throw new JavaSDSException(SDSErrorCodes.FIELD_NAMES_SHOULD_FOLLOW.getCode(),
                    MessageFormat.format(rb.getString("FIELD_NAMES_SHOULD_FOLLOW"), field), null);
        }
        return fieldName;
    }

    /**
     * Joins the set into a comma list with no spaces, in the set's iteration order; callers pass
     * LinkedHashSet, so this is insertion order. For example, {Query, Create} gives
     * "Query,Create". An empty set gives "".
     */
    private String formCapabilitiesString(Set<String> capabilities) {

        if (!capabilities.isEmpty()) {
            StringBuffer cpblts = new StringBuffer();
            for (String cpblt: capabilities) {
                cpblts.append(cpblt);
                cpblts.append(",");
            }
            // Drops the comma appended after the last entry; the non-empty check above guarantees
            // there is one to remove.
            cpblts.deleteCharAt(cpblts.length() - 1);
            return cpblts.toString();
        }
        else {
            return "";
        }
    }

    /**
     * Lists tables and views visible through the metadata as dotted names, leaving out null parts.
     * For example, catalog "mydb", schema "dbo" and table "roads" give "mydb.dbo.roads", and a
     * null catalog and schema give just "roads". The LinkedHashSet keeps the driver's row order
     * and collapses duplicates.
     */
    private LinkedHashSet<String> getFilteredTableNames(DatabaseMetaData dbmd, String catalogName) throws SQLException {

        LinkedHashSet<String> result = new LinkedHashSet<>();

        String[] types = {"TABLE", "VIEW"};

        ResultSet rs = null;

        try {

            // Null schema and table patterns mean no narrowing by schema or name; JDBC treats a
            // null catalog the same way.
            rs = dbmd.getTables(catalogName, null, null, types);
            while (rs.next()) {

                StringBuffer tableName = new StringBuffer();

                // The prefix is the catalog argument, not the TABLE_CAT column, so every entry
                // carries the same catalog when one is given.
                if (catalogName != null) {
                    tableName.append(catalogName);
                    tableName.append(".");
                }

                String tableSchem = rs.getString("TABLE_SCHEM");
                if (tableSchem != null) {
                    tableName.append(tableSchem);
                    tableName.append(".");
                }

                tableName.append(rs.getString("TABLE_NAME"));

                result.add(tableName.toString());

            }

        } finally {

            // Closing in finally releases the result set even when a row read throws.
            if (rs != null) {
                rs.close();
            }

        }

        return result;

    }

    /**
     * Fills the service definition in place; nothing is returned. It needs
     * adminServiceInfo.database.datasource.name and a layers object. Layers are processed in the
     * key order of that object, and each one is validated against its table before the next
     * begins, so an error on any layer aborts the whole call. It leaves earlier layers and
     * service-level defaults already changed.
     */
    @Override
    public void collectMetadata(String tid, JSONObject serviceDefinition) throws Exception {

        // Declared outside the try so the finally block can close it whatever happens inside.
        Connection conn = null;

        try {

            JSONObject adminServiceInfo = serviceDefinition.getJSONObject("adminServiceInfo");
            JSONObject database = adminServiceInfo.getJSONObject("database");
            JSONObject datasource = database.getJSONObject("datasource");
            String datasourceName = datasource.getString("name");

            // Credentials are optional; absent keys pass null to the connection factory.
            String login = datasource.has("userName") ? datasource.getString("userName") : null;
            String password = datasource.has("password") ? datasource.getString("password") : null;

            // These service-level values are written unconditionally and replace whatever the
            // caller sent.
            adminServiceInfo.put("type", "FeatureServer");

            serviceDefinition.put("hasVersionedData", false);
            serviceDefinition.put("supportsDisconnectedEditing", false);
            serviceDefinition.put("supportedQueryFormats", "JSON, geoJSON");
            // A non-numeric CURRENT_VERSION makes Float.valueOf throw, which the catch below turns
            // into GENERAL_ERROR.
            serviceDefinition.put("currentVersion", Float.valueOf(definitions.getString("CURRENT_VERSION")));

            // A caller-supplied value wins; each layer later copies this service value over its
            // own.
            if (!serviceDefinition.has("maxRecordCount")) {
                serviceDefinition.put("maxRecordCount", Initializer.defaultMaxRecordCount);
            }
            // The defaults above are already written when this runs, so they stay in the
            // definition even if connecting fails.
            conn = Initializer.getAdminConnection(tid, datasourceName, login, password);

            DatabaseMetaData dbmd = conn.getMetaData();

            // Cross-layer state: firstTime turns false after the first layer with a geometry
            // field, and spRef then holds the service spatial reference that each later feature
            // layer is compared against.
            boolean firstTime = true;
            JSONObject firstLayerSpRefJSON = null;
            JSONObject spRefJSON = null;
            SpatialReference spRef = null;

            // Insertion order decides the order of the capabilities string; repeated adds such as
            // Query from several rules collapse to one entry.
            LinkedHashSet<String> serviceCapabilities = new LinkedHashSet<>();

            // Incoming words are trimmed and lower-cased, so "Query, UPDATE" matches like
            // "query,update". That example yields Query, Update, Editing, Uploads, giving
            // "Query,Update,Editing,Uploads".
            if (serviceDefinition.has("capabilities") && !serviceDefinition.get("capabilities").equals(JSONObject.NULL) &&
                    !serviceDefinition.getString("capabilities").isEmpty()) {
                String[] serviceCpblts = serviceDefinition.getString("capabilities").split(",");
                LinkedHashSet<String> cpblts = new LinkedHashSet<>();
                for (String cpblt: serviceCpblts) {
                    cpblts.add(cpblt.trim().toLowerCase());
                }
                // Create alone does not add Query; "create" by itself yields "Create,Editing".
                if (cpblts.contains("create")) {
                    serviceCapabilities.add("Create");
                    serviceCapabilities.add("Editing");
                }
                if (cpblts.contains("update")) {
                    serviceCapabilities.add("Query");
                    serviceCapabilities.add("Update");
                    serviceCapabilities.add("Editing");
                    serviceCapabilities.add("Uploads");
                }
                if (cpblts.contains("delete")) {
                    serviceCapabilities.add("Query");
                    serviceCapabilities.add("Delete");
                    serviceCapabilities.add("Editing");
                    serviceCapabilities.add("Uploads");
                }
                // A bare "editing" expands to the full edit set only when none of create, update
                // or delete is named; combined with one of them, it adds nothing.
                if (cpblts.contains("editing") && !cpblts.contains("create") && !cpblts.contains("update") &&
                        !cpblts.contains("delete")) {
                    serviceCapabilities.add("Query");
                    serviceCapabilities.add("Create");
                    serviceCapabilities.add("Update");
                    serviceCapabilities.add("Delete");
                    serviceCapabilities.add("Editing");
                    serviceCapabilities.add("Uploads");
                }
                if (cpblts.contains("query")) {
                    serviceCapabilities.add("Query");
                }
                if (cpblts.contains("sync")) {
                    serviceCapabilities.add("Query");
                    serviceCapabilities.add("Sync");
                }
                if (cpblts.contains("extract")) {
                    serviceCapabilities.add("Query");
                    serviceCapabilities.add("Extract");
                }
                // Unrecognised words are ignored. A non-empty string with no known word leaves the
                // set empty, and the layers get "" as capabilities, not the defaults below.
                if (cpblts.contains("uploads")) {
                    serviceCapabilities.add("Uploads");
                }
            }
            else {
                // A missing, null or empty capabilities value enables all eight capabilities, Sync
                // included, which then requires a viewName on every layer.
                serviceCapabilities.add("Query");
                serviceCapabilities.add("Create");
                serviceCapabilities.add("Update");
                serviceCapabilities.add("Delete");
                serviceCapabilities.add("Editing");
                serviceCapabilities.add("Sync");
                serviceCapabilities.add("Extract");
                serviceCapabilities.add("Uploads");
            }

            // Sync here also decides, per layer, whether a viewName is required.
            serviceDefinition.put("syncEnabled", serviceCapabilities.contains("Sync"));

            // Layers are keyed by id strings; the relationship lookup below relies on this when it
            // reads another layer by String.valueOf(relationshipTableId). names() is null for an
            // empty object, which the loop guard handles.
            JSONObject layers = serviceDefinition.getJSONObject("layers");
            JSONArray layerNames = layers.names();
            // Starts true and can only be switched off; any one layer without a uniquely indexed
            // global id field sets the service value to false.
            boolean isServiceSupportsApplyEditsWithGlobalIds = true;
            for (int i = 0; layerNames != null && i < layerNames.length(); i++) {
                JSONObject layer = layers.getJSONObject(layerNames.getString(i));
                
                // The layer name is the default table name; adminLayerInfo.tableName overrides it.
                String table = layer.getString("name");
                JSONObject geometryField = null;
                if (layer.has("adminLayerInfo")) {
                    JSONObject adminLayerInfo = layer.getJSONObject("adminLayerInfo");
                    if (adminLayerInfo.has("tableName")) {
                        table = adminLayerInfo.getString("tableName");
                    }
                    if (adminLayerInfo.has("geometryField")) {
                        // The geometry field comes only from adminLayerInfo; a layer without it is
                        // treated as a table further down.
                        geometryField = adminLayerInfo.getJSONObject("geometryField");
                    }
                } else {
                    // Created here so the many later getJSONObject("adminLayerInfo") calls never
                    // hit a missing key.
                    JSONObject adminLayerInfo = new JSONObject();
                    layer.put("adminLayerInfo", adminLayerInfo);
                    adminLayerInfo.put("tableName", table);
                }

                // getInt throws if the service value is not numeric.
                layer.put("maxRecordCount", serviceDefinition.getInt("maxRecordCount"));
                
                if (geometryField != null) {
                    // Service-level allowGeometryUpdates is copied only when set and not null;
                    // otherwise the layer keeps its own value, if any.
                    if (serviceDefinition.has("allowGeometryUpdates") && !serviceDefinition.get("allowGeometryUpdates").equals(JSONObject.NULL)) {
                        layer.put("allowGeometryUpdates", serviceDefinition.getBoolean("allowGeometryUpdates"));
                    }
                    // Missing or null allowUpdateWithoutMValues defaults to true; an explicit
                    // value from the caller is kept.
                    if (!layer.has("allowUpdateWithoutMValues") || layer.get("allowUpdateWithoutMValues").equals(JSONObject.NULL)) {
                        layer.put("allowUpdateWithoutMValues", true);
                    }
                }

                // Fixed layer flags, overwritten on every call; supportsRollbackOnFailureParameter
                // and the query capabilities may be changed below once the dialect is known.
                layer.put("syncCanReturnChanges", true);
                layer.put("supportsRollbackOnFailureParameter", true);
                layer.put("supportedQueryFormats", "JSON, geoJSON");
                layer.put("supportsStatistics", true);
                layer.put("supportsAdvancedQueries", true);
                layer.put("isDataVersioned", false);
                // Parsed anew for each layer, so the LOD settings written later for one layer's
                // dialect do not leak into another layer.
                JSONObject advancedQueryCapabilities = new JSONObject(definitions.getString("ADVANCED_QUERY_CAPABILITIES"));
                advancedQueryCapabilities.put("supportsGenerateBins", true);
                layer.put("advancedQueryCapabilities", advancedQueryCapabilities);

                layer.put("currentVersion", Float.valueOf(definitions.getString("CURRENT_VERSION")));
                layer.put("supportsCoordinatesQuantization", false);
                layer.put("supportsAttachmentsByUploadId", false);
                layer.put("hasStaticData", false);

                layer.put("supportsCalculate", true);
                layer.put("supportsValidateSQL", true);

                layer.put("useStandardizedQueries", true);

                // Subtype and archiving settings from the input are discarded.
                if (layer.has("subtypeField")) {
                    layer.remove("subtypeField");
                }
                if (layer.has("defaultSubtypeCode")) {
                    layer.remove("defaultSubtypeCode");
                }
                if (layer.has("subtypes")) {
                    layer.remove("subtypes");
                }

                if (layer.has("archivingInfo")) {
                    layer.remove("archivingInfo");
                }

                // The service's own object is used directly when present, so the
                // allowOthersToQuery default written below also lands in the service definition,
                // and every layer shares that one object.
                JSONObject editorTrackingInfo = null;
                if (serviceDefinition.has("editorTrackingInfo") && !serviceDefinition.get("editorTrackingInfo").equals(JSONObject.NULL)) {
                    editorTrackingInfo = serviceDefinition.getJSONObject("editorTrackingInfo");
                }
                else {
                    editorTrackingInfo = new JSONObject(definitions.getString("EDITOR_TRACKING_INFO"));
                }
                if (!editorTrackingInfo.has("allowOthersToQuery")) {
                    editorTrackingInfo.put("allowOthersToQuery", true);
                }

                // enableOwnershipAccessControl must be present; getBoolean throws JSONException
                // otherwise. Inside this branch it is true, so each allowOthers flag reduces to
                // its optBoolean value with a default of true. For example, allowOthersToUpdate
                // false gives false, and a missing allowOthersToDelete gives true.
                if (editorTrackingInfo.getBoolean("enableOwnershipAccessControl")) {
                    JSONObject ownershipBasedAccessControlForFeatures = new JSONObject();
                    ownershipBasedAccessControlForFeatures.put("allowOthersToQuery", !editorTrackingInfo.getBoolean("enableOwnershipAccessControl") ||
                            editorTrackingInfo.optBoolean("allowOthersToQuery", true));
                    ownershipBasedAccessControlForFeatures.put("allowOthersToUpdate", !editorTrackingInfo.getBoolean("enableOwnershipAccessControl") ||
                            editorTrackingInfo.optBoolean("allowOthersToUpdate", true));
                    ownershipBasedAccessControlForFeatures.put("allowOthersToDelete", !editorTrackingInfo.getBoolean("enableOwnershipAccessControl") ||
                            editorTrackingInfo.optBoolean("allowOthersToDelete", true));
                    layer.put("ownershipBasedAccessControlForFeatures", ownershipBasedAccessControlForFeatures);
                } else {
                    // With ownership control off, any block the caller supplied is removed.
                    layer.remove("ownershipBasedAccessControlForFeatures");
                }

                // The connection's current catalog fills in the catalog for two-part names.
                String catalog = conn.getCatalog();
                Map<String, String> scn = splitTableName(table, catalog);
                String tableCatalog = scn.get("tableCatalog");
                String tableSchema = scn.get("tableSchema");
                String tableName = scn.get("tableName");
                // Rebuilt without null parts. For example, "dbo.roads" with catalog "mydb" becomes
                // "mydb.dbo.roads", and "roads" stays "roads".
                table = ((tableCatalog == null) ? "" : tableCatalog + ".") + ((tableSchema == null) ? "" : tableSchema + ".") + tableName;

                // Queried for every layer, and reused below to resolve relationship tables.
                Set<String> tableNames = getFilteredTableNames(dbmd, catalog);
                String realTable = findRealTableName(tableNames, table);
                // No metadata name ends with the requested name, ignoring case.
                if (realTable == null) {
                    throw new JavaSDSException(SDSErrorCodes.TABLE_DOES_NOT_EXIST.getCode(),
                            MessageFormat.format(rb.getString("TABLE_DOES_NOT_EXIST"), table), null);
                }
                // The definition now carries the table name exactly as the metadata spells it.
                layer.getJSONObject("adminLayerInfo").put("tableName", realTable);

                // Re-split from the real name, so the catalog, schema and table passed to the
                // metadata queries below have the database's casing.
                scn = splitTableName(realTable, dbmd.getConnection().getCatalog());
                tableCatalog = scn.get("tableCatalog");
                tableSchema = scn.get("tableSchema");
                tableName = scn.get("tableName");
                table = ((tableCatalog == null) ? "" : tableCatalog + ".") + ((tableSchema == null) ? "" : tableSchema + ".") + tableName;

                // Throws CANT_ACCESS_TABLE when the table has no supported column.
                JSONObject allFields = collectFieldMetadata(dbmd, tableCatalog, tableSchema, tableName);
                JSONObject geometryFields = getGeometryFields(allFields);

                // The caller's geometry field is replaced by the database's field object; only a
                // caller-supplied non-null typeName survives. That typeName drives the OGC type
                // mapping below.
                if (geometryField != null) {
                    String passedGeomFieldName = geometryField.getString("name");
                    String passedTypeName = geometryField.has("typeName") && !geometryField.get("typeName").equals(JSONObject.NULL) ?
                            geometryField.getString("typeName") : null;
                    // Returns the allFields entry itself, so writing typeName into it also changes
                    // allFields.
                    geometryField = getGeometryField(allFields, passedGeomFieldName);
                    if (geometryField == null) {
                        throw new JavaSDSException(SDSErrorCodes.TABLE_DOES_NOT_HAVE.getCode(),
                                MessageFormat.format(rb.getString("TABLE_DOES_NOT_HAVE"),
                                 ((tableCatalog != null && !tableCatalog.isEmpty()) ? (tableCatalog + ".") : "") +
                                        ((tableSchema != null && !tableSchema.isEmpty()) ? (tableSchema + ".") : "") + tableName,
                                        new XSSPrevention().encode(passedGeomFieldName, false)), null);
                    }
                    if (passedTypeName != null) {
                        geometryField.put("typeName", passedTypeName);
                    }
                    layer.getJSONObject("adminLayerInfo").put("geometryField", geometryField);
                }
                
                // Provider selection uses product name, version and the geometry field, which is
                // null for tables.
                String databaseProductName = dbmd.getDatabaseProductName();
                String databaseProductVersion = dbmd.getDatabaseProductVersion();
                SpatialDialectProvider dialectProvider = Initializer.getSpatialDialectProvider(databaseProductName, databaseProductVersion, geometryField);
                if (dialectProvider == null) {
                    throw new JavaSDSException(SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN.getCode(),
                            rb.getString("UNSUPPORTED_DATABASE_TABLE_COLUMN"), null);
                }
                // A provider whose spatial types include "geopoint" turns on level-of-detail
                // queries, turns off pagination on aggregated queries and rollback, and adds
                // default lodInfos only when the layer has none. The capabilities object was
                // already put on the layer, so these edits show there.
                if (dialectProvider.getSupportedSpatialDataTypes().contains("geopoint") && geometryField != null) {
                    advancedQueryCapabilities.put("supportsLod", true);
                    advancedQueryCapabilities.put("supportsPaginationOnAggregatedQueries", false);
                    if (!layer.has("lodInfos")) {
                        JSONArray lodInfos = new JSONArray(definitions.getString("LOD_INFOS"));
                        layer.put("lodInfos", lodInfos);
                    }
                    layer.put("supportsRollbackOnFailureParameter", false);
                }
                // "geoshape" runs after the "geopoint" check, so a provider listing both ends with
                // supportsLod false.
                if (dialectProvider.getSupportedSpatialDataTypes().contains("geoshape")) {
                    advancedQueryCapabilities.put("supportsLod", false);
                    advancedQueryCapabilities.put("supportsPaginationOnAggregatedQueries", false);
                    layer.put("supportsRollbackOnFailureParameter", false);
                }

                // Two paths: with a caller field list, each entry is filtered, resolved and merged
                // with database metadata; without one, every non-geometry column is used as-is.
                // fldsSet collects the real names and later bounds the id, display and template
                // fields.
                JSONArray fields = null;
                Set<String> fldsSet = null;
                if (layer.has("fields")) {
                    fields = new JSONArray();
                    fldsSet = new HashSet<>();
                    JSONArray flds = layer.getJSONArray("fields");
                    for (int j = 0; j < flds.length(); j++) {
                        JSONObject field = flds.getJSONObject(j);
                        // keep only the supported field properties that have a valid value type
                        JSONObject newField = new JSONObject();
                        Iterator<String> it = field.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            // Kept keys: alias, name and type as strings; length as Integer;
                            // nullable and editable as Boolean; domain as JSONObject or null.
                            // Anything else is dropped. For example, a length sent as the string
                            // "10" is removed.
                            if (key.equals("alias") && !field.get("alias").equals(JSONObject.NULL) && field.get("alias") instanceof String ||
                                    key.equals("name") && !field.get("name").equals(JSONObject.NULL) && field.get("name") instanceof String ||
                                    key.equals("length") && !field.get("length").equals(JSONObject.NULL) && field.get("length") instanceof Integer ||
                                    key.equals("nullable") && !field.get("nullable").equals(JSONObject.NULL) && field.get("nullable") instanceof Boolean ||
                                    key.equals("type") && !field.get("type").equals(JSONObject.NULL) && field.get("type") instanceof String ||
                                    key.equals("editable") && !field.get("editable").equals(JSONObject.NULL) && field.get("editable") instanceof Boolean ||
                                    key.equals("domain") && (field.get("domain").equals(JSONObject.NULL) || (!field.get("domain").equals(JSONObject.NULL) && field.get("domain") instanceof JSONObject))) {
                                    newField.put(key, field.get(key));
                            }
                        }
                        field = newField;
                        // The filtered copy also replaces the entry in the caller's array.
                        flds.put(j, newField);
                        // Throws JSONException if the name was missing or dropped by the filter
                        // for not being a string.
                        String fieldName = field.getString("name");
                        String realFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, fieldName);

                        // Geometry columns may not appear in the field list; they belong only in
                        // adminLayerInfo.geometryField.
                        if (realFieldName == null || !allFields.has(realFieldName) ||
                                geometryFields != null && geometryFields.has(realFieldName)) {
                            throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                    MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(fieldName, false),
                                    (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") +
                                    (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                        }
                        JSONObject f = allFields.getJSONObject(realFieldName);

                        Iterator<String> infoKeys = f.keys();
                        while (infoKeys.hasNext()) {
                            String key = infoKeys.next();
                            // Caller-supplied type, editable, nullable and adminFieldInfo override
                            // the database values. Every other database key is copied over the
                            // caller's, including name, which becomes the real spelling, and
                            // length. Keys absent from the database object, such as alias and
                            // domain, keep the caller's values.
                            if (key.equals("type") && field.has("type") || key.equals("editable") && field.has("editable") ||
                                    key.equals("nullable") && field.has("nullable") || key.equals("adminFieldInfo") && field.has("adminFieldInfo")) {
                                    continue;
                            }
                            // The type check uses the caller's type if given, else the database's.
                            // For object-id fields the database length is never copied. Only for
                            // the one provider product name tested here is length set: 4 for an
                            // INTEGER column, 8 otherwise.
                            if (key.equals("length") && field.optString("type", f.getString("type")).equalsIgnoreCase("esriFieldTypeOID")) {
                                if (dialectProvider.getSupportedDatabaseProductName().equalsIgnoreCase("Elasticsearch")) {
                                    field.put("length", f.getInt("sqlTypeCode") == Types.INTEGER ? 4 : 8);
                                }
                                continue;
                            }
                            field.put(key, f.get(key));
                        }
                        // fldsSet gets the real name, which matches the name now stored in the
                        // field object.
                        fields.put(field);
                        fldsSet.add(realFieldName);
                    }
                } else {
                    // These are the allFields objects themselves, so the adminFieldInfo written
                    // below for id fields also changes allFields.
                    fields = new JSONArray();
                    fldsSet = new HashSet<>();
                    Iterator<String> iter = allFields.keys();
                    while (iter.hasNext()) {
                        String fieldName = iter.next();
                        if (geometryFields != null && geometryFields.has(fieldName)) {
                            continue;
                        }
                        fields.put(allFields.getJSONObject(fieldName));
                        fldsSet.add(fieldName);
                    }
                }

                // objectIdField is required. It must resolve to one of this layer's fields, not
                // merely to a table column, and it is stored back with the database spelling.
                String objectIdFieldName = null;
                if (layer.has("objectIdField") && !layer.get("objectIdField").equals(JSONObject.NULL) && 
                        !layer.getString("objectIdField").isEmpty()) {
                    String realObjectIdFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields,
                            layer.getString("objectIdField"));
                    if (realObjectIdFieldName == null || fldsSet == null || !fldsSet.contains(realObjectIdFieldName)) {
                        throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_IDFIELD_DOES_NOT.getCode(),
                                MessageFormat.format(rb.getString("THE_SUBMITTED_IDFIELD_DOES_NOT"), "objectId",
                                new XSSPrevention().encode(layer.getString("objectIdField"), false)), null);
                    }
                    objectIdFieldName = realObjectIdFieldName;
                }

                if (objectIdFieldName == null) {
                    throw new JavaSDSException(SDSErrorCodes.OBJECTIDFIELD_ATTRIBUTE_WAS_NOT_PASSED.getCode(),
                            rb.getString("OBJECTIDFIELD_ATTRIBUTE_WAS_NOT_PASSED"), null);
                }
                layer.put("objectIdField", objectIdFieldName);

                // globalIdField is optional; without it the layer and the service lose
                // supportsApplyEditsWithGlobalIds.
                String globalIdFieldName = null;
                if (layer.has("globalIdField") && !layer.get("globalIdField").equals(JSONObject.NULL) && 
                        !layer.getString("globalIdField").isEmpty()) {
                    String realGlobalIdFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields,
                            layer.getString("globalIdField"));
                    if (realGlobalIdFieldName == null || fldsSet == null || !fldsSet.contains(realGlobalIdFieldName)) {
                        throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_IDFIELD_DOES_NOT.getCode(),
                                MessageFormat.format(rb.getString("THE_SUBMITTED_IDFIELD_DOES_NOT"), "globalId",
                                new XSSPrevention().encode(layer.getString("globalIdField"), false)), null);
                    }
                    globalIdFieldName = realGlobalIdFieldName;
                    layer.put("globalIdField", globalIdFieldName);
                    // applyEdits with global ids needs a unique index on the global id field
                    ResultSet indexInformation = dbmd.getIndexInfo(tableCatalog, tableSchema, tableName, true, false);
                    boolean isUniqueIndexForGlobalIdField = false;
                    // JDBC's unique=true limits rows to unique indexes, and approximate=false asks
                    // for exact statistics. The name comparison is case-sensitive against the
                    // resolved spelling, and a global id column that is one of several in a unique
                    // index still counts.
                    while (indexInformation.next()) {
                        String columnName = indexInformation.getString("COLUMN_NAME");
                        if (globalIdFieldName.equals(columnName)) {
                            isUniqueIndexForGlobalIdField = true;
                            break;
                        }
                    }
                    indexInformation.close();
                    if (isUniqueIndexForGlobalIdField) {
                        layer.put("supportsApplyEditsWithGlobalIds", true);
                    }
                    else {
                        // One layer lacking the index turns the service-wide flag off for good.
                        isServiceSupportsApplyEditsWithGlobalIds = false;
                        layer.put("supportsApplyEditsWithGlobalIds", false);
                    }
                }
                else {
                    isServiceSupportsApplyEditsWithGlobalIds = false;
                    layer.put("supportsApplyEditsWithGlobalIds", false);
                }

                // Object and global id fields get a function-based unique value generator,
                // replacing any trigger-based adminFieldInfo set in collectFieldMetadata. Exact
                // name comparison works because field names were rewritten to real names above.
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    if (field.getString("name").equals(objectIdFieldName)) {
                        field.put("adminFieldInfo", new JSONObject().put("uniqueValueGenerator", new JSONObject().put("function", true)));
                    }
                    if (globalIdFieldName != null && field.getString("name").equals(globalIdFieldName)) {
                        field.put("adminFieldInfo", new JSONObject().put("uniqueValueGenerator", new JSONObject().put("function", true)));
                    }
                }
                layer.put("fields", fields);

                // Template attribute keys are renamed to the database spelling, and each must be
                // one of this layer's fields. For example, "name" is removed and put back as
                // "NAME" with the same value. names is captured before the loop, so the remove and
                // put do not disturb it.
                if (layer.has("types") && !layer.get("types").equals(JSONObject.NULL)) {
                    JSONArray types = layer.getJSONArray("types");
                    for (int j = 0; j < types.length(); j++) {
                        JSONObject type = types.getJSONObject(j);
                        if (type.has("templates") && !type.get("templates").equals(JSONObject.NULL)) {
                            JSONArray templates = type.getJSONArray("templates");
                            for (int k = 0; k < templates.length(); k++) {
                                JSONObject template = templates.getJSONObject(k);
                                if (template.has("prototype") && !template.get("prototype").equals(JSONObject.NULL)) {
                                    JSONObject prototype = template.getJSONObject("prototype");
                                    if (prototype.has("attributes") && !prototype.get("attributes").equals(JSONObject.NULL)) {
                                        JSONObject attributes = prototype.getJSONObject("attributes");
                                        JSONArray names = attributes.names();
                                        for (int l = 0; names != null && l < names.length(); l++) {
                                            String realFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields,
                                                    names.getString(l));
                                            if (!fldsSet.contains(realFieldName)) {
                                                throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                                        MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(names.getString(l), false),
                                                        (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") +
                                                        (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                                            }
                                            Object val = attributes.get(names.getString(l));
                                            attributes.remove(names.getString(l));
                                            attributes.put(realFieldName, val);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // HashSet.clone gives a shallow copy, so the service set is not changed by the
                // per-layer code below.
                LinkedHashSet<String> layerCapabilities = (LinkedHashSet<String>) serviceCapabilities.clone();

                // Sync requires a non-empty viewName in adminLayerInfo; syncEnabled is written
                // there either way.
                if (layerCapabilities.contains("Sync")) {
                    JSONObject adminLayerInfo = layer.getJSONObject("adminLayerInfo");
                    if (!adminLayerInfo.has("viewName") || adminLayerInfo.get("viewName").equals(JSONObject.NULL) || 
                            adminLayerInfo.getString("viewName").isEmpty()) {
                        throw new JavaSDSException(SDSErrorCodes.VIEW_NAME_MISSING.getCode(), rb.getString("VIEW_NAME_MISSING"), null);
                    }
                    adminLayerInfo.put("syncEnabled", true);
                }
                else {
                    layer.getJSONObject("adminLayerInfo").put("syncEnabled", false);
                }

                // With the default capabilities this gives
                // "Query,Create,Update,Delete,Editing,Sync,Extract,Uploads".
                layer.put("capabilities", formCapabilitiesString(layerCapabilities));

                if (!layer.has("hasAttachments") || layer.get("hasAttachments").equals(JSONObject.NULL)) {
                    layer.put("hasAttachments", false);
                }
                if (!layer.has("htmlPopupType") || layer.get("htmlPopupType").equals(JSONObject.NULL) || layer.getString("htmlPopupType").isEmpty()) {
                    layer.put("htmlPopupType", "esriServerHTMLPopupTypeNone");
                }
                // Layers without a resolved global id get an explicit JSON null.
                if (!layer.has("globalIdField") || layer.get("globalIdField").equals(JSONObject.NULL) || layer.getString("globalIdField").isEmpty()) {
                    layer.put("globalIdField", JSONObject.NULL);
                }

                // A display field must be one of this layer's fields; when absent or empty, it is
                // set to JSON null.
                if (layer.has("displayField") && !layer.get("displayField").equals(JSONObject.NULL) && 
                        !layer.getString("displayField").isEmpty()) {
                    String displayField = layer.getString("displayField");
                    String realDisplayField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields,
                            displayField);
                    if (realDisplayField == null || fldsSet == null || !fldsSet.contains(realDisplayField)) {
                        throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(displayField, false), table), null);
                    }
                    layer.put("displayField", realDisplayField);
                } else {
                    layer.put("displayField", JSONObject.NULL);
                }

                // Missing, null or empty typeIdField becomes the empty string, not null.
                if (!layer.has("typeIdField") || layer.get("typeIdField").equals(JSONObject.NULL) || layer.getString("typeIdField").isEmpty()) {
                    layer.put("typeIdField", "");
                }

                if (!layer.has("supportsAdvancedQueries") || layer.get("supportsAdvancedQueries").equals(JSONObject.NULL)) {
                    layer.put("supportsAdvancedQueries", true);
                }

                // Any layer with a geometry field is published as a feature layer and must also
                // supply geometryType and adminLayerInfo.tableExtent; all others become tables.
                if (geometryField != null) {
                    layer.put("type", "Feature Layer");

                    if (!layer.has("geometryType") || layer.get("geometryType").equals(JSONObject.NULL) || layer.getString("geometryType").isEmpty()) {
                        throw new JavaSDSException(SDSErrorCodes.GEOMETRY_TYPE_REQUIRED.getCode(),
                                MessageFormat.format(rb.getString("GEOMETRY_TYPE_REQUIRED"), layer.getString("name")), null);
                    }
                    String geometryType = layer.getString("geometryType");
                    
                    // Maps the layer geometry type to WKB type codes, narrowed by the geometry
                    // column's typeName. For example, a polyline with typeName
                    // "ST_MULTILINESTRING" gets only the multilinestring code, and a typeName of
                    // "geometry" gets both line codes. Multi forms are tested first because
                    // "MULTILINESTRING" also contains "LINESTRING". Point layers always get just
                    // the point code.
                    JSONArray ogcGeomTypes = new JSONArray();
                    if (geometryType.equalsIgnoreCase("esriGeometryPoint")) {
                        ogcGeomTypes.put(WKBType.POINT.getCode());
                    } else if (geometryType.equalsIgnoreCase("esriGeometryMultipoint")) {
                        // geometryField must have a typeName here; getString throws otherwise.
                        if (geometryField.getString("typeName").toUpperCase().contains("MULTIPOINT")) {
                            ogcGeomTypes.put(WKBType.MULTIPOINT.getCode());
                        } else if (geometryField.getString("typeName").toUpperCase().contains("POINT")) {
                            ogcGeomTypes.put(WKBType.POINT.getCode());
                        } else {
                            ogcGeomTypes.put(WKBType.POINT.getCode());
                            ogcGeomTypes.put(WKBType.MULTIPOINT.getCode());
                        }
                    } else if (geometryType.equalsIgnoreCase("esriGeometryPolyline")) {
                        if (geometryField.getString("typeName").toUpperCase().contains("MULTILINESTRING")) {
                            ogcGeomTypes.put(WKBType.MULTILINESTRING.getCode());
                        } else if (geometryField.getString("typeName").toUpperCase().contains("LINESTRING")) {
                            ogcGeomTypes.put(WKBType.LINESTRING.getCode());
                        } else {
                            ogcGeomTypes.put(WKBType.LINESTRING.getCode());
                            ogcGeomTypes.put(WKBType.MULTILINESTRING.getCode());
                        }
                    } else if (geometryType.equalsIgnoreCase("esriGeometryPolygon")) {
                        if (geometryField.getString("typeName").toUpperCase().contains("MULTIPOLYGON")) {
                            ogcGeomTypes.put(WKBType.MULTIPOLYGON.getCode());
                        } else if (geometryField.getString("typeName").toUpperCase().contains("POLYGON")) {
                            ogcGeomTypes.put(WKBType.POLYGON.getCode());
                        } else {
                            ogcGeomTypes.put(WKBType.POLYGON.getCode());
                            ogcGeomTypes.put(WKBType.MULTIPOLYGON.getCode());
                        }
                    }
                    layer.put("ogcGeometryType", ogcGeomTypes);
                    // Empty only when geometryType is none of the four names tested, compared
                    // ignoring case.
                    if (ogcGeomTypes.length() == 0) {
                        throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_GEOMETRYTYPE.getCode(),
                                MessageFormat.format(rb.getString("THE_SUBMITTED_GEOMETRYTYPE"), geometryType,
                                new XSSPrevention().encode(geometryField.getString("name"), false), datasourceName,
                                layer.getString("name")), null);
                    }
                    
                    JSONObject tableExtentJSON = null;
                    if (!layer.getJSONObject("adminLayerInfo").has("tableExtent")) {
                        throw new JavaSDSException(SDSErrorCodes.TABLE_EXTENT_REQUIRED.getCode(),
                                MessageFormat.format(rb.getString("TABLE_EXTENT_REQUIRED"), layer.getString("name")), null);
                    }
                    tableExtentJSON = layer.getJSONObject("adminLayerInfo").getJSONObject("tableExtent");

                    // The layer extent defaults to a copy of the table extent; the toString round
                    // trip makes an independent object.
                    if (!layer.has("extent")) {
                        JSONObject layerExtentJSON = new JSONObject(tableExtentJSON.toString());
                        layer.put("extent", layerExtentJSON);
                    }

                    // The first feature layer fixes the service spatial reference. It comes from
                    // the definition when set, otherwise from this layer's extent, and it also
                    // seeds units, fullExtent and initialExtent.
                    if (firstTime) {
                        if (serviceDefinition.has("spatialReference") && !serviceDefinition.get("spatialReference").equals(JSONObject.NULL)) {
                            spRefJSON = serviceDefinition.getJSONObject("spatialReference");
                        }
                        JSONObject layerExtentJSON = layer.getJSONObject("extent");
                        firstLayerSpRefJSON = layerExtentJSON.getJSONObject("spatialReference");
                        if (spRefJSON == null) {
                            spRefJSON = new JSONObject(firstLayerSpRefJSON.toString());
                            serviceDefinition.put("spatialReference", spRefJSON);
                        }
                        // Resolution order is wkt, then latestWkid, falling back to wkid if
                        // latestWkid cannot be built, then wkid. In the last case wkid must exist,
                        // since getInt throws without it.
                        if (spRefJSON.has("wkt") && !spRefJSON.get("wkt").equals(JSONObject.NULL) && !spRefJSON.getString("wkt").isEmpty()) {
                            spRef = Initializer.getSpatialReference(spRefJSON.getString("wkt"));
                        } else if (spRefJSON.has("latestWkid") && !spRefJSON.get("latestWkid").equals(JSONObject.NULL)) {
                            int latestWkid = spRefJSON.getInt("latestWkid");
                            try {
                                spRef = Initializer.getSpatialReference(latestWkid);
                            }
                            catch (Exception ex) {
                                theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
                                spRef = Initializer.getSpatialReference(spRefJSON.getInt("wkid"));
                            }
                        } else {
                            spRef = Initializer.getSpatialReference(spRefJSON.getInt("wkid"));
                        }

                        // Units are derived only when the caller did not supply them.
                        if (!serviceDefinition.has("units")) {
                            serviceDefinition.put("units", getSpatialReferenceUnits(spRef));
                        }

                        // Same resolution order as the service reference. If none of wkt,
                        // latestWkid or wkid is usable, this stays null and the mismatch check
                        // below is skipped.
                        SpatialReference firstLayerSpRef = null;
                        if (firstLayerSpRefJSON.has("wkt") && !firstLayerSpRefJSON.get("wkt").equals(JSONObject.NULL) &&
                                !firstLayerSpRefJSON.getString("wkt").isEmpty()) {
                            firstLayerSpRef = Initializer.getSpatialReference(firstLayerSpRefJSON.getString("wkt"));
                        } else if (firstLayerSpRefJSON.has("latestWkid") && !firstLayerSpRefJSON.get("latestWkid").equals(JSONObject.NULL)) {
                            int latestWkid = firstLayerSpRefJSON.getInt("latestWkid");
                            try {
                                firstLayerSpRef = Initializer.getSpatialReference(latestWkid);
                            }
                            catch (Exception ex) {
                                theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
                                firstLayerSpRef = Initializer.getSpatialReference(firstLayerSpRefJSON.getInt("wkid"));
                            }
                        } else if (firstLayerSpRefJSON.has("wkid") && !firstLayerSpRefJSON.get("wkid").equals(JSONObject.NULL)) {
                            firstLayerSpRef = Initializer.getSpatialReference(firstLayerSpRefJSON.getInt("wkid"));
                        }
                        // Only a pair of resolved references is compared; a layer whose reference
                        // could not be resolved passes.
                        if (spRef != null && firstLayerSpRef != null && !spRef.equals(firstLayerSpRef)) {
                            throw new JavaSDSException(SDSErrorCodes.LAYER_AND_SERVICE_SPREFS_DIFFERENT.getCode(),
                                    MessageFormat.format(rb.getString("LAYER_AND_SERVICE_SPREFS_DIFFERENT"), layer.getString("name")), null);
                        }

                        // Both extents start as copies of the first layer's extent; only
                        // fullExtent is grown by later layers.
                        if (!serviceDefinition.has("fullExtent") || serviceDefinition.get("fullExtent").equals(JSONObject.NULL)) {
                            serviceDefinition.put("fullExtent", new JSONObject(layerExtentJSON.toString()));
                        }
                        if (!serviceDefinition.has("initialExtent") || serviceDefinition.get("initialExtent").equals(JSONObject.NULL)) {
                            serviceDefinition.put("initialExtent", new JSONObject(layerExtentJSON.toString()));
                        }
                        firstTime = false;
                    } else {
                        // Later feature layers resolve their reference the same way and must equal
                        // the service reference.
                        JSONObject layerExtentJSON = layer.getJSONObject("extent");
                        SpatialReference layerSpRef = null;
                        JSONObject layerSpRefJSON = layerExtentJSON.getJSONObject("spatialReference");
                        if (layerSpRefJSON.has("wkt") && !layerSpRefJSON.get("wkt").equals(JSONObject.NULL) &&
                                !layerSpRefJSON.getString("wkt").isEmpty()) {
                            layerSpRef = Initializer.getSpatialReference(layerSpRefJSON.getString("wkt"));
                        } else if (layerSpRefJSON.has("latestWkid") && !layerSpRefJSON.get("latestWkid").equals(JSONObject.NULL)) {
                            int latestWkid = layerSpRefJSON.getInt("latestWkid");
                            try {
                                layerSpRef = Initializer.getSpatialReference(latestWkid);
                            }
                            catch (Exception ex) {
                                theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
                                layerSpRef = Initializer.getSpatialReference(layerSpRefJSON.getInt("wkid"));
                            }
                        } else if (layerSpRefJSON.has("wkid") && !layerSpRefJSON.get("wkid").equals(JSONObject.NULL)) {
                            layerSpRef = Initializer.getSpatialReference(layerSpRefJSON.getInt("wkid"));
                        }
                        if (spRef != null && layerSpRef != null && !spRef.equals(layerSpRef)) {
                            throw new JavaSDSException(SDSErrorCodes.LAYER_AND_SERVICE_SPREFS_DIFFERENT.getCode(),
                                    MessageFormat.format(rb.getString("LAYER_AND_SERVICE_SPREFS_DIFFERENT"), layer.getString("name")), null);
                        }

                        // grow the service full extent to include this layer's extent
                        JSONObject fullExtentJSON = serviceDefinition.getJSONObject("fullExtent");
                        double fullExtentXmin = fullExtentJSON.getDouble("xmin");
                        double fullExtentYmin = fullExtentJSON.getDouble("ymin");
                        double fullExtentXmax = fullExtentJSON.getDouble("xmax");
                        double fullExtentYmax = fullExtentJSON.getDouble("ymax");
                        double layerExtentXmin = layerExtentJSON.getDouble("xmin");
                        double layerExtentYmin = layerExtentJSON.getDouble("ymin");
                        double layerExtentXmax = layerExtentJSON.getDouble("xmax");
                        double layerExtentYmax = layerExtentJSON.getDouble("ymax");
                        // Coordinates are compared as plain numbers with no reprojection. For
                        // example, full extent xmin 0 and layer xmin -5 give -5, and full xmax 10
                        // with layer xmax 8 stays 10.
                        fullExtentJSON.put("xmin", (fullExtentXmin > layerExtentXmin) ? layerExtentXmin : fullExtentXmin);
                        fullExtentJSON.put("ymin", (fullExtentYmin > layerExtentYmin) ? layerExtentYmin : fullExtentYmin);
                        fullExtentJSON.put("xmax", (fullExtentXmax < layerExtentXmax) ? layerExtentXmax : fullExtentXmax);
                        fullExtentJSON.put("ymax", (fullExtentYmax < layerExtentYmax) ? layerExtentYmax : fullExtentYmax);
                    }
                } else {
                    // Tables skip geometry type, extent and spatial reference handling entirely.
                    layer.put("type", "Table");
                }

                // Missing or null types and templates become empty arrays.
                if (!layer.has("types") || layer.get("types").equals(JSONObject.NULL)) {
                    layer.put("types", new JSONArray());
                }

                if (!layer.has("templates") || layer.get("templates").equals(JSONObject.NULL)) {
                    layer.put("templates", new JSONArray());
                }

                // Each keyField must resolve against any column of this table, not just the
                // layer's fields. When relationshipTableId is present, the related table is read
                // from that layer's adminLayerInfo.tableName. That name is already resolved if
                // that layer came earlier in the loop, and as the caller wrote it if not.
                if (layer.has("relationships") && !layer.get("relationships").equals(JSONObject.NULL)) {
                    JSONArray relationships = layer.getJSONArray("relationships");
                    for (int j = 0; j < relationships.length(); j++) {
                        JSONObject relationship = relationships.getJSONObject(j);
                        String keyField = relationship.getString("keyField");
                        String realFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, keyField);
                        if (realFieldName == null || !allFields.has(realFieldName)) {
                            throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                    MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(keyField, false),
                                    (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") +
                                    (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                        }
                        relationship.put("keyField", realFieldName);

                        if (relationship.has("relationshipTableId")) {
                            String relationshipTable = serviceDefinition.getJSONObject("layers").
                                    getJSONObject(String.valueOf(relationship.getInt("relationshipTableId"))).
                                    getJSONObject("adminLayerInfo").
                                    getString("tableName");
                            String keyFieldInRelationshipTable = relationship.getString("keyFieldInRelationshipTable");
                            Map<String, String> rtCSN = splitTableName(relationshipTable, dbmd.getConnection().getCatalog());
                            String rtCatalog = rtCSN.get("tableCatalog");
                            String rtSchema = rtCSN.get("tableSchema");
                            String rtName = rtCSN.get("tableName");
                            // Rebuilt as schema.name or catalog.schema.name before the suffix
                            // match.
                            relationshipTable = rtCatalog == null ? rtSchema + "." + rtName : rtCatalog + "." + rtSchema + "." + rtName;
                            // Matched against this layer's table list from getFilteredTableNames.
                            String realRelationshipTable = findRealTableName(tableNames, relationshipTable);
                            if (realRelationshipTable == null) {
                                throw new JavaSDSException(SDSErrorCodes.TABLE_DOES_NOT_EXIST.getCode(),
                                    MessageFormat.format(rb.getString("TABLE_DOES_NOT_EXIST"), relationshipTable), null);
                            }
                            layer.getJSONObject("adminLayerInfo").put("tableName", realTable);
                            rtCSN = splitTableName(realRelationshipTable, dbmd.getConnection().getCatalog());
                            rtCatalog = rtCSN.get("tableCatalog");
                            rtSchema = rtCSN.get("tableSchema");
                            rtName = rtCSN.get("tableName");
                            relationshipTable = rtCatalog == null ? rtSchema + "." + rtName : rtCatalog + "." + rtSchema + "." + rtName;
                            // Metadata for the related table is read fresh; it throws
                            // CANT_ACCESS_TABLE if that table has no supported column.
                            JSONObject rtAllFields = collectFieldMetadata(dbmd, rtCatalog, rtSchema, rtName);
                            String realKeyFieldInRelationshipTableName = findRealFieldName(rtCatalog, rtSchema, rtName, rtAllFields,
                                    keyFieldInRelationshipTable);
                            if (realKeyFieldInRelationshipTableName == null || !rtAllFields.has(realKeyFieldInRelationshipTableName)) {
                                throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                        MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(keyField, false),
                                        (rtCatalog != null && !rtCatalog.isEmpty() ? (rtCatalog + ".") : "") + rtSchema + "." + rtName), null);
                            }
                            // Stored with the related table's spelling.
                            relationship.put("keyFieldInRelationshipTable", realKeyFieldInRelationshipTableName);
                        }
                    }
                }

                // Start and end time fields must resolve to table columns, and their sqlTypeCode
                // from Util.getFieldInfos must be one of the three codes checked. Both names are
                // stored back with the real spelling.
                if (layer.has("timeInfo") && !layer.get("timeInfo").equals(JSONObject.NULL)) {
                    JSONObject fieldInfos = Util.getFieldInfos(layer);
                    JSONObject timeInfo = layer.getJSONObject("timeInfo");
                    if (timeInfo.has("startTimeField") && !timeInfo.get("startTimeField").equals(JSONObject.NULL) &&
                            !timeInfo.getString("startTimeField").isEmpty()) {
                        String startTimeField = timeInfo.getString("startTimeField");
                        String realStartTimeField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields,
                                    startTimeField);
                        if (realStartTimeField == null || !allFields.has(realStartTimeField)) {
                            throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                    MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(startTimeField, false),
                                    (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + 
                                    (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                        } else {
                            JSONObject realStartTimeFieldInfo = fieldInfos.getJSONObject(realStartTimeField);
                            // time fields must be DATE, TIME or TIMESTAMP
                            if (realStartTimeFieldInfo.getInt("sqlTypeCode") != 91 && realStartTimeFieldInfo.getInt("sqlTypeCode") != 92 &&
                                    realStartTimeFieldInfo.getInt("sqlTypeCode") != 93) {
                                throw new JavaSDSException(SDSErrorCodes.TIME_FIELD_INCORRECT_TYPE.getCode(), rb.getString("TIME_FIELD_INCORRECT_TYPE"), null);
                            }
                            timeInfo.put("startTimeField", realStartTimeField);
                        }
                    }
                    if (timeInfo.has("endTimeField") && !timeInfo.get("endTimeField").equals(JSONObject.NULL) && 
                            !timeInfo.getString("endTimeField").isEmpty()) {
                        String endTimeField = timeInfo.getString("endTimeField");
                        String realEndTimeField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, endTimeField);

                        if (realEndTimeField == null || !allFields.has(realEndTimeField)) {
                            throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                    MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(endTimeField, false),
                                    ((tableCatalog != null && !tableCatalog.isEmpty()) ? (tableCatalog + ".") : "") + 
                                    ((tableSchema != null && !tableSchema.isEmpty()) ? (tableSchema + ".") : "") + tableName), null);
                        } else {
                            JSONObject realEndTimeFieldInfo = fieldInfos.getJSONObject(realEndTimeField);
                            // The same three-code rule as for the start field.
                            if (realEndTimeFieldInfo.getInt("sqlTypeCode") != 91 && realEndTimeFieldInfo.getInt("sqlTypeCode") != 92 &&
                                    realEndTimeFieldInfo.getInt("sqlTypeCode") != 93) {
                                throw new JavaSDSException(SDSErrorCodes.TIME_FIELD_INCORRECT_TYPE.getCode(), rb.getString("TIME_FIELD_INCORRECT_TYPE"), null);
                            }
                            timeInfo.put("endTimeField", realEndTimeField);
                        }
                    }
                    // Runs only with a start field and while conn is still open. It passes the
                    // unqualified table name, the real start field, the end field or null, and the
                    // layer's query definition. The result is stored only when the dialect returns
                    // one.
                    if (timeInfo.has("startTimeField") && !timeInfo.get("startTimeField").equals(JSONObject.NULL) &&
                            !timeInfo.getString("startTimeField").isEmpty()) {
                        SpatialDialect dialect = dialectProvider.getDialect();
                        JSONArray timeExtent = dialect.discoverTimeExtent(conn, tableName, timeInfo.getString("startTimeField"),
                                timeInfo.has("endTimeField") && !timeInfo.get("endTimeField").equals(JSONObject.NULL) && 
                                    !timeInfo.getString("endTimeField").isEmpty() ? 
                                    timeInfo.getString("endTimeField") : null, Util.getQueryDefinition(layer));
                        if (timeExtent != null) {
                            timeInfo.put("timeExtent", timeExtent);
                        }
                    }
                }

                // Each of the four edit-tracking fields is optional. When given, it must resolve
                // to any table column, not only the layer's fields, and is stored back with the
                // real spelling.
                if (layer.has("editFieldsInfo") && !layer.get("editFieldsInfo").equals(JSONObject.NULL)) {
                    JSONObject editFieldsInfo = layer.getJSONObject("editFieldsInfo");
                    if (editFieldsInfo.has("editDateField") && !editFieldsInfo.get("editDateField").equals(JSONObject.NULL) && 
                            !editFieldsInfo.getString("editDateField").isEmpty()) {
                        String editDateField = editFieldsInfo.getString("editDateField");
                        String realEditDateField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, editDateField);

                        if (realEditDateField == null || !allFields.has(realEditDateField)) {
                            throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                    MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(editDateField, false),
                                    (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + 
                                    (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                        } else {
                            editFieldsInfo.put("editDateField", realEditDateField);
                        }
                    }
                    if (editFieldsInfo.has("editorField") && !editFieldsInfo.get("editorField").equals(JSONObject.NULL) &&
                            !editFieldsInfo.getString("editorField").isEmpty()) {
                        String editorField = editFieldsInfo.getString("editorField");
                        String realEditorField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, editorField);

                        if (realEditorField == null || !allFields.has(realEditorField)) {
                            throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                    MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(editorField, false),
                                    (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") +
                                    (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                        } else {
                            editFieldsInfo.put("editorField", realEditorField);
                        }
                    }
                    if (editFieldsInfo.has("creationDateField") && !editFieldsInfo.get("creationDateField").equals(JSONObject.NULL) &&
                            !editFieldsInfo.getString("creationDateField").isEmpty()) {
                        String creationDateField = editFieldsInfo.getString("creationDateField");
                        String realCreationDateField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, creationDateField);

                        if (realCreationDateField == null || !allFields.has(realCreationDateField)) {
                            throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                    MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(creationDateField, false),
                                    ((tableCatalog != null && !tableCatalog.isEmpty()) ? (tableCatalog + ".") : "") +
                                    ((tableSchema != null && !tableSchema.isEmpty()) ? (tableSchema + ".") : "") + tableName), null);
                        } else {
                            editFieldsInfo.put("creationDateField", realCreationDateField);
                        }
                    }
                    if (editFieldsInfo.has("creatorField") && !editFieldsInfo.get("creatorField").equals(JSONObject.NULL) && 
                            !editFieldsInfo.getString("creatorField").isEmpty()) {
                        String creatorField = editFieldsInfo.getString("creatorField");
                        String realCreatorField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, creatorField);

                        if (realCreatorField == null || !allFields.has(realCreatorField)) {
                            throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                    MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(creatorField, false),
                                    ((tableCatalog != null && !tableCatalog.isEmpty()) ? (tableCatalog + ".") : "") + 
                                    ((tableSchema != null && !tableSchema.isEmpty()) ? (tableSchema + ".") : "") + tableName), null);
                        } else {
                            editFieldsInfo.put("creatorField", realCreatorField);
                        }
                    }
                }

                if (layer.has("adminLayerInfo") && !layer.get("adminLayerInfo").equals(JSONObject.NULL)) {
                    JSONObject adminLayerInfo = layer.getJSONObject("adminLayerInfo");
                    JSONObject fieldInfos = Util.getFieldInfos(layer);

                    // adminLayerInfo always exists at this point because it is created above.
                    // A missing or null xssTrustedFields counts as an empty list; its entries must
                    // be strings. Names that do not resolve are dropped without an error.
                    JSONArray xssTrustedFields = adminLayerInfo.has("xssTrustedFields") && !adminLayerInfo.get("xssTrustedFields").equals(JSONObject.NULL)
                            ? adminLayerInfo.getJSONArray("xssTrustedFields") : new JSONArray();
                    JSONArray layerTrustedFields = new JSONArray();
                    for (int j = 0; j < xssTrustedFields.length(); j++) {
                        // Entries are trimmed before resolving, so " name " matches a column
                        // "NAME"; the filtered list replaces the original.
                        String tf = ((String) xssTrustedFields.get(j)).trim();
                        String realTf = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, tf);
                        if (fieldInfos.has(realTf)) {
                            layerTrustedFields.put(realTf);
                        }
                    }
                    adminLayerInfo.put("xssTrustedFields", layerTrustedFields);

                    // Attachment primary and foreign keys are rewritten only when they resolve
                    // into the field infos; otherwise they stay as given, with no error.
                    if (adminLayerInfo.has("publishInfo") && !adminLayerInfo.get("publishInfo").equals(JSONObject.NULL)) {
                        JSONObject publishInfo = adminLayerInfo.getJSONObject("publishInfo");

                        if (publishInfo.has("attachmentsTableInfo")) {
                            JSONObject attachmentsTableInfo = publishInfo.getJSONObject("attachmentsTableInfo");

                            if (attachmentsTableInfo.has("primaryKey") && !attachmentsTableInfo.get("primaryKey").equals(JSONObject.NULL) &&
                                    !attachmentsTableInfo.getString("primaryKey").isEmpty()) {
                                String primaryKey = attachmentsTableInfo.getString("primaryKey");
                                String realPrimaryKey = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, primaryKey);
                                if (fieldInfos.has(realPrimaryKey)) {
                                    attachmentsTableInfo.put("primaryKey", realPrimaryKey);
                                }
                            }

                            if (attachmentsTableInfo.has("foreignKey") && !attachmentsTableInfo.get("foreignKey").equals(JSONObject.NULL) && 
                                    !attachmentsTableInfo.getString("foreignKey").isEmpty()) {
                                String foreignKey = attachmentsTableInfo.getString("foreignKey");
                                String realForeignKey = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, foreignKey);
                                if (fieldInfos.has(realForeignKey)) {
                                    attachmentsTableInfo.put("foreignKey", realForeignKey);
                                }
                            }
                        }
                    }
                }

                // Renderer fields must resolve into the field infos: field1 to field3 for a
                // uniqueValue renderer, field for classBreaks. Each is stored back with the real
                // spelling, and other renderer types are left untouched.
                if (layer.has("drawingInfo") && !layer.get("drawingInfo").equals(JSONObject.NULL)) {
                    JSONObject drawingInfo = layer.getJSONObject("drawingInfo");
                    if (drawingInfo.has("renderer") && !drawingInfo.get("renderer").equals(JSONObject.NULL)) {
                        JSONObject renderer = drawingInfo.getJSONObject("renderer");
                        if (renderer.has("type") && !renderer.get("type").equals(JSONObject.NULL) && renderer.getString("type").equals("uniqueValue")) {
                            JSONObject fieldInfos = Util.getFieldInfos(layer);
                            if (renderer.has("field1") && !renderer.get("field1").equals(JSONObject.NULL) && 
                                    !renderer.getString("field1").isEmpty()) {
                                String field1 = renderer.getString("field1");
                                String realField1 = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, field1);
                                if (!fieldInfos.has(realField1)) {
                                    throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                            MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(field1, false),
                                            (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") +
                                            (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                                }
                                renderer.put("field1", realField1);
                            }
                            if (renderer.has("field2") && !renderer.get("field2").equals(JSONObject.NULL) && 
                                    !renderer.getString("field2").isEmpty()) {
                                String field2 = renderer.getString("field2");
                                String realField2 = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, field2);
                                if (!fieldInfos.has(realField2)) {
                                    throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                            MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(field2, false),
                                            (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") +
                                            (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                                }
                                renderer.put("field2", realField2);
                            }
                            if (renderer.has("field3") && !renderer.get("field3").equals(JSONObject.NULL) && 
                                    !renderer.getString("field3").isEmpty()) {
                                String field3 = renderer.getString("field3");
                                String realField3 = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, field3);
                                if (!fieldInfos.has(realField3)) {
                                    throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                            MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(field3, false),
                                            (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") +
                                            (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                                }
                                renderer.put("field3", realField3);
                            }
                        }
                        else if (renderer.has("type") && !renderer.get("type").equals(JSONObject.NULL) && renderer.getString("type").equals("classBreaks")) {
                            JSONObject fieldInfos = Util.getFieldInfos(layer);
                            if (renderer.has("field") && !renderer.get("field").equals(JSONObject.NULL) && 
                                    !renderer.getString("field").isEmpty()) {
                                String field = renderer.getString("field");
                                String realField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, field);
                                if (!fieldInfos.has(realField)) {
                                    throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(),
                                            MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(field, false),
                                            (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + 
                                            (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
                                }
                                renderer.put("field", realField);
                            }
                        }
                    }
                }

            }

            // Written after all layers, so it is true only if every layer set
            // supportsApplyEditsWithGlobalIds true; an empty layers object leaves it true.
            if (isServiceSupportsApplyEditsWithGlobalIds) {
                serviceDefinition.put("supportsApplyEditsWithGlobalIds", true);
            } else {
                serviceDefinition.put("supportsApplyEditsWithGlobalIds", false);
            }

        } catch (Exception ex) {

             // JavaSDSException passes through after logging. An SQLException is logged with its
             // vendor error code and replaced by the generic DATABASE_ERROR message, so its detail
             // appears only in the log. Anything else is wrapped as GENERAL_ERROR with the
             // original as cause.
             if (ex instanceof JavaSDSException) {
                theLogger.severe(ex.getMessage());
                throw ex;
            }

            if (ex instanceof SQLException) {
                theLogger.severe(((SQLException) ex).getErrorCode() + " : " + ex.getMessage());
                throw new JavaSDSException(rb.getString("DATABASE_ERROR"));
            }
            
            theLogger.severe(ex.getMessage());
            throw new JavaSDSException(SDSErrorCodes.GENERAL_ERROR.getCode(), ex.getMessage(), ex);
        } finally {
            // In Java, an exception thrown from finally replaces the one in flight, so a failed
            // close is what the caller sees even when the try block had already failed.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                theLogger.severe(ex.getMessage());
                throw ex;
            }
        }
    }
    
    /**
     * Splits a dotted table name into catalog, schema and table name. For example, "roads" gives
     * null, null, "roads" (no catalog even if one is passed), "dbo.roads" with catalog "mydb"
     * gives "mydb", "dbo", "roads", and "a.b.c" gives "a", "b", "c". Four or more parts throw
     * TABLE_NAMES_SHOULD_FOLLOW.
     */
    public static Map<String, String> splitTableName(String table, String catalog) {
        
        Map<String, String> result = new HashMap<>();

        // Escaped because split takes a regex; unescaped, the dot would match any character.
        String[] catalogSchemaName = table.split("\\.");

        if (catalogSchemaName.length == 1) {
            result.put("tableCatalog", null);
            result.put("tableSchema", null);
            result.put("tableName", catalogSchemaName[0]);
        } else if (catalogSchemaName.length == 2) {
            result.put("tableCatalog", catalog);
            result.put("tableSchema", catalogSchemaName[0]);
            result.put("tableName", catalogSchemaName[1]);
        } else if (catalogSchemaName.length == 3) {
            result.put("tableCatalog", catalogSchemaName[0]);
            result.put("tableSchema", catalogSchemaName[1]);
            result.put("tableName", catalogSchemaName[2]);
        } else {
            throw new JavaSDSException(SDSErrorCodes.TABLE_NAMES_SHOULD_FOLLOW.getCode(),
                    rb.getString("TABLE_NAMES_SHOULD_FOLLOW"), null);
        }

        return result;
    }
    
    /**
     * Geographic references report decimal degrees, projected ones are resolved through
     * lookupUnitName, and any other coordinate system type reports unknown units.
     */
    private static String getSpatialReferenceUnits(SpatialReference sr) {
        String unitsName = null;
        SpatialReference.Type csType = sr.getCoordinateSystemType();
        if (csType.equals(SpatialReference.Type.Geographic)) {
            unitsName = "esriDecimalDegrees";
        }
        else {
            if (csType.equals(SpatialReference.Type.Projected)) {
                unitsName = lookupUnitName(sr);
            }
            else {
                unitsName = "esriUnknownUnits";
            }
        }
        return unitsName;
    }

    /**
     * Maps the linear unit's factory id to a unit name; ids not listed, and a null reference or
     * unit, leave the unknown-units default.
     */
    private static String lookupUnitName(SpatialReference projectedCS) {
        String unitCode = "esriUnknownUnits";
        if (projectedCS != null) {
            if (projectedCS.getUnit() != null) {
            int factoryCode = projectedCS.getUnit().getID();
            // Several factory ids share a unit name through fall-through cases.
            switch (factoryCode) {
                case 9031:
                case 9001:
                    unitCode = "esriMeters";
                    break;
                case 9005:
                case 9032:
                case 9003:
                case 9004:
                case 9006: 
                case 9002:
                    unitCode = "esriFeet";
                    break;
                case 9012:
                case 9013:
                    unitCode = "esriYards";
                    break;
                case 9030:
                    unitCode = "esriNauticalMiles";
                    break;
                case 9035:
                case 9093:
                    unitCode = "esriMiles";
                    break;
                case 109007:
                    unitCode = "esriMillimeters";
                    break;
                case 109006:
                    unitCode = "esriCentimeters";
                    break;
                case 109005:
                    unitCode = "esriDecimeters";
                    break;
                case 9036:
                    unitCode = "esriKilometers";
                    break;
                case 0:
                    // custom unit: identify it by its factor to the base unit
                    double conversionFactor = projectedCS.getUnit().getUnitToBaseFactor();
                    // Exact double equality, so only these four factors are recognised. For
                    // example, a factor of 1000.0 gives kilometers, while 2.0 stays unknown.
                    if (conversionFactor == 1000.0) {
                        unitCode = "esriKilometers";
                    } else if (conversionFactor == 1e-3) {
                        unitCode = "esriMillimeters";
                    } else if (conversionFactor == 1e-2) {
                        unitCode = "esriCentimeters";
                    } else if (conversionFactor == 1e-1) {
                        unitCode = "esriDecimeters";
                    }
                    break;
                // One id in this list maps to decimal degrees even though this path handles
                // projected references.
                case 9102:
                    unitCode = "esriDecimalDegrees";
                    break;
                }
            }
        }
        return unitCode;
    }
    
}

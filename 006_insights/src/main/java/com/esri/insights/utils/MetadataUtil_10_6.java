/*
 * Turns a requested feature service definition into a complete one by checking it against a live
 * database through JDBC metadata, and edits the passed JSON in place. collectMetadata is the entry
 * point. It opens an admin connection through the wrapped initializer, sets service-wide defaults
 * and capabilities, then walks every layer: it resolves table, view and field names to the case
 * the database reports, merges column metadata and fills layer defaults. Feature layers also get
 * OGC geometry type codes, a spatial reference check and a running union into the service full
 * extent, so the first feature layer seeds state that later layers are compared and merged
 * against. Table names go through splitTableName, getFilteredTableNames and findRealTableName, and
 * column names go through collectFieldMetadata and findRealFieldName; failures surface as
 * JavaSDSException and the connection is closed in a finally block.
 */
package com.esri.insights.utils;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.RelationalDataStoreServiceBase;
import com.esri.insights.SDSFeatureLayer_10_6;
import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.util.MetadataUtil;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.SQLUtil;
import com.esri.sds.util.Util;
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

public class MetadataUtil_10_6 implements IMetadataUtil {
	/**
	 * The logger is named after the interface rather than this class, so its output follows that
	 * logger's configuration.
	 */
	private static Logger theLogger = Logger.getLogger(IMetadataUtil.class.getName());
	/**
	 * Message templates for log lines and exception text; every JavaSDSException message here is
	 * built from a key in this bundle with MessageFormat.
	 */
	private static ResourceBundle rb = ResourceBundle.getBundle("com.esri.sds.messages");
	/**
	 * Holds service defaults as strings: CURRENT_VERSION, parsed as a float, and several JSON
	 * documents (query capabilities, editor tracking, LOD infos). Each JSON document is parsed
	 * fresh where it is used, so each layer gets its own copy.
	 */
	private static ResourceBundle definitions = ResourceBundle.getBundle("com.esri.sds.core.definitions");

	/**
	 * Supplies the admin connection, the default maxRecordCount, the spatial dialect provider and
	 * the spatial reference lookups used by collectMetadata; it is built once per instance from
	 * the constructor arguments.
	 */
	private final SDSFeatureLayer_10_6.InitializerWrapper Initializer;

	/**
	 * Both arguments only feed the initializer wrapper; nothing else is kept from them.
	 */
	public MetadataUtil_10_6(JSONObject service, RelationalDataStoreServiceBase relationalDataStoreService) {
		Initializer = new SDSFeatureLayer_10_6.InitializerWrapper(service, relationalDataStoreService);
	}
	
	/**
	 * Picks out columns whose lowercased typeName contains any listed geometry word, keyed by
	 * column name. The test is a substring test, so a type name such as "st_point" matches.
	 * Returns null rather than an empty object when nothing matches, which is why callers test
	 * geometryFields for null before calling has. Every entry must carry typeName, or getString
	 * throws JSONException.
	 */
	public JSONObject getGeometryFields(JSONObject fields) throws JSONException {
		JSONObject geometryFields = null;
		Iterator<String> iter = fields.keys();
		while (iter.hasNext()) {
			JSONObject field = fields.getJSONObject(iter.next());
			String typeName = field.getString("typeName").toLowerCase();
			if (typeName.contains("geometry") || typeName.contains("geometrycollection") || typeName.contains("linestring") || typeName.contains("multilinestring") ||
					typeName.contains("multipoint") || typeName.contains("multipolygon") || typeName.contains("point") || typeName.contains("polygon") || typeName.contains("shape")) {
				if (geometryFields == null) {
					geometryFields = new JSONObject();
				}
				// The stored value is the same field object as in the input map, not a copy, so
				// both maps refer to one JSONObject per column.
				geometryFields.put(field.getString("name"), field);
			}
		}
		return geometryFields;
	}

	/**
	 * Does a linear, case-insensitive scan on each field's name; the first match in key iteration
	 * order wins, and null means there is no such column. The returned object is the one held in
	 * fields, so later puts on it, as collectMetadata does with typeName, also change that map's
	 * entry.
	 */
	private JSONObject getGeometryField(JSONObject fields, String geometryFieldName) throws JSONException {
		JSONObject geometryField = null;
		Iterator<String> iter = fields.keys();
		while (iter.hasNext()) {
			JSONObject field = fields.getJSONObject(iter.next());
			if (geometryFieldName.equalsIgnoreCase(field.getString("name"))) {
				geometryField = field;
				break;
			}
		}
		return geometryField;
	}

	/**
	 * Builds a map from exact column name to a field description, from one row of
	 * DatabaseMetaData.getColumns per column. The column names of the metadata result set are
	 * gathered first because drivers differ in which optional columns they return, and each
	 * optional value is read only when its column exists. If no supported column remains,
	 * including when the table yields no rows, it throws CANT_ACCESS_TABLE; for example, catalog
	 * "db", an empty schema and table "t" give the name "db.t" in that message.
	 */
	public JSONObject collectFieldMetadata(DatabaseMetaData dbmd, String tableCatalog, String tableSchema, String tableName) throws SQLException, JSONException {
		String databaseProductName = dbmd.getDatabaseProductName();
		ResultSet rs = dbmd.getColumns(tableCatalog, tableSchema, tableName, null);
		boolean hasSupportedField = false;
		ResultSetMetaData rsmd = rs.getMetaData();
		HashSet<String> metadataFields = new HashSet<String>();
		// JDBC result set columns are numbered from 1, hence the inclusive loop bounds.
		for (int j = 1; j <= rsmd.getColumnCount(); j++) {
			metadataFields.add(rsmd.getColumnName(j));
		}
		JSONObject allFields = new JSONObject();
		while (rs.next()) {
			// This test gives the same answer for every row, so a driver without DATA_TYPE
			// collects nothing and ends in the CANT_ACCESS_TABLE error below.
			if (metadataFields.contains("DATA_TYPE")) {
				// collect metadata for columns
				String columnName = rs.getString("COLUMN_NAME");
				int sqlTypeCode = rs.getInt("DATA_TYPE");
				String typeName = rs.getString("TYPE_NAME");
				// Some drivers report NVARCHAR2 columns as Types.OTHER; remapping them lets the
				// supported-type check below treat them as NVARCHAR text instead of dropping them.
				if (sqlTypeCode == Types.OTHER && typeName.equalsIgnoreCase("NVARCHAR2")) {
					sqlTypeCode = java.sql.Types.NVARCHAR;
				}
				// SQLUtil's type-name lookup serves as the support test: any code it reports as
				// unsupported skips the column with a log line.
				if (!SQLUtil.getSqlTypeName(sqlTypeCode).equals("sqlTypeUnsupported")) {
					JSONObject field = new JSONObject();
					field.put("name", columnName);
					if (metadataFields.contains("TYPE_NAME")) {
						// The type name is passed when it is known, so the mapping can tell apart
						// columns that share one JDBC code.
						field.put("type", SQLUtil.getEsriFieldTypeName(sqlTypeCode, typeName));
					} else {
						field.put("type", SQLUtil.getEsriFieldTypeName(sqlTypeCode));
					}
					// Both the numeric code and its name are stored; later checks in
					// collectMetadata, such as the time field type test, read sqlTypeCode back.
					field.put("sqlTypeCode", sqlTypeCode);
					field.put("sqlType", SQLUtil.getSqlTypeName(field.getInt("sqlTypeCode")));
					if (metadataFields.contains("TYPE_NAME")) {
						field.put("typeName", rs.getString("TYPE_NAME"));
					}
					if (metadataFields.contains("COLUMN_SIZE")) {
						field.put("length", rs.getInt("COLUMN_SIZE"));
					}
					if (metadataFields.contains("NULLABLE")) {
						int nullable = rs.getInt("NULLABLE");
						// Only columnNullable counts as nullable; columnNoNulls,
						// columnNullableUnknown and a missing NULLABLE column all give false.
						field.put("nullable", nullable == DatabaseMetaData.columnNullable);
					} else {
						field.put("nullable", false);
					}
					// && binds tighter than ||, so a column counts as generated in two cases. The
					// first is when the product-name or IS_AUTOINCREMENT test passes and
					// IS_AUTOINCREMENT reads YES; the second is when TYPE_NAME is serial. Such
					// columns become read-only and non-nullable and get a trigger-based unique
					// value generator, which collectMetadata later replaces with a function-based
					// one on the object id and global id fields.
					if ((databaseProductName.contains("DB2") || metadataFields.contains("IS_AUTOINCREMENT")) && rs.getString("IS_AUTOINCREMENT").equalsIgnoreCase("YES") || metadataFields.contains("TYPE_NAME") && rs.getString("TYPE_NAME").equalsIgnoreCase("serial")) {
						field.put("editable", false);
						field.put("nullable", false);
						field.put("adminFieldInfo", new JSONObject().put("uniqueValueGenerator", new JSONObject().put("trigger", true)));
					} else {
						field.put("editable", true);
					}
					// Keys keep the case the driver reports; findRealFieldName maps user-supplied
					// names back to these keys.
					allFields.put(columnName, field);
					hasSupportedField = true;
				} else {
					// Skipping rather than failing lets a table with some unsupported columns
					// still be published with the rest.
					theLogger.info(MessageFormat.format(rb.getString("FIELD_IS_OF_AN_UNSUPPORTED_TYPE"), columnName, sqlTypeCode));
				}
			}
		}
		rs.close();
		if (!hasSupportedField) {
			throw new JavaSDSException(SDSErrorCodes.CANT_ACCESS_TABLE.getCode(), MessageFormat.format(rb.getString("CANT_ACCESS_TABLE"), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : ""), (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : ""), tableName), null);
		}
		return allFields;
	}

	/**
	 * Returns the first known table, in the set's iteration order, whose lowercased name is a
	 * suffix of the lowercased request, or null. For example, a request of "Sales.DBO.Orders"
	 * matches a known "sales.dbo.orders". Only the end must match, so a request that carries extra
	 * leading qualifiers also matches a shorter known name.
	 */
	private String findRealTableName(Set<String> realTableNames, String table) {
		String result = null;
		for (String realTableName : realTableNames) {
			if (table.toLowerCase().endsWith(realTableName.toLowerCase())) {
				result = realTableName;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Resolves a user-supplied field name to the key used in allFields. The accepted forms are
	 * field, schema.table.field and catalog.schema.table.field, and the qualifiers must equal the
	 * given table parts ignoring case, or the result is null. A two-part name, or one with more
	 * than four parts, throws FIELD_NAMES_SHOULD_FOLLOW. An exact key is preferred; otherwise the
	 * first key that is equal ignoring case is taken, so "objectid" resolves to a stored
	 * "OBJECTID".
	 */
	private String findRealFieldName(String tableCatalog, String tableSchema, String tableName, JSONObject allFields, String field) {
		String fieldName = null;
		String[] parts = field.split("\\.");
		if (parts.length == 1) {
			if (!allFields.has(field)) {
				// check if it's submitted in different case
	            String[] allFieldNames = JSONObject.getNames(allFields);
	            for (int i = 0; i < allFieldNames.length; i++) {
	            	if (allFieldNames[i].equalsIgnoreCase(field)) {
	            		fieldName = allFieldNames[i];
	            		break;
	            	}
	            }
			} else {
				fieldName = field;
			}
		} else if (parts.length == 3 ) {
			if (tableSchema.equalsIgnoreCase(parts[0]) && tableName.equalsIgnoreCase(parts[1])) {
				if (!allFields.has(fieldName)) {
					// check if it's submitted in different case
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
		} else if (parts.length == 4 ) {
			if (parts[0].equalsIgnoreCase(tableCatalog) && parts[1].equalsIgnoreCase(tableSchema) && parts[2].equalsIgnoreCase(tableName)) {
				if (!allFields.has(parts[3])) {
					// check if it's submitted in different case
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
			throw new JavaSDSException(SDSErrorCodes.FIELD_NAMES_SHOULD_FOLLOW.getCode(), MessageFormat.format(rb.getString("FIELD_NAMES_SHOULD_FOLLOW"), field), null);
		}
		return fieldName;
	}
	
	/**
	 * Joins the names with commas in insertion order, which the LinkedHashSet callers keep; for
	 * example, {Query, Update} gives "Query,Update", and the character removed is the trailing
	 * comma. An empty set returns "" before reaching deleteCharAt, which would throw on an empty
	 * buffer.
	 */
	private String formCapabilitiesString(Set<String> capabilities) {
		if (!capabilities.isEmpty()) {
			StringBuffer cpblts = new StringBuffer();
			for (String cpblt : capabilities) {
				cpblts.append(cpblt);
				cpblts.append(",");
			}
			cpblts.deleteCharAt(cpblts.length() - 1);
			return cpblts.toString();
		}
		return "";
	}
	
	/**
	 * Lists every table and view in the given catalog as catalog.schema.name, leaving out any part
	 * the driver reports as null, e.g. "sales.dbo.Orders" or just "Orders". Null schema and name
	 * patterns mean no filtering on them. The LinkedHashSet keeps the driver's order, which
	 * decides the winner when findRealTableName finds several suffix matches, and the result set
	 * is closed in finally even if reading fails.
	 */
	private LinkedHashSet<String> getFilteredTableNames(DatabaseMetaData dbmd, String catalogName) throws SQLException {
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		String[] types = { "TABLE", "VIEW" };
		ResultSet rs = null;
		try {
			rs = dbmd.getTables(catalogName, null, null, types);
			while (rs.next()) {
				StringBuffer tableName = new StringBuffer();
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
			if (rs != null) {
				rs.close();
			}
		}
		return result;
	}
	
	/**
	 * Completes serviceDefinition in place and returns nothing; tid is only handed to the
	 * initializer when the connection is opened. Service defaults and capabilities are set before
	 * any layer is touched, because each layer copies maxRecordCount and the capability set.
	 * Layers are then handled one at a time; a failure in any layer aborts the whole call and
	 * leaves the earlier layers already rewritten in the JSON.
	 */
	@Override
	public void collectMetadata(String tid, JSONObject serviceDefinition) throws Exception {
		Connection conn = null;
		try {
			JSONObject adminServiceInfo = serviceDefinition.getJSONObject("adminServiceInfo");
			JSONObject database = adminServiceInfo.getJSONObject("database");
			JSONObject datasource = database.getJSONObject("datasource");
			String datasourceName = datasource.getString("name");
			// Credentials are optional; null is passed on when the datasource omits them.
			String login = datasource.has("userName") ? datasource.getString("userName") : null;
			String password = datasource.has("password") ? datasource.getString("password") : null;
			
			// These service properties are set unconditionally and override whatever the request
			// held.
			adminServiceInfo.put("type", "FeatureServer");
			
			serviceDefinition.put("hasVersionedData", false);
			serviceDefinition.put("supportsDisconnectedEditing", false);
			serviceDefinition.put("supportedQueryFormats", "JSON, geoJSON");
			// A CURRENT_VERSION value that is not a number throws NumberFormatException, which the
			// catch below wraps as a general error.
			serviceDefinition.put("currentVersion", Float.valueOf(definitions.getString("CURRENT_VERSION")));

			// Only a missing key gets the default; the value, given or default, is later copied
			// into every layer's top-level maxRecordCount.
			if (!serviceDefinition.has("maxRecordCount")) {
				serviceDefinition.put("maxRecordCount", Initializer.defaultMaxRecordCount);
			}
			
			// The connection is opened only after the request-only defaults are written, and the
			// finally block below closes it on every exit.
			conn = Initializer.getAdminConnection(tid, datasourceName, login, password);
		    DatabaseMetaData dbmd = conn.getMetaData();

			// State carried across layers: the first feature layer fixes spRef, the service
			// spatial reference, and later feature layers are checked against it and merged into
			// fullExtent. Tables do not touch this state.
			boolean firstTime = true;
			JSONObject firstLayerSpRefJSON = null;
			JSONObject spRefJSON = null;
			SpatialReference spRef = null;

			LinkedHashSet<String> serviceCapabilities = new LinkedHashSet<String>();
			// org.json stores JSON null as JSONObject.NULL, whose equals(null) returns true, so
			// this test and the similar ones below treat an explicit null like a missing key.
			if (!serviceDefinition.has("capabilities") || serviceDefinition.get("capabilities").equals(null) || serviceDefinition.getString("capabilities").isEmpty()) { // no capabilities specified in request
				// With no value in the request the service gets the full capability set, including
				// Sync, which then makes a viewName mandatory on every layer.
				serviceCapabilities.add("Query");
				serviceCapabilities.add("Create");
				serviceCapabilities.add("Update");
				serviceCapabilities.add("Delete");
				serviceCapabilities.add("Editing");
				serviceCapabilities.add("Sync");
				serviceCapabilities.add("Extract");
				serviceCapabilities.add("Uploads");
			} else {
				// Requested names are trimmed, lowercased and then expanded; each block only adds,
				// and the LinkedHashSet drops repeats while keeping first-insertion order. For
				// example, "update, SYNC" gives Query, Update, Editing, Uploads, Sync. Unknown
				// names are ignored, so a request naming only unknown capabilities ends with an
				// empty set and an empty capabilities string.
				String[] serviceCpblts = serviceDefinition.getString("capabilities").split(",");
				LinkedHashSet<String> cpblts = new LinkedHashSet<String>();
				for (String cpblt : serviceCpblts) {
					cpblts.add(cpblt.trim().toLowerCase());
				}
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
				// A bare "editing" means all edit operations; when any specific edit operation is
				// named, this block adds nothing and only the named ones apply.
				if (cpblts.contains("editing") && (!cpblts.contains("create") && !cpblts.contains("update") && !cpblts.contains("delete"))) {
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
				if (cpblts.contains("uploads")) {
					serviceCapabilities.add("Uploads");
				}
			}
			// Sync on the service decides syncEnabled; the same set is cloned into every layer, so
			// every layer then needs a view name.
			serviceDefinition.put("syncEnabled", serviceCapabilities.contains("Sync"));
			
			// layers is an object keyed by layer id; relationships later look up related layers by
			// the string form of relationshipTableId, which depends on this keying.
			JSONObject layers = serviceDefinition.getJSONObject("layers");
			JSONArray layerNames = layers.names();
			boolean isServiceSupportsApplyEditsWithGlobalIds = true;
			// names() returns null for an empty object, so a service with no layers skips the loop
			// and keeps the initial globalId support flag.
			for (int i = 0; layerNames != null && i < layerNames.length(); i++) {
				JSONObject layer = layers.getJSONObject(layerNames.getString(i));
				// The layer name is the fallback table name when adminLayerInfo does not give
				// tableName.
				String table = layer.getString("name");
				String view = null;
				JSONObject geometryField = null;
				// adminLayerInfo carries the physical table, an optional view and an optional
				// geometry field; a geometryField here is what makes the layer a feature layer
				// rather than a table in the rest of the loop.
				if (layer.has("adminLayerInfo")) {
					JSONObject adminLayerInfo = layer.getJSONObject("adminLayerInfo");
					if (adminLayerInfo.has("tableName")) {
						table = adminLayerInfo.getString("tableName");
					}
					if (adminLayerInfo.has("viewName")) {
						view = adminLayerInfo.getString("viewName");
					}
					if (adminLayerInfo.has("geometryField")) {
						geometryField = adminLayerInfo.getJSONObject("geometryField");
					}
				} else {
					// A layer without adminLayerInfo gets one, so that later code can write the
					// resolved tableName and syncEnabled into it.
					JSONObject adminLayerInfo = new JSONObject();
					layer.put("adminLayerInfo", adminLayerInfo);
					adminLayerInfo.put("tableName", table);
				}
				
				layer.put("maxRecordCount", serviceDefinition.getInt("maxRecordCount"));
				
				// allowGeometryUpdates is copied from the service only for feature layers, and
				// only when the service sets it; an explicit null leaves the layer as requested.
				if (geometryField != null && serviceDefinition.has("allowGeometryUpdates") && !serviceDefinition.get("allowGeometryUpdates").equals(null)) {
					layer.put("allowGeometryUpdates", serviceDefinition.getBoolean("allowGeometryUpdates"));
				}
				
				if (geometryField != null && (!layer.has("allowUpdateWithoutMValues") || layer.get("allowUpdateWithoutMValues").equals(null))) {
					layer.put("allowUpdateWithoutMValues", true);
				}
																	
				// These layer flags are set unconditionally; supportsRollbackOnFailureParameter
				// may be switched off again once the dialect is known.
				layer.put("syncCanReturnChanges", true);
				
				layer.put("supportsRollbackOnFailureParameter", true);
				layer.put("supportedQueryFormats", "JSON, geoJSON");
				layer.put("supportsStatistics", true);
				layer.put("supportsAdvancedQueries", true);
				
				// Tables and feature layers start from different default documents, and feature
				// layers must name their geometryType. The centroid flag is set only for the four
				// listed types; any other type keeps the default's value and is rejected later,
				// when the OGC geometry type list comes out empty.
				JSONObject advancedQueryCapabilities = null;
				if (geometryField == null) { // table
		            advancedQueryCapabilities = new JSONObject(definitions.getString("ADVANCED_TABLE_QUERY_CAPABILITIES"));
		        } else { // feature class
		            advancedQueryCapabilities = new JSONObject(definitions.getString("ADVACED_FC_QUERY_CAPABILITIES"));
		            if (!layer.has("geometryType") || layer.get("geometryType").equals(null) || layer.getString("geometryType").isEmpty()) {
						throw new JavaSDSException(SDSErrorCodes.GEOMETRY_TYPE_REQUIRED.getCode(), MessageFormat.format(rb.getString("GEOMETRY_TYPE_REQUIRED"), layer.getString("name")), null);
					}
		            String geometryType = layer.getString("geometryType");
		            if (geometryType.equalsIgnoreCase("esriGeometryPoint")
		                    || geometryType.equalsIgnoreCase("esriGeometryMultipoint")
		                    || geometryType.equalsIgnoreCase("esriGeometryPolyline")) {

		            	advancedQueryCapabilities.put("supportReturningGeometryCentroid", false);
		            } else if (geometryType.equalsIgnoreCase("esriGeometryPolygon")) {
		            	advancedQueryCapabilities.put("supportReturningGeometryCentroid", true);
		            }
		        }
				// The layer holds this object by reference, so the LOD and pagination flags set
				// after the dialect is known still appear in the layer.
				layer.put("advancedQueryCapabilities", advancedQueryCapabilities);
				
				layer.put("isDataVersioned", false);
				layer.put("currentVersion", Float.valueOf(definitions.getString("CURRENT_VERSION")));
				
				// supportsCoordinatesQuantization keeps a requested value, unlike the neighbouring
				// flags, which are always overwritten.
				if (! layer.has("supportsCoordinatesQuantization")) {
					layer.put("supportsCoordinatesQuantization", false);
				}
				layer.put("supportsAttachmentsByUploadId", false);
				layer.put("hasStaticData", false);
				layer.put("supportsCalculate", true);
				layer.put("supportsValidateSQL", true);
				layer.put("useStandardizedQueries", true);
				
				// Subtype and archiving properties are stripped from every layer, whatever the
				// request held.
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
				
				// When the service gives editorTrackingInfo, every layer shares that one object,
				// so the allowOthersToQuery default below is written into the service's own copy;
				// otherwise a fresh default is parsed per layer. enableOwnershipAccessControl must
				// be present, since getBoolean throws without it.
				JSONObject editorTrackingInfo = null; 
				if (serviceDefinition.has("editorTrackingInfo") && !serviceDefinition.get("editorTrackingInfo").equals(null)) {
					editorTrackingInfo = serviceDefinition.getJSONObject("editorTrackingInfo");
				} else {
		            editorTrackingInfo = new JSONObject(definitions.getString("EDITOR_TRACKING_INFO"));
				}
				
				if (!editorTrackingInfo.has("allowOthersToQuery")) {
					editorTrackingInfo.put("allowOthersToQuery", true);
				}
				
				if (editorTrackingInfo.getBoolean("enableOwnershipAccessControl")) {
					JSONObject ownershipBasedAccessControlForFeatures = new JSONObject();
					// Within this branch enableOwnershipAccessControl is true, so each of the
					// three values reduces to the matching optBoolean with a default of true.
					ownershipBasedAccessControlForFeatures.put("allowOthersToQuery", !editorTrackingInfo.getBoolean("enableOwnershipAccessControl") || editorTrackingInfo.optBoolean("allowOthersToQuery", true));
					ownershipBasedAccessControlForFeatures.put("allowOthersToUpdate", !editorTrackingInfo.getBoolean("enableOwnershipAccessControl") || editorTrackingInfo.optBoolean("allowOthersToUpdate", true));
					ownershipBasedAccessControlForFeatures.put("allowOthersToDelete", !editorTrackingInfo.getBoolean("enableOwnershipAccessControl") || editorTrackingInfo.optBoolean("allowOthersToDelete", true));
					layer.put("ownershipBasedAccessControlForFeatures", ownershipBasedAccessControlForFeatures);
				} else {
					// Without ownership control, any such object from the request is removed.
					layer.remove("ownershipBasedAccessControlForFeatures");
				}

				// get the real table/view name; throw error if cannot find one
				String realTable = getRealTableOrViewName(table, layer, conn);
				if (realTable == null) {
					 throw new JavaSDSException(SDSErrorCodes.TABLE_DOES_NOT_EXIST.getCode(), MessageFormat.format(rb.getString("TABLE_DOES_NOT_EXIST"), table), null);
				}
				// From here on adminLayerInfo.tableName holds the case the database reports, which
				// relationship lookups on later layers in this loop may read.
				layer.getJSONObject("adminLayerInfo").put("tableName", realTable);
				
				if (view != null) {
					// get the real view name; throw error if cannot find one
					String realView = getRealTableOrViewName(view, layer, conn);
					if (realView == null) {
						 throw new JavaSDSException(SDSErrorCodes.TABLE_DOES_NOT_EXIST.getCode(), MessageFormat.format(rb.getString("TABLE_DOES_NOT_EXIST"), view), null);
					}
					layer.getJSONObject("adminLayerInfo").put("viewName", realView);
				}
				
				// One part leaves catalog and schema null, two parts take the connection's
				// catalog, and three parts give all three. The reformed table string is used in
				// error text, such as the displayField message.
				Map<String, String> scn = MetadataUtil.splitTableName(realTable, dbmd.getConnection().getCatalog());
				String tableCatalog = scn.get("tableCatalog");
				String tableSchema = scn.get("tableSchema");
				String tableName = scn.get("tableName");

				// reform the table name
				table = (tableCatalog == null ? "" : (tableCatalog + ".")) + (tableSchema == null ? "" : (tableSchema + "."))  + tableName;
				
				// Queries the column list of the resolved table; this throws when the table
				// exposes no supported column.
				JSONObject allFields = collectFieldMetadata(dbmd, tableCatalog, tableSchema, tableName);
				JSONObject geometryFields = getGeometryFields(allFields);
				
				// The requested geometry field is replaced by the database description of the
				// column with that name, matched ignoring case, and a requested typeName wins over
				// the database one. This edits the same object held in allFields, since
				// getGeometryField returns it without copying.
				if (geometryField != null) {
					String passedGeomFieldName = geometryField.getString("name");
					String passedTypeName = (geometryField.has("typeName") && !geometryField.get("typeName").equals(null)) ? geometryField.getString("typeName") : null;
					geometryField = getGeometryField(allFields, passedGeomFieldName);
					if (geometryField == null) {
						throw new JavaSDSException(SDSErrorCodes.TABLE_DOES_NOT_HAVE.getCode(), MessageFormat.format(rb.getString("TABLE_DOES_NOT_HAVE"), ((tableCatalog != null && !tableCatalog.isEmpty()) ? (tableCatalog + ".") : "") + ((tableSchema != null && !tableSchema.isEmpty()) ? (tableSchema + ".") : "") + tableName, new XSSPrevention().encode(passedGeomFieldName, false)), null);
					}
					if (passedTypeName != null) {
						geometryField.put("typeName", passedTypeName);
					}
					
					layer.getJSONObject("adminLayerInfo").put("geometryField", geometryField);
				}
				
				// check if layer data is supported by the database
				String databaseProductName = dbmd.getDatabaseProductName();
				String databaseProductVersion = dbmd.getDatabaseProductVersion();

				// Chooses the spatial dialect from the product name, version and geometry field;
				// null means the combination is unsupported and the call fails.
				SpatialDialectProvider dialectProvider = Initializer.getSpatialDialectProvider(databaseProductName, databaseProductVersion, geometryField);

				if (dialectProvider == null) {
					throw new JavaSDSException(SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN.getCode(), rb.getString("UNSUPPORTED_DATABASE_TABLE_COLUMN"), null);
				}
				
				// For feature layers, a dialect offering the geopoint type turns on
				// level-of-detail queries and adds default lodInfos when none were given. It also
				// turns off rollbackOnFailure and pagination on aggregated queries.
				if (dialectProvider.getSupportedSpatialDataTypes().contains("geopoint")  && geometryField != null) {
					advancedQueryCapabilities.put("supportsLod", true);
					advancedQueryCapabilities.put("supportsPaginationOnAggregatedQueries", false);
					if (!layer.has("lodInfos")) {
			            JSONArray lodInfos = new JSONArray(definitions.getString("LOD_INFOS"));
		                layer.put("lodInfos", lodInfos);
					}
					layer.put("supportsRollbackOnFailureParameter", false);
				}
				// A geoshape dialect turns LOD and rollbackOnFailure off; there is no geometry
				// test here, so this applies to tables as well.
				if (dialectProvider.getSupportedSpatialDataTypes().contains("geoshape")) {
					advancedQueryCapabilities.put("supportsLod", false);
					advancedQueryCapabilities.put("supportsPaginationOnAggregatedQueries", false);
					layer.put("supportsRollbackOnFailureParameter", false);
				}
				
				// Two paths fill fields and fldsSet, the set of real column names being published.
				// With a request list, each entry is first cut down to eight known keys holding
				// the expected Java type (domain may also be null), and the cut entry also
				// replaces the original in the request's array. Each name must resolve to a
				// non-geometry column. Database metadata is then copied over it, except type,
				// editable and nullable when the request gave them; name is always overwritten,
				// which is how the published name takes the database's case.
				JSONArray fields = null;
				Set<String> fldsSet = null;
				if (layer.has("fields")) {
					fields = new JSONArray();
					fldsSet = new HashSet<String>();
					JSONArray flds = layer.getJSONArray("fields");
					for (int j = 0; j < flds.length(); j++) {
						JSONObject field = flds.getJSONObject(j);
						JSONObject newField = new JSONObject();
						Iterator<String> fieldKeys = field.keys();
						while (fieldKeys.hasNext()) {
							String key = fieldKeys.next();
							if ((key.equals("alias") && (!field.get("alias").equals(null) && field.get("alias") instanceof String)) ||
								(key.equals("name") && (!field.get("name").equals(null) && field.get("name") instanceof String)) ||
								(key.equals("length") && (!field.get("length").equals(null) && field.get("length") instanceof Integer)) ||
								(key.equals("nullable") && (!field.get("nullable").equals(null) && field.get("nullable") instanceof Boolean)) ||
								(key.equals("type") && (!field.get("type").equals(null) && field.get("type") instanceof String)) ||
								(key.equals("editable") && (!field.get("editable").equals(null) && field.get("editable") instanceof Boolean)) ||
								(key.equals("domain") && (field.get("domain").equals(null) || (!field.get("domain").equals(null) && field.get("domain") instanceof JSONObject))) ||
								(key.equals("visible") && (!field.get("visible").equals(null) && field.get("visible") instanceof Boolean))) {
								newField.put(key, field.get(key));
							}
						}
						field = newField;
						flds.put(j, newField);
						String fieldName = field.getString("name");
						
						String realFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, fieldName);
						// A request field naming a geometry column is rejected; geometry reaches
						// the layer only through adminLayerInfo.geometryField.
						if (realFieldName == null || !allFields.has(realFieldName) || (geometryFields != null && geometryFields.has(realFieldName))) {
							throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(fieldName, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
						}
						
						JSONObject f = allFields.getJSONObject(realFieldName);
						
						Iterator<String> infoKeys = f.keys();
						while (infoKeys.hasNext()) {
							String key = infoKeys.next();
							// adminFieldInfo never survives the key filter above, so the database
							// value is always copied for it.
							if ((key.equals("type") && field.has("type")) || (key.equals("editable") && field.has("editable")) || (key.equals("nullable") && field.has("nullable")) || (key.equals("adminFieldInfo") && field.has("adminFieldInfo"))) {
								continue;
							}
							// For object id fields, length is never copied from the database. When
							// the dialect reports the one product name tested here, length is set
							// to 4 for INTEGER columns and 8 otherwise, so a BIGINT object id gets
							// 8. The type tested is the request's, falling back to the database's.
							if (key.equals("length") && field.optString("type", f.getString("type")).equalsIgnoreCase("esriFieldTypeOID")) {
								if (dialectProvider.getSupportedDatabaseProductName().equalsIgnoreCase("Elasticsearch")) {
									field.put("length", (f.getInt("sqlTypeCode") == Types.INTEGER) ? 4 : 8);
								}
								continue;
							}
							field.put(key, f.get(key));
						}
						fields.put(field);
						fldsSet.add(realFieldName);
					}
				} else {
					// Without a request list, every non-geometry column is published, in allFields
					// key order.
					fields = new JSONArray();
					fldsSet = new HashSet<String>();
					// iterate the table to find the possible fields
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
				
				// objectIdField is mandatory and must resolve to a published field, so a column
				// that exists but was left out of the request's fields list is rejected.
				String objectIdFieldName = null;
				if (layer.has("objectIdField") && !layer.get("objectIdField").equals(null) && !layer.getString("objectIdField").isEmpty()) {
					String realObjectIdFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, layer.getString("objectIdField"));
					if (realObjectIdFieldName == null || fldsSet == null || !fldsSet.contains(realObjectIdFieldName)) {
						throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_IDFIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_IDFIELD_DOES_NOT"), "objectId", new XSSPrevention().encode(layer.getString("objectIdField"), false)), null);
					}
					objectIdFieldName = realObjectIdFieldName;
				}
				
				if (objectIdFieldName == null) {
					throw new JavaSDSException(SDSErrorCodes.OBJECTIDFIELD_ATTRIBUTE_WAS_NOT_PASSED.getCode(), rb.getString("OBJECTIDFIELD_ATTRIBUTE_WAS_NOT_PASSED"), null);
				}			
				layer.put("objectIdField", objectIdFieldName);
				
				// find the globalIdField
				String globalIdFieldName = null;
				// A global id field must also be published. getIndexInfo is asked for unique
				// indexes only, with exact rather than approximate results, and the layer supports
				// applyEdits with global ids if any returned row names that exact column,
				// including a unique index over several columns.
				if (layer.has("globalIdField") && !layer.get("globalIdField").equals(null) && !layer.getString("globalIdField").isEmpty()) {
					String realGlobalIdFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, layer.getString("globalIdField"));
					if (realGlobalIdFieldName == null || fldsSet == null || !fldsSet.contains(realGlobalIdFieldName)) {
						throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_IDFIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_IDFIELD_DOES_NOT"), "globalId", new XSSPrevention().encode(layer.getString("globalIdField"), false)), null);
					}
					globalIdFieldName = realGlobalIdFieldName;
					layer.put("globalIdField", globalIdFieldName);
					
					ResultSet indexInformation = dbmd.getIndexInfo(tableCatalog, tableSchema, tableName, true, false);
					boolean isUniqueIndexForGlobalIdField = false;
					while (indexInformation.next()) {
						String columnName = indexInformation.getString("COLUMN_NAME");
						if (!globalIdFieldName.equals(columnName)) {
							continue;
						} else {
							isUniqueIndexForGlobalIdField = true;
							break;
						}
					}
					indexInformation.close();
					if (isUniqueIndexForGlobalIdField) {
						layer.put("supportsApplyEditsWithGlobalIds", true);
					} else {
						// One layer without a suitable global id clears the service-wide flag that
						// is written after the loop.
						isServiceSupportsApplyEditsWithGlobalIds = false;
						layer.put("supportsApplyEditsWithGlobalIds", false);
					}
				}
				if (globalIdFieldName == null) {
					isServiceSupportsApplyEditsWithGlobalIds = false;
					layer.put("supportsApplyEditsWithGlobalIds", false);
				}			
								
				// Both id fields get a function-based unique value generator, replacing any
				// trigger generator that collectFieldMetadata set.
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
				
				// Template attribute keys are rewritten to real field names; removing then
				// re-adding moves the value to the corrected key. A name that does not resolve
				// gives null, which fldsSet never contains, so it throws.
				if (layer.has("types") && !layer.get("types").equals(null)) {
					JSONArray types = layer.getJSONArray("types");
					for (int j = 0; j < types.length(); j++) {
						JSONObject type = types.getJSONObject(j);
						if (type.has("templates") && !type.get("templates").equals(null)) {
							JSONArray templates = type.getJSONArray("templates");
							for (int k = 0; k < templates.length(); k++) {
								JSONObject template = templates.getJSONObject(k);
								if (template.has("prototype") && !template.get("prototype").equals(null)) {
									JSONObject prototype = template.getJSONObject("prototype");
									if (prototype.has("attributes") && !prototype.get("attributes").equals(null)) {
										JSONObject attributes = prototype.getJSONObject("attributes");
										JSONArray names = attributes.names();
										for (int l = 0; names != null && l < names.length(); l++) {
											String realFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, names.getString(l));
											if (!fldsSet.contains(realFieldName)) {
												throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(names.getString(l), false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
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

				// Each layer gets its own copy of the service capabilities, so changes to it
				// cannot leak into later layers; the contents are identical.
				LinkedHashSet<String> layerCapabilities = (LinkedHashSet<String>) serviceCapabilities.clone();
				
				// A sync-enabled layer must have a non-empty viewName, or the call fails.
				if (layerCapabilities.contains("Sync")) {
					JSONObject adminLayerInfo = layer.getJSONObject("adminLayerInfo");
					
					if (!adminLayerInfo.has("viewName") || adminLayerInfo.get("viewName").equals(null) || adminLayerInfo.getString("viewName").isEmpty()) {
		            	throw new JavaSDSException(SDSErrorCodes.VIEW_NAME_MISSING.getCode(), rb.getString("VIEW_NAME_MISSING"), null);
					} else {
	                    adminLayerInfo.put("syncEnabled", true);
					}
			 	} else {
				    layer.getJSONObject("adminLayerInfo").put("syncEnabled", false);
				}
				
				layer.put("capabilities", formCapabilitiesString(layerCapabilities));
				
				// The remaining top-level properties get defaults only when missing or null;
				// globalIdField and displayField become JSON null rather than being left out.
				if (! layer.has("hasAttachments") || layer.get("hasAttachments").equals(null)) {
					layer.put("hasAttachments", false);
				}
				if ((! layer.has("htmlPopupType")) || (layer.get("htmlPopupType").equals(null)) || (layer.getString("htmlPopupType").isEmpty())) {
					layer.put("htmlPopupType", "esriServerHTMLPopupTypeNone");
				}
				if (!layer.has("globalIdField") || layer.get("globalIdField").equals(null) || layer.getString("globalIdField").isEmpty()) {
					layer.put("globalIdField", JSONObject.NULL);
				}
				// A displayField must resolve to a published field and is stored in the database's
				// case.
				if (layer.has("displayField") && !layer.get("displayField").equals(null) && !layer.getString("displayField").isEmpty()) {
					String displayField = layer.getString("displayField");
					String realDisplayField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, displayField);
					if (realDisplayField == null || fldsSet == null || !fldsSet.contains(realDisplayField)) {
						throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(displayField, false), table), null);
					}
					layer.put("displayField", realDisplayField);
				} else {
					layer.put("displayField", JSONObject.NULL);
				}
				if (! layer.has("typeIdField") || layer.get("typeIdField").equals(null) ||  layer.getString("typeIdField").isEmpty()) {
					layer.put("typeIdField", "");
				}
				if (! layer.has("supportsAdvancedQueries") || layer.get("supportsAdvancedQueries").equals(null)) {
					layer.put("supportsAdvancedQueries", true);
				}				
				
				// A feature layer gets the OGC WKB type codes its geometry column may hold. MULTI
				// names are checked before the plain ones because "MULTIPOLYGON" also contains
				// "POLYGON". For example, esriGeometryPolygon over a column whose typeName is
				// "geometry" matches neither, so both POLYGON and MULTIPOLYGON are allowed. A
				// geometryType outside the four handled leaves the list empty, which throws after
				// the list is stored.
				if (geometryField != null) {
					// feature layer
					layer.put("type", "Feature Layer");
					if (!layer.has("geometryType") || layer.get("geometryType").equals(null) || layer.getString("geometryType").isEmpty()) {
						 throw new JavaSDSException(SDSErrorCodes.GEOMETRY_TYPE_REQUIRED.getCode(), MessageFormat.format(rb.getString("GEOMETRY_TYPE_REQUIRED"), layer.getString("name")), null);
					}
					String geometryType = layer.getString("geometryType");
					
				    JSONArray ogcGeomTypes = new JSONArray();
				    
				    if (geometryType.equalsIgnoreCase("esriGeometryPoint")) {
				        ogcGeomTypes.put(WKBType.POINT.getCode());
				    } else if (geometryType.equalsIgnoreCase("esriGeometryMultipoint")) {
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
				    
				    layer.put("ogcGeometryType" , ogcGeomTypes);
				    
				    if (ogcGeomTypes.length() == 0) {
						throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_GEOMETRYTYPE.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_GEOMETRYTYPE"), geometryType, new XSSPrevention().encode(geometryField.getString("name"), false), datasourceName, layer.getString("name")), null);
					}
				    
					// tableExtent is required for feature layers. The layer extent defaults to a
					// deep copy of it, made by a toString round trip, so later changes to one do
					// not show in the other.
					JSONObject tableExtentJSON = null;
					if (!layer.getJSONObject("adminLayerInfo").has("tableExtent")) {
						 throw new JavaSDSException(SDSErrorCodes.TABLE_EXTENT_REQUIRED.getCode(), MessageFormat.format(rb.getString("TABLE_EXTENT_REQUIRED"), layer.getString("name")), null);
					}
					tableExtentJSON = layer.getJSONObject("adminLayerInfo").getJSONObject("tableExtent");
					
					if (!layer.has("extent")) {
						JSONObject layerExtentJSON = new JSONObject(tableExtentJSON.toString());
						layer.put("extent", layerExtentJSON);
					}
					
					// The first feature layer fixes the service spatial reference: the request's
					// own reference if given, else a copy of this layer's extent reference. Each
					// reference is resolved by wkt first, then by latestWkid with a wkid fallback
					// if that lookup throws, then by wkid. For the service reference wkid is then
					// mandatory; a layer reference with none of the three resolves to null and
					// skips the comparison.
					if (firstTime) {
						if (serviceDefinition.has("spatialReference") && !serviceDefinition.get("spatialReference").equals(null)) {
							spRefJSON = serviceDefinition.getJSONObject("spatialReference");
						}
						JSONObject layerExtentJSON = layer.getJSONObject("extent");
						firstLayerSpRefJSON = layerExtentJSON.getJSONObject("spatialReference");
						if (spRefJSON == null) {
							spRefJSON = new JSONObject(firstLayerSpRefJSON.toString());
							serviceDefinition.put("spatialReference", spRefJSON);
						}
						
						if (spRefJSON.has("wkt") && !spRefJSON.get("wkt").equals(null) && !spRefJSON.getString("wkt").isEmpty()) {
							spRef = Initializer.getSpatialReference(spRefJSON.getString("wkt"));
						} else if (spRefJSON.has("latestWkid") && !spRefJSON.get("latestWkid").equals(null)) {
							int latestWkid = spRefJSON.getInt("latestWkid");
							try {
								spRef = Initializer.getSpatialReference(latestWkid);
							} catch (Exception ex) {
								// Unknown LatestWkid, so will try to use Wkid
								theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
								spRef = Initializer.getSpatialReference(spRefJSON.getInt("wkid"));							
							}
						} else {
							spRef = Initializer.getSpatialReference(spRefJSON.getInt("wkid"));
						}
						if (!serviceDefinition.has("units")) {
							// units is derived from the resolved service reference only when the
							// request did not give it.
							serviceDefinition.put("units", getSpatialReferenceUnits(spRef));
						}

						SpatialReference firstLayerSpRef = null;
						if (firstLayerSpRefJSON.has("wkt") && !firstLayerSpRefJSON.get("wkt").equals(null) && !firstLayerSpRefJSON.getString("wkt").isEmpty()) {
							firstLayerSpRef = Initializer.getSpatialReference(firstLayerSpRefJSON.getString("wkt"));
						} else if (firstLayerSpRefJSON.has("latestWkid") && !firstLayerSpRefJSON.get("latestWkid").equals(null)) {
							int latestWkid = firstLayerSpRefJSON.getInt("latestWkid");
							try {
								firstLayerSpRef = Initializer.getSpatialReference(latestWkid);
							} catch (Exception ex) {
								// Unknown LatestWkid, so will try to use Wkid
								theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
								firstLayerSpRef = Initializer.getSpatialReference(firstLayerSpRefJSON.getInt("wkid"));							
							}
						} else if (firstLayerSpRefJSON.has("wkid") && !firstLayerSpRefJSON.get("wkid").equals(null)) {
							firstLayerSpRef = Initializer.getSpatialReference(firstLayerSpRefJSON.getInt("wkid"));
						}
						
						// A first layer in a different reference than the service is rejected;
						// extents are merged below by plain number comparison, with no conversion
						// between references.
						if (spRef != null && firstLayerSpRef != null && !spRef.equals(firstLayerSpRef)) {
							throw new JavaSDSException(SDSErrorCodes.LAYER_AND_SERVICE_SPREFS_DIFFERENT.getCode(), MessageFormat.format(rb.getString("LAYER_AND_SERVICE_SPREFS_DIFFERENT"), layer.getString("name")), null);
						}
						
						// The first feature layer's extent seeds fullExtent and initialExtent only
						// when they are absent; a given fullExtent is not widened by this first
						// layer, only by later ones.
						if (!serviceDefinition.has("fullExtent") || serviceDefinition.get("fullExtent").equals(null)) {
							serviceDefinition.put("fullExtent", new JSONObject(layerExtentJSON.toString()));
						}
						if (!serviceDefinition.has("initialExtent") || serviceDefinition.get("initialExtent").equals(null)) {
							serviceDefinition.put("initialExtent", new JSONObject(layerExtentJSON.toString()));
						}
						firstTime = false;
					} else {
						JSONObject layerExtentJSON = layer.getJSONObject("extent");
						SpatialReference layerSpRef = null;
						JSONObject layerSpRefJSON = layerExtentJSON.getJSONObject("spatialReference");
						if (layerSpRefJSON.has("wkt") && !layerSpRefJSON.get("wkt").equals(null) && !layerSpRefJSON.getString("wkt").isEmpty()) {
							layerSpRef = Initializer.getSpatialReference(layerSpRefJSON.getString("wkt"));
						} else if (layerSpRefJSON.has("latestWkid") && !layerSpRefJSON.get("latestWkid").equals(null)) {
							int latestWkid = layerSpRefJSON.getInt("latestWkid");
							try {
								layerSpRef = Initializer.getSpatialReference(latestWkid);
							} catch (Exception ex) {
								// Unknown LatestWkid, so will try to use Wkid
								theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
								layerSpRef = Initializer.getSpatialReference(layerSpRefJSON.getInt("wkid"));							
							}
						} else if (layerSpRefJSON.has("wkid") && !layerSpRefJSON.get("wkid").equals(null)) {
							layerSpRef = Initializer.getSpatialReference(layerSpRefJSON.getInt("wkid"));
						}
						
						if (spRef != null && layerSpRef != null && !spRef.equals(layerSpRef)) {
							throw new JavaSDSException(SDSErrorCodes.LAYER_AND_SERVICE_SPREFS_DIFFERENT.getCode(), MessageFormat.format(rb.getString("LAYER_AND_SERVICE_SPREFS_DIFFERENT"), layer.getString("name")), null);
						}
						
						JSONObject fullExtentJSON = serviceDefinition.getJSONObject("fullExtent");
						double fullExtentXmin = fullExtentJSON.getDouble("xmin");
						double fullExtentYmin = fullExtentJSON.getDouble("ymin");
						double fullExtentXmax = fullExtentJSON.getDouble("xmax");
						double fullExtentYmax = fullExtentJSON.getDouble("ymax");
	
						double layerExtentXmin = layerExtentJSON.getDouble("xmin");
						double layerExtentYmin = layerExtentJSON.getDouble("ymin");
						double layerExtentXmax = layerExtentJSON.getDouble("xmax");
						double layerExtentYmax = layerExtentJSON.getDouble("ymax");
			
						fullExtentJSON.put("xmin", (fullExtentXmin > layerExtentXmin) ? layerExtentXmin : fullExtentXmin);
						fullExtentJSON.put("ymin", (fullExtentYmin > layerExtentYmin) ? layerExtentYmin : fullExtentYmin);
						fullExtentJSON.put("xmax", (fullExtentXmax < layerExtentXmax) ? layerExtentXmax : fullExtentXmax);
						fullExtentJSON.put("ymax", (fullExtentYmax < layerExtentYmax) ? layerExtentYmax : fullExtentYmax);
					}
					
				} else {
					// table
					layer.put("type", "Table");
				}
				 	  		 	  		
				// types and templates default to empty arrays, so the layer always carries both
				// keys.
				if (! layer.has("types") || layer.get("types").equals(null)) {			
					layer.put("types", new JSONArray());
				}
				if (!layer.has("templates") || layer.get("templates").equals(null)) {
					layer.put("templates", new JSONArray());
				}
				
				// Each relationship keyField must resolve against this layer's columns. The
				// related table name comes from the layer whose key is relationshipTableId: it is
				// already the resolved name if that layer came earlier in this loop, otherwise it
				// is the requested one, and either way it is resolved again below.
				if (layer.has("relationships") && !layer.get("relationships").equals(null)) {
					JSONArray relationships = layer.getJSONArray("relationships");
					for (int j = 0; j < relationships.length(); j++) {
						JSONObject relationship = relationships.getJSONObject(j);
						String keyField = relationship.getString("keyField");
						String realFieldName = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, keyField);
						if (realFieldName == null || !allFields.has(realFieldName)) {
							throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(keyField, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
						}						
						relationship.put("keyField", realFieldName);
						if (relationship.has("relationshipTableId")) {
							String relationshipTable = serviceDefinition.getJSONObject("layers").getJSONObject(
									String.valueOf(relationship.getInt("relationshipTableId"))).getJSONObject("adminLayerInfo").getString("tableName");
							String keyFieldInRelationshipTable = relationship.getString("keyFieldInRelationshipTable");
							// The related name is split, reformed with the connection catalog and
							// matched against all tables and views. It is then split again in its
							// real case to read its columns and resolve
							// keyFieldInRelationshipTable.
							Map<String, String> rtCSN = splitTableName(relationshipTable, dbmd.getConnection().getCatalog());
							String rtCatalog = rtCSN.get("tableCatalog");
							String rtSchema = rtCSN.get("tableSchema");
							String rtName = rtCSN.get("tableName");
							relationshipTable = (rtCatalog == null) ? (rtSchema + "." + rtName) : (rtCatalog + "." + rtSchema + "." + rtName);

							// get the real table name; throw error if cannot find one
							String catalog = conn.getCatalog();
							Set<String> tableNames = getFilteredTableNames(conn.getMetaData(), catalog);
							String realRelationshipTable = findRealTableName(tableNames, relationshipTable);
							if (realRelationshipTable == null) {
								 throw new JavaSDSException(SDSErrorCodes.TABLE_DOES_NOT_EXIST.getCode(), MessageFormat.format(rb.getString("TABLE_DOES_NOT_EXIST"), relationshipTable), null);
							}					
							layer.getJSONObject("adminLayerInfo").put("tableName", realTable);

							rtCSN = splitTableName(realRelationshipTable, dbmd.getConnection().getCatalog());
							rtCatalog = rtCSN.get("tableCatalog");
							rtSchema = rtCSN.get("tableSchema");
							rtName = rtCSN.get("tableName");
							relationshipTable = (rtCatalog == null) ? (rtSchema + "." + rtName) : (rtCatalog + "." + rtSchema + "." + rtName);
							
							JSONObject rtAllFields = collectFieldMetadata(dbmd, rtCatalog, rtSchema, rtName);
							
							String realKeyFieldInRelationshipTableName = findRealFieldName(rtCatalog, rtSchema, rtName, rtAllFields, keyFieldInRelationshipTable);
							if (realKeyFieldInRelationshipTableName == null || !rtAllFields.has(realKeyFieldInRelationshipTableName)) {
								throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(keyFieldInRelationshipTable, false), (rtCatalog != null && !rtCatalog.isEmpty() ? (rtCatalog + ".") : "") + (rtSchema + "." + rtName)), null);
							}
							relationship.put("keyFieldInRelationshipTable", realKeyFieldInRelationshipTableName);
						}												
					}
				}
				
				// Start and end time fields must resolve to real columns whose field info reports
				// DATE, TIME or TIMESTAMP; for example, a VARCHAR start field fails with
				// TIME_FIELD_INCORRECT_TYPE. The resolved names are written back before the time
				// extent is queried, so the dialect receives the database's case.
				if (layer.has("timeInfo") && !layer.get("timeInfo").equals(null)) {
					JSONObject fieldInfos = Util.getFieldInfos(layer);
					JSONObject timeInfo = layer.getJSONObject("timeInfo");
					if (timeInfo.has("startTimeField") && !timeInfo.get("startTimeField").equals(null) && !timeInfo.getString("startTimeField").isEmpty()) {
						String startTimeField = timeInfo.getString("startTimeField");
						String realStartTimeField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, startTimeField);
						if (realStartTimeField == null || !allFields.has(realStartTimeField)) {
							throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(startTimeField, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
						}
						JSONObject realStartTimeFieldInfo = fieldInfos.getJSONObject(realStartTimeField);
						if (realStartTimeFieldInfo.getInt("sqlTypeCode") != Types.DATE && realStartTimeFieldInfo.getInt("sqlTypeCode") != Types.TIME && realStartTimeFieldInfo.getInt("sqlTypeCode") != Types.TIMESTAMP) {
							throw new JavaSDSException(SDSErrorCodes.TIME_FIELD_INCORRECT_TYPE.getCode(), rb.getString("TIME_FIELD_INCORRECT_TYPE"), null);
						}
						timeInfo.put("startTimeField", realStartTimeField);
					}
					if (timeInfo.has("endTimeField") && !timeInfo.get("endTimeField").equals(null) && !timeInfo.getString("endTimeField").isEmpty()) {
						String endTimeField = timeInfo.getString("endTimeField");
						String realEndTimeField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, endTimeField);
						if (realEndTimeField == null || !allFields.has(realEndTimeField)) {
							throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(endTimeField, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
						}
						JSONObject realEndTimeFieldInfo = fieldInfos.getJSONObject(realEndTimeField);
						if (realEndTimeFieldInfo.getInt("sqlTypeCode") != Types.DATE && realEndTimeFieldInfo.getInt("sqlTypeCode") != Types.TIME && realEndTimeFieldInfo.getInt("sqlTypeCode") != Types.TIMESTAMP) {
							throw new JavaSDSException(SDSErrorCodes.TIME_FIELD_INCORRECT_TYPE.getCode(), rb.getString("TIME_FIELD_INCORRECT_TYPE"), null);
						}
						timeInfo.put("endTimeField", realEndTimeField);
					}
					if (timeInfo.has("startTimeField") && !timeInfo.get("startTimeField").equals(null) && !timeInfo.getString("startTimeField").isEmpty()) {
						SpatialDialect dialect = dialectProvider.getDialect();
						// The dialect measures the time extent with the layer's query definition
						// applied; the end field is passed only when set, and a null result keeps
						// any existing timeExtent.
						JSONArray timeExtent = dialect.discoverTimeExtent(conn, tableName, timeInfo.getString("startTimeField"), (timeInfo.has("endTimeField") && !timeInfo.get("endTimeField").equals(null) && !timeInfo.getString("endTimeField").isEmpty()) ? timeInfo.getString("endTimeField") : null, Util.getQueryDefinition(layer));
						if (timeExtent != null) {
							timeInfo.put("timeExtent", timeExtent);
						}
					}
				}

				// Each edit tracking field that is set must resolve to a real column and is
				// rewritten in the database's case; unset ones are left alone.
				if (layer.has("editFieldsInfo") && !layer.get("editFieldsInfo").equals(null)) {
					JSONObject editFieldsInfo = layer.getJSONObject("editFieldsInfo");
					if (editFieldsInfo.has("editDateField") && !editFieldsInfo.get("editDateField").equals(null) && !editFieldsInfo.getString("editDateField").isEmpty()) {
						String editDateField = editFieldsInfo.getString("editDateField");
						String realEditDateField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, editDateField);
						if (realEditDateField == null || !allFields.has(realEditDateField)) {
							throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(editDateField, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
						}
						editFieldsInfo.put("editDateField", realEditDateField);
					}
					if (editFieldsInfo.has("editorField") && !editFieldsInfo.get("editorField").equals(null) && !editFieldsInfo.getString("editorField").isEmpty()) {
						String editorField = editFieldsInfo.getString("editorField");
						String realEditorField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, editorField);
						if (realEditorField == null || !allFields.has(realEditorField)) {
							throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(editorField, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
						}
						editFieldsInfo.put("editorField", realEditorField);
					}
					if (editFieldsInfo.has("creationDateField") && !editFieldsInfo.get("creationDateField").equals(null) && !editFieldsInfo.getString("creationDateField").isEmpty()) {
						String creationDateField = editFieldsInfo.getString("creationDateField");
						String realCreationDateField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, creationDateField);
						if (realCreationDateField == null || !allFields.has(realCreationDateField)) {
							throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(creationDateField, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
						}
						editFieldsInfo.put("creationDateField", realCreationDateField);
					}
					if (editFieldsInfo.has("creatorField") && !editFieldsInfo.get("creatorField").equals(null) && !editFieldsInfo.getString("creatorField").isEmpty()) {
						String creatorField = editFieldsInfo.getString("creatorField");
						String realCreatorField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, creatorField);
						if (realCreatorField == null || !allFields.has(realCreatorField)) {
							throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(creatorField, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
						}
						editFieldsInfo.put("creatorField", realCreatorField);
					}
				}
	
				if (layer.has("adminLayerInfo") && !layer.get("adminLayerInfo").equals(null)) {
					JSONObject adminLayerInfo = layer.getJSONObject("adminLayerInfo");
					JSONObject fieldInfos = Util.getFieldInfos(layer);
					// A missing or null xssTrustedFields counts as an empty list. Names that do not
					// resolve to a known field are dropped, not reported.
					JSONArray xssTrustedFields = adminLayerInfo.has("xssTrustedFields") && !adminLayerInfo.get("xssTrustedFields").equals(null)
							? adminLayerInfo.getJSONArray("xssTrustedFields") : new JSONArray();
					JSONArray layerTrustedFields = new JSONArray();
					for (int j = 0; j < xssTrustedFields.length(); j++) {
						// Each entry must be a string; any other type throws ClassCastException,
						// which the outer catch wraps as a general error.
						String tf = ((String) xssTrustedFields.get(j)).trim();
						String realTf = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, tf);
						if (fieldInfos.has(realTf)) {
							layerTrustedFields.put(realTf);
						}
					}
					adminLayerInfo.put("xssTrustedFields", layerTrustedFields);
			
			        //Attachment handling
					if (adminLayerInfo.has("publishInfo") && !adminLayerInfo.get("publishInfo").equals(null)) {
						JSONObject publishInfo = adminLayerInfo.getJSONObject("publishInfo");
						if (publishInfo.has("attachmentsTableInfo")) {
				            JSONObject attachmentsTableInfo = publishInfo.getJSONObject("attachmentsTableInfo");
					        if (attachmentsTableInfo.has("primaryKey") && !attachmentsTableInfo.get("primaryKey").equals(null) && !attachmentsTableInfo.getString("primaryKey").isEmpty()) {
					        	String primaryKey = attachmentsTableInfo.getString("primaryKey");
								String realPrimaryKey = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, primaryKey);
								if (fieldInfos.has(realPrimaryKey)) {
									attachmentsTableInfo.put("primaryKey", realPrimaryKey);
								}
				            }
					        if (attachmentsTableInfo.has("foreignKey") && !attachmentsTableInfo.get("foreignKey").equals(null) && !attachmentsTableInfo.getString("foreignKey").isEmpty()) {
					        	String foreignKey = attachmentsTableInfo.getString("foreignKey");
								String realForeignKey = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, foreignKey);
								if (fieldInfos.has(realForeignKey)) {
						            attachmentsTableInfo.put("foreignKey", realForeignKey);
								}
				            }
			            }
					}
				}

				// Renderer field names are checked against the layer's field infos only for
				// uniqueValue renderers (field1 to field3) and classBreaks renderers (field and
				// normalizationField); any other renderer type is left untouched. Unlike
				// xssTrustedFields, an unknown name here fails the call.
				if (layer.has("drawingInfo") && !layer.get("drawingInfo").equals(null)) {
					JSONObject drawingInfo = layer.getJSONObject("drawingInfo");
					if (drawingInfo.has("renderer") && !drawingInfo.get("renderer").equals(null)) {
						JSONObject renderer = drawingInfo.getJSONObject("renderer");
						if (renderer.has("type") && !renderer.get("type").equals(null) && renderer.getString("type").equals("uniqueValue")) {
							JSONObject fieldInfos = Util.getFieldInfos(layer);
							if (renderer.has("field1") && !renderer.get("field1").equals(null) && !renderer.getString("field1").isEmpty()) {
								String field1 = renderer.getString("field1");
								String realField1 = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, field1);
								if (!fieldInfos.has(realField1)) {
									throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(field1, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
								}
						        renderer.put("field1", realField1);
							}
							if (renderer.has("field2") && !renderer.get("field2").equals(null) && !renderer.getString("field2").isEmpty()) {
								String field2 = renderer.getString("field2");
								String realField2 = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, field2);
								if (!fieldInfos.has(realField2)) {
									throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(field2, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
								}
						        renderer.put("field2", realField2);
							}
							if (renderer.has("field3") && !renderer.get("field3").equals(null) && !renderer.getString("field3").isEmpty()) {
								String field3 = renderer.getString("field3");
								String realField3 = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, field3);
								if (!fieldInfos.has(realField3)) {
									throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(field3, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
								}
						        renderer.put("field3", realField3);
							}
						} else if (renderer.has("type") && !renderer.get("type").equals(null) && renderer.getString("type").equals("classBreaks")) {
							JSONObject fieldInfos = Util.getFieldInfos(layer);
							if (renderer.has("field") && !renderer.get("field").equals(null) && !renderer.getString("field").isEmpty()) {
								String field = renderer.getString("field");
								String realField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, field);
								if (!fieldInfos.has(realField)) {
									throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(field, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
								}
						        renderer.put("field", realField);
							}
							if (renderer.has("normalizationField") && !renderer.get("normalizationField").equals(null) && !renderer.getString("normalizationField").isEmpty()) {
								String normalizationField = renderer.getString("normalizationField");
								String realNormalizationField = findRealFieldName(tableCatalog, tableSchema, tableName, allFields, normalizationField);
								if (!fieldInfos.has(realNormalizationField)) {
									throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), MessageFormat.format(rb.getString("THE_SUBMITTED_FIELD_DOES_NOT"), new XSSPrevention().encode(normalizationField, false), (tableCatalog != null && !tableCatalog.isEmpty() ? (tableCatalog + ".") : "") + (tableSchema != null && !tableSchema.isEmpty() ? (tableSchema + ".") : "") + tableName), null);
								}
						        renderer.put("normalizationField", realNormalizationField);
							}
						}
						
					}					
				}
			}

			// The flag stays true only if every layer had a global id field backed by a unique
			// index; with no layers at all it stays true.
			if (isServiceSupportsApplyEditsWithGlobalIds) {
				serviceDefinition.put("supportsApplyEditsWithGlobalIds", true);
			} else {
				serviceDefinition.put("supportsApplyEditsWithGlobalIds", false);
			}
		} catch (Exception ex) {
			if (ex instanceof JavaSDSException) {
				theLogger.severe(ex.getMessage());
				throw ex;
			}
			if (ex instanceof SQLException) {
				theLogger.severe(((SQLException)ex).getErrorCode() + " : " + ex.getMessage());
				throw new JavaSDSException(rb.getString("DATABASE_ERROR"));
			}				
			theLogger.severe(ex.getMessage());
			throw new JavaSDSException(SDSErrorCodes.GENERAL_ERROR.getCode(), ex.getMessage(), ex);
		} finally {
			// The connection is closed on every exit. If closing throws, that SQLException is
			// logged and rethrown, and because it is thrown from finally, it replaces any
			// exception already leaving the try block.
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
	 * Resolves a requested table or view name to the case the database reports, or returns null
	 * when nothing matches. Every call reads the full table and view list of the connection's
	 * current catalog again.
	 */
	private String getRealTableOrViewName(String tableOrViewName, JSONObject layer, Connection conn) throws Exception{
		String catalog = conn.getCatalog();
		Map<String, String> scn = splitTableName(tableOrViewName, catalog);
		String tableCatalog = scn.get("tableCatalog");
		String tableSchema = scn.get("tableSchema");
		String tableName = scn.get("tableName");
		
		// reform the table name
		String table = (tableCatalog == null ? "" : (tableCatalog + ".")) + (tableSchema == null ? "" : (tableSchema + "."))  + tableName;
		Set<String> tableNames = getFilteredTableNames(conn.getMetaData(), catalog);
		return findRealTableName(tableNames, table);
	}
	

	/**
	 * Splits a dotted name into catalog, schema and table, using the given catalog for two-part
	 * names. For example, "dbo.Orders" with catalog "sales" gives sales, dbo and Orders, while a
	 * bare "Orders" leaves catalog and schema null. Splitting is on every dot, with no quoting, so
	 * four or more parts throw TABLE_NAMES_SHOULD_FOLLOW.
	 */
	public static Map<String, String> splitTableName(String table, String catalog) {
		Map<String, String> result = new HashMap<String, String>();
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
			throw new JavaSDSException(SDSErrorCodes.TABLE_NAMES_SHOULD_FOLLOW.getCode(), rb.getString("TABLE_NAMES_SHOULD_FOLLOW"), null);
		}
		return result;
	}

	/**
	 * Returns the name written to the service units property: decimal degrees for geographic
	 * systems, a lookup on the unit for projected ones, and unknown units for any other system
	 * type.
	 */
	@SuppressWarnings("deprecation")
	private static String getSpatialReferenceUnits(SpatialReference sr) {
		String unitsName = null;
		SpatialReference.Type csType = sr.getCoordinateSystemType();
		if (csType.equals(SpatialReference.Type.Geographic)) {
			unitsName = "esriDecimalDegrees";
		} else if (csType.equals(SpatialReference.Type.Projected)) {
			unitsName = lookupUnitName(sr);
		} else {
			unitsName = "esriUnknownUnits";
		}

		return unitsName;
	}

	/**
	 * Maps the projected unit's ID to a unit name, with several IDs sharing one name; an unlisted
	 * ID or a missing unit gives esriUnknownUnits. For ID 0 the unit-to-base factor decides
	 * instead, compared with == on doubles, so only exactly 1000, 0.001, 0.01 or 0.1 are
	 * recognised; a factor of 0.5, for example, stays unknown.
	 */
	@SuppressWarnings("deprecation")
	private static String lookupUnitName(SpatialReference projectedCS) {
		String unitCode = "esriUnknownUnits";

		if ((projectedCS != null) && (projectedCS.getUnit() != null)) {
			int factoryCode = projectedCS.getUnit().getID();

			switch (factoryCode) {
			case 9035:
			case 9093:
				unitCode = "esriMiles";
				break;
			case 9030:
				unitCode = "esriNauticalMiles";
				break;
			case 9036:
				unitCode = "esriKilometers";
				break;
			case 9001:
			case 9031:
				unitCode = "esriMeters";
				break;
			case 9102:
				unitCode = "esriDecimalDegrees";
				break;
			case 9005:
			case 9002:
			case 9003:
			case 9004:
			case 9006:
			case 9032:
				unitCode = "esriFeet";
				break;
			case 9012:
			case 9013:
				unitCode = "esriYards";
				break;
			case 109005:
				unitCode = "esriDecimeters";
				break;
			case 109006:
				unitCode = "esriCentimeters";
				break;
			case 109007:
				unitCode = "esriMillimeters";
				break;
			case 0:
				double conversionFactor = projectedCS.getUnit().getUnitToBaseFactor();
				if (conversionFactor == 1000) {
					unitCode = "esriKilometers";
				} else if (conversionFactor == 0.001) {
					unitCode = "esriMillimeters";
				} else if (conversionFactor == 0.01) {
					unitCode = "esriCentimeters";
				} else if (conversionFactor == 0.1) {
					unitCode = "esriDecimeters";
				}

				break;
			}
		}

		return unitCode;
	}
}

/*
 * Builds catalog metadata for a SAP HANA database: the list of user tables and views, each table's
 * columns, primary keys and indexes, and geodatabase subtypes and coded-value domains read from
 * XML definitions in the SDE schema. getTableDetails opens one JDBC connection and gets columns
 * first; the name-to-column map it builds then filters the primary keys and indexes, so anything
 * tied to a dropped column disappears too. Geometry columns are kept only when a sample row yields
 * both a geometry type and a resolvable spatial reference. Domain and subtype lookups run only
 * when an SDE schema exists and a DomainInDataset relationship is found for "schema.table".
 */
package com.esri.insights.saphana.catalog;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.catalog.IndexInfo;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.metadata.TableList;
import com.esri.insights.api.metadata.WithSubTypes;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.AbstractCatalogService;
import com.esri.insights.catalog.CatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogIndexInfo;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.connectors.GDBTablesUtils;
import com.esri.insights.connectors.SharedCatalogServiceUtil;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class HanaCatalogService extends AbstractCatalogService<HanaColumn> implements WithSubTypes<HanaColumn> {

    private static final Logger LOG = LoggerFactory.getLogger(HanaCatalogService.class);
    /**
     * Maps JDBC type codes to field types; any code absent here (for example BOOLEAN or BLOB)
     * makes getColumnsForTable skip the column. Types.OTHER is treated as geometry, BIGINT,
     * DECIMAL and NUMERIC all widen to DOUBLE, and TINYINT is reported as SMALLINT. Map.ofEntries
     * yields an immutable map and throws at class load on a duplicate key.
     */
    private static final Map<Integer, FieldType> fieldTypes = Map.ofEntries(
            new AbstractMap.SimpleEntry<>(Types.BIGINT, FieldType.DOUBLE),
            new AbstractMap.SimpleEntry<>(Types.BINARY, FieldType.STRING),
            new AbstractMap.SimpleEntry<>(Types.CHAR, FieldType.STRING),
            new AbstractMap.SimpleEntry<>(Types.OTHER, FieldType.GEOMETRY),
            new AbstractMap.SimpleEntry<>(Types.DATE, FieldType.DATE),
            new AbstractMap.SimpleEntry<>(Types.DECIMAL, FieldType.DOUBLE),
            new AbstractMap.SimpleEntry<>(Types.DOUBLE, FieldType.DOUBLE),
            new AbstractMap.SimpleEntry<>(Types.INTEGER, FieldType.INT),
            new AbstractMap.SimpleEntry<>(Types.LONGNVARCHAR, FieldType.STRING),
            new AbstractMap.SimpleEntry<>(Types.LONGVARCHAR, FieldType.STRING),
            new AbstractMap.SimpleEntry<>(Types.NCHAR, FieldType.STRING),
            new AbstractMap.SimpleEntry<>(Types.NUMERIC, FieldType.DOUBLE),
            new AbstractMap.SimpleEntry<>(Types.NVARCHAR, FieldType.STRING),
            new AbstractMap.SimpleEntry<>(Types.REAL, FieldType.SINGLE),
            new AbstractMap.SimpleEntry<>(Types.SMALLINT, FieldType.SMALLINT),
            new AbstractMap.SimpleEntry<>(Types.TIME, FieldType.TIME),
            new AbstractMap.SimpleEntry<>(Types.TIMESTAMP, FieldType.TIMESTAMP),
            new AbstractMap.SimpleEntry<>(Types.TINYINT, FieldType.SMALLINT),
            new AbstractMap.SimpleEntry<>(Types.VARCHAR, FieldType.STRING)
    );

    private static final String COLUMN_NAME = "COLUMN_NAME";
    /**
     * Returns one row per DomainInDataset relationship whose origin item name matches the bound
     * "schema.table" case-insensitively; callers only test whether a first row exists.
     */
    private static final String CHECK_DOMAIN_IN_DATASET_SQL = "SELECT reltypes.name AS type,origin_items.name AS origin_name, dest_items.name AS dest_name"
            + " FROM sde.GDB_ITEMS origin_items,sde.GDB_ITEMRELATIONSHIPS relationships,sde.GDB_ITEMS dest_items,sde.GDB_ITEMRELATIONSHIPTYPES reltypes"
            + " WHERE origin_items.UUID = relationships.originid AND dest_items.UUID = relationships.destid AND"
            + " relationships.type = reltypes.UUID AND reltypes.name = 'DomainInDataset'"
            + " AND upper(origin_items.name) = upper(?)";

    /**
     * Reads the table's XML definition from GDB_ITEMS and yields (field Name, DomainName) pairs,
     * keeping only field infos whose DomainName is non-empty.
     */
    private static final String ATTRIBUTE_DOMAIN_SQL = "WITH t AS (SELECT definition FROM sde.GDB_ITEMS WHERE upper(sde.GDB_ITEMS.NAME) = "
            + "upper(?))"
            + "SELECT * FROM XMLTABLE('/DEFeatureClassInfo/GPFieldInfoExs/GPFieldInfoEx[DomainName/text()!=\"\"]' PASSING t.definition"
            + " COLUMNS "
            + "Name NVARCHAR(4000) PATH 'Name',"
            + "DomainName NVARCHAR(4000) PATH 'DomainName') AS XTABLE";
    /**
     * The root step is a wildcard, so field Name/FieldType pairs are read whatever the
     * definition's root element is.
     */
    private static final String ATTRIBUTE_FIELDTYPE_SQL = "WITH t AS (SELECT definition FROM sde.GDB_ITEMS "
            + "WHERE upper(sde.GDB_ITEMS.NAME) = "
            + "upper(?)) SELECT * FROM XMLTABLE('/*/GPFieldInfoExs/GPFieldInfoEx' "
            + "PASSING t.definition COLUMNS "
            + "attributeName NVARCHAR(4000) PATH 'Name',"
            + "fieldType NVARCHAR(4000) PATH 'FieldType') AS XTABLE";

    /**
     * Selects the field info whose ModelName equals the definition's SubtypeFieldName, i.e. the
     * column holding subtype codes.
     */
    private static final String SUBTYPE_ATTRIBUTE_SQL = "WITH t AS (SELECT definition FROM sde.GDB_ITEMS"
            + " WHERE upper(sde.GDB_ITEMS.NAME) = upper(?)) "
            + "SELECT * "
            + "FROM XMLTABLE('//GPFieldInfoEx[ModelName/text()=/DEFeatureClassInfo/SubtypeFieldName/text()]' "
            + "PASSING t.definition "
            + "COLUMNS "
            + "columnName NVARCHAR(4000) PATH 'Name') "
            + "AS XTABLE";
    /**
     * Lists each subtype as an INTEGER code and its name.
     */
    private static final String SUBTYPE_CODE_VALUE_SQL = "WITH t AS (SELECT definition FROM sde.GDB_ITEMS WHERE upper"
            + "(sde.GDB_ITEMS.NAME) = upper(?)) "
            + "SELECT * FROM XMLTABLE('/DEFeatureClassInfo/Subtypes/Subtype' "
            + "PASSING t.definition COLUMNS "
            + "Code INTEGER PATH 'SubtypeCode',"
            + "Name NVARCHAR(4000) PATH 'SubtypeName') "
            + "AS XTABLE";
    /**
     * Unlike the other queries this one has ${tableName} and ${subtypeName} template placeholders
     * instead of a ? bind parameter, and yields per-subtype field-to-domain pairs with a non-empty
     * DomainName.
     */
    private static final String SUBTYE_DOMAINS_SQL = "WITH t AS (SELECT definition FROM sde.GDB_ITEMS WHERE upper(sde"
            + ".GDB_ITEMS.NAME) = upper('${tableName}'))"
            + "SELECT * FROM XMLTABLE('/DEFeatureClassInfo/Subtypes/Subtype"
            + "[SubtypeName/text()=\"${subtypeName}\"]/FieldInfos/SubtypeFieldInfo[DomainName/text()!=\"\"]' "
            + "PASSING t.definition COLUMNS attribute_name NVARCHAR(4000) PATH 'FieldName',"
            + "domainName NVARCHAR(4000) PATH 'DomainName') "
            + "AS XTABLE";
    /**
     * Lists a coded-value domain's entries by domain name; both Name and Code come back as
     * NVARCHAR and are converted later according to the column's field type.
     */
    private static final String CODE_VALUE_SQL = "WITH t AS (SELECT definition FROM sde.GDB_ITEMS"
            + " WHERE upper(sde.GDB_ITEMS.NAME) = upper(?))"
            + "SELECT * FROM XMLTABLE('/GPCodedValueDomain2/CodedValues/CodedValue' PASSING t.definition "
            + "COLUMNS "
            + "Name NVARCHAR(4000) PATH 'Name',"
            + "Code NVARCHAR(4000) PATH 'Code') AS XTABLE";


    /**
     * Resolves an SRID sampled from a geometry column into a HANA spatial reference; a null result
     * drops the column.
     */
    private final HanaSpatialReferenceService hanaSpatialReferenceService;
    /**
     * When true, getTables both excludes tables flagged in SDE.GDB_TABLE_REGISTRY and filters
     * geodatabase system tables by name.
     */
    private final boolean hasGDB;

    public HanaCatalogService(HanaSQLRunner hanaSQLRunner,
                              DataSource dataSource,
                              HanaSpatialReferenceService hanaSpatialReferenceService,
                              boolean hasWritePermission, boolean hasGDB) {
        // The HANA enquoter passed here is the same one used below to quote identifiers in the
        // sampling queries.
        super(hanaSQLRunner, dataSource, hasWritePermission, IdentifierEnquoterHANA.ENQUOTER);
        this.hanaSpatialReferenceService = hanaSpatialReferenceService;
        this.hasGDB = hasGDB;
    }

    /**
     * Groups index rows by index name and keeps an index only if every one of its columns is among
     * the known columns. Example: rows (IDX, A), (IDX, SHAPE) with SHAPE unknown put IDX on the
     * blocklist and remove it, and any later IDX row is skipped. An index whose columns are all
     * geometry is SPATIAL, otherwise ATTRIBUTE.
     */
    private static Collection<CatalogIndexInfo> getIndexInformation(DatabaseMetaData connectionMetaData,
                                                                    Table table, Map<String, HanaColumn> columnByName)
            throws SQLException {
        Map<String, List<HanaColumn>> columnByIndex = new HashMap<>();
        Map<String, Boolean> indexUniqueness = new HashMap<>();

        Set<String> indexBlocklist = new HashSet<>();

        try (ResultSet resultSet = connectionMetaData
                .getIndexInfo(null, table.getSchema(), table.getName(), false, false)) {
            while (resultSet.next()) {
                String indexName = resultSet.getString("INDEX_NAME");
                if (indexBlocklist.contains(indexName)) {
                    continue;
                }

                // Trimmed before lookup, so padded names from the metadata still match column
                // names.
                String columnName = resultSet.getString(COLUMN_NAME).trim();
                boolean isUnique = !resultSet.getBoolean("NON_UNIQUE");

                // Written on every row of the index, so the last row's uniqueness flag is the one
                // used.
                indexUniqueness.put(indexName, isUnique);

                HanaColumn hanaColumn = columnByName.get(columnName);
                if (hanaColumn != null) {
                    columnByIndex.computeIfAbsent(indexName, k -> new ArrayList<>()).add(hanaColumn);
                } else {
                    // Blocklisting matters because rows for the same index can keep coming;
                    // without it a later known column would recreate a partial index.
                    indexBlocklist.add(indexName);
                    columnByIndex.remove(indexName);
                }
            }

            List<CatalogIndexInfo> indexInfos = new ArrayList<>();

            for (Map.Entry<String, List<HanaColumn>> entry : columnByIndex.entrySet()) {
                IndexInfo.IndexType indexType = entry.getValue().stream()
                        .allMatch(c -> c.getType() == FieldType.GEOMETRY) ?
                        IndexInfo.IndexType.SPATIAL : IndexInfo.IndexType.ATTRIBUTE;

                List<String> columnIds = entry.getValue().stream()
                        .map(CatalogColumn::getId).collect(Collectors.toList());

                indexInfos.add(new CatalogIndexInfo(indexType, columnIds, indexUniqueness.get(entry.getKey()), entry.getKey()));
            }

            return indexInfos;
        }
    }

    /**
     * All or nothing: if any primary-key column is not in columnNames, an empty list is returned
     * rather than a partial key, so a key over a dropped column reports no key at all.
     */
    private static List<String> getPrimaryKeys(DatabaseMetaData connectionMetaData, Table table,
                                               Set<String> columnNames) throws SQLException {
        List<String> keys = new ArrayList<>();
        try (ResultSet resultSet = connectionMetaData.getPrimaryKeys(
                null, table.getSchema(), table.getName())) {
            while (resultSet.next()) {
                String column = resultSet.getString(COLUMN_NAME);
                CatalogId columnId = CatalogId
                        .createColumn(table.getSchema(), table.getName(), column);
                // Compares the column part of the built id with the known names.
                if (!columnNames.contains(columnId.getColumn())) {
                    return Collections.emptyList();
                }
                keys.add(columnId.getId());
            }
        }
        return keys;
    }

    @Override
    public TableList<CatalogTable> getTables() {
        StringTemplate template = new StringTemplate("SELECT SCHEMA_NAME, TABLE_NAME FROM ("
                + "  SELECT SCHEMA_NAME, TABLE_NAME "
                + "  FROM TABLES "
                + "  WHERE ${exclude_schema} "
                // skip internal tables with the '$IN_' prefix
                + "   AND TABLE_NAME NOT LIKE '$IN#_%' ESCAPE '#' "
                + "  UNION "
                + "  SELECT SCHEMA_NAME, VIEW_NAME AS TABLE_NAME "
                + "  FROM VIEWS "
                + "  WHERE ${exclude_schema} "
                + "   AND VIEW_NAME NOT LIKE '$IN#_%' ESCAPE '#' )"
                + " t ");

        // do not return tables under system schemas
        template.put("exclude_schema", " SCHEMA_NAME NOT IN ('SYS', 'SYSTEM') "
                + " AND SCHEMA_NAME NOT LIKE '#_SYS%' ESCAPE '#' "
                + " AND SCHEMA_NAME NOT LIKE 'SAP#_%' ESCAPE '#' "
        );
        String sql = template.build();
        // Appended after the derived table t, so the WHERE filters the unioned rows; a row is
        // excluded when its registry object_flags has bit 1048576 set, or has bit 8 set while bit
        // 65536 is clear.
        if (hasGDB) {
            // exclude tables flagged in the geodatabase table registry
            sql = sql + " WHERE  NOT EXISTS ("
                    + "     SELECT 1 FROM SDE.GDB_TABLE_REGISTRY  r "
                    + "     WHERE t.TABLE_NAME = r.table_name "
                    + "         AND t.SCHEMA_NAME = r.owner "
                    + "         AND "
                    + "         ( "
                    + "           ( BITAND (r.object_flags, 1048576)  > 0) "
                    + "           OR (BITAND (r.object_flags, 8) > 0 AND BITAND (r.object_flags, 65536) = 0)"
                    + "         ) "
                    + "   )";
        }

        return sqlRunner.query(sql, rs -> {
            List<CatalogTable> tables = new ArrayList<>();
            while (rs.next()) {
                String schema = rs.getString("SCHEMA_NAME");
                String table = rs.getString("TABLE_NAME");
                // && binds tighter than ||, so isSdeGDBTable is checked only for the sde schema
                // (case-insensitive) while isAdditionalGDBTable excludes a table in any schema.
                if (!hasGDB || (
                        !("sde".equalsIgnoreCase(schema) && GDBTablesUtils.isSdeGDBTable(table)
                                || GDBTablesUtils.isAdditionalGDBTable(table))
                )) {
                    tables.add(new CatalogTable(schema, table));
                }
            }

            return new TableList<>(tables);
        }, CancellationService.noop());
    }

    @Override
    public CatalogTableDetails<HanaColumn> getTableDetails(Table table) {
        try (Connection connection = dataSource.getConnection()) {

            DatabaseMetaData connectionMetaData = connection.getMetaData();

            // Columns
            List<HanaColumn> columns;
            // hasSDESchema runs a query on every call, so each details request re-checks whether
            // the SDE schema exists.
            if (hasSDESchema()) {
                columns = getColumnsForSDETable(connectionMetaData, table);
            } else {
                columns = getColumnsForTable(connectionMetaData, table, null);
            }

            // Collectors.toMap throws IllegalStateException if two columns share a name; the key
            // set then limits the primary keys and indexes below.
            Map<String, HanaColumn> validColumns = columns.stream()
                    .collect(Collectors.toMap(HanaColumn::getName, column -> column));

            // Primary keys
            List<String> primaryKeys = getPrimaryKeys(connectionMetaData, table, validColumns.keySet());

            // Indices
            Collection<CatalogIndexInfo> indexInfos = getIndexInformation(connectionMetaData, table, validColumns);

            return new CatalogTableDetails<>(primaryKeys, columns, indexInfos);

        } catch (SQLException e) {
            LOG.debug("get tables details: ", e);
            throw HanaSQLRunner.toInsightsException(e);
        }
    }

    @Override
    public String getSubtypeField(Table hanaTable, Map<String, String> columnFieldNameMap) {
        if (hasSDESchema()) {
            String fullyQualifiedTableName = hanaTable.getSchema() + "." + hanaTable.getName();
            return SharedCatalogServiceUtil.getSubtypeFieldName(sqlRunner, SUBTYPE_ATTRIBUTE_SQL,
                    fullyQualifiedTableName, columnFieldNameMap);
        }
        return null;
    }

    @Override
    public Collection<SubtypeDataset> getSubtypes(Table hanaTable, TableDetails<HanaColumn> tableDetails, Map<String, String> columnFieldNameMap) {
        String fullyQualifiedTableName = hanaTable.getSchema() + "." + hanaTable.getName();

        // ResultSet::next turns the query into an existence test: true when at least one
        // relationship row exists.
        Boolean hasDomains = sqlRunner.query(CHECK_DOMAIN_IN_DATASET_SQL, Collections
                        .singletonList(fullyQualifiedTableName),
                ResultSet::next, CancellationService.noop());


        if (hasDomains) {
            Map<Long, String> subtypesCodeValue = SharedCatalogServiceUtil.getSubtypesCodeValue(sqlRunner, SUBTYPE_CODE_VALUE_SQL,
                    fullyQualifiedTableName);
            Map<String, String> attributeFieldTypeMap = SharedCatalogServiceUtil.getAttributeFieldType(sqlRunner,
                    ATTRIBUTE_FIELDTYPE_SQL,
                    fullyQualifiedTableName);
            return SharedCatalogServiceUtil.getSubtypesCollection(
                    sqlRunner,
                    SUBTYE_DOMAINS_SQL,
                    CODE_VALUE_SQL,
                    fullyQualifiedTableName,
                    subtypesCodeValue,
                    attributeFieldTypeMap,
                    columnFieldNameMap);
        }
        return Collections.emptyList();
    }

    /**
     * Reads column metadata and turns each supported column into a HanaColumn; attributeDomainMap
     * may be null, in which case no domains are attached. Throws INVALID_TABLE when no column
     * survives, for example when all types are unmapped or the only geometry column has no
     * non-null rows.
     */
    private List<HanaColumn> getColumnsForTable(DatabaseMetaData connectionMetaData,
                                                Table table,
                                                Map<String, String> attributeDomainMap) throws SQLException {
        List<HanaColumn> columns = new ArrayList<>();
        try (ResultSet resultSet = connectionMetaData
                .getColumns(null, table.getSchema(), table.getName(), null)) {

            while (resultSet.next()) {
                String columnName = resultSet.getString(COLUMN_NAME);
                int sqlType = resultSet.getInt("DATA_TYPE");
                String tableName = resultSet.getString("TABLE_NAME");
                String typeSchema = resultSet.getString("TABLE_SCHEM");
                String isNullable = resultSet.getString("IS_NULLABLE");

                FieldType fieldType = fieldTypes.get(sqlType);
                if (fieldType != null) {
                    // Computed before the geometry branch, yet only non-geometry columns receive
                    // the domain.
                    CodedValueDomainDataset codedValueDomainDataset = getCodedValueDomainDataset(attributeDomainMap, columnName, fieldType);
                    CatalogId catalogId = CatalogId
                            .createColumn(typeSchema, tableName, columnName);

                    if (fieldType == FieldType.GEOMETRY) {
                        // Both lookups sample one non-null value from the table, so a geometry
                        // column in an empty or all-null table yields null and is left out.
                        GeometryType geometryType = getGeometryType(catalogId);

                        HanaSpatialReference sapHanaSpatialReference = hanaSpatialReferenceService
                                .getHanaSpatialReferenceFromSRID(getSpatialReferenceId(catalogId));

                        if (geometryType != null && sapHanaSpatialReference != null) {
                            columns.add(new HanaColumn.Builder(catalogId)
                                    .withType(fieldType)
                                    .withNullable("YES".equals(isNullable))
                                    .withGeometryType(geometryType)
                                    .withSpatialReference(sapHanaSpatialReference)
                                    .build());
                        }
                    } else {
                        columns.add(new HanaColumn.Builder(catalogId)
                                .withType(fieldType)
                                .withNullable("YES".equals(isNullable))
                                .withDomain(codedValueDomainDataset)
                                .build());
                    }
                }
            }

            if (columns.isEmpty()) {
                throw Errors.INVALID_TABLE
                        .exception("table", table.getSchema() + "." + table.getName());
            }
            return columns;
        }
    }

    /**
     * Returns null when the map is null, the column has no domain entry, or the domain query
     * returns no coded values; otherwise wraps the values under the domain name. The field type
     * lets the shared converter parse the string codes into the column's type.
     */
    private CodedValueDomainDataset getCodedValueDomainDataset(Map<String, String> attributeDomainMap, String columnName,
                                                               FieldType fieldType) {
        CodedValueDomainDataset codedValueDomainDataset = null;
        if (attributeDomainMap != null && attributeDomainMap.containsKey(columnName)) {
            String domainName = attributeDomainMap.get(columnName);
            List<CodedValue> codedValues = sqlRunner.query(CODE_VALUE_SQL, Collections.singletonList(
                    domainName), (result) -> SharedCatalogServiceUtil.getCVFromResultSet(fieldType, result), CancellationService.noop());
            codedValueDomainDataset = codedValues.isEmpty() ? null : new CodedValueDomainDataset(domainName,
                    codedValues);
        }
        return codedValueDomainDataset;
    }

    /**
     * Always runs both the relationship check and the attribute-domain query, but the domain map
     * is passed on only when a DomainInDataset row exists.
     */
    private List<HanaColumn> getColumnsForSDETable(DatabaseMetaData metaData, Table hanaTable) throws SQLException {
        String fullyQualifiedTableName = hanaTable.getSchema() + "." + hanaTable.getName();
        Boolean hasDomains = sqlRunner.query(CHECK_DOMAIN_IN_DATASET_SQL, Collections.singletonList(fullyQualifiedTableName),
                ResultSet::next, CancellationService.noop());

        Map<String, String> attributeDomainMap = sqlRunner.query(ATTRIBUTE_DOMAIN_SQL,
                Collections.singletonList(fullyQualifiedTableName),
                resultSet -> {
                    Map<String, String> attributeDomain = new HashMap<>();
                    while (resultSet.next()) {
                        // Column 1 is the field Name and column 2 the DomainName; a repeated field
                        // name keeps the last domain read.
                        attributeDomain.put(resultSet.getString(1), resultSet.getString(2));
                    }
                    return attributeDomain;
                }, CancellationService.noop());

        return hasDomains ? getColumnsForTable(metaData, hanaTable, attributeDomainMap) : getColumnsForTable(metaData, hanaTable, null);
    }

    /**
     * Matches the schema name exactly, so only an upper-case SDE schema counts.
     */
    private boolean hasSDESchema() {
        String sdeSchemaSql = "SELECT * FROM schemas WHERE schema_name = ?";
        String param = "SDE";
        return sqlRunner.query(sdeSchemaSql, Collections.singletonList(param), ResultSet::next,
                CancellationService.noop());
    }

    /**
     * Reads ST_SRID from the first non-null geometry in the column, with identifiers quoted by the
     * HANA enquoter; returns null when no such row exists. The value from one row stands for the
     * whole column.
     */
    private Integer getSpatialReferenceId(CatalogId catalogId) {
        String geometryTypeQuery = new StringTemplate(
                "SELECT TOP 1 ${column}.ST_SRID()" + " AS \"SRID\" FROM ${table} WHERE ${column} IS NOT NULL")
                .put("column", IdentifierEnquoterHANA.ENQUOTER.enquote(catalogId.getColumn()))
                .put("table", IdentifierEnquoterHANA.ENQUOTER.enquote(new CatalogTable(catalogId))).build();

        return sqlRunner.query(geometryTypeQuery, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getInt("SRID");
            } else {
                return null;
            }
        }, CancellationService.noop());
    }

    /**
     * Same sampling as getSpatialReferenceId but reads ST_GEOMETRYTYPE and converts the OGC type
     * name with GeometryType.fromOgc; null when no non-null row exists.
     */
    private GeometryType getGeometryType(CatalogId catalogId) {
        String geometryTypeQuery = new StringTemplate(
                " SELECT TOP 1 ${column}.ST_GEOMETRYTYPE()" + " AS \"TYPE\" FROM ${table} WHERE ${column} IS NOT NULL")
                .put("column", IdentifierEnquoterHANA.ENQUOTER.enquote(catalogId.getColumn()))
                .put("table", IdentifierEnquoterHANA.ENQUOTER.enquote(new CatalogTable(catalogId))).build();

        return sqlRunner.query(geometryTypeQuery, resultSet -> {
            if (resultSet.next()) {
                return GeometryType.fromOgc(resultSet.getString("TYPE"));
            } else {
                return null;
            }
        }, CancellationService.noop());

    }

    @Override
    protected String queryWithLimit(String query, List<HanaColumn> columns, int limit) {
        return String.format("SELECT * FROM (%s) t LIMIT %s", query, limit);
    }

    @Override
    public boolean columnExists(String schemaName, String tableName, String columnName) {
        return sqlRunner.query(
                "SELECT 1 FROM TABLE_COLUMNS WHERE SCHEMA_NAME=? AND TABLE_NAME=? AND COLUMN_NAME=?" +
                        " UNION " +
                        "SELECT 1 FROM VIEW_COLUMNS WHERE SCHEMA_NAME=? AND VIEW_NAME=? AND COLUMN_NAME=?",
                List.of(schemaName, tableName, columnName, schemaName, tableName, columnName),
                ResultSet::next, CancellationService.noop());
    }

    @Override
    public boolean tableOrViewExists(String schemaName, String tableName) {
        return sqlRunner.query(
                "SELECT 1 FROM TABLES WHERE SCHEMA_NAME=? AND TABLE_NAME=?" +
                        " UNION " +
                        "SELECT 1 FROM VIEWS WHERE SCHEMA_NAME=? AND VIEW_NAME=?",
                List.of(schemaName, tableName, schemaName, tableName),
                ResultSet::next, CancellationService.noop()
        );
    }

}

/*
 * Builds a filtered copy of a hosted dataset inside the relational data store by turning a tree of
 * attribute, compound and spatial filters into SQL and saving the result as a view. execute first
 * rewrites every spatial filter into a SpatialFilterHosted, which also sets the shared key field,
 * and only then generates the WHERE clause, so that order must be kept. Clause generation and a
 * shared values list run in step: each value is appended in the order its clause is emitted, and
 * values are later bound by position. With no spatial filter the view reads the source table live;
 * with any spatial filter the matching keys are first materialized into an indexed table and the
 * view joins to it.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.utils.ImportUtils;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;
import com.google.common.base.Throwables;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

//ArcGIS Server relational data store

public class FilterToolSQL extends RelationalDataStoreDependentTool<FilterParameters> {

    /**
     * Kept with its concrete type so createSpatialFilterHosted can reach featureServiceService and
     * serviceUrlProvider when it imports a target dataset.
     */
    private final ArcGISServerRelationalDataStoreContext context;

    /**
     * Source dataset being filtered; its table is the FROM target of every query generated here.
     */
    private final HostedDataset dataset;
    /**
     * Key column used to match rows in spatial subqueries and in the materialized table. It is set
     * from the first spatial filter's geometry field during prepareFilters and stays null when the
     * filter tree has no spatial part.
     */
    private Dataset.Field sourceGeometryKeyField;

    public FilterToolSQL(FilterParameters params, ArcGISServerRelationalDataStoreContext context,
                         HostedDataset dataset) {
        super(params, context);
        this.context = context;
        this.dataset = dataset;
    }

    private String getWhereClause(Filter filter, HostedDataset dataset, List<FilterExtractedValue> values,
                                  HostedDataset filteredDataset) {
        // Adds one entry to values for each attribute value and each literal geometry, in the
        // same order the clauses are emitted. The binding loop in createDataset depends on that order.
        if (filter instanceof FilterParameters.CompoundFilter) {
            return getCompoundFilter(filter, dataset, values, filteredDataset);
        } else if (filter instanceof FilterParameters.AttributeFilter) {
            return getAttributeFilter(filter, dataset, values, filteredDataset);
        } else if (filter instanceof SpatialFilterHosted) {
            SpatialFilterHosted spatialFilter = (SpatialFilterHosted) filter;
            if (spatialFilter.wkbGeometry != null) {
                values.add(new FilterExtractedValue(spatialFilter.wkbGeometry, esriFieldType.esriFieldTypeGeometry));
            }

            // Two query shapes. Against a target table, source and target rows are joined. Against
            // a literal geometry, the target is the ST_GeomFromWKB expression with its ?
            // placeholder. E.g. INTERSECTS against a table yields key IN (SELECT t.key FROM src t,
            // tgt s WHERE SDE.ST_INTERSECTS(t.shape, s.shape)).
            String format = spatialFilter.targetTable != null ?
                    " ${keyField} ${negateOp} ( SELECT t.${keyField} FROM ${sourceTable} t, ${targetTable} s WHERE ${op}(t.${sourceShapeField}, s.${targetGeometryOrShapeField}) )" :
                    " ${keyField} ${negateOp} ( SELECT t.${keyField} FROM ${sourceTable} t WHERE ${op}(t.${sourceShapeField}, ${targetGeometryOrShapeField}) )";

            // The literal-geometry target is inserted unescaped because it is an SQL expression,
            // not an identifier; escaping it would turn it into a column name.
            return new StringTemplate(format)
                    .put("keyField", SQLUtils.escapeIdentifier(sourceGeometryKeyField.getInternalName()))
                    .put("negateOp", spatialFilter.negateOp ? " NOT IN " : " IN ")
                    .put("sourceTable", SQLUtils.escapeIdentifier(spatialFilter.sourceTable))
                    .put("targetTable", spatialFilter.targetTable != null ? SQLUtils.escapeIdentifier(spatialFilter.targetTable) : " ")
                    .put("op", spatialFilter.op)
                    .put("sourceShapeField", SQLUtils.escapeIdentifier(spatialFilter.sourceGeometryField))
                    .put("targetGeometryOrShapeField",
                            spatialFilter.targetTable != null ? SQLUtils.escapeIdentifier(spatialFilter.targetGeometryField) : spatialFilter.targetGeometryField)
                    .build();
        }

        // Reached for any filter type not handled above, including a plain SpatialFilter that
        // prepareFilters did not convert.
        throw new RuntimeException("invalid filter");
    }

    /**
     * Builds the EQUALS predicate. For string fields fieldSql is already wrapped in lower(trim()),
     * and each parameter is normalized the same way, so matching ignores case and surrounding
     * whitespace.
     */
    private static String getAttributeEqualsSql(FilterParameters.AttributeFilter attributeFilter, String fieldSql, Dataset.Field field) {
        boolean isStringField = field.getType().equals(esriFieldType.esriFieldTypeString);

        // The compact IN list is used only for two or more values with none empty. E.g. [a, b] on
        // a string field gives lower(trim(f)) IN (lower(trim(?)),lower(trim(?))); [a, ''] instead
        // gives lower(trim(f)) = lower(trim(?)) OR NULLIF(lower(trim(f)),'') IS NULL.
        if (attributeFilter.value.size() > 1 && attributeFilter.value.stream().allMatch(value -> !isEmpty(value))) {
            String values = attributeFilter.value.stream().map((f) -> isStringField ? "lower(trim(?))" : "?").collect(Collectors.joining(","));
            return fieldSql + " IN (" + values + ")";
        } else {
            return attributeFilter.value.stream().map((value) -> {
                if (!isEmpty(value)) {
                    return isStringField ? String.format("%s = lower(trim(?))", fieldSql) : fieldSql + " = ?";
                } else {
                    // Empty values emit no placeholder, which matches the binding loop that skips
                    // them. For strings, NULLIF makes an empty string count as null.
                    return isStringField ? String.format("NULLIF(%s,'') IS NULL", fieldSql) : String.format(" %s IS NULL", fieldSql);
                }
            }).collect(Collectors.joining(" OR "));
        }
    }

    /**
     * Mirrors getAttributeEqualsSql with NOT IN, <> and IS NOT NULL. Single-value predicates are
     * joined with AND, so a row must differ from every value.
     */
    private static String getAttributeNotEqualSql(FilterParameters.AttributeFilter attributeFilter, String fieldSql, Dataset.Field field) {
        boolean isStringField = field.getType().equals(esriFieldType.esriFieldTypeString);

        if (attributeFilter.value.size() > 1 && attributeFilter.value.stream().allMatch(value -> !isEmpty(value))) {
            String values = attributeFilter.value.stream().map((f) -> isStringField ? "lower(trim(?))" : "?").collect(Collectors.joining(","));
            return fieldSql + " NOT IN (" + values + ")";
        } else {
            return attributeFilter.value.stream().map((value) -> {
                if (!isEmpty(value)) {
                    // For strings, a null or empty cell also counts as unequal; a plain <> against
                    // null would drop those rows.
                    return isStringField ? String.format("( %s <> lower(trim(?)) OR NULLIF(%s,'') IS NULL )", fieldSql, fieldSql) : fieldSql + " <> ?";
                } else {
                    return isStringField ? String.format("NULLIF(%s,'') IS NOT NULL", fieldSql) : String.format(" %s IS NOT NULL", fieldSql);
                }
            }).collect(Collectors.joining(" AND "));
        }
    }

    /**
     * Treats null, and any value whose text is blank, as empty; e.g. "  " is empty but 0 is not.
     */
    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    /**
     * Walks compound filters depth-first in list order, the same order getWhereClause visits them.
     * This way the nth spatial filter with a geometry lines up with the nth geometry placeholder
     * left unbound.
     */
    private static Stream<SpatialFilterHosted> getSpatialFilters(Filter filter) {
        if (filter instanceof FilterParameters.CompoundFilter) {
            return ((FilterParameters.CompoundFilter) filter).filters.stream().flatMap(FilterToolSQL::getSpatialFilters);
        } else if (filter instanceof SpatialFilterHosted) {
            return Stream.of((SpatialFilterHosted) filter);
        }

        return Stream.empty();
    }

    @Override
    protected Dataset execute(String outDataset) {
        // Must run before createDataset, because it replaces spatial filters and sets
        // sourceGeometryKeyField, which clause generation reads.
        Filter filter = prepareFilters(params.filter);
        return createDataset(outDataset, filter);
    }

    private Dataset createDataset(String outDataset, Filter filter) {

        List<SpatialFilterHosted> spatialFilters = getSpatialFilters(filter).collect(Collectors.toList());
        // Any spatial filter forces a STATIC, materialized result; otherwise the view stays LIVE
        // over the source table.
        boolean materialize = !spatialFilters.isEmpty();

        // The clone gets a freshly generated table name, and that name becomes the view name
        // below.
        HostedDataset filteredDataset = AGSDatasetFactory.clone(dataset, outDataset,
                relationalDataStoreService.generateSchemaTableName(),
                dataset.computeState(materialize ? Dataset.State.STATIC : Dataset.State.LIVE),
                dataset.getTimestamp(),
                workspace, relationalDataStoreService);

        List<FilterExtractedValue> values = new ArrayList<>();
        // Filled during clause generation; its order is the placeholder order of sql.
        String where = getWhereClause(filter, dataset, values, filteredDataset);
        String sql = new StringTemplate("SELECT * FROM ${table} t WHERE ${where}")
                .put("table", SQLUtils.escapeIdentifier(dataset.getTable()))
                .put("where", where)

                .build();

        try (AGSConnection connection = relationalDataStoreService.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            int i = 0;
            for (FilterExtractedValue value : values) {
                // Skips empty values, since those produced IS NULL clauses without a placeholder.
                // Geometry placeholders are counted but left unbound here; they are bound later.
                if (value.val instanceof Utils.WKBGeometry) {
                    i++;
                } else if (value.val != null && !isEmpty(value.val)) {
                    // i advances only for values that own a placeholder, which keeps JDBC's
                    // 1-based index aligned with the SQL.
                    i++;
                    switch (value.fieldType) {
                        case esriFieldTypeInteger:
                        case esriFieldTypeOID:
                        case esriFieldTypeSmallInteger:
                        case esriFieldTypeDouble:
                        case esriFieldTypeSingle: {
                            // All numeric types are bound as double after parsing the value's
                            // text; e.g. "42" binds as 42.0.
                            ps.setDouble(i, Double.parseDouble(String.valueOf(value.val)));
                            break;
                        }
                        case esriFieldTypeDate:
                            // Date values arrive as epoch milliseconds in text form and are bound
                            // in UTC; e.g. "0" binds 1970-01-01 00:00:00 UTC.
                            ps.setTimestamp(i, new Timestamp(Long.valueOf(String.valueOf(value.val))), Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                            break;
                        case esriFieldTypeGlobalID:
                        default: {
                            ps.setString(i, String.valueOf(value.val));
                            break;
                        }
                    }
                }
            }
            // The string form of the bound statement replaces sql, so later steps use whatever
            // text the driver's toString returns. Geometry placeholders are still open in that
            // text.
            PreparedStatement psUnwrap = ps.unwrap(PreparedStatement.class);
            sql = psUnwrap.toString();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        if (materialize) {
            String materializedResultTable = relationalDataStoreService.generateSchemaTableName();

            // Produces one row per key value from the filtered query and indexes the key for the
            // join below. The same batch also holds any DROP statements appended next.
            StringBuilder sqlMaterializedResult = new StringBuilder(new StringTemplate("CREATE TABLE ${materializedResultTable} AS SELECT DISTINCT ON(${keyField}) ${keyField} FROM (${sql}) a;" +
                    "CREATE INDEX ON ${materializedResultTable} (${keyField});")
                    .put("materializedResultTable", SQLUtils.escapeIdentifier(materializedResultTable))
                    .put("keyField", SQLUtils.escapeIdentifier(sourceGeometryKeyField.getInternalName()))
                    .put("sql", sql).build());
            // Records that the filtered dataset depends on both the source dataset and the
            // materialized table.
            workspace.addTableReference(filteredDataset, dataset);
            workspace.addTableReference(filteredDataset, materializedResultTable);
            for (SpatialFilterHosted spatialFilter : spatialFilters) {
                // Projected target copies made by project() are dropped in the same batch, after
                // the CREATE TABLE that reads them.
                if (spatialFilter.targetTableIsTemp) {
                    //delete the target table if it was temporary
                    sqlMaterializedResult.append(String.format("DROP TABLE %s;", SQLUtils.escapeIdentifier(spatialFilter.targetTable)));
                }
            }

            try (AGSConnection connection = relationalDataStoreService.getConnection();
                 PreparedStatement stmt = connection.prepareStatement(sqlMaterializedResult.toString())) {
                // Binds the geometry placeholders left open above, in spatial-filter order;
                // attribute values are already part of the sql text.
                int i = 1;
                for (SpatialFilterHosted spatialFilter : spatialFilters) {
                    if (spatialFilter.wkbGeometry != null) {
                        stmt.setBytes(i, spatialFilter.wkbGeometry.getBytes());
                        i++;
                    }
                }
                stmt.execute();
                // Refreshes statistics on the new table before the view queries it.
                relationalDataStoreService.vacuumAnalyze(materializedResultTable);
            } catch (SQLException e) {
                throw Throwables.propagate(e);
            }

            // The view then returns full source rows whose key appears in the materialized table.
            sql = new StringTemplate("SELECT v.* FROM ${table} v INNER JOIN ${materializedResultTable} USING (${keyField})")
                    .put("table", SQLUtils.escapeIdentifier(dataset.getTable()))
                    .put("materializedResultTable", SQLUtils.escapeIdentifier(materializedResultTable))
                    .put("keyField", SQLUtils.escapeIdentifier(sourceGeometryKeyField.getInternalName()))
                    .build();
        }

        String finalSql = sql;
        // The view is created under the clone's table name, using either the direct filter query
        // or the join.
        relationalDataStoreService.createView(filteredDataset.getTable(), finalSql);

        // Extent and feature layer are set only after the view exists.
        FeaturesLoader.updateExtent(filteredDataset, relationalDataStoreService);
        filteredDataset.createAndSetFeatureLayer(featureServiceService);
        return filteredDataset;
    }

    private String getCompoundFilter(Filter filter, HostedDataset dataset, List<FilterExtractedValue> values,
                                     HostedDataset filteredDataset) {
        FilterParameters.CompoundFilter compoundFilter = (FilterParameters.CompoundFilter) filter;

        // Joins each child's parenthesized clause with the compound's AND or OR. Children append
        // to values in list order.
        String op = "";
        if (compoundFilter.op == FilterParameters.CompoundFilter.Op.AND) {
            op = "AND";
        } else if (compoundFilter.op == FilterParameters.CompoundFilter.Op.OR) {
            op = "OR";
        }

        ArrayList<String> collectWhere = new ArrayList<>();
        for (Filter f : compoundFilter.filters) {
            collectWhere.add(" ( " + getWhereClause(f, dataset, values, filteredDataset) + " ) ");
        }
        return collectWhere.stream().collect(Collectors.joining(op));
    }

    private String getAttributeFilter(Filter filter, HostedDataset dataset, List<FilterExtractedValue> values,
                                      HostedDataset filteredDataset) {
        FilterParameters.AttributeFilter attributeFilter = (FilterParameters.AttributeFilter) filter;

        Dataset.Field field = dataset.getField(attributeFilter.field);

        // A filter naming a field the dataset lacks fails here, before any value is recorded.
        if (field == null) {
            throw new RuntimeException("can't find field: " + attributeFilter.field);
        }

        // Only EQUALS and NOT_EQUAL accept several values; each range operator emits exactly one
        // placeholder.
        if (attributeFilter.value.size() > 1 &&
                (!attributeFilter.op.equals(FilterParameters.AttributeFilter.Op.EQUALS) && !attributeFilter.op.equals(FilterParameters.AttributeFilter.Op.NOT_EQUAL))) {
            throw new RuntimeException("too many values for operator type (" + attributeFilter.op.name() + ")");
        }

        // Every value is recorded, empty ones included; the binding loop skips the empty ones
        // because they produce IS NULL clauses.
        attributeFilter.value.forEach((f) -> values.add(new FilterExtractedValue(f, field.getType())));

        // When the field maps to a table expression, an index is requested on it, lowered and
        // trimmed for strings to match the comparison expression. The returned index name is tied
        // to the filtered dataset as an INDEX reference.
        if (field.getTable() != null && field.getExpression() != null) {
            String table = field.getTable();
            String expression = field.getType().equals(esriFieldType.esriFieldTypeString) ? MessageFormat.format("lower(trim({0}))", field.getExpression()) : field.getExpression();
            String indexName = relationalDataStoreService.createIndex(table, expression, true);
            if (indexName != null) {
                workspace.addReference(filteredDataset.getId(), new Reference(indexName, ReferenceType.INDEX));
            }
        }

        // String fields are compared as lower(trim(column)) in every operator, including the range
        // ones.
        String fd = field.getType().equals(esriFieldType.esriFieldTypeString) ?
                MessageFormat.format("lower(trim({0}))", SQLUtils.escapeIdentifier(field.getInternalName())) :
                SQLUtils.escapeIdentifier(field.getInternalName());

        switch (attributeFilter.op) {
            case EQUALS:
                return getAttributeEqualsSql(attributeFilter, fd, field);
            case NOT_EQUAL:
                return getAttributeNotEqualSql(attributeFilter, fd, field);
            case GREATER_THAN:
                return fd + " > ?";
            case LESS_THAN:
                return fd + " < ?";
            case GREATER_THAN_OR_EQUAL:
                return fd + " >= ?";
            case LESS_THAN_OR_EQUAL:
                return fd + " <= ?";
            default:
                throw new RuntimeException("invalid operator");
        }
    }

    /**
     * Rewrites the tree in place: compound nodes get their children replaced, spatial nodes become
     * SpatialFilterHosted, and attribute filters pass through unchanged.
     */
    private Filter prepareFilters(Filter filter) {
        if (filter instanceof FilterParameters.CompoundFilter) {
            FilterParameters.CompoundFilter compoundFilter = (FilterParameters.CompoundFilter) filter;

            List<Filter> filters = compoundFilter.filters.stream().map(this::prepareFilters).collect(Collectors.toList());
            compoundFilter.filters = filters;
            return compoundFilter;
        } else if (filter instanceof FilterParameters.SpatialFilter) {
            return createSpatialFilterHosted((FilterParameters.SpatialFilter) filter);
        }

        return filter;
    }

    private Filter createSpatialFilterHosted(FilterParameters.SpatialFilter spatialFilter) {

        // The key field comes from the first spatial filter processed and is reused by all later
        // ones.
        Dataset.GeometryField geometryField = (Dataset.GeometryField) dataset.getField(spatialFilter.field);
        if (sourceGeometryKeyField == null) {
            sourceGeometryKeyField = dataset.getKeyField(Collections.singletonList(geometryField));
        }

        if (spatialFilter instanceof FilterParameters.SpatialFilterGeometry && ((FilterParameters.SpatialFilterGeometry) spatialFilter).geometry != null
                && spatialFilter.field != null) {
            FilterParameters.SpatialFilterGeometry targetGeometry = (FilterParameters.SpatialFilterGeometry) spatialFilter;
            // The literal geometry is converted to WKB in the source field's spatial reference.
            // Its SRID goes into the ST_GeomFromWKB call, and its bytes travel in the filter for
            // later binding.
            Utils.WKBGeometry wkb = Utils.toWkb(targetGeometry.geometry.toString(), geometryField.getSpatialReference());
            if (wkb == null) {
                throw new RuntimeException("invalid geometry");
            }
            String geomField = String.format("SDE.ST_GeomFromWKB(?, %d)", wkb.getSrid());
            return new SpatialFilterHosted(spatialFilter.op, dataset.getTable(), geometryField.getInternalName(), null, geomField, false, wkb);
        }

        // Otherwise the target is another dataset, which is imported into the data store so it can
        // be joined in SQL.
        FilterParameters.SpatialFilterDataset spatialFilterDataset = (FilterParameters.SpatialFilterDataset) spatialFilter;
        Dataset targetDataset = spatialFilterDataset.targetDataset;
        HostedDataset hostedTargetDataset = ImportUtils.importDataset(targetDataset, relationalDataStoreService,
                (FeatureServiceServiceAGS) context.featureServiceService, portal, context.serviceUrlProvider);

        Dataset.GeometryField targetGeometryField = (Dataset.GeometryField) hostedTargetDataset.getField(spatialFilterDataset.getTargetDataset().geometryField);

        // Matching spatial references let the imported table be used directly. Otherwise a
        // projected copy is made and marked temporary, so it is dropped after materialization.
        if (geometryField.getSpatialReference().equals(targetGeometryField.getSpatialReference())) {
            return new SpatialFilterHosted(spatialFilter.op, dataset.getTable(), geometryField.getInternalName(), hostedTargetDataset.getTable(), targetGeometryField.getInternalName(), false, null);
        } else {
            // transform target geometry column
            String projectedTargetTable = project(hostedTargetDataset.getTable(), targetGeometryField.getInternalName(), geometryField.getSpatialReference());
            return new SpatialFilterHosted(spatialFilter.op, dataset.getTable(), geometryField.getInternalName(), projectedTargetTable, targetGeometryField.getInternalName(), true, null);
        }
    }

    /**
     * Creates a new table holding only the geometry column, transformed to the given SDE SRID
     * under the same column name, adds a GIST index on it, and returns the table's generated name.
     */
    private String project(String table, String geometryField, FeatureClass.SpatialReference spatialReference) {
        String projectedTable = relationalDataStoreService.generateSchemaTableName();
        String sql = new StringTemplate("CREATE TABLE ${projectedTable} AS SELECT ST_TRANSFORM(${shapeField},${srid}, -1) AS ${shapeField} FROM ${table};" +
                "CREATE INDEX ON ${projectedTable} USING GIST(${shapeField});")
                .put("projectedTable", SQLUtils.escapeIdentifier(projectedTable))
                .put("shapeField", SQLUtils.escapeIdentifier(geometryField))
                .put("srid", spatialReference.getSdeSRID().intValue())
                .put("table", SQLUtils.escapeIdentifier(table))
                .build();

        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
            // Statistics are refreshed so the spatial subquery can plan against the new table.
            relationalDataStoreService.vacuumAnalyze(projectedTable);
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
        return projectedTable;
    }
}

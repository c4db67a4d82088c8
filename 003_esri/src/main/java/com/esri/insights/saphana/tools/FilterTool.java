/*
 * Applies a filter condition to a dataset held in SAP HANA and reports a new dataset whose source
 * is a SQL query wrapping the input. execute delegates to runFilter, which imports the input and,
 * when a spatial dataset filter is present, may copy it into a transformed table. runFilter then
 * turns the condition tree into SQL through buildCondition, which dispatches to compound,
 * attribute, expression and spatial builders that each return a FilterPart; limit filters skip
 * that tree and become an ORDER BY ... limit query. For spatial dataset filters in workspace runs,
 * the matching keys are materialized into a table that is joined back to the input. Temporary
 * transformed tables are collected in transformedTables and deleted on failure. Geometry extents
 * are recomputed for workspace runs before the filtered dataset is handed to the result receiver.
 */
package com.esri.insights.saphana.tools;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Conditions;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.expressions.CalcField;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.StandardSQL;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaConnectionDetails;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.DBUtils;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Besides its constructor arguments, the only per-run state is transformedTables, which stays null
 * unless runFilter finds a spatial dataset filter; later code checks for that null.
 */
public class FilterTool implements Tool {

    /**
     * Key for the ${source} placeholder in the query templates, filled with the table source of
     * whichever dataset is being filtered.
     */
    private static final String SOURCE = "source";
    /**
     * Major database version from which the rectangle test uses ST_IntersectsRectPlanar with two
     * corner points; below it, ST_Intersects is run against a closed five-point polygon.
     */
    private static final int DB_VERSION_FOR_ST_INSERSECTRECTPLANAR = 2;
    /**
     * Key for the ${condition} placeholder, used for the window-function flag, the join predicate
     * of the spatial filter table and the "= 1" / "!= 1" suffix of spatial tests.
     */
    private static final String CONDITION = "condition";
    /**
     * MessageFormat pattern; {0} receives the enquoted name of a transformed table, which is then
     * read through the alias t.
     */
    private static final String QUERYTEMPLATE = "SELECT * FROM {0} t";
    private final ResultProvider resultProvider;
    private final FilterParameters params;
    private final ExecutionType executionType;
    private final HanaExtentService extentService;
    private final HanaConnectionDetails hanaConnectionDetails;
    private final DatasetImporterHana hanaDatasetImporter;
    /**
     * Input dataset as given, which may not yet live in HANA; runFilter imports it before building
     * SQL, but state and creation time are read from this original object.
     */
    private final Dataset<? extends Field> dataset;
    /**
     * Runs the DDL and DML for every temporary table this tool creates or deletes.
     */
    private final HanaSQLRunner hanaSQLRunner;

    /**
     * Tables created while transforming geometry for dataset spatial filters. They are deleted
     * after the spatial filter table is built or when the filter fails, and are otherwise
     * registered on the result.
     */
    private ArrayList<CatalogTable> transformedTables;

    public FilterTool(FilterParameters toolParameters,
                      ResultProvider resultProvider,
                      HanaExtentService extentService,
                      ExecutionType executionType,
                      HanaConnectionDetails hanaConnectionDetails,
                      DatasetImporterHana hanaDatasetImporter,
                      HanaSQLRunner hanaSQLRunner, Dataset<? extends Field> inDataset) {
        this.params = toolParameters;
        this.resultProvider = resultProvider;
        this.executionType = executionType;
        this.extentService = extentService;
        this.hanaConnectionDetails = hanaConnectionDetails;
        this.hanaDatasetImporter = hanaDatasetImporter;
        this.dataset = inDataset;
        this.hanaSQLRunner = hanaSQLRunner;
    }

    /**
     * Parses the expression text against the dataset's fields and renders it to HANA SQL through
     * HanaVisitor. SQL does not allow a window function in a WHERE clause. So in that case the
     * predicate is turned into a computed 0/1 column with a random name, and the filter becomes
     * "<name> = 1". runFilter later adds the column in an inner select so that the WHERE clause
     * can reference it.
     */
    private static FilterPart buildExpression(HanaDataset dataset, FilterParams.ExpressionFilter condition) {
        Expression expression;

        // The flag selects the grammar: standardized SQL syntax or the calculated-field syntax,
        // both resolved against the same field list.
        if (condition.isStandardizedSql()) {
            expression = StandardSQL.parseExpression(condition.getExpression(), dataset.getFields());
        } else {
            expression = CalcField.parseExpression(condition.getExpression(), dataset.getFields());
        }

        HanaVisitor visitor = new HanaVisitor(dataset);
        // The visitor accumulates the SQL while walking the expression tree, so toSql is only
        // meaningful after accept has run.
        expression.accept(visitor);

        if (expression.isWindowFunction()) {
            String name = HanaUtils.generateRandomIdentifier("con");
            // For a condition C and generated name N this yields "CASE WHEN C THEN 1 ELSE 0 END AS
            // "N"", which becomes a nested column of the returned FilterPart.
            String filterColumn = StringTemplate.format("CASE WHEN ${condition} THEN 1 ELSE 0 END AS ${name}")
                    .put(CONDITION, visitor.toSql()).put("name", IdentifierEnquoterHANA.ENQUOTER.enquote(name)).build();

            return new FilterPart(HanaQuery.newInstance(IdentifierEnquoterHANA.ENQUOTER.enquote(name) + " = 1 "),
                    Collections.singletonList(filterColumn));
        }

        return new FilterPart(HanaQuery.newInstance(visitor.toSql()));
    }

    /**
     * Converts an attribute condition into a predicate over fields looked up by public name, then
     * renders it with HanaVisitor; attribute filters never need nested columns or a geometry
     * field.
     */
    private static FilterPart buildAttribute(HanaDataset dataset, FilterParams.Attribute condition) {
        // Collectors.toMap throws IllegalStateException if two fields share a name, so field names
        // must be unique here.
        Map<String, HanaField> fieldMap = dataset.getFields().stream().collect(Collectors.toMap(AbstractField::getName, fld -> fld));
        Expression.Predicate predicate = Conditions.asPredicate(condition, fieldMap);
        HanaVisitor visitor = new HanaVisitor(dataset);
        predicate.accept(visitor);

        return new FilterPart(HanaQuery.newInstance(visitor.toSql()));
    }

    /**
     * Returns a template with ${g1} and ${g2} placeholders for a function that yields 1 when the
     * relation holds. NOT_INTERSECTS and NOT_WITHIN map to the same function as their positive
     * forms, and INDEX_INTERSECTS maps to plain ST_Intersects. Negation is applied by the callers,
     * either as NOT EXISTS or as a "!= 1" comparison. Any operator not listed raises an
     * InsightsException.
     */
    private static String getSpatialOperator(FilterParams.Spatial.Operator operator) {
        String sql;

        switch (operator) {
            case INTERSECTS:
            case NOT_INTERSECTS:
            case INDEX_INTERSECTS:
                sql =  "${g1}.ST_Intersects(${g2})";
                break;
            case WITHIN:
            case NOT_WITHIN:
                sql = "${g1}.ST_Within(${g2})";
                break;
            case CROSSES:
                sql = "${g1}.ST_Crosses(${g2})";
                break;
            case TOUCHES:
                sql = "${g1}.ST_Touches(${g2})";
                break;
            case CONTAINS:
                sql = "${g1}.ST_Contains(${g2})";
                break;
            case OVERLAPS:
                sql = "${g1}.ST_Overlaps(${g2})";
                break;
            case ENVELOPE_INTERSECTS:
                // Compares only the bounding boxes of the two geometries, not their exact shapes.
                sql = "${g1}.ST_Envelope().ST_Intersects( ${g2}.ST_Envelope())";
                break;
            default:
                throw InsightsException.unknown("Unsupported operator: " + operator);
        }

        return sql;
    }


    /**
     * Describes the geometry field as it will look after transformation: same name, internal name
     * and geometry type, but with a spatial reference that keeps the original wkid and WKT while
     * reporting targetSRID as its SRID and a flat-earth type. The extent bounds are copied
     * unchanged, not reprojected.
     */
    private static HanaField getTransformGeoField(HanaDataset dataset, String geoFieldName, int targetSRID) {

        HanaField geoField = dataset.getField(geoFieldName);
        HanaSpatialReference outSRF = geoField.getExtent().getSpatialReference();
        HanaSpatialReference newOutSRF = new HanaSpatialReference(outSRF.getWkid(), outSRF.getLatestWkid(),
                outSRF.getWkt(), targetSRID, HanaSpatialReference.SrsType.FLAT_EARTH, true);
        HanaExtent boxExtent = new HanaExtent(geoField.getExtent().getXmin(), geoField.getExtent().getYmin(),
                geoField.getExtent().getXmax(), geoField.getExtent().getYmax(), newOutSRF);
        return new HanaField.Builder(geoFieldName, FieldType.GEOMETRY).
                withExtent(boxExtent).
                withInternalName(geoField.getInternalName()).
                withHanaFieldType(HanaFieldType.ST_GEOMETRY).
                withGeometryType(dataset.getField(geoFieldName).getGeometryType()).
                build();
    }

    /**
     * Handles a spatial filter against a literal geometry. The geometry is first projected into
     * the field's spatial reference. A rectangle combined with any intersects-style operator takes
     * the rectangle path with tolerance; every other shape or operator goes through
     * createSpatialExpression.
     */
    private String buildSpatialExpressionOnNoTargetDataset(HanaField field, FilterParams.Spatial spatial) {
        HanaSpatialReference spatialReference = field.getExtent().getSpatialReference();
        MapGeometry mapGeometry = GeometryUtils.projectAndNormalizeGeometry(spatial.getGeometry(),
                spatialReference.toCoreSpatialReference());

        if (spatial.getGeometry().getGeometry().getType() == Geometry.Type.Envelope &&
                (spatial.getOperator() == FilterParams.Spatial.Operator.INTERSECTS ||
                        spatial.getOperator() == FilterParams.Spatial.Operator.NOT_INTERSECTS ||
                        spatial.getOperator() == FilterParams.Spatial.Operator.ENVELOPE_INTERSECTS ||
                        spatial.getOperator() == FilterParams.Spatial.Operator.INDEX_INTERSECTS)) {
            Envelope envelope = new Envelope();
            // The rectangle test uses the bounding box of the geometry as it stands after
            // projection, read back into the envelope.
            mapGeometry.getGeometry().queryEnvelope(envelope);
            return spatialExpressionWithTolerance(field, spatialReference, envelope);
        } else {
            return createSpatialExpression(mapGeometry, field, spatialReference, spatial);
        }
    }

    /**
     * Builds the operator call with the column on one side and the WKT literal on the other. The
     * column is referenced through the outer alias f. For a field in SRID 4326 the target becomes
     * 1000004326, so the column gets transform SQL appended and the literal is created in
     * 1000004326. For any other SRID, both sides use the field's own SRID and no transform is
     * added.
     */
    private String createSpatialExpression(MapGeometry mapGeometry, HanaField field,
                                           HanaSpatialReference spatialReference, FilterParams.Spatial spatial) {
        String wkt = GeometryWktUtils.toWkt(mapGeometry);
        int targetSrid = spatialReference.getSdesrid();

        // WGS84 is addressed through its round-earth SRID 1000004326
        if (targetSrid == 4326) {
            targetSrid = 1000004326;
        }

        String g1Value = "f." + IdentifierEnquoterHANA.ENQUOTER.enquote(field.getInternalName());

        if (spatialReference.getSdesrid() != targetSrid) {
            g1Value = g1Value +
                    spatialReference.getTransformSql(targetSrid, hanaConnectionDetails.isFaultyWGS84Plannar());
        }

        // The WKT was projected into the field's spatial reference by the caller, so only the SRID
        // label differs from the column in the 4326 case.
        String g2Value = new StringTemplate("ST_GeomFromWKT('${wkt}', ${srid})").
                put("wkt", wkt).
                put("srid", targetSrid).build();

        boolean swapOperands = false;

        // For CROSSES between a point or line filter geometry (dimension 0 or 1) and a polygon
        // column, the operands are swapped so the call reads literal.ST_Crosses(column), with the
        // lower-dimension geometry on the left.
        if (spatial.getOperator() == FilterParams.Spatial.Operator.CROSSES &&
                spatial.getGeometry().getGeometry().getDimension() <= 1 &&
                field.getGeometryType().equals(GeometryType.POLYGON)) {

            swapOperands = true;
        }

        return new StringTemplate(getSpatialOperator(spatial.getOperator())).
                put("g1", swapOperands ? g2Value : g1Value).
                put("g2", swapOperands ? g1Value : g2Value).build();
    }

    /**
     * Renders a rectangle intersection test for the field. An envelope with any NaN bound yields
     * the text "NULL", which the caller then compares with 1, so the test can never evaluate to
     * true. For round-earth references, bounds lying exactly on zero are widened by the reference
     * tolerance and 4326 is swapped for 1000004326; flat-earth references keep their bounds and
     * SRID.
     */
    private String spatialExpressionWithTolerance(HanaField field, HanaSpatialReference spatialReference,
                                                  Envelope envelope) {
        String spatialExpression;
        // Boxed Double is used so compareTo can test for zero; Double.compareTo treats -0.0 as
        // less than 0.0, so only a positive zero bound is widened.
        Double xmin = envelope.getXMin();
        Double xmax = envelope.getXMax();
        Double ymin = envelope.getYMin();
        Double ymax = envelope.getYMax();

        if (Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax)) {
            return "NULL";
        }

        int targetSrid = spatialReference.getSdesrid();

        if (HanaSpatialReference.SrsType.ROUND_EARTH == spatialReference.getSrsType()) {

            double tolerance = spatialReference.toCoreSpatialReference().getTolerance();

            // With tolerance t, a box from (0, 10) to (20, 0) becomes (-t, 10) to (20, t): min
            // bounds move down and max bounds move up, so the box only grows.
            if (xmin.compareTo(0.0) == 0) {
                xmin = xmin - tolerance;
            }

            if (ymin.compareTo(0.0) == 0) {
                ymin = ymin - tolerance;
            }

            if (xmax.compareTo(0.0) == 0) {
                xmax = xmax + tolerance;
            }

            if (ymax.compareTo(0.0) == 0) {
                ymax = ymax + tolerance;
            }

            // WGS84 is addressed through its round-earth SRID 1000004326
            if (targetSrid == 4326) {
                targetSrid = 1000004326;
            }

        }

        if (hanaConnectionDetails.getVersion().getMajor() < DB_VERSION_FOR_ST_INSERSECTRECTPLANAR) {
            // The ring repeats its first corner to close the polygon, e.g. xmin 1, ymin 2, xmax 3,
            // ymax 4 gives POLYGON((1 2, 3 2, 3 4, 1 4, 1 2)).
            spatialExpression = "${g1}.ST_Intersects(ST_GeomFromWKT('POLYGON((${xmin} ${ymin}, ${xmax} ${ymin}, " +
                    "${xmax} ${ymax}, ${xmin} ${ymax}, ${xmin} ${ymin}))', ${srid}))";

        } else {
            // The rectangle is passed as its lower-left and upper-right corner points, both in the
            // target SRID.
            spatialExpression = "${g1}.ST_IntersectsRectPlanar(ST_GeomFromWKT('POINT(${xmin} ${ymin})', ${srid}), " +
                    "ST_GeomFromWKT('POINT(${xmax} ${ymax})', ${srid}))";
        }

        String g1Value = "f." + IdentifierEnquoterHANA.ENQUOTER.enquote(field.getInternalName());
        // A transform is appended only when the target SRID was changed above, which happens only
        // for round-earth 4326 fields.
        g1Value = g1Value + ((spatialReference.getSdesrid() == targetSrid) ? "" : spatialReference
                .getTransformSql(targetSrid, hanaConnectionDetails.isFaultyWGS84Plannar()));

        return new StringTemplate(spatialExpression).
                put("g1", g1Value).
                put("xmin", xmin).
                put("ymin", ymin).
                put("xmax", xmax).
                put("ymax", ymax).
                put("srid", targetSrid).build();
    }

    /**
     * Builds a top-N query that lists every field by its enquoted internal name, reads from the
     * dataset's table source under alias f, sorts and then limits. Each OrderBy is given the
     * enquoted internal name of its field, found by public name, and renders its own sort term.
     * For fields A and B, order by A and limit 10, the result is SELECT "A", "B" FROM (src) f
     * ORDER BY <term for "A"> limit 10.
     */
    private static String createLimitFilterSql(FilterParams.LimitFilter limitFilter, HanaDataset dataset) {
        List<OrderBy> orderByFields = limitFilter.getOrderByFields();
        return new StringTemplate("SELECT ${fields} FROM (${source}) f ORDER BY ${orderByFields} limit ${limitCount}").
                put("fields", dataset.getFields().stream().
                        map(HanaField::getInternalName).
                        map(IdentifierEnquoterHANA.ENQUOTER::enquote).
                        collect(Collectors.joining(", "))).
                put("source", dataset.getQuery().getTableSource()).
                put("orderByFields", orderByFields.stream().
                        map(f -> f.getOrderBy(IdentifierEnquoterHANA.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName()))).
                        collect(Collectors.joining(","))).
                put("limitCount", limitFilter.getLimit()).build();
    }

    /**
     * Any RuntimeException from the run deletes the transformed tables recorded so far and is then
     * rethrown unchanged; when no spatial dataset filter was present, the list is still null and
     * nothing is deleted.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                        CancellationService cancellationService) {
        try {
            runFilter(resultReceiver, toolServices, cancellationService);
        } catch (RuntimeException e) {
            if (transformedTables != null) {
                transformedTables.forEach(f -> DBUtils.safeDelete(f, hanaSQLRunner));
            }
            throw e;
        }
    }

    /**
     * The result dataset keeps the input's name, connector, source lineage and relationships, but
     * its query is the filtered SQL and its entity types carry recomputed extents. Attribute,
     * expression and limit filters read inDataset. Spatial conditions read inDatasetSF, which may
     * be a transformed copy.
     */
    private void runFilter(ResultReceiver resultReceiver, ToolServices toolServices,
                           CancellationService cancellationService) {

        // Brings the input into HANA if this connector does not already own it, so all later SQL
        // can reference its table source.
        HanaDataset inDataset = hanaDatasetImporter.importIfNotOwned(
                dataset, resultReceiver,
                toolServices.getQueryServiceProvider(),
                cancellationService);

        // Defaults to the input itself; only a spatial dataset filter whose geometry needs a
        // different SRID replaces it with a transformed copy.
        HanaDataset inDatasetSF = inDataset;

        if (FilterParams.Spatial.hasSpatialDatasetFilter(params.getParams().getCondition())) {
            transformedTables = new ArrayList<>();
            // The first geometry field in field order is the one transformed; a dataset without
            // one fails with IllegalStateException.
            Field inGeoField = inDataset.getFields().stream().filter(f -> f.getType() == FieldType.GEOMETRY)
                    .findFirst().orElseThrow(() -> new IllegalStateException("no gometry field found"));
            String inGeoFieldName = inGeoField.getName();
            inDatasetSF = transformInDatasetIfNecessary(inDataset, inGeoFieldName, cancellationService);
        }

        // These start from the original dataset and change only when a spatial filter table is
        // materialized below.
        State state = dataset.getState();
        Long created = dataset.getCreated();

        HanaQuery filteredQuery;

        FilterParams.Condition condition = params.getParams().getCondition();

        if (condition instanceof FilterParams.LimitFilter) {
            filteredQuery =
                    HanaQuery.newInstance(createLimitFilterSql((FilterParams.LimitFilter) condition, inDataset), inDataset.getQuery());
        } else {

            FilterPart filterSpec = buildCondition(inDataset,
                    inDatasetSF, condition, resultReceiver, toolServices.getQueryServiceProvider(),
                    cancellationService);

            // Only the WITH clauses of the combined query are used, and they are carried into the
            // final HanaQuery.
            HanaQuery combined = HanaQuery.combine(inDataset, filterSpec.query);

            String subQuery;
            // Without nested columns the filter applies directly to the source aliased f. With
            // them, an inner select c first adds the computed columns, so the WHERE clause can
            // reference them as columns of f.
            if (filterSpec.nestedColumns.isEmpty()) {
                subQuery = "SELECT f.* FROM (${source}) f WHERE ${filter} ";
            } else {
                subQuery = "SELECT f.*" +
                        "      FROM (SELECT c.*, ${nestedColumns} FROM (${source}) c) f" +
                        "      WHERE ${filter}";
            }

            // ${source} is deliberately left unfilled here; the branch below chooses between the
            // transformed and the original source.
            StringTemplate template = new StringTemplate(subQuery).
                    put("filter", filterSpec.query.getTableSource()).
                    put("nestedColumns", String.join(", ", filterSpec.nestedColumns));

            String geometryFieldName = filterSpec.getGeometryFieldName();
            boolean isSpatialFilter = FilterParams.Spatial.hasSpatialDatasetFilter(params.getParams().getCondition());
            // Materialization needs all three: a dataset spatial filter, a workspace run, and a
            // geometry field name reported by the condition tree. A compound with nested columns
            // reports no name, so it takes the plain branch.
            if (isSpatialFilter && executionType.equals(ExecutionType.WORKSPACE) && geometryFieldName != null) {

                template = template.put(SOURCE, inDatasetSF.getQuery().getTableSource());
                // The template is first run against the transformed source to collect matching
                // keys. The returned template then joins the original source to those keys, so the
                // final query no longer depends on the transformed tables.
                template = createSpatialFilterTable(resultReceiver, inDataset, inDatasetSF, template,
                        geometryFieldName, cancellationService);

                // The transformed tables are deleted as soon as the key table is filled, because
                // nothing in the returned query reads them.
                transformedTables.forEach(f -> DBUtils.safeDelete(f, hanaSQLRunner));

                // The result now depends on a snapshot table, so its state is mixed with STATIC,
                // and its creation time takes State.earliest of the original time and the current
                // time.
                state = State.mix(state, State.STATIC);
                created = State.earliest(created, Instant.now().toEpochMilli());
            } else {
                template = template.put(SOURCE, inDataset.getQuery().getTableSource());
                if (transformedTables != null) {
                    // In this branch the final query may still read transformed tables, so each
                    // one is added to the receiver as a table reference instead of being deleted.
                    transformedTables.forEach(f -> resultReceiver.addReference(
                            new Reference(Reference.Type.TABLE, f.getName())));
                }
            }

            filteredQuery = new HanaQuery(template.build(), combined.getWiths());
        }

        // Columns of the input entity types, used only for the provisional dataset from which
        // extents are recomputed.
        List<String> interimColumns = inDataset.getEntityTypes().stream().map(EntityType::getFields).
                flatMap(Collection::stream).map(HanaField::getInternalName).collect(Collectors.toList());

        HanaDataset filtered = new HanaDataset.Builder().
                withEntityTypes(inDataset.getEntityTypes()).
                withConnectorId(inDataset.getConnectorId()).
                withSource(new HanaSourceSql(filteredQuery, interimColumns, inDataset.getSource())).
                withState(inDataset.getState()).
                build();

        // Extents are recomputed against the filtered query, so in workspace runs each geometry
        // extent reflects only the rows that pass the filter.
        List<EntityType<HanaField>> entityTypes = createEntityTypesAndUpdateExtent(filtered, cancellationService);

        List<String> columns = entityTypes.stream().map(EntityType::getFields).
                flatMap(Collection::stream).map(HanaField::getInternalName).collect(Collectors.toList());

        // The final source lists the columns of the updated entity types, which can differ from
        // the provisional list used for extent computation.
        HanaSourceSql source = new HanaSourceSql(filteredQuery, columns, inDataset.getSource());

        resultReceiver.update(new HanaDataset.Builder().
                withName(inDataset.getName()).
                withConnectorId(inDataset.getConnectorId()).
                withEntityTypes(entityTypes).
                withState(state).
                withRelationships(CardinalityService.getUpdatedRelationships(inDataset.getRelationships(),
                        entityTypes)).
                withCreated(created).
                withSource(source).
                build());
    }

    /**
     * Materializes the distinct key values of the geometry's entity type from the filtered query
     * into a new random table, then returns a template that inner-joins the original source d to
     * that table b. The join compares every internal key field, e.g. keys ID and SUB give d."ID" =
     * b."ID" AND d."SUB" = b."SUB". The table is registered as a reference on the receiver before
     * it is created and filled.
     */
    private StringTemplate createSpatialFilterTable(ResultReceiver resultReceiver, HanaDataset inDataset,
                                                    HanaDataset inDatasetSF,
                                                    StringTemplate template, String geometryFieldName,
                                                    CancellationService cancellationService) {
        HanaField geometryField = inDatasetSF.getField(geometryFieldName);
        EntityType<HanaField> entityType = inDatasetSF.getEntityTypeForFields(Collections.singleton(geometryField));
        CatalogTable catalogTable =
                HanaUtils.generateRandomTable(hanaSQLRunner, "spatial_filter_table_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, catalogTable.getName()));

        String keyFieldsSql = entityType.getKeyFields(inDatasetSF.getFields()).stream().
                map(HanaField::getInternalName).
                map(IdentifierEnquoterHANA.ENQUOTER::enquote).
                collect(Collectors.joining(", "));

        // GROUP BY over all key fields makes each key combination appear once, so the later inner
        // join cannot duplicate rows.
        StringTemplate createTableSource =
                new StringTemplate("SELECT ${keyFields} FROM (${filteredSql}) a GROUP BY ${keyFields}").
                        put("keyFields", keyFieldsSql).
                        put("filteredSql", template.build());

        // The table's columns are derived from the same SELECT used to fill it; both calls build
        // identical SQL from the template.
        HanaColumnTableService.createTableWithNoData(catalogTable, keyFieldsSql,
                createTableSource.build(), hanaSQLRunner);

        HanaColumnTableService.insertWithSql(catalogTable, createTableSource.build(), hanaSQLRunner,
                cancellationService);

        template = new StringTemplate("SELECT d.* FROM (${source}) d INNER JOIN ${tableName} b ON ${condition}").
                put(SOURCE, inDataset.getQuery().getTableSource()).
                put("tableName", IdentifierEnquoterHANA.ENQUOTER.enquote(catalogTable)).
                put(CONDITION, HanaUtils.getInteralKeyFieldNames(entityType).stream().
                        map(f -> MessageFormat.format("d.{0} = b.{0}", IdentifierEnquoterHANA.ENQUOTER.enquote(f))).
                        collect(Collectors.joining(" AND ")));
        return template;
    }

    /**
     * Rebuilds each entity type with the same key field names. In workspace runs each geometry
     * field gets a fresh extent, computed from a query limited to that entity type and field. In
     * query runs every field is returned as is.
     */
    private List<EntityType<HanaField>> createEntityTypesAndUpdateExtent(final HanaDataset dataset,
                                                                         final CancellationService cancellationService) {
        return dataset.getEntityTypes().stream().map(e -> {
            List<HanaField> fields = e.getFields().stream().map(field -> {
                if (field.getType().equals(FieldType.GEOMETRY) && executionType == ExecutionType.WORKSPACE) {
                    HanaQuery entityQuery = dataset.getQuerySpec(e, Collections.singletonList(field));
                    return createGeometryField(entityQuery, field, cancellationService);
                }
                return field;
            }).collect(Collectors.toList());

            return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
        }).collect(Collectors.toList());
    }

    /**
     * Copies the field and replaces only its extent, which the extent service computes from the
     * given filtered query.
     */
    private HanaField createGeometryField(HanaQuery filteredQuery, final HanaField field,
                                          final CancellationService cancellationService) {
        return new HanaField.Builder(field).
                withExtent(extentService.forField(field, filteredQuery, cancellationService)).build();
    }

    /**
     * Builds every child condition recursively and joins their SQL with AND, or with OR for any
     * other operator, wrapping each child in parentheses. Nested columns from all children are
     * gathered into one list. If any child produced nested columns, the returned part carries them
     * and drops the geometry field name.
     */
    private FilterPart buildCompound(HanaDataset dataset, HanaDataset datasetSF, FilterParams.Compound condition,
                                     ResultReceiver reciever, QueryServiceProvider queryServiceProvider,
                                     CancellationService cancellationService) {
        String op = condition.getOperator().equals(FilterParams.Compound.Operator.AND) ? " AND " : " OR ";

        List<HanaQuery> filters = new ArrayList<>();
        List<String> nestedColumns = new ArrayList<>();
        String geometryFieldName = null;

        for (FilterParams.Condition child : condition.getFilters()) {
            FilterPart filterPart = buildCondition(dataset, datasetSF, child, reciever, queryServiceProvider,
                                                    cancellationService);
            filters.add(filterPart.query);
            // geometryFieldName holds the value from the last spatial child.
            if (filterPart.geometryFieldName != null) {
                geometryFieldName = filterPart.geometryFieldName;
            }
            nestedColumns.addAll(filterPart.nestedColumns);
        }

        return nestedColumns.isEmpty()
                ? new FilterPart(HanaQuery.concat(filters, op, "(", ")"), geometryFieldName)
                : new FilterPart(HanaQuery.concat(filters, op, "(", ")"), nestedColumns);
    }

    /**
     * Copies the input into a table whose geometry is transformed to the target SRID chosen by
     * HanaSpatialReferenceService, returning the input unchanged when its SRID already matches.
     * For a compound condition the copy keeps every non-geometry field; otherwise it keeps only
     * the key fields of the geometry's entity type. In both cases the transformed geometry field
     * is appended. The returned dataset has a single entity type and is named after the new table.
     */
    private HanaDataset transformInDatasetIfNecessary(HanaDataset dataset, String inGeoFieldName,
                                                      CancellationService cancellationService) {
        HanaField geoField = dataset.getField(inGeoFieldName);
        HanaSpatialReference spatialRef = geoField.getExtent().getSpatialReference();
        int targetSRID = HanaSpatialReferenceService.getTargetSRID(spatialRef);

        if (spatialRef.getSdesrid() == targetSRID) {
            return dataset;
        }
        List<HanaField> fields = null;
        CatalogTable catalogTable =
                HanaUtils.generateRandomTable(hanaSQLRunner, "sp_filter_transformed_left_");

        EntityType<HanaField> entityType = dataset.getEntityTypeForField(dataset.getField(inGeoFieldName));

        if (this.params.getParams().getCondition() instanceof FilterParams.Compound) {
            fields = dataset.getFields().stream().filter(f -> f.getType() != FieldType.GEOMETRY)
                    .collect(Collectors.toList());
        } else {
            fields = entityType.getKeyFields(dataset.getFields());
        }

        String fieldsSql = fields.stream().map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName())).
                collect(Collectors.joining(", "));

        // The call receives transformedTables, the list that execute and runFilter later delete or
        // register as references.
        HanaColumnTableService.createTransformTable(catalogTable, dataset, geoField, fieldsSql, targetSRID,
                hanaSQLRunner, transformedTables, hanaConnectionDetails.isFaultyWGS84Plannar(), cancellationService);

        HanaQuery query = HanaQuery.newInstance(MessageFormat.format(QUERYTEMPLATE,
                IdentifierEnquoterHANA.ENQUOTER.enquote(catalogTable)));

        HanaField outShapeField = getTransformGeoField(dataset, inGeoFieldName, targetSRID);
        fields.add(outShapeField);

        // The rebuilt entity type keeps the key field names of the original geometry entity type,
        // so the copy can still be joined back on those keys.
        entityType = SharedEntityTypeUtil.generateEntityType(entityType, dataset.getEntityTypeForField(
                dataset.getField(inGeoFieldName)).getKeyFieldNames(), fields);

        List<String> columns = entityType.getFields().stream().map(HanaField::getInternalName).
                collect(Collectors.toList());

        return new HanaDataset.Builder().
                withName(catalogTable.getName()).
                withConnectorId(dataset.getConnectorId()).
                withEntityTypes(Collections.singletonList(entityType)).
                withSource(new HanaSourceSql(query, columns, dataset.getSource())).
                withState(dataset.getState()).
                build();
    }

    /**
     * Transforms the target dataset of a spatial dataset filter to its target SRID in the same way
     * as the input. Here no extra columns are copied, and the resulting entity type uses the
     * geometry column as both its only key and its only field. It returns the dataset unchanged
     * when the SRID already matches.
     */
    private HanaDataset transformIfNecessary(HanaDataset dataset, String inGeoFieldName,
                                             CancellationService cancellationService) {
        HanaField geoField = dataset.getField(inGeoFieldName);
        HanaSpatialReference spatialRef = geoField.getExtent().getSpatialReference();
        int targetSRID = HanaSpatialReferenceService.getTargetSRID(spatialRef);

        if (spatialRef.getSdesrid() == targetSRID) {
            return dataset;
        }

        CatalogTable transFormTempTable =
                HanaUtils.generateRandomTable(hanaSQLRunner, "sp_filter_transformed_right_");

        HanaColumnTableService.createTransformTable(transFormTempTable, dataset, geoField, null,
                targetSRID, hanaSQLRunner, transformedTables, hanaConnectionDetails.isFaultyWGS84Plannar(),
                cancellationService);

        HanaQuery query = HanaQuery.newInstance(MessageFormat.format(QUERYTEMPLATE, IdentifierEnquoterHANA.ENQUOTER
                .enquote(transFormTempTable)));

        HanaField outShapeField = getTransformGeoField(dataset, inGeoFieldName, targetSRID);
        EntityType<HanaField> entityType =
                new EntityType<>(Collections.singletonList(outShapeField.getInternalName()),
                        Collections.singletonList(outShapeField));
        List<String> columns = entityType.getFields().stream().
                map(HanaField::getInternalName).collect(Collectors.toList());

        return new HanaDataset.Builder().
                withName(transFormTempTable.getName()).
                withConnectorId(dataset.getConnectorId()).
                withEntityTypes(Collections.singletonList(entityType)).
                withSource(new HanaSourceSql(query, columns, dataset.getSource())).
                withState(dataset.getState()).
                build();
    }

    /**
     * Makes the target geometry comparable with the input geometry. When the two spatial
     * references are not equal, the target is copied into a table transformed to the input field's
     * SRID, keeping the target's entity types and columns; otherwise the target is returned as is.
     * Because this runs after transformIfNecessary, it compares the possibly already transformed
     * target.
     */
    private HanaDataset projectIfNecessary(HanaDataset leftDataset, HanaDataset rightDataset,
                                           FilterParams.Spatial condition,
                                           CancellationService cancellationService) {

        HanaSpatialReference leftSrid =
                leftDataset.getField(condition.getField()).getExtent().getSpatialReference();
        HanaSpatialReference rightSrid =
                rightDataset.getField(condition.getTargetDataset().getGeometryField()).getExtent()
                        .getSpatialReference();

        if (!leftSrid.equals(rightSrid)) {
            HanaField rightShape =
                    rightDataset.getField(condition.getTargetDataset().getGeometryField());

            CatalogTable transFormTempTable = HanaUtils.generateRandomTable(hanaSQLRunner,
                    "sp_filter_transformed_");

            HanaColumnTableService.createTransformTable(transFormTempTable, rightDataset, rightShape,
                    null, leftSrid.getSdesrid(), hanaSQLRunner, transformedTables,
                    hanaConnectionDetails.isFaultyWGS84Plannar(), cancellationService);

            HanaQuery query = HanaQuery.newInstance(MessageFormat.format(QUERYTEMPLATE,
                    IdentifierEnquoterHANA.ENQUOTER.enquote(transFormTempTable)));

            List<String> columns = rightDataset.getEntityTypes().stream().map(EntityType::getFields).
                    flatMap(Collection::stream).map(HanaField::getInternalName).collect(Collectors.toList());

            return new HanaDataset.Builder().
                    withName(transFormTempTable.getName()).
                    withConnectorId(rightDataset.getConnectorId()).
                    withEntityTypes(rightDataset.getEntityTypes()).
                    withSource(new HanaSourceSql(query, columns, rightDataset.getSource())).
                    withState(rightDataset.getState()).
                    build();

        } else {
            return rightDataset;
        }
    }

    /**
     * Dispatches on the condition type. Any condition that is not compound, attribute or
     * expression is cast to Spatial, so another type raises ClassCastException; limit filters
     * never reach this point from runFilter.
     */
    private FilterPart buildCondition(HanaDataset inDataset, HanaDataset inDatasetSF,
                                      FilterParams.Condition condition, ResultReceiver receiver,
                                      QueryServiceProvider queryServiceProvider,
                                      CancellationService cancellationService) {
        FilterPart part;

        if (condition instanceof FilterParams.Compound) {
            part = buildCompound(inDataset, inDatasetSF, (FilterParams.Compound) condition, receiver,
                    queryServiceProvider, cancellationService);

        } else if (condition instanceof FilterParams.Attribute) {
            part = buildAttribute(inDataset, (FilterParams.Attribute) condition);

        } else if (condition instanceof FilterParams.ExpressionFilter) {
            part = buildExpression(inDataset, (FilterParams.ExpressionFilter) condition);
        } else {

            part = buildSpatial(inDatasetSF, (FilterParams.Spatial) condition, receiver, queryServiceProvider,
                    cancellationService);
        }

        return part;
    }

    /**
     * Builds a spatial predicate on the input geometry field, recording that field's public name
     * in the returned part. With a target dataset, the result is a correlated [NOT] EXISTS
     * subquery over the imported, transformed and projected target. Without one, the result is the
     * literal-geometry expression compared with 1, or with != 1 for negated operators.
     */
    private FilterPart buildSpatial(HanaDataset leftDataset, FilterParams.Spatial condition,
                                    ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider,
                                    CancellationService cancellationService) {
        String inGeoFieldName = condition.getField();
        HanaField inGeoField = leftDataset.getField(inGeoFieldName);
        String opTemplate = getSpatialOperator(condition.getOperator());

        if (condition.getTargetDataset() != null) {

            // Query-type execution rejects filtering by another dataset with
            // IllegalArgumentException.
            if (executionType == ExecutionType.QUERY) {
                throw new IllegalArgumentException("dataset filtering not supported in cross filter");
            }
            FilterParams.TargetDataset targetDataset = condition.getTargetDataset();

            HanaDataset rightDataset = hanaDatasetImporter.importIfNotOwned(
                    resultProvider.get(targetDataset.getDataset(), Dataset.class),
                    resultReceiver, queryServiceProvider, cancellationService);

            rightDataset = transformIfNecessary(rightDataset, condition.getTargetDataset().getGeometryField(),
                    cancellationService);
            HanaDataset projectedTarget = projectIfNecessary(leftDataset, rightDataset, condition,
                    cancellationService);

            HanaField targetField = projectedTarget.getField(condition.getTargetDataset().getGeometryField());

            // For INTERSECTS this gives EXISTS ( SELECT 1 FROM (T) b WHERE
            // f."G".ST_Intersects(b."H") = 1). NOT_INTERSECTS prefixes NOT, and the f alias ties
            // the subquery to the outer filtered rows.
            StringTemplate template = new StringTemplate(
                    "${neg} EXISTS ( SELECT 1 FROM (${target}) b WHERE " + opTemplate + " = 1)").
                    put("neg", condition.getOperator().isNegated() ? "NOT" : "").
                    put(SOURCE, leftDataset.getQuery().getTableSource()).
                    put("target", projectedTarget.getQuery().getTableSource()).
                    put("g1", "f." + IdentifierEnquoterHANA.ENQUOTER.enquote(inGeoField.getInternalName())).
                    put("g2", "b." + IdentifierEnquoterHANA.ENQUOTER.enquote(targetField.getInternalName()));

            return new FilterPart(HanaQuery.newInstance(template.build(), rightDataset.getQuery()),
                    inGeoField.getName());
        } else {

            // For a negated operator such as NOT_WITHIN the text becomes
            // <column>.ST_Within(<literal>)!= 1, keeping rows where the function does not return
            // 1.
            String spatialOperation = StringTemplate.format(buildSpatialExpressionOnNoTargetDataset(inGeoField,
                    condition) + "${condition}").
                    put(CONDITION, (condition.getOperator().isNegated() ? "!= 1" : "= 1")).build();

            return new FilterPart(HanaQuery.newInstance(spatialOperation), inGeoField.getName());
        }
    }

    /**
     * One piece of filter SQL, plus either the computed columns it needs in an inner select or the
     * public name of the geometry field a spatial condition tested. Each constructor sets at most
     * one of these two extras.
     */
    private static final class FilterPart {
        private final HanaQuery query;
        private final List<String> nestedColumns;
        private final String geometryFieldName;

        private FilterPart(HanaQuery query) {
            this.query = query;
            this.nestedColumns = Collections.emptyList();
            this.geometryFieldName = null;
        }

        private FilterPart(HanaQuery query, List<String> nestedColumns) {
            this.query = query;
            this.nestedColumns = ListUtils.newList(nestedColumns);
            this.geometryFieldName = null;
        }

        private FilterPart(HanaQuery query, String geometryFieldName) {
            this.query = query;
            this.nestedColumns = Collections.emptyList();
            this.geometryFieldName = geometryFieldName;
        }

        private String getGeometryFieldName() {
            return this.geometryFieldName;
        }
    }

}

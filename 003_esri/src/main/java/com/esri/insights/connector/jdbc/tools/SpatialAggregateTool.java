/*
 * Builds a dataset that joins each polygon to statistics over the points that intersect it, with
 * all the work done as SQL on a JDBC source. execute picks the point fields the statistics need
 * and builds the point and polygon queries. It passes them to getAggregateSubQuery, which
 * reprojects the points when the two spatial references differ and composes the join-and-group
 * SQL. When the connection can write and the dialect supports write back, the projected points and
 * the final aggregate are stashed through WriteBackService. The resulting dataset of polygon
 * fields plus statistic fields goes to the ResultReceiver in one update.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.SpatialAggregateParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.ExtentServiceJDBC;
import com.esri.insights.connector.jdbc.services.InternalFieldNameServiceJDBC;
import com.esri.insights.connector.jdbc.services.ProjectionServiceJDBC;
import com.esri.insights.connector.jdbc.services.WriteBackService;
import com.esri.insights.connector.jdbc.tools.toolutils.AggregateUtils;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.sde.ExtentSde;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Spatial aggregate
 */

@SuppressWarnings("UnstableApiUsage")
public class SpatialAggregateTool implements Tool {

    /**
     * Supplies the names of the point and polygon geometry fields and the statistics to compute.
     */
    private final SpatialAggregateParameters.Params params;
    private final DatasetJDBC pointDataset;
    private final DatasetJDBC polygonDataset;
    /**
     * A list copied from params at construction and shared by execute, getAggregateSubQuery and
     * AggregateUtils.
     */
    private final List<Statistic> statistics;
    private final SQLDialect sqlDialect;
    private final SQLRunnerJDBC sqlRunner;
    private final ConnectionDetails connectionDetails;
    private final ExtentServiceJDBC extentService;
    /**
     * Passed only to WriteBackService, which owns the stash tables.
     */
    private final String cacheKey;

    /**
     * Only stores its arguments; no query is built until execute runs.
     */
    public SpatialAggregateTool(SpatialAggregateParameters.Params params, DatasetJDBC pointDataset, DatasetJDBC polygonDataset, SQLDialect sqlDialect, SQLRunnerJDBC sqlRunner, ConnectionDetails connectionDetails, ExtentServiceJDBC extentService, String cacheKey) {
        this.params = params;
        this.pointDataset = pointDataset;
        this.polygonDataset = polygonDataset;
        this.statistics = ListUtils.newList(params.getStatistics());
        this.sqlDialect = sqlDialect;
        this.sqlRunner = sqlRunner;
        this.connectionDetails = connectionDetails;
        this.extentService = extentService;
        this.cacheKey = cacheKey;
    }

    /**
     * Builds the point and polygon queries, gets the aggregate SQL, optionally stashes it, and
     * computes the polygon extent over that query. It then assembles the result fields, entity
     * type and source into a new DatasetJDBC and reports it.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        GeometryFieldJDBC pointGeometryField = pointDataset.getGeometryField(params.getGeometry());
        // With no COUNT statistic, only the point geometry and the fields a statistic names are
        // kept; for example, SUM(pop) and AVG(age) give geometry, pop and age. With any COUNT
        // statistic, every point field is used.
        List<FieldJDBC> usedFields = statistics.stream().noneMatch(s -> s.getType() == StatisticType.COUNT) ?
                pointDataset.getFields().stream().filter(f -> f.equals(pointGeometryField) || statistics.stream().anyMatch(s -> f.getName().equals(s.getField()))).collect(Collectors.toList()) :
                pointDataset.getFields();
        EntityType<FieldJDBC> pointEntityType = pointDataset.getEntityTypeForFields(usedFields);
        QuerySpecification pointQuery = pointDataset.getQuerySpecification(pointEntityType, usedFields, sqlDialect);

        GeometryFieldJDBC polygonGeometryField = polygonDataset.getGeometryField(params.getPolygonGeometry());
        EntityType<FieldJDBC> polygonEntityType = polygonDataset.getEntityTypeForField(polygonGeometryField);
        List<FieldJDBC> polygonFields = polygonDataset.getRelatedFields(polygonEntityType);
        // These internal key names are the columns the aggregate groups on and joins back to the
        // polygons on.
        Set<String> polygonKeys = polygonEntityType.getKeyFieldNames().stream().map(f -> polygonDataset.getField(f).getInternalName()).collect(Collectors.toSet());

        QuerySpecification polygonQuery = polygonDataset.getQuerySpecification(polygonEntityType, polygonFields, sqlDialect);
        // The statistic fields made next get internal names from this service, which knows the
        // polygon fields and point geometry, so they can sit beside them in one select.
        InternalFieldNameServiceJDBC nameService = new InternalFieldNameServiceJDBC(ListUtils.merge(polygonFields, pointGeometryField), sqlDialect);
        List<FieldJDBC> statisticsFields = AggregateUtils.createStatisticsFields(pointDataset, statistics, nameService);

        // Blank names are dropped, and the set collapses two statistics on one field into a single
        // column reference.
        Set<String> fieldRefStatistics = statistics.stream().map(Statistic::getField).filter(StringUtils::isNotBlank).collect(Collectors.toSet());

        WriteBackService writeBackService = null;
        // Both conditions are required; otherwise writeBackService stays null, and
        // getAggregateSubQuery relies on that null to skip stashing the projected points.
        boolean canStash = connectionDetails.hasWritePermission() && sqlDialect.supportCapability(Capabilities.WRITE_BACK);
        if (canStash) {
            // use stash service
            writeBackService = new WriteBackService(sqlDialect, sqlRunner, cacheKey);
        }
        QuerySpecification query = getAggregateSubQuery(polygonFields,
                statisticsFields,
                fieldRefStatistics,
                pointQuery,
                pointGeometryField,
                polygonGeometryField,
                polygonQuery,
                pointEntityType.getKeyFields(pointDataset.getFields()),
                polygonKeys,
                nameService.fieldNameToInternalName(),
                resultReceiver,
                cancellationService,
                writeBackService);

        // Without stashing, the result geometry keeps pointing at the polygon table.
        CatalogTable table = polygonGeometryField.getTable();
        if (canStash) {
            // stash the aggregate query before computing the extent
            table = writeBackService.getTable(connectionDetails);
            // From here on, both the extent calculation and the result source read the stashed
            // table through the returned query.
            query = writeBackService.stash(table, query, polygonEntityType.getKeyFields(polygonDataset.getFields()), polygonGeometryField.getInternalName(), resultReceiver, cancellationService);
        }
        ExtentSde newExtent = extentService.calculateExtent(polygonGeometryField, query);

        // create new entity type for the dataset
        CatalogTable finalTable = table;
        // Polygon fields come first and statistic fields after, the same order as the outer
        // SELECT, so the columns list built from resultFields lines up with the query. Geometry
        // fields are rebuilt to point at finalTable. Only the aggregated polygon geometry gets
        // newExtent; non-geometry fields are copied unchanged.
        List<FieldJDBC> resultFields = Stream.concat(
                polygonFields.stream()
                        .map(f -> {
                            if (f instanceof GeometryFieldJDBC) {
                                return new GeometryFieldJDBC.Builder(((GeometryFieldJDBC) f).getName())
                                        .withInternalName(((GeometryFieldJDBC) f).getInternalName())
                                        .withAlias(((GeometryFieldJDBC) f).getAlias())
                                        .withDisplayField(((GeometryFieldJDBC) f).getDisplayField())
                                        .withDrawingInfo(((GeometryFieldJDBC) f).getDrawingInfo())
                                        .withExtent(f.equals(polygonGeometryField) ? newExtent : ((GeometryFieldJDBC) f).getExtent())
                                        .withGeometryType(((GeometryFieldJDBC) f).getGeometryType())
                                        .withIsGeography(((GeometryFieldJDBC) f).isGeography())
                                        .withTable(finalTable)
                                        .build();
                            }
                            return new FieldJDBC.Builder<>(f).build();
                        }),
                statisticsFields.stream()
        ).collect(Collectors.toList());

        // The new entity type keeps the polygon key fields as its keys.
        EntityType<FieldJDBC> entityType = SharedEntityTypeUtil.generateEntityType(
                polygonEntityType,
                polygonEntityType.getKeyFieldNames(),
                resultFields
        );

        // create dataset with the polygon and statistics fields, a new source and state
        List<String> columns = resultFields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
        // The column names follow resultFields order and must match the SELECT list produced by
        // getAggregateSubQuery.
        SourceSqlJDBC source = new SourceSqlJDBC(query, columns, pointDataset.getSource());
        // The created time is the earliest of both inputs' created times and the current time. The
        // state comes from the two inputs and whether stashing was used.
        DatasetJDBC resultDataset = new DatasetJDBC.Builder()
                .withName(polygonDataset.getName())
                .withConnectorId(pointDataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSource(source)
                .withState(WriteBackService.getState(List.of(polygonDataset, pointDataset), canStash))
                .withCreated(State.earliest(Lists.newArrayList(polygonDataset.getCreated(), pointDataset.getCreated(), Instant.now().toEpochMilli())))
                .build();
        // This is the only result update execute sends.
        resultReceiver.update(resultDataset);
    }

    /**
     * The SQL has three levels. The innermost joins polygons to points on ST_INTERSECTS and
     * selects the aliased polygon keys and the referenced point fields. The middle level groups
     * that by the keys and applies the statistics. The outer level joins the groups back to the
     * polygons on the keys. Because both joins are INNER JOIN, a polygon with no intersecting
     * point does not appear in the result.
     */
    private QuerySpecification getAggregateSubQuery(List<FieldJDBC> polygonFields,
                                                    List<FieldJDBC> statisticsFields,
                                                    Set<String> fieldRefStatistics,
                                                    QuerySpecification pointQuery,
                                                    GeometryFieldJDBC pointGeometryField,
                                                    GeometryFieldJDBC polygonGeometryField,
                                                    QuerySpecification polygonQuery,
                                                    List<FieldJDBC> pointKeys,
                                                    Set<String> polygonKeys,
                                                    UnaryOperator<String> nameToInternalName,
                                                    ResultReceiver resultReceiver,
                                                    CancellationService cancellationService,
                                                    WriteBackService writeBackService) {

        // The spatial references come from the extents of the two geometry fields.
        boolean differentSR = !polygonGeometryField.getExtent().getSpatialReference().equals(pointGeometryField.getExtent().getSpatialReference());

        // Built from every referenced field before any projection. A projected point query still
        // exposes these columns under the same names in the inner select.
        String stats = getStatFieldExpr(fieldRefStatistics);

        if (differentSR) {
            // different SR, so create query to project points to same SR as polygons
            String statExprProjected = getStatFieldExpr(fieldRefStatistics.stream().filter(f -> !pointKeys.contains(pointDataset.getField(f))).collect(Collectors.toSet()));
            // Wraps the point query so its geometry is in the polygons' SDE spatial reference id.
            pointQuery = ProjectionServiceJDBC.project(
                    sqlDialect,
                    pointKeys,
                    pointGeometryField,
                    statExprProjected,
                    polygonGeometryField.getExtent().getSpatialReference().getSdesrid(),
                    pointQuery
            );

            // The projected points are materialised by key before the spatial join reads them.
            if (writeBackService != null) {
                // write back optimization
                CatalogTable tableForProjectedGeometry = writeBackService.getTable(connectionDetails);
                pointQuery = writeBackService.stash(tableForProjectedGeometry, pointQuery, pointKeys, pointGeometryField.getInternalName(), resultReceiver, cancellationService);
            }
        }

        // keyRefP, keyRefSP and keysJoin each call getAnotherName with the same key and the same
        // set, so the alias selected in the inner query is the one grouped on and joined on.
        // statFields already carries its leading comma, so with key k and field f the inner select
        // reads p.k AS alias ,s.f AS f. With no referenced fields, only the keys are selected.
        String sql = new StringTemplate(
                    "SELECT ${polygonFields}, ${statFieldRefs} FROM"
                + " (${polygons}) p"
                + " INNER JOIN"
                + " (SELECT ${keyRefSP}, ${stats} FROM (SELECT ${keyRefP} ${statFields} FROM (${polygons}) p INNER JOIN (${points}) s ON ${spJoin}) sp GROUP BY ${keyRefSP}) c"
                + " ON ${keysJoin}"
        ).put("polygonFields", polygonFields.stream().map(f -> "p." + sqlDialect.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("statFieldRefs", statisticsFields.stream().map(f -> "c." + sqlDialect.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("polygons", polygonQuery.getTableSource())
                .put("keyRefSP", polygonKeys.stream().map(f -> "sp." + getAnotherName(f, polygonKeys)).collect(Collectors.joining(",")))
                .put("keyRefP", polygonKeys.stream().map(f -> "p." + sqlDialect.enquote(f) + " AS " + getAnotherName(f, polygonKeys)).collect(Collectors.joining(",")))
                .put("stats", AggregateUtils.getStatisticsSql(pointDataset, statistics, "sp", nameToInternalName, sqlDialect))
                .put("statFields", stats)
                .put("points", pointQuery.getTableSource())
                .put("spJoin", sqlDialect.getFunction(SQLFunctionName.ST_INTERSECTS).translate(
                        "s." + sqlDialect.enquote(pointGeometryField.getInternalName()),
                        "p." + sqlDialect.enquote(polygonGeometryField.getInternalName())
                ))
                .put("keysJoin", polygonKeys.stream().map(f -> "c." + getAnotherName(f, polygonKeys) + "= p." + sqlDialect.enquote(f)).collect(Collectors.joining(" AND ")))
                .build();

        // The new query is built from the SQL together with polygonQuery.
        return QuerySpecification.newInstance(sql, polygonQuery);
    }

    /**
     * Returns FieldUtils.getUniqueName for the name against the given names, quoted by the
     * dialect.
     */
    private String getAnotherName(String name, Set<String> otherNames) {
        return sqlDialect.enquote(FieldUtils.getUniqueName(name, otherNames));
    }

    /**
     * An empty set gives an empty string. Otherwise each field maps to its internal name as s.X AS
     * X with dialect quoting, and the pieces are joined with a leading comma; for example, {pop}
     * with internal name POP gives ,s.POP AS POP, quoted.
     */
    private String getStatFieldExpr(Set<String> fieldRefStatistics) {
        return fieldRefStatistics.isEmpty() ? "" : fieldRefStatistics.stream().map(f -> pointDataset.getField(f).getInternalName())
                .map(f -> "s." + sqlDialect.enquote(f) + " AS " + sqlDialect.enquote(f))
                .collect(Collectors.joining(",", ",", ""));
    }
}

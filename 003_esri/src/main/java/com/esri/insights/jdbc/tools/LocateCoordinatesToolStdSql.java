/*
 * Builds the ANSI SQL that locate-coordinates needs: a min/max bounds query over the x/y columns,
 * a table holding one computed point per distinct x/y pair, a primary key on that pair, and a join
 * that attaches each pair's point back to the source rows. Every statement wraps the source spec's
 * table source as a subquery aliased s and quotes each identifier through one shared
 * IdentifierEnquoter. Dialect-specific work is left to subclasses: building query specs, the point
 * expression, running CREATE TABLE AS and running statements that return nothing.
 */
package com.esri.insights.jdbc.tools;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.IndexService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SourceFactory;

import java.util.List;
import java.util.stream.Collectors;

/** An implementation of locate coordinates algorithm for databases which support standard SQL (ANSI SQL). */
public abstract class LocateCoordinatesToolStdSql<E extends Extent, F extends Field & InternalField, D extends Dataset<F>, Q extends QuerySpec>
        extends LocateCoordinatesTool<E, F, D, Q> {
    /**
     * Kept here so this class can quote columns and tables while building SQL; the same instance
     * is also handed to the superclass.
     */
    private final IdentifierEnquoter identifierEnquoter;

    protected LocateCoordinatesToolStdSql(Dataset<? extends Field> dataset,
                                          LocateParameters.LocateCoordinateParameters parameters,
                                          IdentifierEnquoter identifierEnquoter,
                                          IndexService<F, D> indexService,
                                          SourceFactory<Q> sourceFactory,
                                          CardinalityService<F, D, Q> cardinalityService) {
        super(dataset, parameters, indexService, sourceFactory, cardinalityService, identifierEnquoter);
        this.identifierEnquoter = identifierEnquoter;
    }

    /** Creates a query spec for the given SQL. */
    protected abstract Q createQuerySpec(String sql);

    /** Creates a query spec for the given SQL, based on the given query spec. */
    protected abstract Q createQuerySpec(Q querySpec, String sql);

    @Override
    protected Q generateMinMaxXYQuery(Q sourceQuery, F fieldX, F fieldY, SpatialReference spatialReference) {
        String optBoundsSql;
        // With a geographic reference, only rows with x in [-180, 180] and y in [-90, 90] count
        // toward the bounds, so a stray x of 200 cannot widen them; other reference types get no
        // WHERE, and every row counts.
        if (spatialReference.getCoordinateSystemType() == SpatialReference.Type.Geographic) {
            optBoundsSql = " WHERE (${x} BETWEEN -180 AND 180) AND (${y} BETWEEN -90 AND 90)";
        } else {
            optBoundsSql = "";
        }

        // Yields one row with columns in the order min x, min y, max x, max y; in standard SQL,
        // MIN and MAX skip nulls.
        String sql = StringTemplate
                        .format("SELECT MIN(${x}), MIN(${y}), MAX(${x}), MAX(${y}) FROM (${sourceQuery}) s ${where}")
                        .put("x", identifierEnquoter.enquote(fieldX.getInternalName()))
                        .put("y", identifierEnquoter.enquote(fieldY.getInternalName()))
                        .put("sourceQuery", sourceQuery.getTableSource())
                        .put("where", optBoundsSql)
                        .build();
        // The new spec is derived from the source spec rather than built from bare SQL.
        return createQuerySpec(sourceQuery, sql);
    }

    @Override
    protected Q generateQuery(Q sourceQuery, F fieldX, F fieldY, CatalogTable geometryTable, F geometryField,
                                       List<KeyFieldAlias<F>> columnAliases) {
        // All source columns, plus the aliased key columns if any
        String fields = columnAliases.isEmpty() ? "s.*" : columnAliases.stream()
                        .map(d -> String.format("s.%s AS %s", identifierEnquoter.enquote(d.getSource().getInternalName()),
                                        identifierEnquoter.enquote(d.getTarget().getInternalName()))).collect(Collectors.joining(", ", "s.*, ", ""));

        // LEFT JOIN keeps every source row. A row whose x/y pair has no geometry row gets a null
        // geometry, as does one with a null coordinate, because null never equals anything.
        String sql = StringTemplate
                        .format("SELECT ${fields}, ${geometryField} FROM (${source}) s LEFT JOIN ${geometryTable} t ON (s.${x}=t.${x} AND s.${y}=t.${y})")
                        .put("fields", fields)
                        .put("geometryField", identifierEnquoter.enquote(geometryField.getInternalName()))
                        .put("source", sourceQuery.getTableSource())
                        .put("geometryTable", identifierEnquoter.enquote(geometryTable))
                        .put("x", identifierEnquoter.enquote(fieldX.getInternalName()))
                        .put("y", identifierEnquoter.enquote(fieldY.getInternalName()))
                        .build();
        return createQuerySpec(sourceQuery, sql);
    }

    @Override
    protected Q generateSourceQueryWithKeyAliases(Q sourceQuery, List<KeyFieldAlias<F>> keyFieldAliases) {
        // The "s.*, " prefix is always added, so the output holds all source columns followed by
        // each key column again under its alias.
        String fields = keyFieldAliases.stream()
                        .map(d -> String.format("s.%s AS %s", identifierEnquoter.enquote(d.getSource().getInternalName()),
                                        identifierEnquoter.enquote(d.getTarget().getInternalName())))
                        .collect(Collectors.joining(", ", "s.*, ", ""));

        String sql = StringTemplate
                .format("SELECT ${fields} FROM (${source}) s")
                .put("fields", fields)
                .put("source", sourceQuery.getTableSource())
                .build();
        return createQuerySpec(sourceQuery, sql);
    }

    @Override
    protected void createGeometryTable(Q sourceQuery, F fieldX, F fieldY, Envelope2D bounds, CatalogTable targetTable,
                                       F targetGeometryField, E extent, ProgressTracker progressTracker,
                                       CancellationService cancellationService,
                                       ResultReceiver progressTrackerConsumer) {
        // The subclass supplies the dialect's point constructor built from the x and y columns and
        // the extent.
        String pointExpression = generatePointExpression(fieldX, fieldY, extent);

        // The selected columns are x, y and the point named after the target geometry field, so
        // the new table has exactly these three columns.
        String select = StringTemplate
                .format("SELECT ${xyExpression}, ${pointExpression} AS ${geometryColumnName}")
                .put("xyExpression", generateXYExpression(fieldX, fieldY))
                .put("pointExpression", pointExpression)
                .put("geometryColumnName", identifierEnquoter.enquote(targetGeometryField.getInternalName()))
                .build();

        // GROUP BY x, y leaves one row per distinct pair, limited to the bounds. For example,
        // bounds of -10..10 and -5..5 give "x BETWEEN -10.0 AND 10.0 AND y BETWEEN -5.0 AND 5.0",
        // because %s prints doubles with a decimal point.
        String from = StringTemplate
                .format("FROM (${sourceQuery}) s WHERE ${where} GROUP BY ${x}, ${y}")
                .put("sourceQuery", sourceQuery.getTableSource())
                .put("x", identifierEnquoter.enquote(fieldX.getInternalName()))
                .put("y", identifierEnquoter.enquote(fieldY.getInternalName()))
                .put("where", String.format("${x} BETWEEN %s AND %s AND ${y} BETWEEN %s AND %s", bounds.xmin, bounds.xmax, bounds.ymin, bounds.ymax))
                .build();

        // The SELECT and FROM parts go separately so that the subclass can wrap them in its own
        // CREATE TABLE AS syntax.
        createTableAs(sourceQuery, targetGeometryField, targetTable, select, from,
                progressTracker, cancellationService, progressTrackerConsumer, fieldX, fieldY);
    }

    /**
     * Must create targetTable from select followed by from and report progress through the given
     * tracker and receiver.
     */
    protected abstract void createTableAs(Q sourceQuery, F targetGeometryField, CatalogTable targetTable,
                                          String select, String from,
                                          ProgressTracker progressTracker, CancellationService cancellationService,
                                          ResultReceiver progressTrackerConsumer,
                                          F fieldX, F fieldY);

    /** Generates SQL expression to generate a point in target format from the xField and yField as input. */
    protected abstract String generatePointExpression(F fieldX, F fieldY, E extent);

    /** Generates the X and Y column list for the SELECT clause. */
    protected String generateXYExpression(F fieldX, F fieldY) {
        // Lists x then y, the same columns the GROUP BY uses, so every non-aggregated column in
        // the geometry SELECT is grouped.
        return String.format("%s, %s", identifierEnquoter.enquote(fieldX.getInternalName()), identifierEnquoter.enquote(fieldY.getInternalName()));
    }

    @Override
    protected void createPrimaryKeyIndex(CatalogTable targetTable, F fieldX, F fieldY, CancellationService cancellationService) {
        // The key on (x, y) holds because the GROUP BY in createGeometryTable leaves each pair at
        // most once, and it covers the same columns the join in generateQuery matches on.
        String sql = StringTemplate
                        .format("ALTER TABLE ${geometryTable} ADD PRIMARY KEY (${x}, ${y})")
                        .put("geometryTable", identifierEnquoter.enquote(targetTable))
                        .put("x", identifierEnquoter.enquote(fieldX.getInternalName()))
                        .put("y", identifierEnquoter.enquote(fieldY.getInternalName()))
                        .build();
        // Built from bare SQL with no source spec, because ALTER TABLE reads no source query.
        executeQuery(createQuerySpec(sql), cancellationService);
    }

    /** Executes query which does not expect any results. */
    protected abstract void executeQuery(Q sql, CancellationService cancellationService);
}

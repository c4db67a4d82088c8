/*
 * Computes the bounding extent of a spatial column in a SQL Server query by running aggregate SQL
 * over the query's table source through SQLServerSQLRunner. calculateExtent and the non-point
 * branch of calculate360Extent both use queryExtent, which aggregates an envelope in planar
 * geometry. calculateExtent360Points instead takes the raw and shifted min/max of point
 * coordinates to detect data that wraps across the edge of a pannable world. Results come back as
 * ExtentSqlServer with the caller's spatial reference, and the extra shifted x bounds are set only
 * when shifting gives a narrower span.
 */
package com.esri.insights.sqlserver;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

public class ExtentService
{

    private SQLServerSQLRunner sqlRunner;

    public ExtentService(SQLServerSQLRunner sqlRunner)
    {
        this.sqlRunner = sqlRunner;
    }

    /**
     * Plain extent from queryExtent with no shifted bounds; the spatial reference is passed
     * through unchanged.
     */
    public ExtentSqlServer calculateExtent(QuerySpecification query,
                                           String geometryColumnName,
                                           SpatialReferenceSqlServer spatialReference,
                                           SqlServerType spatialType,
                                           CancellationService cancellationService)
    {
        Envelope2D envelope = queryExtent(query, geometryColumnName, spatialType, spatialReference, cancellationService);
        return new ExtentSqlServer(envelope.xmin,
                                   envelope.ymin,
                                   envelope.xmax,
                                   envelope.ymax,
                                   spatialReference);
    }

    public ExtentSqlServer calculate360Extent(QuerySpecification query,
                                              String geometryColumnName,
                                              SpatialReferenceSqlServer spatialReference,
                                              SqlServerType spatialType,
                                              GeometryType geometryType,
                                              CancellationService cancellationService)
    {
        // Only pannable coordinate systems have a full world extent that can be wrapped, so any
        // other system is rejected with an exception before any query runs.
        SpatialReference sref = spatialReference.toCoreSpatialReference();
        if(!sref.isPannable())
        {
            throw InsightsException.unknown("Can only calculate denormalized extent of pannable CS");
        }
        // centerX splits the world into the halves that are or are not shifted, and plus360 is the
        // shift: a full world extent spanning -180 to 180 gives centerX 0 and plus360 360.
        double centerX = sref.getFullWorldExtent()
                             .getCenterX();
        double plus360 = sref.getFullWorldExtent()
                             .getWidth();
        // Only point data gets the wrap-aware query; every other geometry type falls back to the
        // plain envelope with no shifted bounds.
        if (geometryType == GeometryType.POINT)
        {
            return calculateExtent360Points(query, geometryColumnName, spatialReference, spatialType, centerX, plus360, cancellationService);
        } else
        {
            Envelope2D envelope = queryExtent(query, geometryColumnName, spatialType, spatialReference, cancellationService);
            return new ExtentSqlServer(envelope.xmin,
                                       envelope.ymin,
                                       envelope.xmax,
                                       envelope.ymax,
                                       spatialReference);
        }

    }

    /**
     * Computes the raw x range and a second x range in which every point west of centerX is moved
     * one world width east, then keeps whichever range is narrower.
     */
    private ExtentSqlServer calculateExtent360Points(QuerySpecification query,
                                                     String geometryColumnName,
                                                     SpatialReferenceSqlServer spatialReference,
                                                     SqlServerType spatialType,
                                                     double centerX,
                                                     double plus360,
                                                     CancellationService cancellationService)
    {
        // GEOMETRY columns are read through STX/STY and any other spatial type through Long/Lat;
        // rows with a null shape are excluded before aggregation.
        String select = StringTemplate.format(
                "SELECT " +
                "MIN(x) AS xmin, " +
                "MIN(y) AS ymin, " +
                "MAX(x) AS xmax, " +
                "MAX(y) AS ymax, " +
                "MIN(x_shifted) AS xmin_shifted, " +
                "MAX(x_shifted) as xmax_shifted " +
                "FROM (" +
                "SELECT " +
                "CASE WHEN ${shape}.${xProp} < ${centerX} THEN ${shape}.${xProp} + ${plus360} ELSE ${shape}.${xProp} END AS x_shifted, " +
                "${shape}.${xProp} AS x, " +
                "${shape}.${yProp} AS y " +
                "FROM (${query}) d " +
                "WHERE ${shape} IS NOT NULL" +
                ") t")
                .put("xProp", spatialType == SqlServerType.GEOMETRY? "STX" : "Long")
                .put("yProp", spatialType == SqlServerType.GEOMETRY? "STY" : "Lat")
                .put("shape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryColumnName))
                .put("query", query.getTableSource())
                .put("plus360", plus360)
                .put("centerX", centerX)
                .build();
        return sqlRunner.query(
                QuerySpecification.newInstance(select, query),
                resultSet -> {
                    // An aggregate without GROUP BY returns one row. If every shape is null the
                    // MIN/MAX values are SQL NULL, and getDouble reads them as 0.
                    if (resultSet.next())
                    {
                        double xmin = resultSet.getDouble("xmin");
                        double ymin = resultSet.getDouble("ymin");
                        double xmax = resultSet.getDouble("xmax");
                        double ymax = resultSet.getDouble("ymax");

                        double xminShifted = resultSet.getDouble("xmin_shifted");
                        double xmaxShifted = resultSet.getDouble("xmax_shifted");
                        // With points at x = 170 and x = -170 the raw span is 340, while the
                        // shifted values are 170 and 190, a span of 20, so the shifted bounds
                        // 170..190 are returned. Equal spans keep the plain extent.
                        if ((xmaxShifted - xminShifted) < (xmax - xmin))
                        {
                            return new ExtentSqlServer(xmin, ymin, xmax, ymax, xminShifted, xmaxShifted, spatialReference);
                        }
                        return new ExtentSqlServer(xmin, ymin, xmax, ymax, spatialReference);
                    } else
                    {
                        // A query that returns no row yields a zero extent.
                        return new ExtentSqlServer(0, 0, 0, 0, spatialReference);
                    }

                },
                cancellationService
        );

    }

    /**
     * Aggregates all shapes into one planar envelope and reads points 1 and 3 of the envelope
     * polygon as its minimum and maximum corners.
     */
    private Envelope2D queryExtent(QuerySpecification query,
                                   String geometryColumnName,
                                   SqlServerType spatialType,
                                   SpatialReferenceSqlServer spatialReference,
                                   CancellationService cancellationService)
    {
        // Non-GEOMETRY columns are rebuilt as planar geometry from their binary form using the
        // database SRID, so that geometry::EnvelopeAggregate can be applied. The inserted text
        // itself contains ${shape} and ${wkid}, and both are also put into this template.
        String select = StringTemplate.format(
                "SELECT " +
                "env.STPointN(1).STX xmin, " +
                "env.STPointN(1).STY ymin, " +
                "env.STPointN(3).STX xmax, " +
                "env.STPointN(3).STY ymax " +
                "FROM (SELECT geometry::EnvelopeAggregate(${shapeExpression}) AS env FROM (${query}) d) t")
                .put("shape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryColumnName))
                .put("shapeExpression", spatialType == SqlServerType.GEOMETRY ? IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryColumnName) : "geometry::STGeomFromWKB(${shape}.STAsBinary(), ${wkid})")
                .put("query", query.getTableSource())
                .put("wkid", spatialReference.getDatabaseSRID())
                .build();
        return sqlRunner.query(
                QuerySpecification.newInstance(select, query),
                resultSet ->
                {
                    // A shape that is null or an empty input makes the corner values SQL NULL,
                    // which getDouble turns into 0.
                    if (resultSet.next())
                    {
                        double xmin = resultSet.getDouble("xmin");
                        double ymin = resultSet.getDouble("ymin");
                        double xmax = resultSet.getDouble("xmax");
                        double ymax = resultSet.getDouble("ymax");
                        return new Envelope2D(xmin, ymin, xmax, ymax);
                    } else
                    {
                        return new Envelope2D();
                    }

                },
                cancellationService
        );
    }
}

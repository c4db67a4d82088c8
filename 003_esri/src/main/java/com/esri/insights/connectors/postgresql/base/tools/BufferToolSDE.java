/*
 * Supplies the buffer SQL for the SDE spatial type by way of the SDE OGC function set. Distances
 * are always converted to meters and buffered geodetically; projected data is sent into a
 * geographic system first and back afterwards.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.OGCFunctionsSDE;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.function.Function;

public class BufferToolSDE extends BufferToolBase {

    public BufferToolSDE(PostgresDataset inDataset,
                         BufferParameters.Params parameters,
                         SQLRunner sqlRunner,
                         ExtentService extentService,
                         Function<String, String> uniqueNameGenerator) {
        super(inDataset, parameters, sqlRunner, extentService, uniqueNameGenerator);
    }

    @Override
    protected String createBufferExpression(boolean isProjected, String geometryField, SpatialType spatialType,
                                            int transformSrid, SpatialReferenceSde outSrid,
                                            BufferParameters.Params bufferParam) {
        // The requested distance and unit become meters, e.g. 2 kilometers gives 2000.0, because
        // the geodetic buffer works in meters.
        double distanceInMeters =
            LinearUnit.from(bufferParam.getUnit()).convertDistanceToMeters(bufferParam.getDistance());

        OGCFunctions ogcFunctions = OGCFunctionsSDE.INSTANCE;

        // For projected input the column goes to transformSrid, is buffered there and is then
        // transformed back to the output reference's SDE srid, so the buffer column matches the
        // source coordinates.
        if (isProjected) {
            String transformedSource = ogcFunctions.ST_Transform(IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField), transformSrid);
            String buffer = ogcFunctions.ST_GeodeticBuffer(transformedSource, distanceInMeters);
            return ogcFunctions.ST_Transform(buffer, outSrid.getSdesrid());
        }

        // Geographic input needs no reprojection and is buffered in place.
        return ogcFunctions.ST_GeodeticBuffer(IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField), distanceInMeters);
    }
}

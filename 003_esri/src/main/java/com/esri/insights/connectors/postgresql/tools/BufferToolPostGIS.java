/*
 * Supplies the PostGIS SQL expression for buffers by overriding createBufferExpression; everything
 * else about buffering comes from BufferToolBase.
 */
package com.esri.insights.connectors.postgresql.tools;

import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.OGCFunctionsPostGIS;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.BufferToolBase;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.function.Function;

public class BufferToolPostGIS extends BufferToolBase {

  public BufferToolPostGIS(PostgresDataset inDataset, BufferParameters.Params parameters,
                           SQLRunner sqlRunner,
                           ExtentService extentService,
                           Function<String, String> uniqueNameGenerator) {
    super(inDataset, parameters, sqlRunner, extentService, uniqueNameGenerator);
  }

  /**
   * Returns SQL text, not a geometry. The distance is converted to meters before it is passed to
   * the geodetic buffer; for example, a distance of 2 in kilometers becomes 2000.
   */
  @Override
  protected String createBufferExpression(boolean isProjected, String geometryField, SpatialType spatialType,
                                          int transformSrid, SpatialReferenceSde outSrid, BufferParameters.Params bufferParam) {
    double distanceInMeters = LinearUnit.from(bufferParam.getUnit()).convertDistanceToMeters(bufferParam.getDistance());
    OGCFunctions ogcFunctions = OGCFunctionsPostGIS.INSTANCE;
    // A projected source is first transformed to transformSrid and then buffered. In both branches
    // the result is transformed to the output reference's SDE srid, and the geometry column is
    // quoted so its exact name is used.
    if (isProjected) {
      String transformedSource = ogcFunctions.ST_Transform(IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField), transformSrid);
      String buffer = ogcFunctions.ST_GeodeticBuffer(transformedSource, distanceInMeters);
      return ogcFunctions.ST_Transform(buffer, outSrid.getSdesrid());
    } else {
      String bufferExpression = ogcFunctions.ST_GeodeticBuffer(IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField), distanceInMeters);
      return ogcFunctions.ST_Transform(bufferExpression, outSrid.getSdesrid());
    }
  }
}

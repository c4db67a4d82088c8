/*
 * Turns each feature into the area within a fixed distance of its geometry, for use as a Function
 * over features. The constructor looks up the project and buffer operators once and builds
 * transformations both ways between the layer's spatial reference and EPSG:3857. apply then
 * buffers directly when that reference is in meters, or else projects to 3857, buffers there and
 * projects the result back, so the distance is taken in meters either way.
 */
package com.esri.insights.sqlserver.tools.toolutils.transforms;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorBuffer;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.featurelayer.Feature;

import java.util.function.Function;

public class FeatureBuffer implements Function<Feature, Geometry> {

    private final SpatialReference epsg3857;
    private final ProjectionTransformation transformTo;
    private final ProjectionTransformation transformFrom;
    private OperatorFactoryLocal factory;
    private OperatorProject operatorProject;
    private OperatorBuffer operatorBuffer;
    private final Double bufferDistance;
    private final com.esri.insights.api.featurelayer.SpatialReference inSR;
    private final boolean isMeterUnit;

    public FeatureBuffer(com.esri.insights.api.featurelayer.SpatialReference sr, Double bufferDistance) {
        epsg3857 = SpatialReference.create(3857);
        factory = OperatorFactoryLocal.getInstance();
        operatorProject = (OperatorProject) factory.getOperator(Operator.Type.Project);
        operatorBuffer = (OperatorBuffer) factory.getOperator(Operator.Type.Buffer);
        this.inSR = sr;
        // Exact, case-sensitive match on the unit name: any other unit, such as degrees, takes the
        // three-step projection path in apply.
        isMeterUnit = "Meter".equals(inSR.toCoreSpatialReference().getUnit().getName());
        // Both transformations are built once here and reused by every apply call.
        transformTo = ProjectionTransformation.create(inSR.toCoreSpatialReference(), epsg3857, null);
        transformFrom = ProjectionTransformation.create(epsg3857, inSR.toCoreSpatialReference(), null);
        this.bufferDistance = bufferDistance;
    }

    @Override
    public Geometry apply(Feature feature) {
        if (feature.getGeometry() != null) {
            if (isMeterUnit) {
                return operatorBuffer.execute(feature.getGeometry(), inSR.toCoreSpatialReference(), bufferDistance, null);
            }
            // A distance of 100 in degrees would be meaningless, so the geometry moves into 3857,
            // whose unit is the meter, before buffering.
            Geometry geometry = operatorProject.execute(feature.getGeometry(), transformTo, null);
            geometry = operatorBuffer.execute(geometry, epsg3857, bufferDistance, null);
            geometry = operatorProject.execute(geometry, transformFrom, null);
            return geometry;
        }

        // Features without geometry yield null, so callers must expect null results.
        return null;
    }

}

/*
 * Maps each feature to the center of its geometry's bounding box, reprojected with a fixed
 * transformation; the project operator is looked up once in the constructor and reused on every
 * apply call.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.insights.api.featurelayer.Feature;

import java.util.function.Function;

public class SqlServerCentroidProject implements Function<Feature, Geometry> {

    private final ProjectionTransformation transform;
    private OperatorFactoryLocal factory;
    private OperatorProject operatorProject;

    public SqlServerCentroidProject(ProjectionTransformation transform) {
        this.factory = OperatorFactoryLocal.getInstance();
        this.operatorProject = (OperatorProject) factory.getOperator(Operator.Type.Project);
        this.transform = transform;
    }

    @Override
    public Geometry apply(Feature feature) {
        Envelope2D envelope = new Envelope2D();
        // The envelope's midpoint is used rather than a true centroid, so an envelope from (0,0)
        // to (10,4) gives (5,2), even for an L-shaped polygon.
        feature.getGeometry().queryEnvelope2D(envelope);

        // The null argument means no progress tracker is passed to the project operator.
        return operatorProject.execute(new Point(envelope.getCenter()), transform, null);
    }

}

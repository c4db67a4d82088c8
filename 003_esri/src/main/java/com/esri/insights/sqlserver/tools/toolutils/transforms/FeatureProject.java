/*
 * Reprojects each feature's geometry from one spatial reference to another, as a Function over
 * features; the transformation is built once in the constructor and reused by every apply call.
 */
package com.esri.insights.sqlserver.tools.toolutils.transforms;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.SpatialReference;

import java.util.function.Function;

public class FeatureProject implements Function<Feature, Geometry> {

    private OperatorFactoryLocal factory;
    private OperatorProject operatorProject;
    private final ProjectionTransformation transform;

    public FeatureProject(SpatialReference inSrid, SpatialReference outSrid) {
        factory = OperatorFactoryLocal.getInstance();
        operatorProject = (OperatorProject) factory.getOperator(Operator.Type.Project);
        transform = ProjectionTransformation.create(inSrid.toCoreSpatialReference(), outSrid.toCoreSpatialReference(), null);
    }

    @Override
    public Geometry apply(Feature feature) {
        if (feature.getGeometry() != null) {
            return operatorProject.execute(feature.getGeometry(), transform, null);
        }
        // A feature without geometry maps to null rather than failing.
        return null;
    }
}

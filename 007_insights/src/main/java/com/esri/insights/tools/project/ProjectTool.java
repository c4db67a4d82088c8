/*
 * Reprojects the geometries of one dataset field from fromSrid to toSrid. execute copies the tool
 * parameters into ADSGeomAPIUtilParameters with an unlimited extract. It then hands ADSGeomAPIUtil
 * a Projector to apply to each feature, and ADSGeomAPIUtil builds the output dataset. A feature
 * service and a timing log entry are produced only when the output is joined to the original
 * dataset. Projector decodes WKB, projects the geometry, and stores the result back on the feature
 * as a JSON tree.
 */
package com.esri.insights.tools.project;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromWkb;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.utils.ADSGeomAPIUtil;
import com.esri.insights.utils.ADSGeomAPIUtilParameters;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.utils.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.util.function.Function;

public class ProjectTool extends ADSTool<ProjectParameters> {

    private final static Logger logger = InsightsLoggerFactory.getLogger(ProjectTool.class);

    private final Context context;

    public ProjectTool(ProjectParameters params, Context context) {
        super(params, context);
        this.context = context;
    }

    @Override
    protected Dataset execute(String outDataset) {
        Timer timer = Timer.start();
        ADSGeomAPIUtilParameters parameters = new ADSGeomAPIUtilParameters();

        ADSDataset adsDataset = (ADSDataset) params.dataset;
        parameters.outSRID = params.toSrid;
        parameters.geometryField = params.field;
        parameters.joinToOriginalDataset = params.joinToOriginalDataset;
        parameters.storeAsRoundEarth = params.storeAsRoundEarth;
        parameters.extractType = ExtractType.NoLimitExtract;

        // One Projector per run, so the projection transformation is built once and reused for
        // every feature.
        ADSGeomAPIUtil geometryAPITool = new ADSGeomAPIUtil(adsDataset, context, new Projector(params.fromSrid, params.toSrid), parameters);

        ADSDataset projectedDataset = (ADSDataset) geometryAPITool.execute(outDataset);

        // This early return skips both the feature service and the timing log.
        if (!params.joinToOriginalDataset)
            return projectedDataset;

        // The service name takes the "projected_" prefix, while the original dataset name is
        // passed as the second argument.
        projectedDataset.createFeatureService("projected_" + params.dataset.getName(), params.dataset.getName(), workspace, context.featureServiceService, null, null, false);

        logger.info("Projection of " + adsDataset.getAnalyticDataset().name + " complete. Time in ms: " + timer.elapsedMillis());
        return projectedDataset;
    }

    /**
     * The geometry operators are static and shared by all instances, taken from the local operator
     * factory. The transformation and the output spatial reference belong to each instance.
     */
    private static class Projector implements Function<FeatureLayer.Feature, FeatureLayer.Feature> {

        private static final OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
        private static final OperatorImportFromWkb importWkb = (OperatorImportFromWkb) operatorFactory.getOperator(Operator.Type.ImportFromWkb);
        private static final OperatorProject projectOperator = (OperatorProject) operatorFactory.getOperator(Operator.Type.Project);
        private static final OperatorExportToJson operatorExport = (OperatorExportToJson) operatorFactory.getOperator(Operator.Type.ExportToJson);
        private final ProjectionTransformation transform;
        private final SpatialReference outSpatialRef;

        public Projector(int fromSrid, int toSrid) {
            SpatialReference inSpatialRef = SpatialReference.create(fromSrid);
            outSpatialRef = SpatialReference.create(toSrid);
            this.transform = ProjectionTransformation.create(inSpatialRef, outSpatialRef);
        }

        @Override
        public FeatureLayer.Feature apply(FeatureLayer.Feature input) {
            FeatureLayer.BinaryFeature curFeature = (FeatureLayer.BinaryFeature) input;

            // Three cases: binary WKB is projected, a feature with only a decoded geometry is an
            // error, and a feature with no geometry at all returns null.
            if (curFeature.binary != null) {
                try {
                    ByteBuffer bb = ByteBuffer.wrap(curFeature.binary);
                    // Flags 0 and type Unknown import any geometry type with default WKB options.
                    Geometry geometry = importWkb.execute(0, Geometry.Type.Unknown, bb, null);
                    geometry = projectOperator.execute(geometry, this.transform, null);

                    // A projection that fails to a null or empty geometry returns null, the same
                    // result as a feature without geometry.
                    if (geometry == null || geometry.isEmpty())
                        return null;

                    // The exported JSON carries the output spatial reference. The parsed tree
                    // replaces the geometry on the same feature object, which is then returned.
                    String outStringGeom = operatorExport.execute(this.outSpatialRef, geometry);
                    curFeature.setGeometry(new ObjectMapper().readTree(outStringGeom));

                    return curFeature;

                } catch (Exception e) {
                    // Any failure in decoding, projecting, exporting or parsing is wrapped with
                    // LogCode.UNKNOWN.
                    throw new InsightsException(LogCode.UNKNOWN, e);
                }
            } else if (curFeature.getGeometry() != null) {
                throw new RuntimeException("Feature iterator should always return features as binary");
            } else
                return null;
        }
    }
}

/*
 * Wraps Esri geometry operators for projecting, clipping, simplifying, generalizing and densifying
 * geometries. The main path is projectAndNormalizeGeometry: it projects into the output spatial
 * reference, then normalizes by clipping to the reference's range. For pannable references it also
 * folds x with foldInto360Range, and the result is simplified at the end. A geometry with no input
 * spatial reference skips that whole path and comes back unchanged. The other public helpers each
 * wrap one operator call and do not depend on one another.
 */
package com.esri.insights.api.utils;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorClip;
import com.esri.core.geometry.OperatorDensifyByLength;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorGeneralize;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.SpatialReferencePrecisionDescriptor;

import java.util.Hashtable;
import java.util.Map;

public final class GeometryUtils {

    private GeometryUtils() {
    }

    public static Geometry generalize(Geometry geometry, Double maxAllowableOffset) {
        // A null offset means no generalization, and the same geometry object is returned.
        if (maxAllowableOffset == null) {
            return geometry;
        }
        return OperatorGeneralize.local().execute(geometry, maxAllowableOffset, false, null);
    }

    public static MapGeometry projectAndNormalizeGeometry(MapGeometry mapGeometry, SpatialReference outSpatialReference) {
        var output = mapGeometry;
        var geometry = mapGeometry.getGeometry();
        var inSR = mapGeometry.getSpatialReference();
        // Without an input spatial reference nothing can be projected, so the original MapGeometry
        // is returned as-is rather than a new one.
        if (inSR != null) {
            geometry = projectGeometry(new MapGeometry(geometry, inSR), outSpatialReference);
            geometry = normalizeGeometry(new MapGeometry(geometry, outSpatialReference));
            output = new MapGeometry(geometry, outSpatialReference);
        }
        return output;
    }

    private static Geometry normalizeGeometry(MapGeometry mapGeometry) {
        var geometry = mapGeometry.getGeometry();
        var spatialReference = mapGeometry.getSpatialReference();
        Geometry output;
        // Empty geometries and points skip clipping, but they still pass through simplify below.
        if (geometry.isEmpty() || geometry instanceof Point) {
            output = geometry;
        } else if (spatialReference.isPannable()) {
            output = normalizePannable(mapGeometry);
        } else {
            output = normalizeNonPannable(mapGeometry);
        }
        // Simplify runs after clipping and folding, which can leave overlapping or badly oriented
        // parts. The true flag asks the operator to force simplification.
        return simplify(new MapGeometry(output, spatialReference));
    }

    public static Geometry projectGeometry(MapGeometry mapGeometry, SpatialReference outSR) {
        var geometry = mapGeometry.getGeometry();
        var inSR = mapGeometry.getSpatialReference();
        // Throws or fails inside the library if inSR is null. projectAndNormalizeGeometry checks
        // for that, but direct callers must check themselves.
        var transform = ProjectionTransformation.create(inSR, outSR, null);
        return OperatorProject.local().execute(geometry, transform, null);
    }

    private static Geometry normalizePannable(MapGeometry mapGeometry) {
        var geometry = mapGeometry.getGeometry();
        var spatialReference = mapGeometry.getSpatialReference();
        var extent = spatialReference.getPannableExtent();
        var geomEnv = new Envelope2D();
        geometry.queryEnvelope2D(geomEnv);
        // Widens the envelope by 3 on each side in x, so the clip box has slack around the
        // geometry horizontally.
        geomEnv.inflate(3, 0);
        extent.xmin = geomEnv.xmin;
        // Replacing the extent's x bounds with the geometry's widened x bounds means the intersect
        // and clip only trim in y. Take a geometry spanning x 170..190 and y 80..100, with a
        // pannable y range of -90..90. The clip box becomes x 167..193 and y 80..90, and the fold
        // then handles the x overflow.
        extent.xmax = geomEnv.xmax;
        extent.intersect(geomEnv);
        Geometry clippedToY = OperatorClip.local().execute(geometry, extent, spatialReference, null);
        return OperatorProject.local().foldInto360Range(clippedToY, spatialReference);
    }

    private static Geometry normalizeNonPannable(MapGeometry mapGeometry) {
        var geometry = mapGeometry.getGeometry();
        var spatialReference = mapGeometry.getSpatialReference();
        var srpd = new SpatialReferencePrecisionDescriptor();
        spatialReference.queryPrecisionDescriptor(srpd);
        // Non-pannable references are clipped to the XY grid range from their precision
        // descriptor, with no x folding.
        Envelope2D domain = srpd.getXYGridRange();
        return OperatorClip.local().execute(geometry, domain, spatialReference, null);
    }

    private static Geometry simplify(MapGeometry mapGeometry) {
        var geometry = mapGeometry.getGeometry();
        var spatialReference = mapGeometry.getSpatialReference();
        OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        OperatorSimplify operatorSimplify = ((OperatorSimplify) factory.getOperator(Operator.Type.Simplify));
        return operatorSimplify.execute(geometry, spatialReference, true, null);
    }

    public static Geometry projectAndGeneralize(Geometry geometry, Integer precision, Double maxAllowableOffset, ProjectionTransformation transform) {
        if (precision != null) {
            Map<String, Object> exportProperties = new Hashtable<>();
            // Geometry, transform and maxAllowableOffset may each be null, and each null skips
            // only its own step.
            exportProperties.put("numberOfDecimalsXY", precision);
        }
        if (geometry != null && transform != null) {
            // Projection runs before generalization, so maxAllowableOffset is measured in the
            // output reference's units.
            geometry = OperatorProject.local().execute(geometry, transform, null);
        }

        if (geometry != null && maxAllowableOffset != null) {
            geometry = OperatorGeneralize.local().execute(geometry, maxAllowableOffset, false, null);
        }

        if (geometry != null) {
            // drop the Z and M attributes
            geometry.dropAttribute(1);
            geometry.dropAttribute(2);
        }

        return geometry;
    }

    public static Polygon createPolygon(double xmin, double ymin, double xmax, double ymax) {
        final Polygon polygon = new Polygon();
        // Traces the ring clockwise with y pointing up, going (xmin,ymin), (xmin,ymax),
        // (xmax,ymax), (xmax,ymin) and closing explicitly at the start. For example,
        // createPolygon(0, 0, 2, 1) gives the corners (0,0), (0,1), (2,1), (2,0).
        polygon.startPath(xmin, ymin);
        polygon.lineTo(xmin, ymax);
        polygon.lineTo(xmax, ymax);
        polygon.lineTo(xmax, ymin);
        polygon.lineTo(xmin, ymin);
        return polygon;
    }

    public static Geometry densify(MapGeometry input, double length) {
        // Only the geometry is used. The MapGeometry's spatial reference plays no part in
        // densifying.
        return OperatorDensifyByLength.local().execute(input.getGeometry(), length, null);
    }
}

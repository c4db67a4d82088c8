/*
 * Turns the feature set returned by a query tool chain into the response shape that the stored
 * query parameters ask for. generate picks exactly one builder, checked in a fixed order: bins,
 * count plus extent, count, extent, out statistics, then plain query. The count and extent
 * builders read a single aggregate row whose attribute keys are statistic type names. The bin and
 * query builders rebuild every feature with projected and generalized geometry. The
 * QueryParameters held from construction is the only state, and it is never modified.
 */
package com.esri.insights.api.featurelayer;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.utils.GeometryUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class QueryResult {

    private final QueryParameters queryParameters;

    public QueryResult(QueryParameters queryParameters) {
        this.queryParameters = queryParameters;
    }

    /**
     * Turns the integer-valued grid indices from the tool chain's FLOOR(POINTX/boxSize) and
     * FLOOR(POINTY/boxSize) calculations back into a square cell. For example, gridX=3, gridY=-2
     * and boxSize=100 give x from 300 to 400 and y from -200 to -100. Both attributes must be
     * Numbers, or the casts throw.
     */
    private static Geometry generateBinGeometry(Feature f, double boxSize) {
        double xval = ((Number) f.getAttributes().get("gridX")).doubleValue();
        double yval = ((Number) f.getAttributes().get("gridY")).doubleValue();
        double xmin = xval * boxSize;
        double ymin = yval * boxSize;
        double xmax = (xval + 1) * boxSize;
        double ymax = (yval + 1) * boxSize;
        return GeometryUtils.createPolygon(xmin, ymin, xmax, ymax);
    }

    private static FeatureServiceResponse buildCount(FeatureSet featureSet) {
        // Reads the first row only, because the count aggregate yields one row; toString then
        // parseLong accepts a numeric or a textual value. The feature list must not be empty.
        long count =
            Long.parseLong(featureSet.getFeatures().get(0).getAttributes().get(StatisticType.COUNT.name()).toString());
        return new CountAndExtent(count, null);
    }

    private static FeatureServiceResponse buildOutStatistics(FeatureSet featureSet) {
        // The aggregate tool already produced the requested statistics, so the feature set is
        // returned unchanged.
        return featureSet;
    }

    private static SpatialReference getOutGeometrySref(QueryParameters queryParameters) {
        // Takes the spatial reference from the extent of the output geometry field; the cast
        // requires that field to be a GeometryField.
        return ((GeometryField<?>) queryParameters.getOutFieldGeometry()).getExtent().getSpatialReference();
    }

    public FeatureServiceResponse generate(FeatureSet featureSet) {
        FeatureServiceResponse result;
        // boxSize is checked before every flag, and the combined count-and-extent case is checked
        // before either flag alone, because otherwise the combined branch could never be reached.
        if (queryParameters.getBoxSize() != null) {
            result = buildBins(featureSet);
        } else if (queryParameters.isReturnCountOnly() && queryParameters.isReturnExtentOnly()) {
            result = buildCountAndExtent(featureSet);
        } else if (queryParameters.isReturnCountOnly()) {
            result = buildCount(featureSet);
        } else if (queryParameters.isReturnExtentOnly()) {
            result = buildSpatialExtent(featureSet);
        } else if (!queryParameters.getOutStatistics().isEmpty()) {
            result = buildOutStatistics(featureSet);
        } else {
            result = buildQuery(featureSet);
        }
        return result;
    }


    private FeatureServiceResponse buildBins(FeatureSet featureSet) {

        // When no outSR is requested the transform stays null; otherwise it maps from the geometry
        // field's spatial reference to outSR.
        final ProjectionTransformation transform = queryParameters.getOutSR() == null ? null
            : ProjectionTransformation.create(getOutGeometrySref(queryParameters).toCoreSpatialReference(),
                queryParameters.getOutSR(), null);

        // 1. generate bins
        List<Feature> binFeatures =
            // convert bin coordinates to polygons
            featureSet.getFeatures().stream().map(
                f -> new Feature(f.getAttributes(), generateBinGeometry(f, queryParameters.getBoxSize()))
                // project
            ).map(f -> {
                // Each bin polygon is projected and generalized with the request's precision and
                // maximum allowable offset.
                Geometry geometry = GeometryUtils.projectAndGeneralize(f.getGeometry(), queryParameters.getPrecision(),
                    queryParameters.getMaxAllowableOffset(), transform);
                return new Feature(f.getAttributes(), geometry);
            }).collect(Collectors.toList());

        // 2. compute final spatial reference
        com.esri.core.geometry.SpatialReference finalSR =
            queryParameters.getOutSR() != null ? queryParameters.getOutSR()
                : getOutGeometrySref(queryParameters).toCoreSpatialReference();

        // 3. return feature set
        return new FeatureSet(featureSet.getExceededTransferLimit(), featureSet.getFields(), GeometryType.POLYGON,
            finalSR, null, binFeatures);
    }

    private FeatureServiceResponse buildSpatialExtent(FeatureSet featureSet) {

        // 1. check for trivial result
        if (featureSet.getFeatures().isEmpty()) {
            // An empty aggregate result produces an empty extent instead of an error.
            return new CountAndExtent(null, null);
        }

        String extStr =
            (String) featureSet.getFeatures().get(0).getAttributes().get(StatisticType.SPATIAL_EXTENT.name());

        // 2. check for null result
        if (StringUtils.isEmpty(extStr) || !Pattern.compile("[0-9]").matcher(extStr).find()) {
            // The string is treated as empty when it has no digit at all, so a non-numeric
            // placeholder also yields no extent.
            return new CountAndExtent(null, null);
        }

        // 3. parse "(xmin ymin,xmax ymax)"
        final String regex = "\\((-?\\d*\\.?\\d*) (-?\\d*\\.?\\d*),(-?\\d*\\.?\\d*) (-?\\d*\\.?\\d*)\\)";
        // find lets the parenthesised pair appear anywhere in the string. For example, "(1.5 -2,3
        // 4)" gives xmin 1.5, ymin -2, xmax 3 and ymax 4; text with no match throws.
        Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
        Matcher matcher = pattern.matcher(extStr);
        if (!matcher.find()) {
            throw new UnsupportedOperationException("Spatial Extent not formatted properly");
        }

        final int xminGroup = 1;
        final int yminGroup = 2;
        final int xmaxGroup = 3;
        final int ymaxGroup = 4;
        double xmin = Double.parseDouble(matcher.group(xminGroup));
        double ymin = Double.parseDouble(matcher.group(yminGroup));
        double xmax = Double.parseDouble(matcher.group(xmaxGroup));
        double ymax = Double.parseDouble(matcher.group(ymaxGroup));

        // 4. create extent
        SpatialReference sref = getOutGeometrySref(queryParameters);
        Extent extent = new Extent(xmin, ymin, xmax, ymax, sref);

        // 5. handle out spatial reference
        if (queryParameters.getOutSR() != null && !queryParameters.getOutSR().equals(sref.toCoreSpatialReference())) {
            // project geometry
            Polygon polygon = GeometryUtils.createPolygon(xmin, ymin, xmax, ymax);
            // The four corners are projected as a polygon because a projected rectangle is
            // generally no longer axis-aligned. The new extent is the envelope of the projected
            // shape.
            Geometry projected = GeometryUtils
                .projectGeometry(new MapGeometry(polygon, sref.toCoreSpatialReference()), queryParameters.getOutSR());

            // get new envelope
            Envelope2D geomEnv = new Envelope2D();
            projected.queryEnvelope2D(geomEnv);

            // change extent
            com.esri.core.geometry.SpatialReference outSR = queryParameters.getOutSR();
            // Builds the API-level spatial reference from the core reference's wkid, latest wkid
            // and text, so the extent reports outSR.
            sref = new SpatialReference(outSR.getID(), outSR.getLatestID(), outSR.getText());
            extent = new Extent(geomEnv.xmin, geomEnv.ymin, geomEnv.xmax, geomEnv.ymax, sref);
        }

        return new CountAndExtent(null, extent);
    }

    private FeatureServiceResponse buildCountAndExtent(FeatureSet featureSet) {
        // Both values come from the same first row, since the tool chain places COUNT and
        // SPATIAL_EXTENT in one aggregate; both helpers return CountAndExtent, which makes the
        // casts hold.
        CountAndExtent count = (CountAndExtent) buildCount(featureSet);
        CountAndExtent extent = (CountAndExtent) buildSpatialExtent(featureSet);
        return new CountAndExtent(count.getCount(), extent.getExtent());
    }

    private FeatureServiceResponse buildQuery(FeatureSet featureSet) {

        com.esri.core.geometry.SpatialReference inSR = featureSet.getSpatialReference();
        com.esri.core.geometry.SpatialReference outSR = queryParameters.getOutSR();

        ProjectionTransformation transform;
        // Projection happens only when both the input and the requested reference are known;
        // otherwise the transform is null.
        if (inSR != null && outSR != null) {
            transform = ProjectionTransformation.create(inSR, outSR, null);
        } else {
            transform = null;
        }

        List<Feature> outFeatures = featureSet.getFeatures().stream().map(f -> {
            Geometry geometry = f.getGeometry();
            // Features without geometry keep a null geometry and still carry their attributes.
            if (geometry != null) {
                // project and generalize geometry
                geometry = GeometryUtils.projectAndGeneralize(geometry, queryParameters.getPrecision(),
                    queryParameters.getMaxAllowableOffset(), transform);
            }
            return new Feature(f.getAttributes(), geometry);
        }).collect(Collectors.toList());

        // The output reports outSR when one was requested, else the input reference; the geometry
        // type and object id field are carried over.
        com.esri.core.geometry.SpatialReference finalSR = outSR != null ? outSR : inSR;
        return new com.esri.insights.api.featurelayer.FeatureSet(featureSet.getExceededTransferLimit(),
            featureSet.getFields(), featureSet.getGeometryType(), finalSR, featureSet.getObjectIdFieldName(), outFeatures);
    }
}

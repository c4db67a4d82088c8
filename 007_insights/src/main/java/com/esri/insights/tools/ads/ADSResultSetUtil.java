/*
 * Turns dialect query results into feature-layer output. rowToFeature copies a Feature's
 * attributes, narrowing Long values to int for integer fields, and encodes its geometry as WKB
 * after optional projection, generalization and coordinate rounding. The geometry operators are
 * static and shared by all instances. Each instance holds the layer info and request parameters
 * that decide the output fields, whether geometry is returned and how it is transformed.
 */
package com.esri.insights.tools.ads;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiVertexGeometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorGeneralize;
import com.esri.core.geometry.OperatorImportFromWkb;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.FeatureLayer;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ADSResultSetUtil {

    private static OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();

    private static OperatorImportFromWkb operatorImport = (OperatorImportFromWkb) operatorFactory.getOperator(Operator.Type.ImportFromWkb);

    private static OperatorExportToWkb operatorExport = (OperatorExportToWkb) operatorFactory.getOperator(Operator.Type.ExportToWkb);

    private static OperatorGeneralize operatorGeneralize = (OperatorGeneralize) operatorFactory.getOperator(Operator.Type.Generalize);

    private static OperatorProject operatorProject = (OperatorProject) operatorFactory.getOperator(Operator.Type.Project);

    /**
     * Requested output fields, taken from parameters at construction.
     */
    List<IField> outFields;

    private FeatureLayerInfo query;

    private IFeatureLayerParameters parameters;


    public ADSResultSetUtil(FeatureLayerInfo query, IFeatureLayerParameters parameters) {
        this.outFields = parameters.getOutFields();
        this.query = query;
        this.parameters = parameters;
    }

    /**
     * Date, Time and Timestamp columns become epoch milliseconds shifted by the JVM default time
     * zone. All other values, null included, pass through unchanged.
     */
    private static Object getValue(ResultSet resultSet, int fieldIndex) throws Exception {
        Object col = resultSet.getObject(fieldIndex);
        if (col instanceof Date) {
            Date d = resultSet.getDate(fieldIndex);
            return offsetEpoch(d.getTime());
        }
        if (col instanceof Time) {
            Time t = resultSet.getTime(fieldIndex);
            return offsetEpoch(t.getTime());
        }
        if (col instanceof Timestamp) {
            Timestamp ts = resultSet.getTimestamp(fieldIndex);
            return offsetEpoch(ts.getTime());
        }
        return col;
    }

    /**
     * Adds the default zone's offset at that instant, daylight saving included. In a zone two
     * hours ahead of UTC, 0 becomes 7,200,000.
     */
    public static long offsetEpoch(long orig) {
        return orig + TimeZone.getDefault().getOffset(orig);
    }

    /**
     * Projects the geometry from inSR to outSR when both are given and differ, generalizes it by
     * maxAllowableOffset, rounds it to precision decimals, and writes it as WKB with export flags 0.
     */
    private static byte[] getGeometryAsBinary(Geometry geomBorg, SpatialReference inSR, SpatialReference outSR, Integer precision, Double maxAllowableOffset, String geometryType) throws Exception {
        Geometry geom = geomBorg;
        if (inSR != null && outSR != null && !inSR.equals(outSR)) {
            geom = operatorProject.execute(geom, ProjectionTransformation.create(inSR, outSR), null);
        }
        if (maxAllowableOffset != null && maxAllowableOffset > 0) {
            geom = operatorGeneralize.execute(geom, maxAllowableOffset, false, null);
        }
        if (precision != null) {
            // Rounding writes coordinates in place, so it works on a copy; without projection or
            // generalization, geom is still the caller's instance.
            geom = roundCoordinates(geom.copy(), precision);
        }
        return operatorExport.execute(0, geom, null).array();
    }

    private static Geometry roundCoordinates(Geometry geom, int precision) {
        // Precision 2 gives scale 100, so x 12.3456 becomes 1234.56, then 1235, then 12.35.
        // Math.rint rounds halves to even, so 0.125 becomes 12.5, then 12, then 0.12. Empty
        // points, and geometries that are neither points nor multi-vertex, are returned unchanged.
        double scale = Math.pow(10, precision);
        if (geom instanceof Point) {
            Point p = (Point) geom;
            if (!p.isEmpty()) {
                p.setXY(Math.rint(p.getX() * scale) / scale, Math.rint(p.getY() * scale) / scale);
            }
        } else if (geom instanceof MultiVertexGeometry) {
            MultiVertexGeometry mv = (MultiVertexGeometry) geom;
            for (int i = 0; i < mv.getPointCount(); i++) {
                Point2D xy = mv.getXY(i);
                mv.setXY(i, new Point2D(Math.rint(xy.x * scale) / scale, Math.rint(xy.y * scale) / scale));
            }
        }
        return geom;
    }

    /**
     * Builds a BinaryFeature from one result row. fields is keyed by attribute name, and an
     * attribute with no entry keeps its value as is.
     */
    public FeatureLayer.Feature rowToFeature(Feature adsFeature, Map<String, IField> fields) throws Exception {

        // If an attribute is a Long and the original field is an integer,
        // convert the long to an int.

        FeatureLayer.BinaryFeature feature = new FeatureLayer.BinaryFeature();
        Map<String, Object> attributes = new HashMap<>();
        for (String attribute : adsFeature.attributes.keySet()) {
            Object value;
            value = adsFeature.attributes.get(attribute);
            IField field = fields.getOrDefault(attribute, null);
            if (value instanceof Long && field instanceof IEntityField) {
                if (((IEntityField) field).getFieldInfo().getType() == esriFieldType.esriFieldTypeInteger) {
                    // Math.toIntExact throws ArithmeticException when the value is outside the int
                    // range.
                    value = Math.toIntExact((Long) value);
                }
            }
            attributes.put(attribute, value);
        }
        feature.attributes = attributes;
        // Geometry is encoded only when the layer has a geometry field, the request asks for
        // geometry and the row carries one; otherwise binary stays unset.
        if (query.getGeometryField() != null && parameters.isReturnGeometry() && adsFeature.geometry.isPresent()) {
            byte[] geom = getGeometryAsBinary(adsFeature.geometry.get(),
                    query.getGeometryField().getSpatialReference(), parameters.getOutSR(),
                    parameters.getGeometryPrecision(), parameters.getMaxAllowableOffset(),
                    query.getGeometryField().getGeometryType().toString()
            );
            feature.binary = geom;
        }
        return feature;
    }

    /**
     * A null count becomes a RuntimeException instead of failing on unboxing.
     */
    public int returnCountOnly(CountOrExtent countOrExtent) throws Exception {
        if (countOrExtent.count == null) {
            throw new RuntimeException("Error retrieving the count");
        }
        return countOrExtent.count;
    }

}

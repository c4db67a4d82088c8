/*
 * Converts geometries to and from WKB byte arrays using the Esri geometry library's import and
 * export operators. Import treats null input, an empty result and any exception alike by returning
 * null, so callers must check for null rather than catch errors.
 */
package com.esri.insights.api.utils;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromWkb;

import java.nio.ByteBuffer;

public final class GeometryWkbUtils {
    private GeometryWkbUtils() {
    }

    public static Geometry fromWkbGeometry(byte[] bytes, Geometry.Type type) {
        if (bytes == null) {
            return null;
        }
        try {
            var geometry = OperatorImportFromWkb.local().execute(0, type, ByteBuffer.wrap(bytes), null);
            // An empty geometry is turned into null, so callers never see an empty geometry from
            // this method.
            return geometry == null || geometry.isEmpty() ? null : geometry;
        } catch (Exception ignore) {
            //worst case .. we will just return "null"
        }
        return null;
    }

    public static byte[] toWkbGeometry(Geometry geometry) {
        // The one-argument form passes a fixed default export flag to the two-argument form.
        return toWkbGeometry(geometry, 192);
    }

    public static byte[] toWkbGeometry(Geometry geometry, int exportFlag) {
        OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        OperatorExportToWkb operatorExport = ((OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb));
        // Returns the exported ByteBuffer's backing array.
        return operatorExport.execute(exportFlag, geometry, null).array();
    }
}

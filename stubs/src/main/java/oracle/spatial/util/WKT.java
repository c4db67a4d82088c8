// Stand-in for WKT of Oracle's spatial Java API (oracle.spatial.util, not served by any registry):
// writes a JGeometry as well-known text, through JTS.
package oracle.spatial.util;

import java.nio.charset.StandardCharsets;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.io.WKTWriter;

public class WKT {

    /**
     * The WKT text as bytes (UTF-8); the SRID is not part of it.
     */
    public byte[] fromJGeometry(JGeometry geometry) throws GeometryExceptionWithContext {
        org.locationtech.jts.geom.Geometry jts = WKB.toJts(geometry);
        return new WKTWriter(WKB.hasZ(jts) ? 3 : 2).write(jts).getBytes(StandardCharsets.UTF_8);
    }
}

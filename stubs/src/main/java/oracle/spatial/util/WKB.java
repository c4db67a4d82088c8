// Stand-in for WKB of Oracle's spatial Java API (oracle.spatial.util, not served by any registry):
// converts between well-known binary and JGeometry's SDO element info / ordinates. JTS reads and
// writes the WKB; points, line strings, polygons with holes, their multi forms and collections are
// mapped. Ring order and orientation are kept as given.
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;

public class WKB {

    private static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * Reads WKB (ISO or extended, either byte order). The SRID is that of extended WKB, else 0.
     */
    public JGeometry toJGeometry(byte[] wkb) throws GeometryExceptionWithContext {
        final Geometry geometry;
        try {
            geometry = new WKBReader(FACTORY).read(wkb);
        } catch (ParseException | RuntimeException e) {
            throw new GeometryExceptionWithContext("invalid WKB", e);
        }
        if (geometry.isEmpty()) {
            throw new GeometryExceptionWithContext("empty geometry cannot be stored");
        }
        int dims = hasZ(geometry) ? 3 : 2;
        int srid = geometry.getSRID();
        if (geometry instanceof Point) {
            Coordinate c = geometry.getCoordinate();
            return new JGeometry(dims * 1000 + 1, srid, new double[]{c.getX(), c.getY(), dims == 3 ? c.getZ() : Double.NaN}, null, null);
        }
        List<Integer> elemInfo = new ArrayList<>();
        List<Double> ordinates = new ArrayList<>();
        addElements(geometry, dims, elemInfo, ordinates);
        return new JGeometry(dims * 1000 + sdoType(geometry), srid, null,
                elemInfo.stream().mapToInt(Integer::intValue).toArray(),
                ordinates.stream().mapToDouble(Double::doubleValue).toArray());
    }

    /**
     * Big-endian WKB without SRID; a geometry with Z carries it as JTS writes it (type flag
     * 0x80000000). Null for a null geometry.
     */
    public byte[] fromJGeometry(JGeometry geometry) throws GeometryExceptionWithContext {
        if (geometry == null) {
            return null;
        }
        Geometry jts = toJts(geometry);
        return new WKBWriter(hasZ(jts) ? 3 : 2).write(jts);
    }

    static boolean hasZ(Geometry geometry) {
        Coordinate c = geometry.getCoordinate();
        return c != null && !Double.isNaN(c.getZ());
    }

    private static int sdoType(Geometry geometry) {
        if (geometry instanceof LineString) {
            return 2;
        } else if (geometry instanceof Polygon) {
            return 3;
        } else if (geometry instanceof MultiPoint) {
            return 5;
        } else if (geometry instanceof MultiLineString) {
            return 6;
        } else if (geometry instanceof MultiPolygon) {
            return 7;
        }
        return 4;
    }

    private static void addElements(Geometry geometry, int dims, List<Integer> elemInfo, List<Double> ordinates) {
        if (geometry.isEmpty()) {
            return;
        }
        if (geometry instanceof MultiPoint) {
            addElement(1, geometry.getNumGeometries(), geometry.getCoordinates(), dims, elemInfo, ordinates);
        } else if (geometry instanceof GeometryCollection) {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                addElements(geometry.getGeometryN(i), dims, elemInfo, ordinates);
            }
        } else if (geometry instanceof Point) {
            addElement(1, 1, geometry.getCoordinates(), dims, elemInfo, ordinates);
        } else if (geometry instanceof LineString) {
            addElement(2, 1, geometry.getCoordinates(), dims, elemInfo, ordinates);
        } else {
            Polygon polygon = (Polygon) geometry;
            addElement(1003, 1, polygon.getExteriorRing().getCoordinates(), dims, elemInfo, ordinates);
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                addElement(2003, 1, polygon.getInteriorRingN(i).getCoordinates(), dims, elemInfo, ordinates);
            }
        }
    }

    private static void addElement(int etype, int interpretation, Coordinate[] coordinates, int dims,
                                   List<Integer> elemInfo, List<Double> ordinates) {
        elemInfo.add(ordinates.size() + 1);
        elemInfo.add(etype);
        elemInfo.add(interpretation);
        for (Coordinate c : coordinates) {
            ordinates.add(c.getX());
            ordinates.add(c.getY());
            if (dims == 3) {
                ordinates.add(c.getZ());
            }
        }
    }

    /**
     * The JTS form of a JGeometry. Arcs, circles, compound elements and solids are refused; a
     * measure dimension is dropped.
     */
    static Geometry toJts(JGeometry geometry) throws GeometryExceptionWithContext {
        int dims = Math.max(geometry.getDimensions(), 2);
        int measure = geometry.getLRMDimension();
        int zIndex = dims >= 3 ? (measure == 3 ? (dims == 4 ? 3 : -1) : 2) : -1;
        int[] elemInfo = geometry.getElemInfo();
        double[] point = geometry.getPoint();
        Geometry result;
        if (point != null && (elemInfo == null || elemInfo.length == 0)) {
            result = FACTORY.createPoint(new Coordinate(point[0], point[1], zIndex >= 0 && point.length > 2 ? point[2] : Double.NaN));
            result.setSRID(geometry.getSRID());
            return result;
        }
        if (elemInfo == null || elemInfo.length % 3 != 0 || geometry.getOrdinatesArray() == null) {
            throw new GeometryExceptionWithContext("geometry without element info or ordinates");
        }
        double[] ordinates = geometry.getOrdinatesArray();
        List<Point> points = new ArrayList<>();
        List<LineString> lines = new ArrayList<>();
        List<Polygon> polygons = new ArrayList<>();
        List<Geometry> parts = new ArrayList<>();
        LinearRing shell = null;
        List<LinearRing> holes = new ArrayList<>();
        for (int e = 0; e < elemInfo.length; e += 3) {
            int start = elemInfo[e] - 1;
            int end = e + 3 < elemInfo.length ? elemInfo[e + 3] - 1 : ordinates.length;
            int etype = elemInfo[e + 1];
            int interpretation = elemInfo[e + 2];
            if (start < 0 || end > ordinates.length || start > end) {
                throw new GeometryExceptionWithContext("element " + (e / 3 + 1) + " has an invalid ordinate offset");
            }
            Coordinate[] coordinates = coordinates(ordinates, start, end, dims, zIndex);
            if (etype != 2003 && shell != null) {
                Polygon polygon = FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0]));
                polygons.add(polygon);
                parts.add(polygon);
                shell = null;
                holes.clear();
            }
            if (etype == 1 && interpretation >= 1) {
                for (Coordinate c : coordinates) {
                    Point p = FACTORY.createPoint(c);
                    points.add(p);
                    parts.add(p);
                }
            } else if (etype == 2 && interpretation == 1) {
                LineString line = FACTORY.createLineString(coordinates);
                lines.add(line);
                parts.add(line);
            } else if ((etype == 1003 || etype == 2003) && (interpretation == 1 || interpretation == 3)) {
                LinearRing ring = FACTORY.createLinearRing(interpretation == 3 ? rectangle(coordinates, etype == 1003) : coordinates);
                if (etype == 1003) {
                    shell = ring;
                } else if (shell != null) {
                    holes.add(ring);
                } else {
                    throw new GeometryExceptionWithContext("interior ring without an exterior ring");
                }
            } else {
                throw new GeometryExceptionWithContext("unsupported element type " + etype + " with interpretation " + interpretation);
            }
        }
        if (shell != null) {
            Polygon polygon = FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0]));
            polygons.add(polygon);
            parts.add(polygon);
        }
        switch (geometry.getType()) {
            case 1:
            case 5:
                result = points.size() == 1 && geometry.getType() == 1 ? points.get(0) : FACTORY.createMultiPoint(points.toArray(new Point[0]));
                break;
            case 2:
            case 6:
                result = lines.size() == 1 && geometry.getType() == 2 ? lines.get(0) : FACTORY.createMultiLineString(lines.toArray(new LineString[0]));
                break;
            case 3:
            case 7:
                result = polygons.size() == 1 && geometry.getType() == 3 ? polygons.get(0) : FACTORY.createMultiPolygon(polygons.toArray(new Polygon[0]));
                break;
            default:
                result = FACTORY.createGeometryCollection(parts.toArray(new Geometry[0]));
        }
        if (result.getNumPoints() != parts.stream().mapToInt(Geometry::getNumPoints).sum()) {
            throw new GeometryExceptionWithContext("elements do not match geometry type " + geometry.getType());
        }
        result.setSRID(geometry.getSRID());
        return result;
    }

    private static Coordinate[] coordinates(double[] ordinates, int start, int end, int dims, int zIndex) {
        Coordinate[] coordinates = new Coordinate[(end - start) / dims];
        for (int i = 0; i < coordinates.length; i++) {
            int o = start + i * dims;
            coordinates[i] = new Coordinate(ordinates[o], ordinates[o + 1], zIndex >= 0 ? ordinates[o + zIndex] : Double.NaN);
        }
        return coordinates;
    }

    /**
     * The closed ring of a rectangle given by its lower-left and upper-right corners:
     * counter-clockwise for an exterior ring, clockwise for a hole.
     */
    private static Coordinate[] rectangle(Coordinate[] corners, boolean exterior) throws GeometryExceptionWithContext {
        if (corners.length != 2) {
            throw new GeometryExceptionWithContext("a rectangle needs two corners");
        }
        Coordinate ll = corners[0];
        Coordinate ur = corners[1];
        Coordinate lr = new Coordinate(ur.getX(), ll.getY(), ll.getZ());
        Coordinate ul = new Coordinate(ll.getX(), ur.getY(), ll.getZ());
        return exterior
                ? new Coordinate[]{ll, lr, ur, ul, new Coordinate(ll)}
                : new Coordinate[]{ll, ul, ur, lr, new Coordinate(ll)};
    }
}

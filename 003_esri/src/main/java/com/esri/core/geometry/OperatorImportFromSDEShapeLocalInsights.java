/*
 * Decodes an SDE shape byte buffer into a Point, MultiPoint, Polyline or Polygon, chosen by
 * mapping the caller's entity type to a geometry type code. The dispatcher switches the buffer to
 * little-endian, calls one importer and restores the caller's byte order afterwards. Each importer
 * reads a variable-length size at offset 0 and flags at offset 5, and reads coordinates from
 * offset 8. Coordinates are signed varints that are scaled by grid units and shifted by a false
 * origin; for multipart shapes they are delta-encoded. One shared IntRef cursor carries the
 * position from the XY section into the Z values and then the M values, so the sections must be
 * read in that order.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Imports a geometry from an SDE shape that is represented by a ByteBuffer.
 */
@HadoopSDKExcluded
class OperatorImportFromSDEShapeLocalInsights extends OperatorImportFromSDEShapeInsights {
  /**
   * Passes every argument unchanged to importFromSDEShape; numPoints bounds the vertex loops of
   * the multipart importers and is not used for points.
   */
  @Override
  public Geometry execute(SpatialReferencePrecisionDescriptor descriptor, int numPoints,
      int entityType, ByteBuffer shapeBuffer) {
    return importFromSDEShape(descriptor, numPoints, entityType, shapeBuffer);
  }

  /**
   * Throws on a null buffer, returns null for an entity type that maps to 0, and throws for any
   * other code outside the four handled ones. The point, multipoint and polyline cases return from
   * inside the try, and the finally block still runs for them.
   */
  static Geometry importFromSDEShape(SpatialReferencePrecisionDescriptor descriptor, int numPoints,
      int entityType, ByteBuffer shapeBuffer) {
    if (shapeBuffer == null)
      throw new GeometryException("Invalid argument");
    // The caller's byte order is saved so that every exit path can give the buffer back as it
    // arrived.
    ByteOrder originalOrder = shapeBuffer.order();
    shapeBuffer.order(ByteOrder.LITTLE_ENDIAN);
    int esriGeometryType = SDEShapeUtilsInsights.getEsriGeometryTypeFromSDEEntityType(entityType);
    // This exit comes before the try, so it has to restore the byte order itself.
    if (esriGeometryType == 0) {
      shapeBuffer.order(originalOrder);
      return null;
    }
    Geometry geometry;
    try {
      switch (esriGeometryType) {
        case 33:
          return importFromSDEShapePoint(descriptor, shapeBuffer);
        case 550:
          return importFromSDEShapeMultipoint(descriptor, numPoints, shapeBuffer);
        case 1607:
          return importFromSDEShapePolyline(descriptor, numPoints, shapeBuffer);
        case 1736:
          geometry = importFromSDEShapePolygon(descriptor, numPoints, shapeBuffer);
          break;
        default:
          throw new GeometryException("invalid geometry type");
      }
    } finally {
      shapeBuffer.order(originalOrder);
    }
    return geometry;
  }

  /**
   * Reads a single absolute (non-delta) X, Y and then optional Z and M from offset 8. A zero size,
   * a (-1, -1) coordinate pair or a NaN result each yield an empty point.
   */
  private static Geometry importFromSDEShapePoint(SpatialReferencePrecisionDescriptor precisionDescriptor,
      ByteBuffer shapeBuffer) {
    Point pt = new Point();
    HelperDataStructuresInsights.IntRef pos = new HelperDataStructuresInsights.IntRef();
    int size = (int) decodeVarLong(shapeBuffer, pos);
    // A size of 0 returns the point before any flags are read, so this result carries no Z or M
    // attribute.
    if (size == 0) // empty shape
      return pt;
    // hasZ and hasM decode the flags at offset 5 with their own cursor, so pos is left where it
    // is.
    boolean hasZ = hasZ(shapeBuffer);

    boolean hasM = hasM(shapeBuffer);

    // Z and M are added before the coordinates are checked, so an empty point returned at the -1
    // or NaN checks below still carries them, with M set to NaN.
    if (hasZ) {
      pt.setAttribute(VertexDescription.Semantics.Z, 0, 0.0);
    }
    if (hasM) {
      pt.setAttribute(VertexDescription.Semantics.M, 0, NumberUtils.NaN());
    }

    // Skips the 8-byte header; the size varint read above may take fewer bytes than that.
    pos.value = 8;
    long iX = decodeVarLong(shapeBuffer, pos);
    long iY = decodeVarLong(shapeBuffer, pos);
    if (iX == -1 && iY == -1)
      return pt;
    double falseX = precisionDescriptor.getFalseX();
    double falseY = precisionDescriptor.getFalseY();
    double unitsXY = precisionDescriptor.getGridUnitsXY();
    double doubleX = longToDouble(iX, falseX, unitsXY);
    double doubleY = longToDouble(iY, falseY, unitsXY);
    // NaN can come from longToDouble, for example when the grid units are 0 and the integer is 0.
    if (NumberUtils.isNaN(doubleX) || NumberUtils.isNaN(doubleY))
      return pt;
    pt.setXY(doubleX, doubleY);
    if (hasZ) {
      // Z follows Y directly in the same stream and, like X and Y, is absolute.
      long iZ = decodeVarLong(shapeBuffer, pos);
      double dZ = longToDouble(iZ, precisionDescriptor.getFalseZ(), precisionDescriptor.getGridUnitsZ());
      pt.setZ(dZ);
    }
    if (hasM) {
      long iM = decodeVarLong(shapeBuffer, pos);
      double dM = longToDouble(iM, precisionDescriptor.getFalseM(), precisionDescriptor.getGridUnitsM());
      pt.setM(dM);
    }
    return pt;
  }

  /**
   * The vertex count arrives as simpleGeometryType; zero or a negative count gives an empty
   * MultiPoint without touching the buffer.
   */
  private static Geometry importFromSDEShapeMultipoint(SpatialReferencePrecisionDescriptor precisionDescriptor,
      int simpleGeometryType, ByteBuffer shapeBuffer) {
    MultiPoint multi_point = new MultiPoint();
    if (simpleGeometryType <= 0)
      return multi_point;

    HelperDataStructuresInsights.IntRef pos = new HelperDataStructuresInsights.IntRef();

    int size = (int) decodeVarLong(shapeBuffer, pos);

    if (size == 0) // empty shape
      return multi_point;

    MultiVertexGeometryImpl multi_point_impl = (MultiVertexGeometryImpl) multi_point._getImpl();
    // The implementation is sized to the declared count before the XY, Z and M streams are
    // attached.
    multi_point_impl._resizeImpl(simpleGeometryType);

    // parse points
    AttributeStreamOfDbl points = getPointsForMultipoint(shapeBuffer, simpleGeometryType, size, pos, precisionDescriptor);
    multi_point_impl.setAttributeStreamRef(VertexDescription.Semantics.POSITION, points);

    // parse Z and M attributes
    boolean hasZ = hasZ(shapeBuffer);
    boolean hasM = hasM(shapeBuffer);

    if (hasZ) {
      AttributeStreamOfDbl zAttrs = getAttributeValuesForMultipoint(shapeBuffer, simpleGeometryType, size,
          VertexDescription.Semantics.Z, pos, precisionDescriptor.getFalseZ(), precisionDescriptor.getGridUnitsZ());
      multi_point_impl.setAttributeStreamRef(VertexDescription.Semantics.Z, zAttrs);
    }

    if (hasM) {
      AttributeStreamOfDbl mAttrs = getAttributeValuesForMultipoint(shapeBuffer, simpleGeometryType, size,
          VertexDescription.Semantics.M, pos, precisionDescriptor.getFalseM(), precisionDescriptor.getGridUnitsM());
      multi_point_impl.setAttributeStreamRef(VertexDescription.Semantics.M, mAttrs);
    }

    return multi_point;
  }

  /**
   * Reads delta-encoded XY pairs in which separator pairs mark path breaks, then reads optional Z
   * and M, whose streams also hold a value at each break.
   */
  private static Geometry importFromSDEShapePolyline(SpatialReferencePrecisionDescriptor precisionDescriptor,
      int simpleGeometryType, ByteBuffer shapeBuffer) {
    Polyline pl = new Polyline();
    if (simpleGeometryType <= 0)
      return pl;

    HelperDataStructuresInsights.IntRef pos = new HelperDataStructuresInsights.IntRef();

    int size = (int) decodeVarLong(shapeBuffer, pos);

    if (size == 0) // empty shape
      return pl;

    AttributeStreamOfDbl points = (AttributeStreamOfDbl) AttributeStreamBase
        .createAttributeStreamWithSemanticsUninitialized(VertexDescription.Semantics.POSITION, simpleGeometryType);

    // Holds the start index of each path and ends with the total point count, so n paths use n + 1
    // entries.
    AttributeStreamOfInt32 separate_strings = (AttributeStreamOfInt32) AttributeStreamBase
        .createIndexStream(simpleGeometryType / 2);

    separate_strings.write(0, 0);// the first path starts at the first point

    int pointPosition = 0;// index of the current point in the points stream
    int stringPosition = 1;// the current position in writing the path starts array.
    double fx = precisionDescriptor.getFalseX();
    double fy = precisionDescriptor.getFalseY();
    double s = precisionDescriptor.getGridUnitsXY();

    long iX = 0;
    long iY = 0;
    double doubleX = -1;
    double doubleY = -1;

    pos.value = 8;
    int bytesToBeRead = size;
    int index;

    // The bound counts real vertices only; separator pairs are consumed without advancing
    // pointPosition.
    while (pointPosition < simpleGeometryType) {
      assert (bytesToBeRead > 0);
      // The accumulators keep adding across separators as well, so each later delta is taken from
      // the separator's encoded value.
      iX += decodeVarLong(shapeBuffer, pos);
      iY += decodeVarLong(shapeBuffer, pos);

      // The separator test is made on the accumulated values, and the new path starts at the index
      // the next vertex will take.
      if (SDEShapeUtilsInsights.isSeparator(iX, iY)) {
        separate_strings.write(stringPosition++, pointPosition);
      } else {
        doubleX = longToDouble(iX, fx, s);
        doubleY = longToDouble(iY, fy, s);

        // X and Y are stored interleaved, so vertex k uses slots 2k and 2k+1.
        index = pointPosition << 1;
        points.write(index, doubleX);
        index++;
        points.write(index, doubleY);
        pointPosition++;
      }
      // The payload spans offsets 8 to size + 8, so this is the number of bytes left; it is
      // checked only by the assertion.
      bytesToBeRead = size + 8 - pos.value;
    }

    MultiPathImpl pl_impl = (MultiPathImpl) pl._getImpl();
    // Trims to the vertices actually written, two doubles per vertex.
    pl_impl._resizeImpl(pointPosition << 1);

    points.resize(pointPosition << 1);
    pl_impl.setAttributeStreamRef(VertexDescription.Semantics.POSITION, points);

    // two following lines write closing of the last string.

    separate_strings.write(stringPosition++, pointPosition);
    separate_strings.resize(stringPosition);
    pl_impl.setPathStreamRef(separate_strings);

    // parse Z and M attributes
    boolean hasZ = hasZ(shapeBuffer);
    boolean hasM = hasM(shapeBuffer);

    if (hasZ) {
      double fz = precisionDescriptor.getFalseZ();
      double s_z = precisionDescriptor.getGridUnitsZ();

      // Z values are read from pos, where the XY loop stopped; the path starts tell the reader
      // where to discard separator values.
      AttributeStreamOfDbl z = getAttributeValuesForPolyline(shapeBuffer, simpleGeometryType, size,
          VertexDescription.Semantics.Z, pos, separate_strings, fz, s_z);
      pl_impl.setAttributeStreamRef(VertexDescription.Semantics.Z, z);

    }

    if (hasM) {
      double fm = precisionDescriptor.getFalseM();
      double s_m = precisionDescriptor.getGridUnitsM();

      AttributeStreamOfDbl m = getAttributeValuesForPolyline(shapeBuffer, simpleGeometryType, size,
          VertexDescription.Semantics.M, pos, separate_strings, fm, s_m);
      pl_impl.setAttributeStreamRef(VertexDescription.Semantics.M, m);
    }
    // One flag byte per path-stream entry, including the closing entry, every one set to 0.
    AttributeStreamOfInt8 openBits = (AttributeStreamOfInt8) AttributeStreamBase.createByteStream(
        separate_strings.size(), (byte) 0x0);
    pl_impl.setPathFlagsStreamRef(openBits);
    return pl;
  }

  /**
   * Reads ring vertices into tmp_path_array and hands them to setSubPartOffsets, which writes them
   * into points, records ring starts and drops each ring's repeated closing vertex. Z and M then
   * use both the read-order separator list and the final ring starts to line up their values.
   */
  private static Geometry importFromSDEShapePolygon(SpatialReferencePrecisionDescriptor precisionDescriptor,
      int simpleGeometryType, ByteBuffer shapeBuffer) {
    Polygon pg = new Polygon();
    if (simpleGeometryType <= 0)
      return pg;

    HelperDataStructuresInsights.IntRef pos = new HelperDataStructuresInsights.IntRef();

    int size = (int) decodeVarLong(shapeBuffer, pos);

    if (size == 0) // empty shape
      return pg;

    AttributeStreamOfDbl points = (AttributeStreamOfDbl) AttributeStreamBase
        .createAttributeStreamWithSemanticsUninitialized(VertexDescription.Semantics.POSITION, simpleGeometryType);

    AttributeStreamOfInt32 separate_strings = (AttributeStreamOfInt32) AttributeStreamBase
        .createIndexStream(simpleGeometryType / 2);

    // separator positions, shared by the Z and M attributes
    AttributeStreamOfInt32 attr_separate_strings = null;

    // parse Z and M attributes
    boolean hasZ = hasZ(shapeBuffer);
    boolean hasM = hasM(shapeBuffer);
    if (hasZ || hasM) {
      attr_separate_strings = (AttributeStreamOfInt32) AttributeStreamBase.createIndexStream(simpleGeometryType / 2);
      attr_separate_strings.write(0, 0);
    }

    // Skips the header and starts reading the XY section.
    pos.value = 8;

    // The first pair is a delta from 0 and so is effectively absolute; later pairs are added to
    // it.
    long iX = decodeVarLong(shapeBuffer, pos);
    long iY = decodeVarLong(shapeBuffer, pos);

    double fx = precisionDescriptor.getFalseX();
    double fy = precisionDescriptor.getFalseY();
    double s = precisionDescriptor.getGridUnitsXY();

    double startX = longToDouble(iX, fx, s);
    double startY = longToDouble(iY, fy, s);

    points.write(0, startX);
    points.write(1, startY);

    boolean new_ring = false;
    int stringPosition = 0;// the current position in writing the rings_endings array.

    // Collects vertices in read order until they are flushed; a ring that closes on its start
    // point is split out later by the repeated start point.
    ArrayList<Point2D> tmp_path_array = new ArrayList<Point2D>(simpleGeometryType);

    tmp_path_array.add(Point2D.construct(startX, startY));// first point of the ring

    int pointPosition = 0;// number of points in the points stream
    int ringStartPosition = 0;// index of the first point of the pending rings
    int pointCount = 1;// number of points read so far
    int attr_stringPosition = 0;

    double doubleX = -1;
    double doubleY = -1;

    int bytesToBeRead = size + 8 - pos.value;
    while (pointCount < simpleGeometryType) {
      assert (bytesToBeRead > 0);
      iX += decodeVarLong(shapeBuffer, pos);
      iY += decodeVarLong(shapeBuffer, pos);

      if (SDEShapeUtilsInsights.isSeparator(iX, iY)) {
        attr_stringPosition++;

        if (attr_separate_strings != null)
          attr_separate_strings.write(attr_stringPosition, pointCount - 1);

        // a ring ending on its start point stays in tmp_path_array and is split later
        if (!(doubleX == startX && doubleY == startY)) {
          // The flush happens only when the last vertex read differs from the current ring's
          // start. The counters then advance by the points kept: those read minus one closing
          // vertex per part added.
          int stringPosition0 = stringPosition;
          int tmp_path_size = tmp_path_array.size();

          stringPosition = setSubPartOffsets(tmp_path_array, ringStartPosition, stringPosition, separate_strings,
              points);

          // For example, a buffer [A,B,C,A] that adds one part moves both pointPosition and
          // ringStartPosition forward by 4 - 1 = 3.
          int numAddedParts = stringPosition - stringPosition0;
          pointPosition = pointPosition + tmp_path_size - numAddedParts;
          ringStartPosition = ringStartPosition + tmp_path_size - numAddedParts;
        }
        new_ring = true;
      } else {
        doubleX = longToDouble(iX, fx, s);
        doubleY = longToDouble(iY, fy, s);

        tmp_path_array.add(Point2D.construct(doubleX, doubleY));

        pointCount++;

        // The first vertex after a separator becomes the start point that the next flush test
        // compares against.
        if (new_ring) {
          startX = doubleX;
          startY = doubleY;
          new_ring = false;// just flag this ring as no-longer new
        }
      }

      bytesToBeRead = size + 8 - pos.value;
    }

    // Flushes the rings still buffered once all simpleGeometryType vertices have been read.
    int stringPosition0 = stringPosition;
    int tmp_path_size = tmp_path_array.size();

    stringPosition = setSubPartOffsets(tmp_path_array, ringStartPosition, stringPosition, separate_strings, points);

    int numAddedParts = stringPosition - stringPosition0;
    pointPosition = pointPosition + tmp_path_size - numAddedParts;

    MultiPathImpl poly_impl = (MultiPathImpl) pg._getImpl();
    poly_impl._resizeImpl(pointPosition << 1);
    points.resize(pointPosition << 1);
    poly_impl.setAttributeStreamRef(VertexDescription.Semantics.POSITION, points);

    // two following lines write closing of the last string.
    separate_strings.write(stringPosition++, pointPosition);
    // The stream now holds one start per ring plus the closing total, which is the final point
    // count.
    separate_strings.resize(stringPosition);
    poly_impl.setPathStreamRef(separate_strings);
    // Trimmed to the same length as separate_strings.
    if (attr_separate_strings != null)
      attr_separate_strings.resize(stringPosition);

    if (hasZ) {
      double fz = precisionDescriptor.getFalseZ();
      double sz = precisionDescriptor.getGridUnitsZ();

      // Reads Z from pos, where the XY loop stopped; attr_separate_strings is not null here
      // because hasZ was true.
      AttributeStreamOfDbl z = getAttributeValuesForPolygon(shapeBuffer, simpleGeometryType, size,
          VertexDescription.Semantics.Z, pos, attr_separate_strings, separate_strings, fz, sz);
      poly_impl.setAttributeStreamRef(VertexDescription.Semantics.Z, z);
    }

    if (hasM) {
      double fm = precisionDescriptor.getFalseM();
      double sm = precisionDescriptor.getGridUnitsM();

      AttributeStreamOfDbl m = getAttributeValuesForPolygon(shapeBuffer, simpleGeometryType, size,
          VertexDescription.Semantics.M, pos, attr_separate_strings, separate_strings, fm, sm);
      poly_impl.setAttributeStreamRef(VertexDescription.Semantics.M, m);
    }
    // Every flag byte for the polygon is 1, whereas the polyline uses 0.
    AttributeStreamOfInt8 openBits = (AttributeStreamOfInt8) AttributeStreamBase.createByteStream(
        separate_strings.size(), (byte) 1);
    poly_impl.setPathFlagsStreamRef(openBits);

    return pg;
  }

  /**
   * Orders points by x and then by y. NaN fails both comparisons, so a NaN coordinate is treated
   * as equal on that axis.
   */
  static class SortPoint2D implements Comparator<Point2D> {
    @Override
    public int compare(Point2D p1, Point2D p2) {
      if (p1.x < p2.x)
        return -1;
      else if (p1.x > p2.x)
        return 1;
      else if (p1.y < p2.y)
        return -1;
      else if (p1.y > p2.y)
        return 1;
      else
        return 0;
    }
  }

  /**
   * Resets pos to 8 and reads numPoints delta-encoded XY pairs with no separators; pos ends just
   * past the last pair, where the Z or M section begins.
   */
  private static AttributeStreamOfDbl getPointsForMultipoint(ByteBuffer blob, int numPoints, int size,
      HelperDataStructuresInsights.IntRef pos, SpatialReferencePrecisionDescriptor precisionDescriptor) {
    pos.value = 8;
    AttributeStreamOfDbl xyStream = (AttributeStreamOfDbl) AttributeStreamBase
        .createAttributeStreamWithSemanticsUninitialized(VertexDescription.Semantics.POSITION, numPoints);

    double fx = precisionDescriptor.getFalseX();
    double fy = precisionDescriptor.getFalseY();
    double s = precisionDescriptor.getGridUnitsXY();

    long iX = 0;
    long iY = 0;
    double doubleX = -1;
    double doubleY = -1;

    int bytesToBeRead = size;
    int j = 0;
    pos.value = 8;
    for (bytesToBeRead = size, j = 0; j < numPoints; j++) {
      assert (bytesToBeRead > 0);
      // Each pair is added to the running totals, so the stored values are absolute.
      iX += decodeVarLong(blob, pos);
      iY += decodeVarLong(blob, pos);
      doubleX = longToDouble(iX, fx, s);
      doubleY = longToDouble(iY, fy, s);
      xyStream.write(j << 1, doubleX);
      xyStream.write((j << 1) + 1, doubleY);
      bytesToBeRead = size + 8 - pos.value;
    }

    return xyStream;
  }

  /**
   * Reads numPoints delta-encoded values of one attribute starting at the caller's cursor, and
   * leaves the cursor after them for the next attribute.
   */
  private static AttributeStreamOfDbl getAttributeValuesForMultipoint(ByteBuffer blob, int numPoints, int size,
      int geomStreamAttribute, HelperDataStructuresInsights.IntRef _pos, double _ff, double _ss) {
    AttributeStreamOfDbl m_stream = (AttributeStreamOfDbl) AttributeStreamBase
        .createAttributeStreamWithSemanticsUninitialized(geomStreamAttribute, numPoints);

    // The accumulator starts again at 0, so the first value of each attribute section is absolute.
    long i = 0;
    double f = _ff;
    double s = _ss;
    double d = -1;

    int bytesToBeRead = size;
    int j = 0;

    for (bytesToBeRead = size + 8 - _pos.value, j = 0; j < numPoints; j++) {
      assert (bytesToBeRead > 0);
      i += decodeVarLong(blob, _pos);
      d = longToDouble(i, f, s);
      m_stream.write(j, d);
      bytesToBeRead = size + 8 - _pos.value;
    }

    return m_stream;
  }

  /**
   * Reads attribute values until numPoints have been stored; each value that falls at an interior
   * path start is decoded and then discarded.
   */
  private static AttributeStreamOfDbl getAttributeValuesForPolyline(ByteBuffer blob, int numPoints, int size,
      int geomStreamAttribute, HelperDataStructuresInsights.IntRef _pos, AttributeStreamOfInt32 parts, double _ff,
      double _ss) {
    AttributeStreamOfDbl m_stream = (AttributeStreamOfDbl) AttributeStreamBase
        .createAttributeStreamWithSemanticsUninitialized(geomStreamAttribute, numPoints);

    long i = 0;
    double f = _ff;
    double s = _ss;
    double d = -1;

    int pointPosition = 0;
    int nextString = 1;

    int partsSize = parts.size();
    int nextStringStart;
    if (nextString < partsSize)
      nextStringStart = parts.get(nextString);
    else
      nextStringStart = -1;

    int bytesToBeRead = size + 8 - _pos.value;

    while (pointPosition < numPoints) {
      assert (bytesToBeRead > 0);
      i += decodeVarLong(blob, _pos);
      // The skipped value still feeds the accumulator, so later deltas stay correct, but
      // pointPosition does not advance. The check on index 0 is avoided because parts[0] is 0.
      if (nextStringStart > 0 && pointPosition == nextStringStart) {
        // value at a path separator, skipped
        nextString++;
        if (nextString < partsSize)
          nextStringStart = parts.get(nextString);
        else
          nextStringStart = -1;
      } else {
        d = longToDouble(i, f, s);
        m_stream.write(pointPosition, d);
        pointPosition++;
      }

      bytesToBeRead = size + 8 - _pos.value;
    }
    return m_stream;
  }

  /**
   * Runs numPoints reads. At each ring start in the output, the value just read is not stored, and
   * a second value is consumed when that position also equals the next read-order separator index.
   */
  private static AttributeStreamOfDbl getAttributeValuesForPolygon(ByteBuffer blob, int numPoints, int size,
      int geomStreamAttribute, HelperDataStructuresInsights.IntRef _pos, AttributeStreamOfInt32 attr_separate_strings,
      AttributeStreamOfInt32 separate_strings, double _ff, double _ss) {
    AttributeStreamOfDbl m_stream = (AttributeStreamOfDbl) AttributeStreamBase
        .createAttributeStreamWithSemanticsUninitialized(geomStreamAttribute, numPoints);

    long i = 0;
    double d = -1;
    double f = _ff;
    double s = _ss;

    int position = 0;

    int numPaths = separate_strings.size();
    int currentPos;
    int currentNumber = 1;

    if (currentNumber < numPaths)
      currentPos = separate_strings.get(currentNumber);
    else
      currentPos = -1;
    int attrNum2 = attr_separate_strings.size();
    int currentPos2;
    int currentNumber2 = 1;
    if (currentNumber2 < attrNum2)
      currentPos2 = attr_separate_strings.get(currentNumber2);
    else
      currentPos2 = -1;

    int bytesToBeRead = size + 8 - _pos.value;
    for (int j = 0; j < numPoints; j++) {
      assert (bytesToBeRead > 0);

      i += decodeVarLong(blob, _pos);
      // position counts stored values, so it is compared with ring starts in output indexing.
      if (currentPos > 0 && position == currentPos) {
        currentNumber++;
        if (currentNumber < numPaths)
          currentPos = separate_strings.get(currentNumber);
        else
          currentPos = -1;// no more path

        // The extra value read here also goes into the accumulator, which keeps the delta chain
        // aligned with the encoding.
        if (position == currentPos2) {
          i += decodeVarLong(blob, _pos);

          currentNumber2++;
          if (currentNumber2 < attrNum2)
            currentPos2 = attr_separate_strings.get(currentNumber2);
          else
            currentPos2 = -1;// no more separators
        }
      } else {
        d = longToDouble(i, f, s);
        m_stream.write(position, d);
        position++;
      }

      bytesToBeRead = size + 8 - _pos.value;
    }
    return m_stream;

  }

  /**
   * Writes the buffered vertices at pointPosition and splits them into rings at each last repeat
   * of a ring's first vertex, dropping that repeat. It returns the advanced ring-start index and
   * always empties path_array. For example, [A,B,C,A,D,E,D] gives points A,B,C,D,E with ring
   * starts pointPosition and pointPosition + 3, and two parts are added.
   */
  private static int setSubPartOffsets(ArrayList<Point2D> path_array, int pointPosition, int stringPosition,
      AttributeStreamOfInt32 separate_strings, AttributeStreamOfDbl new_points) {
    int path_array_sz = path_array.size();
    if (path_array_sz > 1) {
      Point2D tmp_Point = path_array.get(0);
      // so, in the members of the path_array we have some duplicated vertices
      new_points.write(pointPosition << 1, tmp_Point);

      // lastIndexOf uses Point2D equality and marks where the current ring closes; points before
      // that index belong to the ring.
      int end_last_position = path_array.lastIndexOf(tmp_Point);
      int removed = 0;
      int newPP = 1;
      separate_strings.write(stringPosition, pointPosition);// writing start of the ring

      stringPosition++;
      for (int j = 1, sz = path_array_sz; j < sz; j++) {
        Point2D p00 = path_array.get(j);
        if (j < end_last_position) {
          new_points.write((pointPosition + newPP) << 1, p00);
          newPP++;
        } else {
          // At a closing vertex a new ring starts at the next point, unless that vertex is the
          // last one in the buffer. removed keeps the later ring-start indices shifted back past
          // the dropped vertices.
          if (j + 1 < sz) {
            separate_strings.write(stringPosition, pointPosition + j - removed);
            stringPosition++;
            removed++;
            tmp_Point = path_array.get(j + 1);
            end_last_position = path_array.lastIndexOf(tmp_Point);
          }
        }
      }
    }
    // Cleared even when it held one point or none, so the caller can start collecting the next
    // rings.
    path_array.clear();
    return stringPosition;
  }

  /**
   * The first byte gives 6 magnitude bits, a sign bit (0x40) and a continuation bit (0x80). Each
   * following byte adds 7 bits at shifts 6, 13, 20 and so on. For example, 0x85 0x02 decodes to 5
   * + (2 << 6) = 133 and moves the cursor forward 2 bytes.
   */
  private static long decodeVarLong(ByteBuffer bb, HelperDataStructuresInsights.IntRef currentPosition) {

    byte b0 = bb.get(currentPosition.value);
    long val = b0 & 0x3F;
    int mv = 6;
    byte b = b0;
    while ((b & 0x80) != 0) {
      currentPosition.value++;
      b = bb.get(currentPosition.value);
      long tmp = (long) (b & 0x7F);
      tmp <<= mv;
      val += tmp;
      mv += 7;
    }

    // The sign comes from the first byte only and is applied to the whole magnitude; for example,
    // 0x43 decodes to -3.
    if ((b0 & 0x40) != 0)
      val = -val;
    currentPosition.value++;
    return val;

  }

  /**
   * Divides by the grid units and adds the false origin; for example, i = 1500, s = 1000 and f =
   * -100 give -98.5.
   */
  static double longToDouble(long i, double f, double s) {
    return ((double) i) / s + f;
  }

  /**
   * Decodes the flags varint at offset 5 with a private cursor and tests bit 0x01.
   */
  static boolean hasZ(ByteBuffer sdeShape) {
    HelperDataStructuresInsights.IntRef pos = new HelperDataStructuresInsights.IntRef();
    pos.value = 5;
    int flags = (int) decodeVarLong(sdeShape, pos);
    return ((flags & 0x01) != 0);
  }

  /**
   * Same decoding of the flags at offset 5 as hasZ, testing bit 0x02 instead.
   */
  static boolean hasM(ByteBuffer sdeShape) {
    HelperDataStructuresInsights.IntRef pos = new HelperDataStructuresInsights.IntRef();
    pos.value = 5;
    int flags = (int) decodeVarLong(sdeShape, pos);
    return ((flags & 0x02) != 0);
  }
}

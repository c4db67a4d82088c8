// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.proj.MercatorProjection;
import org.locationtech.proj4j.proj.Projection;
import org.locationtech.proj4j.proj.TransverseMercatorProjection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A coordinate system given by a well-known ID or by WKT text. The projection parameters come from
 * proj4j's EPSG and ESRI tables; a WKT is resolved through its authority code when it names one.
 */
public final class SpatialReference {
  public enum Type {
    Geographic(1), Projected(2);

    private final int value;

    Type(int value) {
      this.value = value;
    }

    public int value() {
      return value;
    }
  }

  static final double WEB_MERCATOR_MAX = 20037508.342789244;
  static final double WEB_MERCATOR_MAX_LAT = 85.0511287798066;
  private static final CRSFactory CRS_FACTORY = new CRSFactory();
  private static final Map<Integer, SpatialReference> CACHE = new ConcurrentHashMap<>();
  private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\s*\\[\\s*\"(EPSG|ESRI)\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]\\s*\\]\\s*$", Pattern.CASE_INSENSITIVE);
  private static final Pattern NAME = Pattern.compile("^(?:PROJCS|GEOGCS)\\s*\\[\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
  private static final Pattern UTM = Pattern.compile("(WGS_1984|NAD_1983|ETRS_1989)_UTM_Zone_(\\d{1,2})([NS])");
  private static final Pattern UNIT = Pattern.compile("UNIT\\s*\\[\\s*\"[^\"]*\"\\s*,\\s*([0-9.eE+-]+)", Pattern.CASE_INSENSITIVE);
  private static Properties epsgWkt;

  private final int wkid;
  private final String wkt;
  private final CoordinateReferenceSystem crs;

  private SpatialReference(int wkid, String wkt, CoordinateReferenceSystem crs) {
    this.wkid = wkid;
    this.wkt = wkt;
    this.crs = crs;
  }

  public static SpatialReference create(int wkid) {
    if (wkid <= 0) {
      throw new IllegalArgumentException("invalid wkid " + wkid);
    }
    return CACHE.computeIfAbsent(wkid, id -> new SpatialReference(id, null, crsOf(id)));
  }

  /**
   * A spatial reference from WKT. One whose text ends in an EPSG or ESRI authority code, or whose
   * name is a well-known one, takes that ID; others keep the text alone and cannot be projected.
   */
  public static SpatialReference create(String wktext) {
    if (wktext == null || wktext.trim().isEmpty()) {
      throw new IllegalArgumentException("empty wkt");
    }
    String t = wktext.trim();
    if (!t.regionMatches(true, 0, "GEOGCS", 0, 6) && !t.regionMatches(true, 0, "PROJCS", 0, 6)) {
      throw new IllegalArgumentException("invalid wkt " + wktext);
    }
    Matcher m = AUTHORITY.matcher(t);
    if (m.find()) {
      int id = Integer.parseInt(m.group(2));
      try {
        return create(id);
      } catch (IllegalArgumentException e) {
        // unknown code: keep the text alone
      }
    }
    int named = wkidOfName(t);
    return named > 0 ? create(named) : new SpatialReference(0, t, null);
  }

  /**
   * The ID of a system that Esri WKT names without an authority code: the common geographic
   * systems, Web Mercator, and the UTM zones on WGS84, NAD83 and ETRS89. 0 for other names.
   */
  private static int wkidOfName(String wktext) {
    Matcher n = NAME.matcher(wktext);
    if (!n.find()) {
      return 0;
    }
    String name = n.group(1);
    switch (name) {
      case "GCS_WGS_1984":
        return 4326;
      case "GCS_North_American_1983":
        return 4269;
      case "GCS_North_American_1927":
        return 4267;
      case "GCS_ETRS_1989":
        return 4258;
      case "WGS_1984_Web_Mercator_Auxiliary_Sphere":
      case "WGS_1984_Web_Mercator":
        return 3857;
      default:
        Matcher utm = UTM.matcher(name);
        if (!utm.matches()) {
          return 0;
        }
        int zone = Integer.parseInt(utm.group(2));
        boolean south = "S".equals(utm.group(3));
        switch (utm.group(1)) {
          case "WGS_1984":
            return (south ? 32700 : 32600) + zone;
          case "NAD_1983":
            return south ? 0 : 26900 + zone;
          default:
            return south ? 0 : 25800 + zone;
        }
    }
  }

  /** Reads {"wkid":..} (or latestWkid) or {"wkt":..}; returns null when none is there. */
  public static SpatialReference fromJson(String json) {
    try {
      return fromJson(EsriJson.MAPPER.readTree(json));
    } catch (IOException e) {
      throw new IllegalArgumentException("invalid spatial reference json", e);
    }
  }

  static SpatialReference fromJson(JsonNode node) {
    if (node == null || !node.isObject()) {
      return null;
    }
    JsonNode id = node.get("wkid");
    if (id == null || !id.canConvertToInt() || id.asInt() <= 0) {
      id = node.get("latestWkid");
    }
    if (id != null && id.canConvertToInt() && id.asInt() > 0) {
      return create(id.asInt());
    }
    JsonNode w = node.get("wkt");
    return w != null && w.isTextual() ? create(w.asText()) : null;
  }

  /** A spatial reference with no ID for a coordinate system made on the fly. */
  static SpatialReference local(CoordinateReferenceSystem c) {
    return new SpatialReference(0, "PROJCS[\"" + c.getParameterString() + "\"]", c);
  }

  private static synchronized CoordinateReferenceSystem crsOf(int wkid) {
    int id = latest(wkid);
    try {
      return CRS_FACTORY.createFromName("EPSG:" + id);
    } catch (RuntimeException e) {
      try {
        return CRS_FACTORY.createFromName("ESRI:" + id);
      } catch (RuntimeException e2) {
        throw new IllegalArgumentException("unknown wkid " + wkid, e2);
      }
    }
  }

  private static int latest(int wkid) {
    switch (wkid) {
      case 102100:
      case 102113:
      case 900913:
      case 3785:
        return 3857;
      default:
        return wkid;
    }
  }

  CoordinateReferenceSystem crs() {
    if (crs == null) {
      throw new GeometryException("projection parameters unknown for " + this);
    }
    return crs;
  }

  public int getID() {
    return wkid;
  }

  public int getLatestID() {
    return wkid == 0 ? 0 : latest(wkid);
  }

  /** The ID before the EPSG code was assigned: 102100 for Web Mercator, else the ID. */
  public int getOldID() {
    return getLatestID() == 3857 ? 102100 : wkid;
  }

  public String getAuthority() {
    if (wkid == 0) {
      return "";
    }
    return wkid < 32768 ? "EPSG" : "ESRI";
  }

  /** The WKT given, or the EPSG table's WKT for the ID (empty when the table has none). */
  public String getText() {
    if (wkt != null) {
      return wkt;
    }
    return epsgWkt().getProperty(Integer.toString(getLatestID()), "");
  }

  private static synchronized Properties epsgWkt() {
    if (epsgWkt == null) {
      Properties p = new Properties();
      try (InputStream in = SpatialReference.class.getResourceAsStream("/proj4/wkt/epsg.properties")) {
        if (in != null) {
          p.load(in);
        }
      } catch (IOException e) {
        throw new GeometryException("cannot read the EPSG table", e);
      }
      epsgWkt = p;
    }
    return epsgWkt;
  }

  public Type getCoordinateSystemType() {
    if (crs != null) {
      return crs.getProjection() instanceof org.locationtech.proj4j.proj.LongLatProjection ? Type.Geographic : Type.Projected;
    }
    return wkt.regionMatches(true, 0, "GEOGCS", 0, 6) ? Type.Geographic : Type.Projected;
  }

  boolean isGeographic() {
    return getCoordinateSystemType() == Type.Geographic;
  }

  /** Degrees for geographic systems; the projection's linear unit otherwise. */
  public Unit getUnit() {
    if (crs == null) {
      Matcher m = UNIT.matcher(wkt);
      double f = Double.NaN;
      while (m.find()) {
        f = Double.parseDouble(m.group(1));
      }
      return Double.isNaN(f) ? Unit.create(isGeographic() ? 9102 : 9001) : Unit.fromFactor(f, isGeographic());
    }
    if (isGeographic()) {
      return Unit.create(9102);
    }
    return Unit.fromFactor(1.0 / crs.getProjection().getFromMetres(), false);
  }

  public double getTolerance() {
    return getTolerance(VertexDescription.Semantics.POSITION);
  }

  /** The tolerance for XY (semantics 0) in this system's units; 0.001 for Z and M. */
  public double getTolerance(int semantics) {
    if (semantics != VertexDescription.Semantics.POSITION) {
      return 0.001;
    }
    return isGeographic() ? 8.983152841195214E-9 : 0.001 / getUnit().getUnitToBaseFactor();
  }

  public boolean isPCS() {
    return getCoordinateSystemType() == Type.Projected;
  }

  /**
   * The geographic system under this one: itself when geographic, else the one named by the
   * authority code of the GEOGCS in its WKT, else one made from its datum.
   */
  public SpatialReference getGCS() {
    if (isGeographic()) {
      return this;
    }
    String text = getText();
    int start = text.indexOf("GEOGCS[");
    if (start >= 0) {
      int depth = 0;
      int end = start;
      for (int i = start + 6; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '[') {
          depth++;
        } else if (c == ']' && --depth == 0) {
          end = i;
          break;
        }
      }
      Matcher m = AUTHORITY.matcher(text.substring(start, end + 1));
      if (m.find()) {
        try {
          return create(Integer.parseInt(m.group(2)));
        } catch (IllegalArgumentException e) {
          // fall back to the datum
        }
      }
    }
    return local(crs().createGeographic());
  }

  /** The area where the system is defined, as longitude/latitude in WGS84. */
  public MapGeometry getAreaOfUse() {
    double xmin = -180;
    double xmax = 180;
    double ymin = -90;
    double ymax = 90;
    if (!isGeographic() && crs != null) {
      Projection p = crs.getProjection();
      if (p instanceof MercatorProjection) {
        ymin = -WEB_MERCATOR_MAX_LAT;
        ymax = WEB_MERCATOR_MAX_LAT;
      } else if (p instanceof TransverseMercatorProjection) {
        double lon0 = p.getProjectionLongitudeDegrees();
        xmin = Math.max(-180, lon0 - 30);
        xmax = Math.min(180, lon0 + 30);
        ymin = -84;
        ymax = 84;
      } else {
        xmin = Math.max(xmin, p.getMinLongitudeDegrees());
        xmax = Math.min(xmax, p.getMaxLongitudeDegrees());
        ymin = Math.max(ymin, p.getMinLatitudeDegrees());
        ymax = Math.min(ymax, p.getMaxLatitudeDegrees());
      }
    }
    return new MapGeometry(new Envelope(xmin, ymin, xmax, ymax), create(4326));
  }

  /** The extent of the whole world in this system's units. */
  public Envelope2D getFullWorldExtent() {
    if (isGeographic()) {
      double f = Math.PI / 180 / getUnit().getUnitToBaseFactor();
      return new Envelope2D(-180 * f, -90 * f, 180 * f, 90 * f);
    }
    if (isWebMercator()) {
      double m = WEB_MERCATOR_MAX / getUnit().getUnitToBaseFactor();
      return new Envelope2D(-m, -m, m, m);
    }
    MapGeometry area = getAreaOfUse();
    Envelope2D e = new Envelope2D();
    OperatorProject.local().execute(area.getGeometry(), ProjectionTransformation.create(area.getSpatialReference(), this), null)
        .queryEnvelope2D(e);
    return e;
  }

  private boolean isWebMercator() {
    return crs != null && crs.getProjection() instanceof MercatorProjection;
  }

  /** Systems whose x wraps around the world: geographic ones and Mercator. */
  public boolean isPannable() {
    return isGeographic() || isWebMercator();
  }

  public Envelope2D getPannableExtent() {
    if (!isPannable()) {
      throw new GeometryException("spatial reference is not pannable");
    }
    return getFullWorldExtent();
  }

  /** Fills the descriptor with the coordinate grid used to store geometries in this system. */
  public void queryPrecisionDescriptor(SpatialReferencePrecisionDescriptor descriptor) {
    if (isGeographic()) {
      descriptor.setGridParams(-400, -400, 1e9);
    } else {
      Envelope2D world = getFullWorldExtent();
      descriptor.setGridParams(world.xmin, world.ymin, getUnit().getUnitToBaseFactor() / 0.0001);
    }
    descriptor.setZParams(-100000, 10000);
    descriptor.setMParams(-100000, 10000);
    descriptor.setTolerance(0, getTolerance(0));
    descriptor.setTolerance(1, 0.001);
    descriptor.setTolerance(2, 0.001);
  }

  void writeJson(ObjectNode n) {
    if (wkid > 0) {
      n.put("wkid", getOldID());
      n.put("latestWkid", getLatestID());
    } else {
      n.put("wkt", wkt);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SpatialReference)) {
      return false;
    }
    SpatialReference s = (SpatialReference) o;
    if (wkid > 0 || s.wkid > 0) {
      return getLatestID() == s.getLatestID();
    }
    return wkt.equals(s.wkt);
  }

  @Override
  public int hashCode() {
    return wkid > 0 ? getLatestID() : wkt.hashCode();
  }

  @Override
  public String toString() {
    return wkid > 0 ? "wkid " + wkid : wkt;
  }
}

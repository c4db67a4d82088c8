/*
 * Turns query results read over JDBC into feature output: an Esri JSON FeatureSet, a protobuf
 * feature collection, or a stream of Object[] rows. Subclasses give each field's column index and
 * per-column QueryFieldMeta, and may override the per-type extractors that extractValue dispatches
 * to. createFeatureSet resolves columns and metadata once, then hands them to the JSON or PBF
 * writer; both stop at maxRecordCount and set the transfer-limit flag when another row exists.
 * queryStream can run a Filter tool, check the row count with an Aggregate tool, and reproject
 * geometries before calling the subclass query. Tools run through executeTool, which reads their
 * result from a receiver, while SingleResultProvider serves the input dataset under one id.
 */
package com.esri.insights.api;

import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToProtocolBuffer;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.QuantizationParameters;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.analysis.AggregateParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.analysis.WithGeometry;
import com.esri.insights.api.featurelayer.CodedValueDomain;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.FeatureSetPBF;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.google.protobuf.ByteString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class AbstractQueryService<D extends Dataset<F>, F extends Field, M extends AbstractQueryService.QueryFieldMeta>
  implements QueryService<D> {

  /**
   * Message prefix for the exception getFieldType throws when a field type has no protobuf
   * counterpart.
   */
  public static final String UNSUPPORTED_FIELD_TYPE = "Unsupported field type ";
  /**
   * UTC zone as a TimeZone for the JDBC Calendar arguments in extractDate; UTC_ZID is the
   * java.time form used when truncating epoch milliseconds.
   */
  protected static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
  protected static final ZoneId UTC_ZID = ZoneId.of("UTC");

  /**
   * Id under which SingleResultProvider serves the input dataset; the filter and aggregate
   * parameters name it as their input, so both must use this same value.
   */
  private static final String IN_DATASET = "in";

  /**
   * Creates the Filter and Aggregate tools that queryStream and getNumberOfRecords run.
   */
  private final ToolFactory toolFactory;

  /**
   * How a subclass says a column must be read: through the JDBC date, timestamp or time getter, or
   * as a plain long of epoch milliseconds. It is separate from the field's own DATE/TIMESTAMP/TIME
   * type, which decides the later truncation in extractDate.
   */
  protected enum DateType {
    DATE, TIMESTAMP, TIME, LITERAL_EPOCH_MILLIS
  }

  /**
   * Per-column read settings, computed once before any row is read: the Esri geometry type used to
   * decode WKB, and the DateType for date-like columns.
   */
  public static class QueryFieldMeta {
    public final Geometry.Type esriType;
    public final DateType dateType;

    public QueryFieldMeta(Geometry.Type esriType, DateType dateType) {
      this.esriType = esriType;
      this.dateType = dateType;
    }

    /**
     * Sets a geometry type only for GEOMETRY fields, which must then implement WithGeometry; every
     * other field gets a null geometry type.
     */
    public QueryFieldMeta(Field field, DateType dateType) {
      this(field.getType() == FieldType.GEOMETRY ?
          GeometryType.toEsri(((WithGeometry) field).getGeometryType()) : null, dateType);
    }
  }

  protected AbstractQueryService(ToolFactory toolFactory) {
    this.toolFactory = toolFactory;
  }

  /**
   * Resolves a field's JDBC column index from the result set; it is called once per field before
   * rows are read, and that index is reused for every row.
   */
  protected abstract int mapFieldToColumn(ResultSet initResultSet, F field) throws SQLException;

  /**
   * Builds the metadata for a field at its resolved column; called once per field right after
   * mapFieldToColumn, with the cancellation service passed through.
   */
  protected abstract M mapFieldToQueryFieldMeta(ResultSet initResultSet, int col, F field, CancellationService cancellationService) throws SQLException;

  /**
   * Picks the extractor by field type. Geometry is decoded to a Geometry only for JAVA_GEOMETRY
   * and is otherwise returned as raw WKB bytes. Types with no case give null. Callers check
   * rs.wasNull() afterwards, so that check reflects the extractor's last read of the column.
   */
  protected Object extractValue(GeometryFormat geometryFormat, ResultSet rs, int col, F field, M meta) throws SQLException {
    switch (field.getType()) {
      case INT:
      case SMALLINT:
      case OID:
        return extractIntegral(rs, col, field);
      case DOUBLE:
      case SINGLE:
        return extractFloating(rs, col, field);
      case DATE:
      case TIMESTAMP:
      case TIME:
        return extractDate(rs, col, field, meta);
      case STRING:
      case GLOBALID:
      case GUID:
      case XML:
        return extractString(rs, col, field);
      case GEOMETRY:
        return geometryFormat == GeometryFormat.JAVA_GEOMETRY ?
            extractJavaGeometry(rs, col, field, meta) : extractWkbGeometry(rs, col, field, meta);
      case BLOB:
      case RASTER:
        return extractBlob(rs, col, field);
    }
    return null;
  }

  /**
   * Integral and floating values come back as whatever Number the driver returns, with no
   * conversion to a fixed boxed type.
   */
  protected Number extractIntegral(ResultSet rs, int col, F field) throws SQLException {
    return (Number) rs.getObject(col);
  }

  protected Number extractFloating(ResultSet rs, int col, F field) throws SQLException {
    return (Number) rs.getObject(col);
  }

  protected CharSequence extractString(ResultSet rs, int col, F field) throws SQLException {
    return (CharSequence) rs.getObject(col);
  }

  protected byte[] extractBlob(ResultSet rs, int col, F field) throws SQLException {
    return rs.getBytes(col);
  }

  /**
   * Decodes the WKB from extractWkbGeometry using the column's Esri geometry type. A SQL NULL, a
   * null decode result or an empty geometry all give null, so callers treat empty shapes as
   * missing.
   */
  protected Geometry extractJavaGeometry(ResultSet rs, int col, F field, M meta) throws SQLException {
    byte[] wkb = extractWkbGeometry(rs, col, field, meta);
    final Geometry geo = wkb == null ? null : GeometryWkbUtils.fromWkbGeometry(wkb, meta.esriType);
    return geo == null || geo.isEmpty() ? null : geo;
  }

  protected byte[] extractWkbGeometry(ResultSet rs, int col, F field, M meta) throws SQLException {
    return rs.getBytes(col);
  }

  /**
   * Truncates epoch milliseconds to the start of the UTC day; for example 90,000,000 (one day plus
   * one hour) becomes 86,400,000, whatever the JVM's default zone is.
   */
  private static long stripTimeFromTimestamp(long stamp) {
    return Instant.ofEpochMilli(stamp).atZone(UTC_ZID)//no tz shenanigans
        .truncatedTo(ChronoUnit.DAYS)
        .toInstant()
        .toEpochMilli();
  }

  /**
   * Keeps only the milliseconds since UTC midnight; for example 90,000,000 becomes 3,600,000. The
   * int from MILLI_OF_DAY widens to long.
   */
  private static long stripDateFromTimestamp(long stamp) {
    return Instant.ofEpochMilli(stamp).atZone(UTC_ZID)
        .get(ChronoField.MILLI_OF_DAY);
  }

  /**
   * Reads the column as epoch milliseconds in the way the meta's DateType says, then shapes the
   * value by the field's type: DATE keeps the UTC day start, TIMESTAMP keeps the full value, and
   * TIME keeps the milliseconds within the day. A SQL NULL or an unhandled type gives null.
   */
  protected Number extractDate(ResultSet rs, int col, F field, M meta) throws SQLException {
    final Long stamp;
    switch (meta.dateType) {
      case DATE: {
        // The UTC Calendar makes the driver build the milliseconds as UTC instead of in the JVM
        // default zone; the timestamp and time cases below do the same.
        Date data = rs.getDate(col, Calendar.getInstance(UTC_TZ));
        stamp = data == null ? null : data.getTime();
      }
      break;
      case TIMESTAMP: {
        Date data = rs.getTimestamp(col, Calendar.getInstance(UTC_TZ));
        stamp = data == null ? null : data.getTime();
      }
      break;
      case TIME: {
        Date data = rs.getTime(col, Calendar.getInstance(UTC_TZ));
        stamp = data == null ? null : data.getTime();
      }
      break;
      case LITERAL_EPOCH_MILLIS: {
        // getLong yields 0 for SQL NULL, so rs.wasNull() tells a NULL apart from epoch 0.
        long millis = rs.getLong(col);
        stamp = rs.wasNull() ? null : millis;
      }
      break;
      default:
        stamp = null;
    }
    // Returning early keeps the null out of the unboxing in the helpers below.
    if (stamp == null) return null;
    switch (field.getType()) {
      case DATE:
        return stripTimeFromTimestamp(stamp);
      case TIMESTAMP:
        return stamp;
      case TIME:
        return stripDateFromTimestamp(stamp);
      default:
        return null;
    }
  }

  /**
   * The cap is MAX_RECORD_COUNT for point or unknown geometry and MAX_RECORD_COUNT_POLY for any
   * other shape type. The requested count wins only when it is below the cap: with a cap of 2000,
   * a request of 500 gives 500, while a null request or 5000 gives 2000.
   */
  protected static int getMaxRecordCount(Integer resultRecordCount, GeometryType geometryType) {
    final int maxRecordCount;
    if (geometryType == null || geometryType == GeometryType.POINT) {
      maxRecordCount = SettingsProvider.get(SettingsProvider.Setting.MAX_RECORD_COUNT).intValue();
    } else {
      maxRecordCount = SettingsProvider.get(SettingsProvider.Setting.MAX_RECORD_COUNT_POLY).intValue();
    }
    if (resultRecordCount != null && resultRecordCount < maxRecordCount) {
      return resultRecordCount;
    } else {
      return maxRecordCount;
    }
  }

  /**
   * JSON Format. Transforms a Row to a Feature
   */
  private Feature createFeature(F[] fields, int[] fieldCols, M[] fieldMetas, ResultSet resultSet, int geoFieldIdx)
    throws SQLException {
    // LinkedHashMap keeps the attributes in field order for the JSON output.
    final Map<String, Object> attributes = new LinkedHashMap<>();
    Geometry geometry = null;

    for (int i = 0; i < fields.length; i++) {
      F field = fields[i];
      int col = fieldCols[i];
      M meta = fieldMetas[i];
      // Geometry is always decoded to a Geometry object here, because Feature holds a Geometry.
      final Object value = extractValue(GeometryFormat.JAVA_GEOMETRY, resultSet, col, field, meta);
      // A SQL NULL leaves the attribute out of the map rather than storing null; for the geometry
      // column it leaves the feature without a shape.
      if (resultSet.wasNull()) {
        continue;
      }
      // The geometry column becomes the feature's shape and is never added to the attributes.
      if (i == geoFieldIdx) {
        geometry = (Geometry) value;
      } else {
        attributes.put(field.getName(), value);
      }
    }
    return geometry == null ? new Feature(attributes) : new Feature(attributes, geometry);
  }

  /**
   * Transforms the Result set into a JSON Feature Set
   */
  private FeatureSet createJSONFeatureSet(List<F> fields,
                                          F geometryField, ResultSet resultSet,
                                          int maxRecordCount,
                                          F[] raFields,
                                          int[] fieldCols,
                                          M[] fieldMetas,
                                          int geoFieldIdx) throws SQLException {
    boolean exceededTransferLimit = false;
    List<Feature> features = new ArrayList<>();

    // Reads at most maxRecordCount rows. With a cap of 2 and 3 rows, the third row sets
    // exceededTransferLimit and stops the loop, giving 2 features and a true flag; exactly 2 rows
    // leave the flag false. The extra row is read but not converted.
    while (resultSet.next()) {
      if (features.size() == maxRecordCount) {
        exceededTransferLimit = true;
        break;
      }

      Feature feature = createFeature(raFields, fieldCols, fieldMetas, resultSet, geoFieldIdx);
      features.add(feature);
    }

    return new FeatureSet(exceededTransferLimit,
      fields.stream().filter(f -> f.getType() != FieldType.GEOMETRY).map(f -> {
        CodedValueDomain codedValueDomain = null;
        if (f instanceof WithDomains) {
          WithDomains withDomains = (WithDomains) f;
          if (withDomains.getGdbDomain() != null) {
            codedValueDomain = new CodedValueDomain(withDomains.getGdbDomain().getName(), withDomains.getGdbDomain().getCodedValues());
          }
        }
        return new com.esri.insights.api.featurelayer.Field(f.getName(),
          f.getAlias() == null ? f.getName() : f.getAlias(),
          f.getType().toEsriFieldType(),
          null,
          codedValueDomain,
          false,
          true);
      }).collect(Collectors.toList()),
      geometryField != null ? ((WithGeometry) geometryField).getGeometryType() : null,
      geometryField != null ? ((WithGeometry) geometryField).getExtent().getSpatialReference().toCoreSpatialReference() : null,
      null,
      features.stream().limit(maxRecordCount).collect(Collectors.toList()));
  }

  /**
   * Uses the same row loop and transfer-limit rule as the JSON path, but each row becomes a
   * protobuf feature and buildFeatureCollectionProtoBuff wraps the list.
   */
  protected FeatureSetPBF createPBFFeatureCollection(List<F> fields,
                                                     F geometryField,
                                                     ResultSet resultSet,
                                                     int maxRecordCount,
                                                     F[] raFields,
                                                     int[] fieldCols,
                                                     M[] fieldMetas) throws SQLException {
    boolean exceededTransferLimit = false;
    List<FeatureCollectionPBuffer.Feature> features = new ArrayList<>();

    while (resultSet.next()) {
      if (features.size() == maxRecordCount) {
        exceededTransferLimit = true;
        break;
      }

      features.add(createPBFFeature(raFields, fieldCols, fieldMetas, resultSet));
    }

    return buildFeatureCollectionProtoBuff(fields, geometryField, exceededTransferLimit, features);
  }

  /**
   * Creates the feature as a binary-serialized protocol buffer
   */
  private FeatureCollectionPBuffer.Feature createPBFFeature(F[] fields,
                                                           int[] fieldCols,
                                                           M[] fieldMetas,
                                                           ResultSet resultSet)
    throws SQLException {
    // Attributes are appended by position, one per non-geometry field, so their order must follow
    // the field order written in buildFeatureCollectionProtoBuff.
    final FeatureCollectionPBuffer.Feature.Builder featureBuilder = FeatureCollectionPBuffer.Feature.newBuilder();
    for (int i = 0; i < fields.length; i++) {
      F field = fields[i];
      int col = fieldCols[i];
      M meta = fieldMetas[i];
      Object value = extractValue(GeometryFormat.JAVA_GEOMETRY, resultSet, col, field, meta);
      // A non-null geometry is exported and set as the feature's shape. A geometry that decoded to
      // null or empty is skipped, and the feature is left without a shape.
      if (!resultSet.wasNull()) {
        if (field.getType() == FieldType.GEOMETRY) {
          if (value == null) continue;
          // Exports with default quantization parameters and casts the result to the protobuf
          // geometry message.
          FeatureCollectionPBuffer.Geometry pbfGeometry = (FeatureCollectionPBuffer.Geometry) OperatorExportToProtocolBuffer.local().execute(
            0,
            (Geometry) value,
            new QuantizationParameters(), null
          );
          featureBuilder.setGeometry(pbfGeometry);
        } else {
          featureBuilder.addAttributes(getPBFValue(field, value));
        }
      } else {
        // Without the empty placeholder, every later attribute would move to the wrong field
        // position; a null geometry simply leaves the shape unset.
        if (field.getType() != FieldType.GEOMETRY) {
          // a null value to indicate no attribute value for the given field
          featureBuilder.addAttributes(
            FeatureCollectionPBuffer.Value.newBuilder().build());
        }
      }
    }
    return featureBuilder.build();
  }

  /**
   * Gets the PBF value to put in the Feature Collection Attributes field
   */
  private FeatureCollectionPBuffer.Value getPBFValue(F field, Object value) {
    final FeatureCollectionPBuffer.Value pbfValue;
    switch (field.getType()) {
      case INT:
      case SMALLINT:
      case OID:
        pbfValue = FeatureCollectionPBuffer.Value.newBuilder()
          .setSintValue(((Number) value).intValue())
          .build();
        break;
      case DOUBLE:
        pbfValue = FeatureCollectionPBuffer.Value.newBuilder()
          .setDoubleValue(((Number) value).doubleValue())
          .build();
        break;
      case SINGLE:
        pbfValue = FeatureCollectionPBuffer.Value.newBuilder()
          .setFloatValue(((Number) value).floatValue())
          .build();
        break;
      case DATE:
      case TIMESTAMP:
      case TIME:
        pbfValue = FeatureCollectionPBuffer.Value.newBuilder()
          .setSint64Value(((Number) value).longValue())
          .build();
        break;
      case STRING:
      case GLOBALID:
      case GUID:
      case XML:
        pbfValue = FeatureCollectionPBuffer.Value.newBuilder()
          .setStringValue((String) value)
          .build();
        break;
      case BLOB:
      case RASTER:
        // Binary data goes in the string slot as raw bytes, copied into a ByteString.
        byte[] bytes = (byte[]) value;
        pbfValue = FeatureCollectionPBuffer.Value.newBuilder()
          .setStringValueBytes(ByteString.copyFrom(bytes))
          .build();
        break;
      default:
        throw new IllegalArgumentException("Invalid Field type");
    }

    return pbfValue;
  }

  /**
   * Converts the Insights GeometryType to the Feature Collection Geometry Type
   */
  private static FeatureCollectionPBuffer.GeometryType toFeatureCollectionPBufferGeometryType(GeometryType geometryType) {
    final FeatureCollectionPBuffer.GeometryType protoBuffGeoType;
    switch (geometryType) {
      case POINT:
        protoBuffGeoType = FeatureCollectionPBuffer.GeometryType.esriGeometryTypePoint;
        break;
      case MULTIPOINT:
        protoBuffGeoType = FeatureCollectionPBuffer.GeometryType.esriGeometryTypeMultipoint;
        break;
      case POLYLINE:
        protoBuffGeoType = FeatureCollectionPBuffer.GeometryType.esriGeometryTypePolyline;
        break;
      case POLYGON:
        protoBuffGeoType = FeatureCollectionPBuffer.GeometryType.esriGeometryTypePolygon;
        break;
      default:
        throw new IllegalArgumentException("INVALID_GEOMETRY_TYPE type: " + geometryType);
    }
    return protoBuffGeoType;
  }

  /**
   * Converts the Insights Domain Field type to the Feature Collection Field Type
   */
  private static FeatureCollectionPBuffer.FieldType getFieldType(EsriFieldType esriFieldType) {
    FeatureCollectionPBuffer.FieldType fieldType = null;
    try {
      switch (esriFieldType) {
        case SMALLINT:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeSmallInteger;
          break;
        case INT:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeInteger;
          break;
        case SINGLE:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeSingle;
          break;
        case DOUBLE:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeDouble;
          break;
        case STRING:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeString;
          break;
        case DATE:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeDate;
          break;
        case OID:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeOID;
          break;
        case GEOMETRY:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeGeometry;
          break;
        case BLOB:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeBlob;
          break;
        case RASTER:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeRaster;
          break;
        case GUID:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeGUID;
          break;
        case GLOBALID:
          fieldType = FeatureCollectionPBuffer.FieldType.esriFieldTypeGlobalID;
          break;
        case XML:
          return FeatureCollectionPBuffer.FieldType.esriFieldTypeXML;
        default:
          throw new IllegalArgumentException(UNSUPPORTED_FIELD_TYPE + fieldType);
      }
    } catch (InsightsException ex) {
      throw InsightsException.propagate(ex);
    }

    return fieldType;
  }

  /**
   * Builds the Spatial Reference for the Feature Collection
   */
  private FeatureCollectionPBuffer.SpatialReference.Builder buildSpatialReference(F geometryField) {
    final FeatureCollectionPBuffer.SpatialReference.Builder spatialReferenceBuilder =
      FeatureCollectionPBuffer.SpatialReference.newBuilder();

    final SpatialReference spatialReference = ((WithGeometry) geometryField).getExtent()
      .getSpatialReference().toCoreSpatialReference();

    if (spatialReference.getID() > 0) {
      spatialReferenceBuilder.setWkid(spatialReference.getOldID());
      spatialReferenceBuilder.setLastestWkid(spatialReference.getLatestID());
    } else {
      spatialReferenceBuilder.setWkt(spatialReference.getText());
    }

    return spatialReferenceBuilder;
  }

  /**
   * Builds the protobuff Feature Collection
   */
  private FeatureSetPBF buildFeatureCollectionProtoBuff(List<F> fields,
                                                        F geometryField,
                                                        boolean exceededTransferLimit,
                                                        List<FeatureCollectionPBuffer.Feature> features) {

    final FeatureCollectionPBuffer.FeatureResult.Builder featureResultBuilder =
      FeatureCollectionPBuffer.FeatureResult.newBuilder();

    if (geometryField != null) {
      featureResultBuilder.setSpatialReference(buildSpatialReference(geometryField));
      featureResultBuilder.setGeometryType(
        toFeatureCollectionPBufferGeometryType(((WithGeometry) geometryField).getGeometryType()));
    }

    featureResultBuilder.setExceededTransferLimit(exceededTransferLimit);
    featureResultBuilder.addAllFeatures(features);

    // Non-geometry fields are written in list order, which must match the attribute order in
    // createPBFFeature. Protobuf setters reject null, so a missing alias falls back to the name,
    // as in the JSON path.
    for (F field : fields) {
      FeatureCollectionPBuffer.Field.Builder fieldBuilder = FeatureCollectionPBuffer.Field.newBuilder();
      if (field.getType() != FieldType.GEOMETRY) {
        // Only the domain's name is written in PBF output, not its coded values as in the JSON
        // path.
        if (field instanceof WithDomains && ((WithDomains) field).getGdbDomain() != null) {
          fieldBuilder.setDomain(((WithDomains) field).getGdbDomain().getName());
        }

        featureResultBuilder.addFields(fieldBuilder.setName(field.getName())
          .setAlias(field.getAlias() == null ? field.getName() : field.getAlias())
          .setFieldType(getFieldType(field.getType().toEsriFieldType()))
          .build());
      }
    }

    // The feature result is the query result's only content, and the query result is the
    // collection's only content.
    final FeatureCollectionPBuffer.QueryResult.Builder queryResultBuilder = FeatureCollectionPBuffer.QueryResult.newBuilder();
    queryResultBuilder.setFeatureResult(featureResultBuilder);

    final FeatureCollectionPBuffer.Builder featureCollectionBuilder = FeatureCollectionPBuffer.newBuilder();

    return new FeatureSetPBF(
      featureCollectionBuilder.setQueryResult(queryResultBuilder).build());

  }

  /**
   * Resolves each field's column and metadata once, in field order, so the row loops only index
   * into arrays. The unchecked array casts hold at runtime because F and M erase to Field and
   * QueryFieldMeta. Formats other than PBF and JSON throw IllegalArgumentException.
   */
  protected QueryResult createFeatureSet(
    List<F> fields,
    F geometryField,
    ResultSet resultSet,
    int maxRecordCount,
    FeatureSetFormat format,
    CancellationService cancellationService) throws SQLException {

    final F[] raFields = (F[]) fields.toArray(new Field[fields.size()]);

    final int[] fieldCols = new int[raFields.length];
    final M[] fieldMetas = (M[]) new QueryFieldMeta[raFields.length];

    for (int i = 0; i < raFields.length; i++) {
      fieldCols[i] = mapFieldToColumn(resultSet, raFields[i]);
      fieldMetas[i] = mapFieldToQueryFieldMeta(resultSet, fieldCols[i], raFields[i], cancellationService);
    }

    // Position of the geometry field in fields, or -1 when there is none, which matches no loop
    // index; only the JSON path uses it.
    int geoFieldIdx = geometryField == null ? -1 : fields.indexOf(geometryField);

    if (format == FeatureSetFormat.PBF) {
      return createPBFFeatureCollection(fields, geometryField, resultSet, maxRecordCount, raFields, fieldCols, fieldMetas);
    } else if (format == FeatureSetFormat.JSON) {
      return createJSONFeatureSet(fields, geometryField, resultSet, maxRecordCount, raFields, fieldCols, fieldMetas, geoFieldIdx);
    } else {
      throw new IllegalArgumentException("Unexpected format: " + format);
    }
  }

  /**
   * Reprojects in place each Geometry whose input reference differs from the output reference at
   * the same position, using the transformation at that position. The lists are indexed by row
   * position, so rows must follow the outFields order the lists were built from. Non-geometry
   * positions hold nulls, and the instanceof check skips them.
   */
  private static Object[] projectGeometries(Object[] input,
                                            List<com.esri.insights.api.featurelayer.SpatialReference> inputSRs,
                                            List<SpatialReference> outSRs,
                                            List<ProjectionTransformation> transformations) {
    for (int i = 0; i < input.length; i++) {
      if (input[i] instanceof Geometry) {
        if (!inputSRs.get(i).toCoreSpatialReference().equals(outSRs.get(i))) {
          input[i] = OperatorProject.local().execute((Geometry) input[i], transformations.get(i), null);
        }
      }
    }
    return input;
  }

  /**
   * Returns a factory that the SQL runner calls with the first result set. It resolves each
   * field's column and metadata once and returns one extractor per field, in field order. Each
   * extractor keeps its own column and meta, so rows are read without repeating the lookups.
   */
  protected SQLRunner.ResultExtractorsConstructor createExtractorsConstructor(List<F> fields,
                                                                    GeometryFormat geometryFormat,
                                                                    CancellationService cancellationService) {
    return initResultSet -> {
      final SQLRunner.ResultExtractor[] extractors = new SQLRunner.ResultExtractor[fields.size()];
      int i = 0;
      for (F field : fields) {
        int col = mapFieldToColumn(initResultSet, field);
        M meta = mapFieldToQueryFieldMeta(initResultSet, col, field, cancellationService);
        extractors[i] = rs -> extractValue(geometryFormat, rs, col, field, meta);
        i++;
      }
      return extractors;
    };
  }

  @Override
  public void queryStream(D dataset,
                          List<String> outFields,
                          @Nullable FilterParams.Condition filter,
                          @Nullable Map<String, SpatialReference> fieldNameToOutSR,
                          Consumer<Object[]> rowConsumer,
                          QueryService.GeometryFormat geometryFormat,
                          @Nullable MaxRecords maxRecords,
                          @Nullable Limit limit,
                          CancellationService cancellationService) {
    // Reprojection needs decoded Geometry objects, so a non-empty output-reference map is rejected
    // for any other geometry format.
    if (geometryFormat != GeometryFormat.JAVA_GEOMETRY && fieldNameToOutSR != null && !fieldNameToOutSR.isEmpty()) {
      throw new IllegalArgumentException("outSR is only valid when geometryFormat is " + GeometryFormat.JAVA_GEOMETRY);
    }

    D optFiltered;
    if (filter != null) {
      checkFilter(filter);
      // The filter reads its input under IN_DATASET, which SingleResultProvider maps to the
      // unfiltered dataset, and names its output out.
      FilterParameters filterParameters = new FilterParameters("out", new FilterParams(filter, IN_DATASET));
      Tool filterTool = toolFactory.createTool(filterParameters, new SingleResultProvider(dataset), ExecutionType.QUERY)
        .orElseThrow(() -> new UnsupportedOperationException("Connector must support Filter tool"));

      // From here on, the filtered dataset replaces the input for both the count check and the
      // query.
      optFiltered = executeTool(filterTool, cancellationService);
    } else {
      optFiltered = dataset;
    }
    if (maxRecords != null) {
      // Runs before any row is read, so an oversized result throws before the consumer is called.
      checkCount(maxRecords, optFiltered, outFields, cancellationService);
    }

    // Geometry fields are taken from the original dataset; reprojection is set up only when an
    // output-reference map is given and the dataset has at least one geometry field.
    List<F> geometryFields = dataset.getFields().stream().filter(f -> f.getType() == FieldType.GEOMETRY).collect(Collectors.toList());
    if (fieldNameToOutSR != null && !geometryFields.isEmpty()) { // we potentially need to reproject
      // map requested output fields to dataset fields
      List<F> queriedFields = outFields.stream().map(dataset::getField).collect(Collectors.toList());
      List<com.esri.insights.api.featurelayer.SpatialReference> inputSRs = new ArrayList<>();
      List<SpatialReference> outSRs = new ArrayList<>();
      List<ProjectionTransformation> transformations = new ArrayList<>();
      // Builds three lists parallel to outFields. A geometry field with no requested reference
      // keeps its own reference, so projectGeometries finds equal references and leaves it
      // unchanged.
      for (F f : queriedFields) {
        com.esri.insights.api.featurelayer.SpatialReference inSR;
        SpatialReference outSR;
        ProjectionTransformation projectionTransformation;
        if (f.getType() == FieldType.GEOMETRY) {
          inSR = ((GeometryField) f).getExtent().getSpatialReference();
          outSR = fieldNameToOutSR.get(f.getName());
          if (outSR == null) outSR = inSR.toCoreSpatialReference();
          projectionTransformation = ProjectionTransformation.create(inSR.toCoreSpatialReference(), outSR, null);
        } else {
          inSR = null;
          outSR = null;
          projectionTransformation = null;
        }
        inputSRs.add(inSR);
        outSRs.add(outSR);
        transformations.add(projectionTransformation);
      }
      // Every streamed row passes through projectGeometries before it reaches the caller's
      // consumer.
      query(optFiltered, outFields, (row) -> rowConsumer.accept(projectGeometries(row, inputSRs, outSRs, transformations)),
        geometryFormat, limit, cancellationService
      );
    } else {
      query(optFiltered, outFields, rowConsumer, geometryFormat, limit, cancellationService);
    }
  }

  /**
   * Runs the query and pushes each row to the consumer; queryStream's reprojection wrapper relies
   * on row values following outFields order.
   */
  protected abstract void query(D dataset,
                                List<String> outFields,
                                Consumer<Object[]> rowConsumer,
                                GeometryFormat geometryFormat,
                                @Nullable Limit limit,
                                CancellationService cancellationService);

  /**
   * Throws the exception that maxRecords builds from the count only when the count is larger than
   * the allowed maximum; a count equal to it passes.
   */
  private void checkCount(MaxRecords maxRecords,
                          D dataset,
                          List<String> outFields,
                          CancellationService cancellationService) {
    EntityType<? extends Field> entityType = dataset.getEntityTypeForFields(
      outFields.stream().map(dataset::getField).collect(Collectors.toList())
    );
    // run an aggregate query to get the count
    long count = getNumberOfRecords(dataset, entityType, cancellationService);
    if (count > maxRecords.getCount()) {
      throw maxRecords.getExceptionProvider().apply(count);
    }
  }

  @Override
  public long getNumberOfRecords(D dataset, EntityType<? extends Field> entityType,
                                 CancellationService cancellationService) {
    // Counts through an Aggregate tool with one COUNT statistic per key field, each named cnt_
    // plus the field, so key id gives cnt_id. Only the first key's count, read from the first
    // feature of the result, is returned.
    List<String> keyFields = entityType.getKeyFieldNames();
    AggregateParameters aggregateParameters = new AggregateParameters("count",
      new AggregateParameters.Params(IN_DATASET,
        keyFields.stream().map(f -> new Statistic(StatisticType.COUNT, f, "cnt_" + f)).collect(Collectors.toList()),
        null, null
      )
    );
    // A connector whose factory gives no tool for these parameters fails here with
    // UnsupportedOperationException.
    Tool aggregateTool = toolFactory.createTool(aggregateParameters, new SingleResultProvider(dataset), ExecutionType.QUERY)
      .orElseThrow(() -> new UnsupportedOperationException("Connector must support Aggregate tool"));

    D countResult = executeTool(aggregateTool, cancellationService);
    List<String> countFields = keyFields.stream().map(f -> "cnt_" + f).collect(Collectors.toList());
    FeatureSet query = query(countResult, countFields, Collections.emptyList(),
      null, null, cancellationService);

    return ((Number) query.getFeatures().get(0).getAttributes().get(countFields.get(0))).longValue();
  }

  /**
   * Walks compound filters recursively and rejects any spatial condition that names another
   * dataset, since SingleResultProvider can serve only the input dataset.
   */
  private void checkFilter(FilterParams.Condition filter) {
    if (filter instanceof FilterParams.Compound) { // check all children
      ((FilterParams.Compound) filter).getFilters().forEach(this::checkFilter);
    } else if (filter instanceof FilterParams.Spatial && ((FilterParams.Spatial) filter).getTargetDataset() != null) {
      throw new IllegalStateException("Spatially filtering by another dataset not supported");
    }
  }

  /**
   * Returns the last result the tool passed to the receiver, cast to D, or null if the tool
   * reported none before execute returned. The query-service and publisher services are given as
   * null.
   */
  private D executeTool(Tool tool, CancellationService cancellationService) {
    // execute synchronously
    QueryResultReceiver resultReceiver = new QueryResultReceiver();
    tool.execute(resultReceiver, new ToolServices() {
      @Override
      public QueryServiceProvider getQueryServiceProvider() {
        return null;
      }

      @Override
      public FeatureServicePublisher getFeatureServicePublisher() {
        return null;
      }
    }, cancellationService);
    return resultReceiver.getDataset();
  }

  /**
   * Keeps only the most recent result passed to update; adding or removing a reference throws
   * IllegalStateException, and exists always reports true.
   */
  private final class QueryResultReceiver implements ResultReceiver {
    private Result result = null;

    @Override
    public void update(Result result) {
      this.result = result;
    }

    @Override
    public void addReference(Reference reference) {
      // not needed
      throw new IllegalStateException("Cannot add reference during query operations");
    }

    @Override
    public void removeReference(Reference reference) {
      // not needed
      throw new IllegalStateException("Cannot remove reference during query operations");
    }

    @Override
    public boolean exists() {
      return true;
    }

    D getDataset() {
      return (D) result;
    }
  }

  /**
   * Serves the one input dataset for the IN_DATASET id and throws IllegalStateException for any
   * other id.
   */
  private class SingleResultProvider implements ResultProvider {
    private final D dataset;

    SingleResultProvider(D dataset) {
      this.dataset = dataset;
    }

    @Override
    public Result get(String id) {
      if (IN_DATASET.equals(id)) {
        return dataset;
      } else {
        throw new IllegalStateException("unexpected dataset requested");
      }
    }
  }
}

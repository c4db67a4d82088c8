/*
 * Turns JDBC result sets from the feature layer queries into result objects: counts and extents,
 * features with WKB geometries, object ids, classification frequencies, unique values, statistics
 * and square bins. Columns are looked up by the label constants of the query classes, so each
 * reader depends on its matching query producing those labels. Values and geometries go through
 * the AbstractSQLDialect where one is passed. Each method advances the cursor itself, starting
 * from wherever it stands, normally before the first row.
 */
package com.esri.ads2.utils;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.dialect.results.FrequencyRecord;
import com.esri.ads.dialect.results.StatisticsRecord;
import com.esri.ads.dialect.results.UniqueValueRecord;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.BinsSelectQuery;
import com.esri.ads2.queries.impl.renderer.ClassificationStatisticsQuery;
import com.esri.ads2.queries.impl.renderer.FeatureServiceRendererSelectQuery;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorImportFromWkb;
import com.esri.core.geometry.Polygon;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

/**
 * Reads the results of the feature layer queries. Every method reads the whole result set before
 * it returns, so the caller may close it at once.
 */
public final class ResultSetUtil {

    private ResultSetUtil() {
    }

    /**
     * A date read through the JVM's time zone, shifted so that it gives the epoch milliseconds of
     * the stored wall-clock time read as UTC.
     */
    public static Long offsetEpoch(long epoch) {
        // getOffset includes daylight saving at that instant. In a UTC+2 zone, a stored 12:00 is
        // read as 10:00Z; adding 7,200,000 ms gives 12:00Z.
        return epoch + TimeZone.getDefault().getOffset(epoch);
    }

    public static Count buildCount(ResultSet resultSet) throws SQLException {
        // Only the first row is read, and an empty result counts as 0.
        return new Count(resultSet.next() ? resultSet.getInt(CountOrExtentConfig.COUNT) : 0);
    }

    /**
     * The count, the extent or both, as the request asked; an empty extent when no geometry
     * matched.
     */
    public static CountOrExtent buildCountOrExtent(ResultSet resultSet, IFeatureLayerParameters parameters) throws SQLException {
        // The count is read whenever a row exists, even for extent-only requests.
        boolean hasRow = resultSet.next();
        Integer count = hasRow ? resultSet.getInt(CountOrExtentConfig.COUNT) : 0;
        // Unless returnExtentOnly is exactly TRUE, only the count is returned.
        if (!Boolean.TRUE.equals(parameters.isReturnExtentOnly())) {
            return new CountOrExtent(count);
        }
        // No row and a null XMIN both yield an empty Envelope, which ResultJsonUtil.countOrExtent
        // writes as null bounds.
        Envelope extent = hasRow ? envelope(resultSet).orElseGet(Envelope::new) : new Envelope();
        // When both flags are TRUE, the count and the extent are returned together.
        if (Boolean.TRUE.equals(parameters.isReturnCountOnly())) {
            return new CountOrExtent(count, extent);
        }
        return new CountOrExtent(extent);
    }

    /**
     * The bounds of the first row (xmin, ymin, xmax, ymax); empty when there is no row or no bounds.
     */
    public static Optional<Envelope> firstEnvelope(ResultSet resultSet) throws SQLException {
        return resultSet.next() ? envelope(resultSet) : Optional.empty();
    }

    private static Optional<Envelope> envelope(ResultSet resultSet) throws SQLException {
        double xmin = resultSet.getDouble(CountOrExtentConfig.XMIN);
        // wasNull refers to the last column read, so XMIN must be read first. A null XMIN is taken
        // to mean there are no bounds; the other three columns are not checked.
        if (resultSet.wasNull()) {
            return Optional.empty();
        }
        return Optional.of(new Envelope(xmin, resultSet.getDouble(CountOrExtentConfig.YMIN),
                resultSet.getDouble(CountOrExtentConfig.XMAX), resultSet.getDouble(CountOrExtentConfig.YMAX)));
    }

    /**
     * One feature per row: the geometry from the column named like {@link ViewQueryConfig#SHAPE_ALIAS},
     * read as well-known binary, and every other column as an attribute under its label.
     */
    public static Iterator<Feature> toFeatureList(AbstractSQLDialect dialect, ResultSet resultSet, IFeatureLayer featureLayer,
                                                  IFeatureLayerParameters parameters) throws Exception {
        return toFeatures(dialect, resultSet, featureLayer.getView()).iterator();
    }

    public static Iterator<Feature> outStatistics(AbstractSQLDialect dialect, ResultSet resultSet, IAbstractView view,
                                                  IFeatureLayerParameters parameters) throws Exception {
        return toFeatures(dialect, resultSet, view).iterator();
    }

    /**
     * toFeatureList and outStatistics both land here. The whole result is copied into a list
     * before an iterator is handed back.
     */
    private static List<Feature> toFeatures(AbstractSQLDialect dialect, ResultSet resultSet, IAbstractView view) throws Exception {
        List<Feature> features = new ArrayList<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        while (resultSet.next()) {
            Map<String, Object> attributes = new LinkedHashMap<>();
            Geometry geometry = null;
            for (int i = 1; i <= columnCount; i++) {
                String label = metaData.getColumnLabel(i);
                // The shape column is matched ignoring case, so any capitalisation of the alias is
                // recognised.
                if (ViewQueryConfig.SHAPE_ALIAS.equalsIgnoreCase(label)) {
                    // The dialect returns the geometry as WKB. A null leaves the geometry null,
                    // and the feature is then built without one.
                    byte[] wkb = dialect.getGeometry(resultSet, i, view);
                    if (wkb != null) {
                        // Flags 0 with Geometry.Type.Unknown let the WKB's own type decide which
                        // geometry is created.
                        geometry = OperatorImportFromWkb.local().execute(0, Geometry.Type.Unknown, ByteBuffer.wrap(wkb), null);
                    }
                } else {
                    // LinkedHashMap keeps column order, which ResultJsonUtil then uses for its
                    // field list. A repeated label keeps only the last column's value.
                    attributes.put(label, dialect.getValue(resultSet, i));
                }
            }
            features.add(geometry == null ? new Feature(attributes) : new Feature(geometry, attributes));
        }
        return features;
    }

    public static Iterator<Integer> objectIds(ResultSet resultSet) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        while (resultSet.next()) {
            // Only the first column is read, as an int.
            ids.add(resultSet.getInt(1));
        }
        return ids.iterator();
    }

    /**
     * Each value of the classification field with its count and its share of all counted rows.
     */
    public static Iterator<FrequencyRecord> classificationFrequencies(ResultSet resultSet, IFeatureLayer featureLayer,
                                                                      IClassificationParameters parameters) throws SQLException {
        List<Number> values = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        long total = 0;
        while (resultSet.next()) {
            Object value = resultSet.getObject(FeatureServiceRendererSelectQuery.VALUE);
            long count = resultSet.getLong(FeatureServiceRendererSelectQuery.COUNT);
            // A value that is not a Number, including SQL NULL, is recorded as null.
            values.add(value instanceof Number ? (Number) value : null);
            counts.add(count);
            total += count;
        }
        List<FrequencyRecord> records = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            // Two passes are needed because the total is known only after every row is read. For
            // example, counts 3 and 1 give shares 0.75 and 0.25; a total of 0 gives 0 instead of a
            // division by zero.
            records.add(new FrequencyRecord(values.get(i), counts.get(i), total == 0 ? 0 : (double) counts.get(i) / total));
        }
        return records.iterator();
    }

    /**
     * Each combination of the unique value fields, in the columns before the count, with its
     * count.
     */
    public static Iterator<UniqueValueRecord> classificationUniqueValues(AbstractSQLDialect dialect, ResultSet resultSet,
                                                                         IClassificationParameters parameters) throws SQLException {
        List<UniqueValueRecord> records = new ArrayList<>();
        // The last column is taken to be the count, and the columns before it are the values. For
        // example, 3 columns give 2 values read from columns 1 and 2.
        int valueCount = resultSet.getMetaData().getColumnCount() - 1;
        while (resultSet.next()) {
            Object[] values = new Object[valueCount];
            for (int i = 0; i < valueCount; i++) {
                values[i] = dialect.getValue(resultSet, i + 1);
            }
            records.add(new UniqueValueRecord(resultSet.getLong(FeatureServiceRendererSelectQuery.COUNT), values));
        }
        return records.iterator();
    }

    public static StatisticsRecord classificationStatistics(ResultSet resultSet) throws SQLException {
        if (!resultSet.next()) {
            // With no row, every statistic is 0.
            return new StatisticsRecord(0, 0, 0, 0, 0);
        }
        // getDouble returns 0 for an SQL NULL, so a null statistic reads as 0.
        return new StatisticsRecord(resultSet.getDouble(ClassificationStatisticsQuery.MIN),
                resultSet.getDouble(ClassificationStatisticsQuery.MAX),
                resultSet.getDouble(ClassificationStatisticsQuery.SUM),
                resultSet.getDouble(ClassificationStatisticsQuery.AVG),
                resultSet.getDouble(ClassificationStatisticsQuery.STDDEV));
    }

    /**
     * One square polygon per bin, from the bin's column and row and the box size, with the bin's
     * other columns as attributes.
     */
    public static Iterator<Feature> toBinsList(ResultSet resultSet, ISummaryBinsParameters parameters) throws SQLException {
        List<Feature> features = new ArrayList<>();
        // The box size is in the same units as the bin indices are scaled to, and is the side
        // length of every square.
        double size = parameters.getBoxSize();
        ResultSetMetaData metaData = resultSet.getMetaData();
        while (resultSet.next()) {
            long column = resultSet.getLong(BinsSelectQuery.BIN_X);
            long row = resultSet.getLong(BinsSelectQuery.BIN_Y);
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                String label = metaData.getColumnLabel(i);
                // The bin index columns are excluded, so only the remaining columns become
                // attributes.
                if (!BinsSelectQuery.BIN_X.equalsIgnoreCase(label) && !BinsSelectQuery.BIN_Y.equalsIgnoreCase(label)) {
                    attributes.put(label, resultSet.getObject(i));
                }
            }
            Polygon bin = new Polygon();
            // Bin (column, row) covers column*size to (column+1)*size in x and row*size to
            // (row+1)*size in y. For example, size 10, column 2 and row -1 give x from 20 to 30
            // and y from -10 to 0. The ring starts at the lower left corner.
            bin.startPath(column * size, row * size);
            bin.lineTo(column * size, (row + 1) * size);
            bin.lineTo((column + 1) * size, (row + 1) * size);
            bin.lineTo((column + 1) * size, row * size);
            features.add(new Feature(bin, attributes));
        }
        return features.iterator();
    }
}

/*
 * Static helpers shared across the program: JSON conversion, geometry field lookup, name
 * de-duplication bounded by UTF-8 byte length, Esri geometry JSON to WKB/WKT export, exception
 * translation, ids, time and number conversion, named thread pools and null-tolerant merging.
 * Geometry text takes one path: it is parsed, normalized in its own spatial reference, projected
 * only when a different output reference is given, then exported. Unique names come from
 * getUniqueNameFor, which trims to a byte limit and then repeatedly calls renameDuplicate with a
 * Suffixer pattern until no case-insensitive clash remains. None of the helpers keep shared
 * mutable state.
 */
package com.esri.insights.utils;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorClip;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorExportToWkt;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.SpatialReferencePrecisionDescriptor;
import com.esri.insights.AuthenticationError;
import com.esri.insights.FeatureClass;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings({"WeakerAccess", "CatchMayIgnoreException", "unused"})
public class Utils {
    // A logger is fetched from the factory on every call; the thread-pool uncaught-exception
    // handler relies on it.
    private static final Logger getLogger() { return InsightsLoggerFactory.getLogger(Utils.class); }

    // Entries are lower case and lookups lower-case the name, so "COUNT" and "count" are both
    // treated as reserved.
    private static final HashSet<String> OUTSTATISTIC_RESERVED_WORDS = new HashSet<>(Arrays.asList("count", "sum", "min", "max", "avg", "stddev", "var"));

    private Utils() { throw new IllegalAccessError("Utility class"); }

    // A new ObjectMapper is built per call, and the checked serialization exception is rethrown
    // unchecked.
    public static String toJson(Object object) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    // Converts by serializing the Jackson tree to text and parsing that text into an org.json
    // object.
    public static org.json.JSONObject toJSONObject(JsonNode jsonNode) {
        try {
            return new org.json.JSONObject(new ObjectMapper().writeValueAsString(jsonNode));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    // Both a missing node and a JSON null give null; any other node gives its JSON text, so a text
    // node keeps its quotes.
    public static String jsonNodeToString(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        return node.toString();
    }

    public static void throwIf(boolean assertion, String message) {
        if (assertion) {
            throw new RuntimeException(message);
        }
    }

    // Any field typed as geometry is cast to GeometryField, so a geometry-typed field of another
    // class would fail with ClassCastException.
    public static List<Dataset.GeometryField> getGeometryFields(Collection<? extends Dataset.Field> fields) {
        return fields.stream()
                .filter(f -> f.getType() == esriFieldType.esriFieldTypeGeometry)
                .map(f -> (Dataset.GeometryField) f)
                .collect(Collectors.toList());
    }

    // Combines matches with StreamUtils.onlyOne; an empty Optional comes back when no field is
    // geometry-typed.
    public static Optional<Dataset.GeometryField> getGeometryField(Collection<? extends Dataset.Field> fields) {
        return fields.stream()
                .filter(f -> f.getType() == esriFieldType.esriFieldTypeGeometry)
                .map(f -> (Dataset.GeometryField) f)
                .reduce(StreamUtils.onlyOne());
    }

    // Like the single-dataset variant, but a field must also be associated with the given entity
    // id.
    public static Optional<Dataset.GeometryField.Multi> getGeometryField(Collection<Dataset.Field.Multi> fields, Entity entity) {
        return fields.stream()
                .filter(f -> f.isAssociatedWithEntity(entity.getId()) && f.getType() == esriFieldType.esriFieldTypeGeometry)
                .map(f -> (Dataset.GeometryField.Multi) f)
                .reduce(StreamUtils.onlyOne());
    }

    // For example "Sum" becomes "Sum_", while "total" is returned unchanged.
    public static String getSanitizedOutStatisticFieldName(String name) {
        // Output field name must not be a stats() reserved word.
        if (OUTSTATISTIC_RESERVED_WORDS.contains(name.toLowerCase())) {
            name = name + "_";
        }
        return name;
    }

    public static String getUniqueNameFor(String name, Collection<String> otherNames, Suffixer suffixer) {
        return getUniqueNameFor(name, otherNames, Integer.MAX_VALUE, suffixer);
    }

    // The AtomicReference only gives the lambda a mutable holder. Example with UNDERSCORE and
    // others ["A", "a_1"]: "a" clashes with "A" and becomes "a_1", which clashes and becomes
    // "a_2", which is returned. maxLength counts UTF-8 bytes, not characters.
    public static String getUniqueNameFor(String name, Collection<String> otherNames, int maxLength, Suffixer suffixer) {
        name = trim(name, maxLength);
        AtomicReference<String> n = new AtomicReference<>(name);
        while (otherNames.stream().anyMatch(f -> f.equalsIgnoreCase(n.get()))) {
            n.set(renameDuplicate(n.get(), maxLength, suffixer));
        }
        return n.get();
    }

    // When the name matches the pattern, its digit suffix is incremented with BigInteger so
    // arbitrarily long digit runs never overflow; a blank suffix or a non-matching name gets
    // separator plus "1". The base is trimmed to leave room for the suffix, whose characters here
    // are all single-byte. Example: "abcde" with maxLength 5 under UNDERSCORE gives "abc_1".
    private static String renameDuplicate(String name, int maxLength, Suffixer suffixer) {
        String baseName = name;
        String suffix;
        String startsAt = "1";
        Matcher matcher = suffixer.pattern.matcher(name);
        if (matcher.matches()) {
            baseName = matcher.group("name");
            String seq = matcher.group("suffix");
            if (seq == null || seq.isEmpty()) {
                suffix = suffixer.separator + startsAt;
            } else {
                BigInteger s = new BigInteger(seq).add(BigInteger.ONE);
                suffix = suffixer.separator + s;
            }
        }
        else {
            suffix = suffixer.separator + startsAt;
        }
        return trim(baseName, maxLength - suffix.length()) + suffix;
    }

    // Drops one trailing character per pass and re-measures until the UTF-8 byte length fits, so
    // "héllo" with limit 3 ends as "hé".
    public static String trim(String name, int length) {
        while (true) {
            int byteLenth = byteLength(name);
            if (byteLenth <= length) {
                return name;
            }
            else {
                name = name.substring(0, name.length() - 1);
            }
        }
    }

    // UTF-8 encoded length of the sequence, computed without encoding it
    private static int byteLength(CharSequence sequence) {
        // Example: "a" counts 1, "é" counts 2 and "€" counts 3.
        int count = 0;
        for (int i = 0, len = sequence.length(); i < len; i++) {
            char ch = sequence.charAt(i);
            if (ch <= 0x7F) {
                count++;
            } else if (ch <= 0x7FF) {
                count += 2;
            } else if (Character.isHighSurrogate(ch)) {
                // A high surrogate stands for a whole four-byte code point, so the low surrogate
                // after it is skipped.
                count += 4;
                ++i;
            } else {
                count += 3;
            }
        }
        return count;
    }

    // With no output spatial reference the geometry is normalized but never projected.
    public static WKBGeometry toWkb(String geometryJson) {
        return toWkb(geometryJson, null);
    }

    // Any failure, such as malformed JSON or a failed projection, is swallowed and null is
    // returned, so callers must handle null.
    public static WKBGeometry toWkb(String geometryJson, FeatureClass.SpatialReference outSpatialReference) {
        try {
            MapGeometry geometry = Utils.normalizeAndProjectGeometry(geometryJson, outSpatialReference);
            return Utils.toWkbGeometry(geometry);
        } catch (Exception ignore) {}
        return null;
    }

    public static String toWkt(String geometryJson, FeatureClass.SpatialReference outSpatialReference) {
        try {
            MapGeometry geometry = Utils.normalizeAndProjectGeometry(geometryJson, outSpatialReference);
            return Utils.toWktGeometry(geometry);
        } catch (Exception ignore) {}
        return null;
    }

    private static MapGeometry normalizeAndProjectGeometry(String geometryJson, FeatureClass.SpatialReference outSpatialReference) throws IOException {
        MapGeometry geometry = Utils.getMapGeometry(geometryJson);
        return Utils.normalizeAndProjectGeometry(geometry, outSpatialReference);
    }

    // When the input JSON has no spatial reference, the geometry passes through untouched and no
    // projection happens even if an output reference is given. Projection runs only when the
    // output reference differs; otherwise the input reference is kept.
    private static MapGeometry normalizeAndProjectGeometry(MapGeometry mapGeometry, FeatureClass.SpatialReference outSpatialReference) {
        final SpatialReference outSR = outSpatialReference != null ? outSpatialReference.toCoreSpatialReference() : null;
        Geometry geometry = mapGeometry.getGeometry();
        SpatialReference inSR = mapGeometry.getSpatialReference();

        if (inSR != null) {
            geometry = Utils.normalizeGeometry(geometry, inSR);
            if (outSR != null && !outSR.equals(inSR)) {
                geometry = Utils.projectGeometry(geometry, inSR, outSR);
                return new MapGeometry(geometry, outSR);
            }
        }
        return new MapGeometry(geometry, inSR);
    }

    // The SRID is the input reference's latest id, or null when the geometry carried no reference.
    private static WKBGeometry toWkbGeometry(MapGeometry geometry) {
        OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        OperatorExportToWkb operatorExport = (OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb);
        byte[] bytes = operatorExport.execute(0, geometry.getGeometry(), null).array();
        SpatialReference inSR = geometry.getSpatialReference();
        return new WKBGeometry(bytes, inSR != null ? inSR.getLatestID() : null);
    }

    // WKT output carries no spatial reference, unlike the WKB path.
    private static String toWktGeometry(MapGeometry geometry) {
        OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        OperatorExportToWkt operatorExport = (OperatorExportToWkt) factory.getOperator(Operator.Type.ExportToWkt);
        return operatorExport.execute(0, geometry.getGeometry(), null);
    }

    private static Geometry projectGeometry(Geometry geometry, SpatialReference inSR, SpatialReference outSR) {
        OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        ProjectionTransformation transform = ProjectionTransformation.create(inSR, outSR, null);
        OperatorProject operatorProject = (OperatorProject) factory.getOperator(Operator.Type.Project);
        return operatorProject.execute(geometry, transform, null);
    }

    // Geometry.Type.Unknown lets the importer take whatever geometry type the JSON describes,
    // along with any spatialReference it contains.
    private static MapGeometry getMapGeometry(String geometryJson) throws IOException {
        OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        OperatorImportFromJson importerJSONObject = (OperatorImportFromJson) factory.getOperator(Operator.Type.ImportFromJson);
        return importerJSONObject.execute(Geometry.Type.Unknown, geometryJson);
    }

    // Empty geometries and points skip clipping but are still simplified with force set. For a
    // pannable reference only y is clipped and x is folded into the 360 range; otherwise the
    // geometry is clipped to the reference's XY grid domain.
    private static Geometry normalizeGeometry(Geometry geom, SpatialReference spRef) {
        Geometry output;
        if (!geom.isEmpty() && !(geom instanceof Point)) {
            if (spRef.isPannable()) {
                // wrap x
                Envelope2D extent = spRef.getPannableExtent();
                Envelope2D geomEnv = new Envelope2D();
                geom.queryEnvelope2D(geomEnv);
                // Widening the geometry's own x range by 3 on each side and copying it into the
                // clip extent keeps the clip from cutting anything in x; the intersect then leaves
                // the y range shared by the pannable extent and the geometry.
                geomEnv.inflate(3, 0);
                extent.xmin = geomEnv.xmin;
                extent.xmax = geomEnv.xmax;
                extent.intersect(geomEnv);
                Geometry clippedToY = OperatorClip.local().execute(geom, extent, spRef, null);
                output = OperatorProject.local().foldInto360Range(clippedToY, spRef);
            } else {
                SpatialReferencePrecisionDescriptor srpd = new SpatialReferencePrecisionDescriptor();
                spRef.queryPrecisionDescriptor(srpd);
                Envelope2D domain = srpd.getXYGridRange();
                output = OperatorClip.local().execute(geom, domain, spRef, null);
            }
        }
        else {
            output = geom;
        }

        OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        OperatorSimplify operatorSimplify = (OperatorSimplify) factory.getOperator(Operator.Type.Simplify);
        return operatorSimplify.execute(output, spRef, true, null);
    }

    // Walks the cause chain recursively and returns the first InsightsException found or the first
    // cause that maps to one, or null when nothing in the chain matches. SQL state 57014 maps to a
    // timeout, and an ESRI message maps to a projection error when it contains "[-2026]" and to a
    // geometry error otherwise. An SQLException matching neither falls through to its cause.
    public static InsightsException findInsightsException(Throwable t) {
        if (t instanceof InsightsException) {
            return (InsightsException) t;
        }

        if (t instanceof SQLException) {
            SQLException sqlException = (SQLException) t;
            String msg = sqlException.getMessage();
            if ("57014".equals(sqlException.getSQLState())) {
                return new InsightsException(LogCode.SQL_TIMEOUT);
            }
            if (msg != null && msg.contains("ESRI")) {
                if (msg.contains("[-2026]")) {
                    return new InsightsException(LogCode.PROJECTION_ERROR, sqlException);
                }
                return new InsightsException(LogCode.ST_GEOMETRY_ERROR, sqlException);
            }
        }
        else if (t instanceof AuthenticationError.AccessDenied) {
            return new InsightsException(LogCode.PERMISSION_DENIED);
        }
        else if (t instanceof AuthenticationError.TokenInvalid) {
            return new InsightsException(LogCode.TOKEN_INVALID);
        }
        else if (t instanceof AuthenticationError.TokenRequired) {
            return new InsightsException(LogCode.TOKEN_REQUIRED);
        }

        Throwable cause = t.getCause();
        if (cause == null) {
            return null;
        }

        return Utils.findInsightsException(cause);
    }

    /**
     * @return a base64 id of at most 22 characters
     */
    public static String generateId() {
        // Sixteen UUID bytes encode to 24 URL-safe Base64 characters ending in "==". Stripping
        // '-', '_' and '=' leaves 22, or fewer when the encoding held '-' or '_'.
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().encodeToString(bb.array()).replaceAll("[-_=]", "");
    }

    // The instant is turned into UTC wall-clock fields and the Timestamp is built from those
    // fields in the JVM default zone. Epoch 0 therefore reads as 1970-01-01 00:00:00, and getTime
    // equals the input only when the default zone is UTC.
    public static Timestamp toUTC(long epochMilliseconds) {
        return Timestamp.valueOf(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMilliseconds), ZoneOffset.UTC));
    }

    public static BigDecimal round(double value) {
        // BigDecimal.valueOf goes through Double.toString, then rounds half-even to 8 places:
        // 2.5E-8 becomes 0.00000002 and 0.1 becomes 0.10000000.
        return BigDecimal.valueOf(value).setScale(8, BigDecimal.ROUND_HALF_EVEN);
    }

    // Threads are named "insights-<name>-pool-0", "-1" and so on. The handler only sees exceptions
    // that escape a thread, so failures of tasks passed to submit stay in their Future and are not
    // logged here.
    private static ThreadFactory createThreadFactory(String name) {
        return new ThreadFactoryBuilder()
                .setNameFormat("insights-" + name + "-pool-%d")
                .setUncaughtExceptionHandler((t, e) -> getLogger().error("Uncaught exception in " + t.getName(), e))
                .build();
    }

    public static ExecutorService newFixedThreadPool(int nThreads, String name) {
        return Executors.newFixedThreadPool(nThreads, createThreadFactory(name));
    }

    public static ExecutorService newCachedThreadPool(String name) {
        return Executors.newCachedThreadPool(createThreadFactory(name));
    }

    public static ScheduledExecutorService newScheduledThreadPool(int nThreads, String name) {
        return Executors.newScheduledThreadPool(nThreads, createThreadFactory(name));
    }

    // A null list counts as empty. When both are present the result keeps first-seen order and
    // drops equal duplicates, e.g. [a, b] and [b, c] give [a, b, c]. When one is null the other is
    // copied as-is, so [a, a] and null give [a, a].
    public static <T> List<T> mergeLists(Collection<T> list1, Collection<T> list2) {
        if (list1 == null) {
            if (list2 == null) {
                return new ArrayList<>();
            }
            else {
                return new ArrayList<>(list2);
            }
        }
        else if (list2 == null) {
            return new ArrayList<>(list1);
        }
        else {
            return Stream.of(list1, list2)
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());
        }
    }

    // Values from map2 win on key clashes. When only one map is non-null that same instance is
    // returned, not a copy, and two nulls give null.
    public static <K, V> Map<K, V> mergeMaps(Map<K, V> map1, Map<K, V> map2) {
        if (map1 != null) {
            if (map2 != null) {
                HashMap<K, V> map = new HashMap<>(map1);
                map.putAll(map2);

                return map;
            }
            else {
                return map1;
            }
        }
        else {
            return map2;
        }
    }

    // The pattern must define the groups "name" and "suffix"; the separator goes before each new
    // number. The constructor is package-private, so outside code can only use the shared
    // constants.
    public static class Suffixer {
        /**
         * Name is greedy, so only digits after the last underscore count as the sequence; "a_b"
         * does not match and gets "_1" appended. VIEW works the same way with "_v_". EMPTY always
         * matches, taking all trailing digits as the sequence.
         */
        public static final Suffixer UNDERSCORE = new Suffixer(Pattern.compile("(?<name>.*)_(?<suffix>\\d*)$"), "_");
        /**
         * The reluctant name group lets every trailing digit become the sequence: "abc9" becomes
         * "abc10" and "abc" becomes "abc1".
         */
        public static final Suffixer EMPTY = new Suffixer(Pattern.compile("(?<name>.*?)(?<suffix>\\d*)$"), "");
        /**
         * For example "t_v_2" becomes "t_v_3", and "t" becomes "t_v_1".
         */
        public static final Suffixer VIEW = new Suffixer(Pattern.compile("(?<name>.*)_v_(?<suffix>\\d*)$"), "_v_");

        final Pattern pattern;
        final String separator;

        Suffixer(Pattern pattern, String separator) {
            this.pattern = pattern;
            this.separator = separator;
        }
    }

    // Holds WKB bytes and the SRID read from the geometry's spatial reference, or null when it had
    // none. getBytes returns the stored array itself.
    public static class WKBGeometry {
        private byte[] bytes;
        private Integer srid;

        public WKBGeometry(byte[] bytes, Integer srid) {
            this.bytes = bytes;
            this.srid = srid;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public Integer getSrid() {
            return srid;
        }
    }
}

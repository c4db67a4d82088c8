/*
 * Static Oracle helpers for reading SDO geometry structs into JGeometry and turning field names
 * into valid, unique identifiers. They also build random table, constraint and alias names that
 * fit Oracle's 30-character identifier limit. getTargetSpatialType picks the spatial type a
 * dataset's geometry fields already use.
 */
package com.esri.insights.oracle.utils;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.IdentifierUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.db.OracleRunner;

import java.sql.Struct;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.spatial.geometry.JGeometry;

import org.apache.commons.lang3.RandomStringUtils;

public final class OracleUtils {

    private static final int SHORT_ID_LENGTH = 16;  // length of the random part of table names
    public static final int MAX_ORACLE_IDENTIFIER_LENGTH = 30;

    /**
     * Matches every character that is not a Unicode letter, an ASCII digit or an underscore.
     */
    private static final Pattern FIELD_NAME_INVALID = Pattern.compile("[^\\p{L}0-9_]");

    private static final Logger LOG = LoggerFactory.getLogger(OracleUtils.class);

    private static final int PREFIX_LEN = 3;
    /**
     * randomAlphanumeric(1, 3) yields one or two characters, chosen once per class load and shared
     * by every alias built in this JVM.
     */
    private static final String PREFIX = RandomStringUtils.randomAlphanumeric(1, PREFIX_LEN).toUpperCase(Locale.ENGLISH);

    private OracleUtils() {
        throw new IllegalAccessError("utility");
    }

    public static JGeometry loadJGeom(Struct object) {
        try {
            // A null struct yields a null geometry rather than an error; any failure while loading
            // is logged and rethrown as IllegalStateException.
            if (object == null) {
                return null;
            }

            return JGeometry.loadJS(object);

        } catch (Exception e) {
            LOG.error("read geometry loadJS failed", e);
            throw new IllegalStateException("Corrupt JGeometry.loadJS", e);
        }
    }

    public static String getValidFieldName(String fieldName, Set<String> otherNames) {
        return FieldUtils.getUniqueName(fieldName, otherNames);
    }

    /**
     * Upper-cases, replaces invalid characters with underscores, then makes the name unique
     * within 30 characters.
     */
    public static String getValidInternalFieldName(String fieldName, Set<String> otherNames) {
        // Example: "Area (km²)" becomes "AREA (KM²)" and then "AREA__KM__", since the space, both
        // parentheses and the superscript two are not letters.
        return FieldUtils.getUniqueName(getSanitizedFieldName(fieldName.toUpperCase(Locale.ENGLISH)), otherNames, MAX_ORACLE_IDENTIFIER_LENGTH);
    }

    public static String getSanitizedFieldName(String name) {
        return FIELD_NAME_INVALID.matcher(name).replaceAll("_");
    }

    public static String generateRandomIdentifier(String prefix) {
        // The random part fills the name up to 29 characters, one below the limit; "PK_SRC_TMP_"
        // (11 characters) gets 18 random ones.
        return prefix + RandomStringUtils.randomAlphanumeric(MAX_ORACLE_IDENTIFIER_LENGTH - prefix.length() - 1)
                .toUpperCase(Locale.ENGLISH);
    }

    public static String generateRandomIdentifier(String prefix, int offset) {
        // The same scheme, but offset characters are left free instead of one, so the result is 30
        // minus offset characters long.
        return prefix + RandomStringUtils.randomAlphanumeric(MAX_ORACLE_IDENTIFIER_LENGTH - prefix.length() - offset)
                .toUpperCase(Locale.ENGLISH);
    }

    public static String generateRandomTableIdentifier(String prefix) {
        // Same naming as generateRandomTable, but only the string is returned, with no schema
        // attached.
        String baseName = "T$IN_" + prefix + RandomStringUtils.randomAlphanumeric(SHORT_ID_LENGTH);
        return IdentifierUtils.trim(baseName, MAX_ORACLE_IDENTIFIER_LENGTH).toUpperCase(Locale.ENGLISH);
    }

    public static CatalogTable generateRandomTable(OracleRunner sqlRunner, String prefix) {
        String baseName = "T$IN_" + prefix + RandomStringUtils.randomAlphanumeric(SHORT_ID_LENGTH);
        String tableName = IdentifierUtils.trim(baseName, MAX_ORACLE_IDENTIFIER_LENGTH).toUpperCase(Locale.ENGLISH);
        // The table is tied to the runner's current schema.
        return new CatalogTable(sqlRunner.getSchema(), tableName);
    }

    public static String getAliasPolygon(String name) {
        // If the name plus 3 stays under 30, the prefix is prepended; otherwise the name's first
        // three characters are cut before prepending. A 28-character name gives 28+3=31, so it
        // keeps 25 characters plus a 1- or 2-character prefix.
        return name.length() + PREFIX_LEN < MAX_ORACLE_IDENTIFIER_LENGTH ? PREFIX + name : PREFIX + name.substring(PREFIX_LEN);
    }

    public static SpatialType getTargetSpatialType(OracleDataset dataset, SpatialType targetSpatialType) {
        SpatialType spatialType = targetSpatialType;

        // Gathers the distinct spatial types of geometry fields, and the reducer is given
        // MIXED_SPATIAL_EXTENSIONS as its failure. With no geometry fields the result is null.
        SpatialType existingSpatialType = dataset.getFields().stream()
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .map(OracleField::getSpatialType)
                .distinct()
                .reduce(StreamUtils.onlyOne(Errors.MIXED_SPATIAL_EXTENSIONS::exception))
                .orElse(null);

        // A type already in use by the dataset overrides the requested one; otherwise the
        // requested type is returned unchanged.
        if (existingSpatialType != null) {
            spatialType = existingSpatialType;
            LOG.debug("The target spatial type is set on existing " + spatialType.toString());
        }

        return spatialType;
    }
}

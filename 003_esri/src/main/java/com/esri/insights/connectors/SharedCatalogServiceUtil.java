package com.esri.insights.connectors;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SharedCatalogServiceUtil {

    private SharedCatalogServiceUtil() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalAccessError("utility class");
    }

    /**
     * Method that returns the fully qualified name of the database table.
     *
     * @param sqlRunner the SQLRunner instance
     * @param databaseSql the database SQL statement
     * @param table the table that requires the fully qualified name
     * @return the fully qualified name of the database table
     */
    public static String getFullyQualifiedTableName(SQLRunner sqlRunner, String databaseSql, Table table) {
        // With no row the prefix is empty. For example, database "sales", schema "dbo" and table
        // "t" give "sales.dbo.t", and with no row "dbo.t".
        String dbName = sqlRunner.query(databaseSql,
                resultSet -> resultSet.next() ? resultSet.getString(1) + "." : "",
                CancellationService.noop());
        return dbName + table.getSchema() + "." + table.getName();
    }

    /**
     * Method that gets the name of the field that is the subtype for the given table. If it
     * is the name of a database column, then it gets transformed to the name of the internal
     * field.
     *
     * @param sqlRunner the SQLRunner instance
     * @param subtypeAttributeSql the subtype attribute SQL statement
     * @param fullyQualifiedTableName the fully qualified name of the database table
     * @param columnFieldNameMap the map of the database column names to the internal field names
     * @return the field name of the subtype
     */
    public static String getSubtypeFieldName(SQLRunner sqlRunner, String subtypeAttributeSql,
            String fullyQualifiedTableName, Map<String, String> columnFieldNameMap) {
        // The name of the field that is the subtype. If it is the name of a database column,
        // then it gets transformed to the name of the internal field.
        return sqlRunner.query(subtypeAttributeSql, Collections.singletonList(fullyQualifiedTableName),
                resultSet -> {
                    String attributeName = resultSet.next()
                            ? resultSet.getString(1) : null;
                    // No row yields null; an empty name is also returned unchanged, without a map
                    // lookup.
                    if (attributeName == null || attributeName.isEmpty()) {
                        return attributeName;
                    }
                    // Keys of columnFieldNameMap are matched in lower case. Locale.ENGLISH keeps
                    // the case mapping the same on every default locale. A column with no mapped
                    // field yields null.
                    return columnFieldNameMap.get(attributeName.toLowerCase(Locale.ENGLISH));
                }, CancellationService.noop());
    }

    /**
     * Method that gets the collection of subtypes.
     *
     * @param sqlRunner the SQLRunner instance
     * @param subtypeDomainSql the subtype domain SQL statement
     * @param codeValueSql the SQL statement for the code values
     * @param tableName the name of the table that the subtypes correspond to
     * @param codeValues the code values
     * @param attributeFieldTypeMap the map of the attributes and the associated field types
     * @param columnFieldNameMap the map of the database column names to the internal field names
     * @return the collection of subtypes
     */
    public static Collection<SubtypeDataset> getSubtypesCollection(SQLRunner sqlRunner,
            String subtypeDomainSql, String codeValueSql, String tableName, Map<Long, String> codeValues,
            Map<String, String> attributeFieldTypeMap, Map<String, String> columnFieldNameMap) {
        Collection<SubtypeDataset> subtypeDatasets = new ArrayList<>();
        // One domain query is issued per subtype code, so the query count grows with the number of
        // subtypes.
        for (Map.Entry<Long, String> entry : codeValues.entrySet()) {
            String subtypeDomainsSql = new StringTemplate(subtypeDomainSql)
                    .put("subtypeName", entry.getValue())
                    .put("tableName", tableName)
                    .build();
            Map<String, CodedValueDomainDataset> subtypeDomains = sqlRunner.query(subtypeDomainsSql,
                    resultSet -> {
                        Map<String, CodedValueDomainDataset> subtypeDomainsMap = new HashMap<>();
                        while (resultSet.next()) {
                            String attribute = resultSet.getString(1)
                                    .toLowerCase(Locale.ENGLISH);
                            String domainName = resultSet.getString(2);
                            FieldType fieldType = FieldType.fromString(attributeFieldTypeMap.get(attribute));

                            // This nested query runs while the outer result set is still open, so
                            // the runner must allow a second statement during the callback. It
                            // runs once per domain row of each subtype.
                            List<CodedValue> codedValues = sqlRunner.query(codeValueSql, Collections.singletonList(domainName),
                                    result -> getCVFromResultSet(fieldType, result), CancellationService.noop());

                            // Add this to the output of coded value domains.
                            if (!codedValues.isEmpty()) {
                                CodedValueDomainDataset codedValueDomainDataset =
                                        new CodedValueDomainDataset(domainName, codedValues);
                                subtypeDomainsMap.put(columnFieldNameMap.get(attribute), codedValueDomainDataset);
                            }
                        }
                        // An empty result becomes the shared immutable empty map, so callers
                        // cannot add entries to it.
                        return !subtypeDomainsMap.isEmpty() ? subtypeDomainsMap : Collections.emptyMap();
                    }, CancellationService.noop());
            // A SubtypeDataset is added for every code, even when it has no domains.
            subtypeDatasets.add(new SubtypeDataset(entry.getKey(), entry.getValue(), subtypeDomains));
        }
        return subtypeDatasets;
    }

    /**
     * Method that retrieves the code values for the subtypes.
     *
     * @param sqlRunner the SQLRunner instance
     * @param subtypeCodeValueSql the subtype codevalue sql
     * @param fullyQualifiedTableName the fully qualified name of the database table
     * @return the code values for the subtypes
     */
    public static Map<Long, String> getSubtypesCodeValue(SQLRunner sqlRunner, String subtypeCodeValueSql,
            String fullyQualifiedTableName) {
        return sqlRunner.query(subtypeCodeValueSql, Collections.singletonList(fullyQualifiedTableName),
                resultSet -> {
                    Map<Long, String> codeValue = new HashMap<>();
                    while (resultSet.next()) {
                        // A repeated code overwrites the earlier name. A SQL NULL code reads as 0.
                        codeValue.put(resultSet.getLong(1), resultSet.getString(2));
                    }
                    return codeValue;
                }, CancellationService.noop());
    }

    /**
     * Method that retrieves the Map of the attribute name to its field type.
     *
     * @param sqlRunner the SQLRunner instance
     * @param attributeFieldTypeSql the attribute field type SQL statement
     * @param fullyQualifiedTableName the fully qualified name of the database table
     * @return the Map of the attribute name to its field type
     */
    public static Map<String, String> getAttributeFieldType(SQLRunner sqlRunner, String attributeFieldTypeSql,
            String fullyQualifiedTableName) {
        return sqlRunner.query(attributeFieldTypeSql, Collections.singletonList(fullyQualifiedTableName),
                resultSet -> {
                    Map<String, String> attributeFieldType = new HashMap<>();
                    while (resultSet.next()) {
                        // Names are lower-cased so the lookups in getSubtypesCollection match.
                        // Names equal apart from case keep the last type read.
                        attributeFieldType.put(resultSet.getString(1).toLowerCase(Locale.ENGLISH),
                                resultSet.getString(2));
                    }
                    return attributeFieldType;
                }, CancellationService.noop());
    }

    /**
     * Method that generates the list of {@link CodedValue}.
     *
     * @param type the type of the field
     * @param resultSet the result set
     * @return the list of {@link CodedValue}
     * @throws SQLException if database errors occur
     */
    public static List<CodedValue> getCVFromResultSet(FieldType type, ResultSet resultSet) throws SQLException {
        // Column 1 is the display name and column 2 the code; the field type decides the code's
        // Java type (Integer, Double, epoch-millis Long, or String).
        List<CodedValue> codedValue = new ArrayList<>();
        while (resultSet.next()) {
            String name = resultSet.getString(1);
            Object code;

            if (type.isInteger()) {
                // Integer and floating-point codes are stored as text and parsed here. Non-numeric
                // text throws NumberFormatException and aborts the whole list.
                code = Integer.valueOf(resultSet.getString(2));
            } else if (type.isFloatingPoint()) {
                code = Double.valueOf(resultSet.getString(2));
            } else if (type.isDateType()) {
                String input = resultSet.getString(2);
                try {
                    OffsetDateTime.parse(input);
                    // Instant.parse runs only when the text also parses as an OffsetDateTime, i.e.
                    // when it carries its own offset; the code becomes epoch milliseconds.
                    code = Instant.parse(resultSet.getString(2)).toEpochMilli();
                } catch (DateTimeParseException ex) {
                    // Text without an offset fails the OffsetDateTime parse and is read as UTC by
                    // appending "Z". Text that still fails throws DateTimeParseException out of
                    // this method.
                    code = Instant.parse(resultSet.getString(2) + "Z").toEpochMilli();
                }
            } else {
                code = resultSet.getString(2);
            }

            codedValue.add(new CodedValue(code, name));
        }
        return codedValue;
    }

}

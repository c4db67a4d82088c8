/*
 * Creates a PostgreSQL table that matches a set of parsed upload fields, then bulk-loads a
 * temporary CSV file into it. createTable builds the column list from a SERIAL primary key plus
 * one column per field, typed through getPGType, and runs CREATE TABLE on one connection. It then
 * opens a second connection and streams the file in through the COPY protocol. Any SQL or file
 * failure is logged and rethrown as an upload error.
 */
package com.esri.insights.connectors.postgresql.base.tools.upload;

import com.esri.insights.Field;
import com.esri.insights.ParserFieldType;
import com.esri.insights.api.Errors;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

import static com.esri.insights.connectors.postgresql.base.PGUtils.escapeIdentifier;

public final class TableCreator {
    private final static Logger LOG = LoggerFactory.getLogger(TableCreator.class);

    private TableCreator() {
    }

    /**
     * Every field name must be a key in sanitizedLookup, or the get call returns null and
     * getInternalName throws. header is placed verbatim among the COPY options, ahead of
     * DELIMITER.
     */
    static void createTable(Iterable<Field> fields, Map<String, PostgresField> sanitizedLookup,
                            String tempFilePath, String oidField,
                            String schemaTableName, String header, DataSource datasource) {

        final String FIELD = "${name} ${type}${constraints}";
        String constraints = "constraints";
        List<String> fieldsForCreateTable = new ArrayList<>();
        List<String> fieldsForCopyTable = new ArrayList<>();
        // The key column comes first in CREATE TABLE but is left out of the COPY column list, so
        // PostgreSQL fills it from the SERIAL sequence as rows arrive.
        fieldsForCreateTable.add(new StringTemplate(FIELD)
                .put("name", oidField)
                .put("type", "SERIAL")
                .put("constraints", " PRIMARY KEY")
                .build());
        //prepare sql to create table
        for (Field field : fields) {
            fieldsForCreateTable.add(new StringTemplate(FIELD)
                    .put("name", escapeIdentifier(sanitizedLookup.get(field.name).getInternalName()))
                    .put("type", getPGType(field.fldType))
                    .put("constraints", "")
                    .build());
            // With an empty type and no constraints, each COPY entry is just the escaped name plus
            // a trailing space. Entries follow field order, so CSV columns map to table columns by
            // position.
            fieldsForCopyTable.add(new StringTemplate(FIELD)
                    .put("name", escapeIdentifier(sanitizedLookup.get(field.name).getInternalName()))
                    .put("type", "")
                    .put("constraints", "")
                    .build());
        }
        final String CREATE_TABLE = "CREATE TABLE ${name} (${fields})";
        // For example, oid "objectid" with fields a INTEGER and b FLOAT gives columns objectid
        // SERIAL PRIMARY KEY, a integer and b NUMERIC(38,8).
        String createTableSql = new StringTemplate(CREATE_TABLE)
                .put("name", escapeIdentifier(schemaTableName))
                .put("fields", fieldsForCreateTable.stream().collect(Collectors.joining(",")))
                .build();
        try (Connection connection = datasource.getConnection();
             PreparedStatement ps = connection.prepareStatement(createTableSql)) {
            ps.execute();
        } catch (SQLException e) {
            LOG.error("Parsing of file data failed", e);
            // PostgreSQL's column-limit message gets its own error code. Every other SQL failure
            // becomes UPLOAD_FAILED.
            if (e.getMessage().contains("ERROR: tables can have at most 1600 columns")) {
                Errors errorCode = Errors.UPLOAD_TABLE_MAX_COLUMNS;
                throw errorCode.exception();
            } else {
                Errors errorCode = Errors.UPLOAD_FAILED;
                throw errorCode.exception();
            }
        }
        final String COPY_TABLE = "COPY ${name} (${fields}) FROM STDIN CSV ${constraints}";
        // The Java literal yields E'\\', which PostgreSQL reads as a single backslash. That makes
        // backslash the escape character, alongside comma delimiters and double-quote quoting.
        String copyTableSql = new StringTemplate(COPY_TABLE)
                .put("name", escapeIdentifier(schemaTableName))
                .put("fields", fieldsForCopyTable.stream().collect(Collectors.joining(",")))
                .put("constraints", header + " " +
                        "DELIMITER ',' QUOTE '\"' ESCAPE E'\\\\' ")
                .build();
        //batch insert
        try (Connection connection = datasource.getConnection();
             FileInputStream fileInputStream = new FileInputStream(tempFilePath);
             InputStreamReader inputStreamReader =
                     new InputStreamReader(fileInputStream, StandardCharsets.UTF_8)) {
            // CopyManager needs the driver's own BaseConnection, so a pooled wrapper must support
            // unwrap. The file is decoded as UTF-8 and read to its end.
            CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
            copyManager.copyIn(copyTableSql, inputStreamReader);
        } catch (Exception e) {
            LOG.error("Parsing of file data failed", e);
            Errors errorCode = Errors.UPLOAD_FAILED;
            throw errorCode.exception();
        }
    }

    /**
     * OID maps to integer. FLOAT and PERCENTAGE both become NUMERIC(38,8), with 38 digits in total
     * and 8 after the point. Any type not listed is stored as text.
     */
    static String getPGType(ParserFieldType type) {
        String pgType;
        switch (type) {
            case BIGINT:
                pgType = "bigint";
                break;
            case INTEGER:
            case OID:
                pgType = "integer";
                break;
            case FLOAT:
            case PERCENTAGE:
                pgType = "NUMERIC(38,8)";
                break;
            case DATETIME:
                pgType = "timestamp without time zone";
                break;
            case DATE:
                pgType = "date";
                break;
            case TIME:
                pgType = "time without time zone";
                break;
            default:
                pgType = "text";
                break;
        }
        return pgType;
    }
}

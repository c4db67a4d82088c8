/*
 * Builds T-SQL text for a buffer tool on SQL Server: one script that copies the key columns and a
 * buffered copy of each input geometry into a new table, with a generated integer id that becomes
 * its primary key, and a query that joins that table back to the source rows. createBufferSql
 * fills one of the two buffer templates. createResultQuery fills CREATE_RESULT_TABLE and relies on
 * two things: the buffer column carries the geometry field's name, and the join keys are columns
 * of both the buffer table and the source. Values go into the templates through ${name}
 * placeholders filled by StringTemplate.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class BufferToolUtils {

    /**
     * Appended to either buffer template, so one script first fills the new table and then makes
     * its generated id column the primary key.
     */
    public static final String PARIMARY_KEY_SQL = "ALTER TABLE ${newTable} ADD CONSTRAINT ${constraintName} PRIMARY KEY(${generatedID});";

    /**
     * The geometry is passed through WKB into GEOGRAPHY with the field's SRID so that STBuffer
     * runs on the round-earth type. It is then turned back into GEOMETRY with the same SRID and
     * repaired with MakeValid. This polygon form first applies STUnion of each value with itself.
     * IDENTITY(INT,1,1) inside SELECT INTO numbers the copied rows starting at 1 and stepping by
     * 1.
     */
    public static final String CREATE_BUFFER_SQL_POLYGON =
        "SELECT IDENTITY(INT, 1,1) AS ${generatedID}, * INTO ${newTable} FROM ( SELECT ${keyField},"
            + " "
            + "     GEOMETRY::STGeomFromWKB( "
            + "      GEOGRAPHY::STGeomFromWKB(${geometry}.STUnion(${geometry}).STAsBinary(),${srid})"
            + "                .STBuffer(${distance}).STAsBinary(),${srid}).MakeValid() AS ${buffer} FROM (${inputQuery}) d ) a; ";

    public static final String CREATE_BUFFER_SQL_NON_POLYGON =
        "SELECT IDENTITY(INT, 1,1) AS ${generatedID}, * INTO ${newTable} FROM " +
            "( SELECT ${keyField}, " +
            "     GEOMETRY::STGeomFromWKB(" +
            "         GEOGRAPHY::STGeomFromWKB(${geometry}.STAsBinary(),${srid})" +
            "                .STBuffer(${distance}).STAsBinary(),${srid}).MakeValid() AS ${buffer} FROM (${inputQuery}) d ) a;";

    /**
     * The buffer table is aliased b and the geometry-free source is aliased d. The caller supplies
     * ${fields} with its own leading comma, so it may be empty.
     */
    public static final String CREATE_RESULT_TABLE =
        "(SELECT ${keyField}${fields}, b.${buffer} FROM (${innerQuery}) d JOIN ${newTable} b ON ${joinExpression})";

    private BufferToolUtils() {
    }

    public static String createBufferSql(QuerySpecification inQuerySpec, SqlServerField geometryField, Double distance,
        Collection<SqlServerField> joinKeys, CatalogTable bufferTable, String primaryKeyConstraintName) {
        GeometryType geometryType = geometryField.getGeometryType();

        StringTemplate sqlTemplate;

        // Only POLYGON takes the self-union template. Every other geometry type, including a null
        // from getGeometryType, uses the plain one.
        if (geometryType == GeometryType.POLYGON) {
            sqlTemplate = new StringTemplate(CREATE_BUFFER_SQL_POLYGON + PARIMARY_KEY_SQL);
        } else {
            sqlTemplate = new StringTemplate(CREATE_BUFFER_SQL_NON_POLYGON + PARIMARY_KEY_SQL);
        }

        String keyFields = String.join(",", joinKeys.stream().map(key -> {
            // Selecting an expression instead of the bare column means SELECT INTO does not carry
            // an IDENTITY property over from a source key. SQL Server would reject such a property
            // beside the IDENTITY column the template adds.
            if (key.getType().isNumeric()) {
                // numeric keys are selected as "key * 1" under their own name
                return IdentifierEnquoterMSSQL.ENQUOTER.enquote(key.getInternalName()) + "* 1 AS " + IdentifierEnquoterMSSQL.ENQUOTER
                    .enquote(key.getInternalName());
            } else {
                return IdentifierEnquoterMSSQL.ENQUOTER.enquote(key.getInternalName());
            }
        }).collect(Collectors.toList()));

        // The id column name is chosen against the key names plus the geometry name, which are the
        // columns the buffer table will hold.
        List<String> usedKeyNames = joinKeys.stream().map(SqlServerField::getInternalName).collect(Collectors.toList());

        List<String> usedNames = new ArrayList<>(usedKeyNames);

        usedNames.add(geometryField.getInternalName());
        String generateIdName = SqlServer.getValidFieldName("bufferid", usedNames);

        // The table source is wrapped as derived table d, and the template wraps it once more, so
        // any query the spec yields can serve as input.
        String sourceQuery = String.format("SELECT * FROM (%s) d", inQuerySpec.getTableSource());

        // The buffer column reuses the geometry field's quoted name. The distance goes in as a
        // plain double, for example 250.0, in whatever units STBuffer applies for that SRID.
        return sqlTemplate.put("newTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(bufferTable))
            .put("constraintName", primaryKeyConstraintName)
            .put("keyField", keyFields)
            .put("geometry", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryField.getInternalName()))
            .put("inputQuery", sourceQuery)
            .put("buffer", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryField.getInternalName()))
            .put("distance", distance.doubleValue())
            .put("srid", SqlServer.getSrid(geometryField))
            .put("generatedID", IdentifierEnquoterMSSQL.ENQUOTER.enquote(generateIdName))
            .build();
    }

    /**
     * Drops every geometry column, so the only geometry in the result is the buffer joined from b.
     */
    private static String createSourceQueryWithoutGeometry(List<SqlServerField> fieldsList, String sql) {
        String fields = fieldsList.stream().filter(field -> FieldType.GEOMETRY != field.getType())
            .map(field -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()))
            .collect(Collectors.joining(","));

        return new StringTemplate("SELECT ${fields} FROM ( SELECT * FROM (${source}) m) n")
            .put("fields", fields)
            .put("source", sql)
            .build();
    }

    /**
     * Example with joinKeys [id] and outputFields id, name and shape (geometry): the keys become
     * d.<id>, the fields become ,<name>, the inner query selects only id and name, and the join
     * reads b.<id> = d.<id>. Join keys must be among outputFields, because d holds only the
     * non-geometry output fields.
     */
    public static String createResultQuery(QuerySpecification querySpec, List<SqlServerField> outputFields,
        CatalogTable bufferTable, List<String> joinKeys, String geometryFieldName) {
        String keyFields =
            joinKeys.stream().map(field -> "d." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(field)).collect(Collectors.joining(", "));

        StringTemplate sql = new StringTemplate(CREATE_RESULT_TABLE);

        // Keys are already emitted with the d. prefix and the geometry comes from the buffer
        // table, so both are left out here.
        String fields = outputFields.stream()
            .filter(f -> !joinKeys.contains(f.getInternalName()) && !FieldType.GEOMETRY.equals(f.getType()))
            .map(SqlServerField::getInternalName)
            .map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
            .collect(Collectors.joining(","));

        return sql.put("newTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(bufferTable))
            .put("keyField", keyFields)
            .put("buffer", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryFieldName))
            .put("innerQuery", createSourceQueryWithoutGeometry(outputFields, querySpec.getTableSource()))
            .put("fields", fields.isEmpty() ? "" : "," + fields)
            .put("joinExpression", createJoinExpression(joinKeys))
            .build();
    }

    private static String createJoinExpression(List<String> joinKeys) {
        // Each key gives one equality, with MessageFormat filling both {0} slots with the same
        // quoted name. The equalities are joined by AND, and an empty key list gives an empty
        // string.
        return joinKeys.stream().map(field -> MessageFormat.format("b.{0} = d.{0}", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field)))
            .collect(Collectors.joining(" AND "));
    }
}

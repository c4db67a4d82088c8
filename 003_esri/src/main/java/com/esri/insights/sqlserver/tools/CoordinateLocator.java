/*
 * Builds a table of distinct point geometries from a dataset's X and Y columns in SQL Server, as
 * the Locator used by LocateCoordinatesTool. The target spatial reference and the X/Y field names
 * come from the locate parameters held since construction. getLocationFields resolves the two
 * columns, and getJoinLocationFieldsSql turns them into a match condition between aliases s and t.
 * createShapeTable sends two statements through the SQL runner in order: CREATE TABLE, then INSERT
 * ... SELECT, which needs that table to exist.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

public class CoordinateLocator implements LocateCoordinatesTool.Locator {
    private final LocateParameters.LocateCoordinateParameters parameters;

    private final SQLServerSQLRunner sqlRunner;

    public CoordinateLocator(
            LocateParameters.LocateCoordinateParameters parameters,
            SQLServerSQLRunner sqlRunner
    ) {
        this.parameters = parameters;
        this.sqlRunner = sqlRunner;
    }

    @Override
    public SpatialReference getTargetSpatialReference() {
        return parameters.getSpatialReference();
    }

    @Override
    public List<SqlServerField> getLocationFields(SqlServerDataset dataset) {
        // The list is always two fields in X-then-Y order, resolved by the names in the
        // parameters.
        return Lists.newArrayList(
                dataset.getField(parameters.getXField()),
                dataset.getField(parameters.getYField())
        );
    }

    @Override
    public String getJoinLocationFieldsSql(List<SqlServerField> locationFields) {
        // Each field becomes an equality on its quoted internal name between aliases s and t, and
        // these are joined with AND. For example, two fields give "s.<x>=t.<x> AND s.<y>=t.<y>",
        // and an empty list gives an empty string.
        return locationFields.stream()
                             .map(f -> String.format("s.%1$s=t.%1$s", SqlServer.quoted(f.getInternalName())))
                             .collect(Collectors.joining(" AND "));
    }

    @Override
    public void createShapeTable(SqlServerDataset dataset,
                                 QuerySpecification sourceQuery,
                                 SqlServerField targetKeyField,
                                 String targetTable,
                                 String targetGeometryFieldInternalName,
                                 SpatialReferenceSqlServer targetSpatialReference,
                                 IntConsumer progressTracker) {
        SqlServerField sourceXField = dataset.getField(parameters.getXField());
        SqlServerField sourceYField = dataset.getField(parameters.getYField());
        String optBoundsSql;
        // Only a geographic target system gets a range filter: longitude -180..180 and latitude
        // -90..90. The ${x} and ${y} placeholders stay literal here and are filled when the insert
        // template is built. Projected systems get an empty filter, so every non-null pair is
        // kept.
        if (targetSpatialReference.toCoreSpatialReference().getCoordinateSystemType()
                == com.esri.core.geometry.SpatialReference.Type.Geographic) {
            optBoundsSql = " AND ${x} BETWEEN -180 AND 180 AND ${y} BETWEEN -90 AND 90";
        } else {
            optBoundsSql = "";
        }

        // The shape table holds an int key, both coordinates as float and the geometry column,
        // with a clustered primary key on the key. The constraint name joins "PK_", the table name
        // and the key name, so it differs for each target table.
        String createTable = StringTemplate.format(
                "CREATE TABLE ${shapeTable} ("
                        + "  ${newKeyField} int NOT NULL,"
                        + "  ${x} float,"
                        + "   ${y} float,"
                        + "   ${newShapeField} geometry,"
                        + "  CONSTRAINT ${keyFieldConstraint} PRIMARY KEY CLUSTERED (${newKeyField}));"
        ).put("shapeTable", SqlServer.quoted(targetTable))
                .put("x", SqlServer.quoted(sourceXField.getInternalName()))
                .put("y", SqlServer.quoted(sourceYField.getInternalName()))
                .put("newShapeField", targetGeometryFieldInternalName)
                .put("newKeyField", SqlServer.quoted(targetKeyField.getInternalName()))
                .put("keyFieldConstraint", SqlServer.quoted("PK_" + targetTable + "_" + targetKeyField.getInternalName()))
                .build();
        // The statement is paired with the source query specification before the runner executes
        // it.
        QuerySpecification createTableQuery = QuerySpecification.newInstance(createTable, sourceQuery);
        sqlRunner.execute(createTableQuery);

        // The innermost query drops rows where X or Y is null or out of bounds. GROUP BY then
        // collapses duplicate pairs, so each distinct location yields one row. ROW_NUMBER numbers
        // them by X, then Y: pairs (2,5), (1,7), (1,3) get keys 3, 2, 1. geometry::Point builds
        // each point with the target's database SRID.
        String insertInto = StringTemplate.format(
                "INSERT INTO ${shapeTable} "
                        + " SELECT "
                        + "   ROW_NUMBER() OVER(ORDER BY ${x}, ${y}) AS ${newKeyField} "
                        + "  ,${x} "
                        + "  ,${y} "
                        + "  ,geometry::Point(${x},${y},${srid}) AS ${newShapeField} "
                        + "  FROM ( "
                        + "    SELECT ${x}, ${y} "
                        + "     FROM (${sourceQuery}) p WHERE ${x} IS NOT NULL AND ${y} IS NOT NULL ${bounds} "
                        + "    GROUP BY ${x}, ${y} "
                        + "  ) s"
        ).put("sourceQuery", sourceQuery.getTableSource())
                .put("shapeTable", SqlServer.quoted(targetTable))
                .put("x", SqlServer.quoted(sourceXField.getInternalName()))
                .put("y", SqlServer.quoted(sourceYField.getInternalName()))
                .put("srid", targetSpatialReference.getDatabaseSRID())
                .put("newShapeField", targetGeometryFieldInternalName)
                .put("newKeyField", SqlServer.quoted(targetKeyField.getInternalName()))
                .put("keyFieldConstraint", SqlServer.quoted("PK_" + targetTable + "_" + targetKeyField.getInternalName()))
                .put("bounds", optBoundsSql)
                .build();
        QuerySpecification insertIntoQuery = QuerySpecification.newInstance(insertInto, sourceQuery);
        // This runs second because it fills the table created by the first statement.
        sqlRunner.execute(insertIntoQuery);
    }

}

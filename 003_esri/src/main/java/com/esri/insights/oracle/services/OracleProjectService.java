/*
 * Reprojects a geometry column into a new Oracle table through CREATE TABLE ... AS SELECT with the
 * spatial functions' ST_Transform expression. Each path runs the DDL, then registers the table as
 * a TABLE reference with the ResultReceiver, then builds a spatial index on the geometry column in
 * the new spatial reference. Two overloads share projectGeometryToTempTable: one wraps the table
 * in an OracleDataset, and the other returns a query spec naming the table. The third overload
 * writes its own CREATE statement over an arbitrary source query and takes the target reference
 * from a polygon field's extent.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.db.OracleRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;

public class OracleProjectService {
    /**
     * Executes the generated CREATE TABLE statements.
     */
    OracleRunner sqlRunner;
    /**
     * Creates the spatial index on each new table's geometry column.
     */
    OracleIndexService indexService;

    public OracleProjectService(OracleRunner sqlRunner,
                                OracleIndexService indexService) {
        this.sqlRunner = sqlRunner;
        this.indexService = indexService;
    }

    /**
     * The table built here holds the transformed shape column and the other fields of that entity
     * type. The returned dataset keeps just the entity type that owns the geometry field.
     */
    public OracleDataset project(OracleDataset inDataset,
                                 String geometryFieldName,
                                 SpatialReference targetSrid,
                                 CatalogTable newTable,
                                 SpatialFunctions ogcFunctions,
                                 ResultReceiver resultReceiver,
                                 CancellationService cancellationService) {

        // The copied columns are the geometry's entity type fields other than the geometry itself,
        // matched by internal name and enquoted for the SELECT list.
        OracleField filterField = inDataset.getField(geometryFieldName);
        CatalogTable tempTable =
                projectGeometryToTempTable(filterField,
                        inDataset, targetSrid,
                        newTable, inDataset.getEntityTypeForField(filterField).getFields().stream()
                                .filter(f -> !f.getInternalName().equals(filterField.getInternalName()))
                                .map(f -> ENQUOTER.enquote(f.getInternalName())).collect(Collectors.toList()),
                        ogcFunctions,
                        resultReceiver, cancellationService);
        // The input entity type is reused as is. Its fields' internal names become the column list
        // of the table source, and no state, creation time or relationships are set on the result.
        OracleField geometryField = inDataset.getField(geometryFieldName);
        EntityType<OracleField> entityType = inDataset.getEntityTypeForField(geometryField);

        return new OracleDataset.Builder()
                .withName(inDataset.getName())
                .withConnectorId(inDataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSource(new OracleSourceTable(tempTable,
                        entityType.getFields().stream().map(OracleField::getInternalName).collect(Collectors.toList())))
                .build();
    }


    /**
     * Here the caller chooses which columns are copied beside the transformed geometry. Passing
     * the geometry field itself in fields would select that column twice.
     */
    public QuerySpecification project(OracleDataset inDataset,
                                      String geometryFieldName,
                                      SpatialReference targetSrid,
                                      CatalogTable newTable,
                                      List<OracleField> fields,
                                      SpatialFunctions ogcFunctions,
                                      ResultReceiver resultReceiver,
                                      CancellationService cancellationService) {
        OracleField filterField = inDataset.getField(geometryFieldName);
        List<String> fieldNames = fields.stream().map(f -> ENQUOTER.enquote(f.getInternalName())).collect(Collectors.toList());
        CatalogTable tempTable =
                projectGeometryToTempTable(filterField,
                        inDataset, targetSrid,
                        newTable, fieldNames,
                        ogcFunctions, resultReceiver, cancellationService);
        // The table source is just the quoted table name, with no parameters.
        return new QuerySpecification(ENQUOTER.enquote(tempTable), Collections.emptyList());
    }

    /**
     * statFields is spliced verbatim before the transform expression, so it must be empty or end
     * with a separator. For example, "\"CNT\", " yields SELECT "CNT", <transform> "SHAPE" FROM
     * (...) t, where the quoted geometry column name becomes the transform's alias. The target
     * SRID is the sdesrid of the polygon field's extent.
     */
    public QuerySpecification project(
            CatalogTable tempTable,
            String statFields,
            OracleField geometryField,
            OracleField polygonGeometryField,
            SpatialFunctions ogcFunctions,
            QuerySpecification sourceQuery,
            ResultReceiver resultReceiver,
            CancellationService cancellationService) {
        String sql = new StringTemplate("CREATE TABLE ${table} AS SELECT ${statFields} ${transformExpression} ${geometryField} FROM (${sourceQuery}) t")
                .put("table", ENQUOTER.enquote(tempTable))
                .put("statFields", statFields)
                .put("transformExpression", ogcFunctions.ST_Transform(ENQUOTER.enquote(geometryField.getInternalName()),
                        polygonGeometryField.getExtent().getSpatialReference().getSdesrid()))
                .put("geometryField", ENQUOTER.enquote(geometryField.getInternalName()))
                .put("sourceQuery", sourceQuery.getTableSource()).build();
        sqlRunner.execute(sql, cancellationService);

        resultReceiver.addReference(new Reference(Reference.Type.TABLE, tempTable.getName()));
        // The index uses the same SRID the geometry was transformed into.
        SpatialReference spRef = SpatialReference.from(polygonGeometryField.getExtent().getSpatialReference().getSdesrid());
        indexService.newSpatialIndex(geometryField, tempTable.getName(), false, spRef, cancellationService);
        // Unlike the table-name spec of the other overloads, this wraps the table in SELECT *.
        return new QuerySpecification(new StringTemplate("SELECT * FROM ${temp}")
                .put("temp", ENQUOTER.enquote(tempTable))
                .build(), Collections.emptyList());

    }

    private CatalogTable projectGeometryToTempTable(OracleField geometryField,
                                                    OracleDataset inputDataset,
                                                    SpatialReference targetSr,
                                                    CatalogTable tempTable,
                                                    List<String> fieldNames, SpatialFunctions ogcFunctions, ResultReceiver resultReceiver,
                                                    CancellationService cancellationService) {

        // The target is the WKID of targetSr, and the result is aliased back to the geometry's
        // internal name.
        String transformExpression = ogcFunctions.ST_Transform(ENQUOTER.enquote(geometryField.getInternalName()), targetSr.getWkid());
        // Each name is prefixed with ", " so it follows the shape column; for example ["A","B"]
        // becomes ", A, B", and an empty list gives "".
        String fields = fieldNames.isEmpty() ? "" : fieldNames.stream().collect(Collectors.joining(", ", ", ", ""));
        StringTemplate createTableSource =
                new StringTemplate("CREATE TABLE ${tempTable} AS " +
                        "SELECT ${st_transform} AS ${shapeField}${fields} FROM " +
                        "(${baseQuery}) t")
                .put("tempTable", ENQUOTER.enquote(tempTable))
                .put("st_transform", transformExpression)
                .put("shapeField", ENQUOTER.enquote(geometryField.getInternalName()))
                .put("fields", fields)
                .put("srid", targetSr.getWkid().intValue())
                .put("baseQuery", inputDataset.getQuerySpec().getTableSource());

        // The table must exist before it is registered and indexed, so the DDL runs first.
        sqlRunner.execute(createTableSource.build(), cancellationService);
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, tempTable.getName()));
        // The index's spatial reference is built from the same WKID used for the transform.
        SpatialReference spRef = SpatialReference.from(targetSr.getWkid().intValue());
        indexService.newSpatialIndex(geometryField, tempTable.getName(), false, spRef, cancellationService);
        return tempTable;
    }

}

/*
 * Supplies the SAP HANA pieces of a locate-by-coordinates tool whose overall steps are inherited
 * from the standard-SQL superclass, which calls these overrides. The overrides run statements and
 * queries through one shared HanaSQLRunner. They build HANA point expressions and geometry fields,
 * create and fill the output table, and assemble the resulting HanaDataset. Index creation is
 * handed an index service whose methods do nothing. A spatial reference reaches the output through
 * the point field's extent: createExtent converts it to HANA form, generatePointField stores that
 * extent, and createTableAs reads its SRID back when adding the geometry column.
 */
package com.esri.insights.saphana.tools;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.jdbc.AbstractIndexService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.tools.LocateCoordinatesTool;
import com.esri.insights.jdbc.tools.LocateCoordinatesToolStdSql;
import com.esri.insights.saphana.CardinalityServiceHana;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaInternalFieldNameService;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.SourceFactoryHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.List;

import static com.esri.insights.api.utils.StringTemplate.format;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

public class LocateCoordinatesToolHANA extends
        LocateCoordinatesToolStdSql<HanaExtent, HanaField, HanaDataset, HanaQuery> {
    /**
     * Runs every statement and query issued here, and is also used to pick random table names in
     * generateTable.
     */
    private final HanaSQLRunner sqlRunner;
    /**
     * Used only by createExtent, to turn a core spatial reference into the HANA form that
     * HanaExtent holds.
     */
    private final HanaSpatialReferenceService spatialReferenceService;
    /**
     * Used only by getOrImportDataset to obtain a HanaDataset from any incoming dataset.
     */
    private final DatasetImporterHana datasetImporter;

    public LocateCoordinatesToolHANA(Dataset<? extends Field> dataset, LocateParameters.LocateCoordinateParameters parameters,
                                     HanaSQLRunner sqlRunner,
                                     HanaSpatialReferenceService spatialReferenceService,
                                     DatasetImporterHana datasetImporter) {
        // The cardinality service is given the constructor parameter, not the field, because
        // fields cannot be read before super returns; both end up as the same runner.
        super(dataset,
                parameters,
                IdentifierEnquoterHANA.ENQUOTER,
                // index creation is a no-op
                new AbstractIndexService<HanaField, HanaDataset>("") {
                    @Override
                    public void newIndex(List<HanaField> fields, HanaDataset dataset, CancellationService cancellationService) {

                    }

                    @Override
                    public void newSpatialIndex(String table, HanaField geometryField, CancellationService cancellationService) {

                    }
                },
                new SourceFactoryHANA(),
                new CardinalityServiceHana(sqlRunner));
        this.sqlRunner = sqlRunner;
        this.spatialReferenceService = spatialReferenceService;
        this.datasetImporter = datasetImporter;
    }

    @Override
    protected void executeQuery(HanaQuery query, CancellationService cancellationService) {
        sqlRunner.execute(query, cancellationService);
    }

    @Override
    protected void createTableAs(HanaQuery sourceQuery, HanaField targetGeometryField, CatalogTable targetTable, String select, String from, LocateCoordinatesTool.ProgressTracker progressTracker, CancellationService cancellationService, ResultReceiver resultReceiver, HanaField fieldX, HanaField fieldY) {

        // Step one creates an empty column table holding just the X and Y columns; selecting them
        // from the source query gives the new columns the source's types, and WITH NO DATA copies
        // structure only.
        sqlRunner.execute(HanaQuery.newInstance(StringTemplate.format("CREATE COLUMN TABLE ${shapeTable} AS (SELECT ${x}, ${y} FROM (${source}) t) WITH NO DATA")
                .put("shapeTable", ENQUOTER.enquote(targetTable))
                .put("source", sourceQuery.getTableSource())
                .put("x", ENQUOTER.enquote(fieldX.getInternalName()))
                .put("y", ENQUOTER.enquote(fieldY.getInternalName()))
                .build(), sourceQuery), cancellationService);

        // Step two adds a point column typed with the SRID of the target geometry field's extent;
        // it has to exist before the insert so the INSERT can fill it.
        sqlRunner.execute(StringTemplate.format("ALTER TABLE ${shapeTable} ADD (${geometryField} ST_Point(${wkid}))")
                .put("shapeTable", ENQUOTER.enquote(targetTable))
                .put("geometryField", ENQUOTER.enquote(targetGeometryField.getInternalName()))
                .put("wkid", targetGeometryField.getExtent().getSpatialReference().getSdesrid())
                .build(), cancellationService);

        // Step three fills the table from the caller's select and from clauses; with no column
        // list, SQL matches values by position, so the select list must follow the table's order:
        // X, Y, then geometry.
        sqlRunner.execute(format("INSERT INTO ${shapeTable} ${select} ${from}")
                .put("shapeTable", ENQUOTER.enquote(targetTable))
                .put("select", select)
                .put("from", from)
                .build(), cancellationService);

    }
    @Override
    protected HanaQuery createQuerySpec(String sql) {
        return HanaQuery.newInstance(sql);
    }

    @Override
    protected HanaQuery createQuerySpec(HanaQuery sourceQuery, String query) {
        return HanaQuery.newInstance(query,sourceQuery);
    }

    @Override
    protected String generatePointExpression(HanaField fieldX, HanaField fieldY, HanaExtent extent) {
        // For columns LON and LAT and an extent SRID of 4326 this yields NEW ST_Point(<LON>,
        // <LAT>).ST_SRID(4326), with both column names enquoted.
        return StringTemplate.format("NEW ST_Point(${x}, ${y}).ST_SRID(${wkid})")
                .put("x", ENQUOTER.enquote(fieldX.getInternalName()))
                .put("y", ENQUOTER.enquote(fieldY.getInternalName()))
                .put("wkid", extent.getSpatialReference().getSdesrid()).build();
    }

    @Override
    protected InternalFieldNameService<HanaField> createColumnNameService(List<HanaField> fields) {
        return new HanaInternalFieldNameService(fields);
    }

    @Override
    protected HanaExtent query(HanaQuery query, SQLRunner.ResultSetTransformer<HanaExtent> resultSetTransformer, CancellationService cancellationService) {
        return sqlRunner.query(query, resultSetTransformer, cancellationService);
    }

    @Override
    protected HanaExtent createExtent(double minX, double minY, double maxX, double maxY, SpatialReference spatialReference) {
        // The bounds are kept as given, and only the spatial reference is converted to its HANA
        // form.
        return new HanaExtent(minX,minY,maxX,maxY,spatialReferenceService.from(spatialReference));
    }

    @Override
    protected HanaField generatePointField(String targetGeometryFieldName, String targetGeometryColumnName, HanaExtent extent, String displayField) {
        // The extent passed here is what createTableAs later reads to find the SRID for the
        // geometry column.
        return new HanaField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
                .withInternalName(targetGeometryColumnName)
                .withExtent(extent)
                .withGeometryType(GeometryType.POINT)
                .withDisplayField(displayField)
                .build();
    }

    @Override
    protected HanaDataset createDataset(HanaDataset sourceDataset, SourceJoin<HanaQuery> finalSource, String name, String connectorId, List<EntityType<HanaField>> entityTypes, List<Relationship<EntityType<HanaField>>> relationships, State state) {
        // Only the fields set here end up on the result; no creation time is set on this builder.
        return new HanaDataset.Builder()
                .withName(name)
                .withSource(finalSource)
                .withConnectorId(connectorId)
                .withEntityTypes(entityTypes)
                .withState(state)
                .withRelationships(relationships)
                .build();
    }

    @Override
    public HanaField cloneKeyField(HanaField sourceKeyField, String aliasFieldName, String aliasColumnName) {
        // Starts from a copy of the source key field and replaces only its display name and column
        // name, so type and other properties carry over.
        return new HanaField.Builder(sourceKeyField)
                .withName(aliasFieldName)
                .withInternalName(aliasColumnName)
                .build();
    }
    @Override
    protected HanaDataset getOrImportDataset(Dataset<? extends Field> dataset, ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Hands the tool services' query service provider to the importer, which returns the
        // dataset as a HanaDataset.
        return datasetImporter.importIfNotOwned(dataset, resultReceiver,toolServices.getQueryServiceProvider(),cancellationService);
    }

    @Override
    protected CatalogTable generateTable(String prefix) {
        // The table name is derived from the prefix by HanaUtils, which is given the runner.
        return HanaUtils.generateRandomTable(sqlRunner,prefix);
    }
}

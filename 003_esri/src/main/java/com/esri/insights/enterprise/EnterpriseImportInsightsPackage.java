/*
 * Supplies the PostgreSQL and SDE-specific steps for importing an Insights package into the hosted
 * relational datastore, filling in the hooks of the generic ImportInsightsPackage. Identifiers are
 * quoted with the Postgres enquoter, and imported tables go into the insights schema under
 * generated names. Fields are re-created against the target table with unique internal column
 * names and SDE spatial references. Result datasets, table and join sources and query specs are
 * built from the Postgres dataset classes, and tables are created through CreateTableTool on the
 * inherited data source.
 */
package com.esri.insights.enterprise;

import com.esri.insights.Self;
import com.esri.insights.UploadedFile;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.IndexService;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.SdeSpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.connectors.postgresql.base.tools.CreateTableTool;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.ImportInsightsPackage;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class EnterpriseImportInsightsPackage extends ImportInsightsPackage<PostgresField, PostgresDataset, PostgresQuerySpec, SourceDatabase<PostgresQuerySpec>, CatalogTable> {

    public EnterpriseImportInsightsPackage(DataSource dataSource, UploadedFile uploadedFile, Self self, InsertService<PostgresDataset> insertService,
                                           IndexService<PostgresField, PostgresDataset> indexService, String connectorId) {
        super(dataSource, uploadedFile, self, insertService, indexService, connectorId);
    }

    @Override
    protected String escapeIdentifier(String identifier) {
        return IdentifierEnquoterPostgres.ENQUOTER.enquote(identifier);
    }

    @Override
    protected String escapeIdentifier(CatalogTable table) {
        return IdentifierEnquoterPostgres.ENQUOTER.enquote(table);
    }

    @Override
    protected String fieldInternalName(PostgresField field) {
        return field.getInternalName();
    }

    @Override
    protected CatalogTable generateRandomTable() {
        return new CatalogTable("insights", PGUtils.generatePostgresIdentifier("_import"));
    }

    @Override
    protected PostgresField cloneFieldWithNewTable(Field f, Set<String> usedInternalNames, CatalogTable targetTable) {
        // usedInternalNames is both read and updated: the internal name is chosen to avoid every
        // name already in the set and then added. Cloning fields one after another with the same
        // set therefore yields distinct column names even when display names clash.
        String internalName = PostgresIdentifierUtils.getValidUnescapedFieldName(f.getName(), usedInternalNames);
        usedInternalNames.add(internalName);
        PostgresField.Builder builder = new PostgresField.Builder(f.getName(), f.getType())
                .withInternalName(internalName)
                .withAlias(f.getAlias())
                .withRole(f.getRole())
                .withChildFields(f.getChildFields())
                .withLength(f.getLength())
                .withTable(targetTable.getName());
        // Geodatabase domains are copied only for fields that carry them.
        if (f instanceof WithDomains) {
            builder.withGdbDomain(((WithDomains) f).getGdbDomain());
        }
        // For geometry fields the spatial reference is resolved through SdeSpatialReferenceService
        // on the same data source. The extent keeps its original xmin, ymin, xmax and ymax but is
        // bound to that SDE reference, and the column is marked as SDE spatial type.
        if (f.getType() == FieldType.GEOMETRY) {
            GeometryField<? extends Extent> geometryField = (GeometryField) f;
            SpatialReference sref = geometryField.getExtent().getSpatialReference();
            SdeSpatialReferenceService service = new SdeSpatialReferenceService(dataSource);
            SpatialReferenceSde sdeSref = service.ensureSpatialReference(sref);
            ExtentSde extentSde = new ExtentSde(geometryField.getExtent().getXmin(), geometryField.getExtent().getYmin(), geometryField.getExtent().getXmax(), geometryField.getExtent().getYmax(),
                    sdeSref);
            builder.withGeometryType(geometryField.getGeometryType())
                    .withSpatialType(SpatialType.SDE)
                    .withExtent(extentSde)
                    .withDrawingInfo(geometryField.getDrawingInfo())
                    .withDisplayField(geometryField.getDisplayField());
        }
        return builder.build();
    }

    @Override
    protected PostgresDataset generateResultDataset(String name, List<EntityType<PostgresField>> entityTypes, List<Relationship<EntityType<PostgresField>>> relationships, String sql,
                                                    SourceDatabase<PostgresQuerySpec> source) {
        // Imported datasets are tied to the "arcgis-relational-datastore" id, which
        // EnterpriseConnectorStore.create maps to the hosted connector. They are marked static,
        // with a creation time in epoch milliseconds taken when the dataset is built.
        return new PostgresDataset.Builder()
                .withName(name)
                .withConnectorId("arcgis-relational-datastore")
                .withEntityTypes(entityTypes)
                .withRelationships(relationships)
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withSource(source)
                .build();
    }

    @Override
    protected List<String> getColumns(List<PostgresField> fields) {
        // Columns are the fields' internal names in field order, not their display names.
        return fields.stream()
                .map(PostgresField::getInternalName)
                .collect(Collectors.toList());
    }

    @Override
    protected SourceDatabase<PostgresQuerySpec> createSourceTable(CatalogTable table, List<String> fields) {
        return new PostgresSourceTable(table, fields);
    }

    @Override
    protected SourceDatabase<PostgresQuerySpec> createSourceJoin(PostgresQuerySpec querySpec,
                                                                 SourceDatabase<PostgresQuerySpec> leftSource,
                                                                 SourceDatabase<PostgresQuerySpec> rightSource,
                                                                 JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions,
                                                                 Map<String, String> renamedColumns) {
        return new PostgresSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }

    @Override
    protected PostgresQuerySpec createQuerySpec(String sql) {
        return new PostgresQuerySpec(sql);
    }

    @Override
    protected void createTableWithTool(CreateTableParameters createTableParameters, CatalogTable targetTable, List<PostgresField> keyFields, List<BaseField> fields) {
        CreateTableTool createTableTool = new CreateTableTool(dataSource, SpatialType.SDE, createTableParameters, connectorId);
        String tableSql = createTableTool.createTableSql(targetTable, fields, keyFields.stream()
                .map(PostgresField::getInternalName)
                .collect(Collectors.toList())
        );
        createTableTool.createTable(tableSql);
    }

}

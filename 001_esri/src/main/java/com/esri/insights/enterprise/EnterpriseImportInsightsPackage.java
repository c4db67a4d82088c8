/*
 * Fills in the PostgreSQL-specific steps of the generic Insights package import. These steps are
 * quoting identifiers, naming a table, turning package fields into PostgresField definitions, bulk
 * loading rows and describing the finished dataset. Each override works only from its arguments
 * and the inherited dataSource and importer fields.
 */
package com.esri.insights.enterprise;

import com.esri.insights.Self;
import com.esri.insights.UploadedFile;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DataLoaderPostgres;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.ImportInsightsPackage;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import javax.sql.DataSource;

public class EnterpriseImportInsightsPackage extends ImportInsightsPackage<PostgresField, PostgresDataset> {

    public EnterpriseImportInsightsPackage(DataSource dataSource, UploadedFile uploadedFile, Self self) {
        super(dataSource, uploadedFile, self);
    }

    @Override
    protected String escapeIdentifier(String identifier) {
        return PGUtils.escapeIdentifier(identifier);
    }

    @Override
    protected String fieldInternalName(PostgresField field) {
        return field.getInternalName();
    }

    @Override
    protected String generateRandomTableIdentifier() {
        return PGUtils.generatePostgresIdentifier("_import");
    }

    @Override
    protected PostgresField convertToField(BaseField f, String targetTable) {
        // Name, type, alias and format carry over for every field, and each field is tied to
        // targetTable.
        PostgresField.Builder builder = new PostgresField.Builder(f.getName(), f.getType())
                .withAlias(f.getAlias())
                .withFormat(f.getFormat())
                .withTable(targetTable);

        // Only geometry fields get spatial settings. The package extent and its spatial reference
        // are copied into an SDE extent. The field is then marked as SDE spatial type, with the
        // source's geometry type, drawing info and display field.
        if (f.getType() == FieldType.GEOMETRY) {
            SpatialReference sref = f.getExtent().getSpatialReference();
            ExtentSde extentSde = new ExtentSde(f.getExtent().getXmin(), f.getExtent().getYmin(), f.getExtent().getXmax(), f.getExtent().getYmax(),
                    new SpatialReferenceSde(sref.getWkid(), sref.getLatestWkid(), sref.getWkt(), sref.getLatestWkid()));
            builder
                    .withGeometryType(f.getGeometryType())
                    .withSpatialType(SpatialType.SDE)
                    .withExtent(extentSde)
                    .withDrawingInfo(f.getDrawingInfo())
                    .withDisplayField(f.getDisplayField());
        }
        return builder.build();
    }

    @Override
    protected void loadData(String targetTable, List<PostgresField> fields, List<PostgresField> keyFields, String fileName) throws IOException {
        // A new runner and loader are built per call. The importer yields an iterator over the
        // package rows of fileName for the given fields and key fields, and the loader writes them
        // into targetTable over the inherited data source.
        PostgreSQLRunner sqlRunner = new PostgreSQLRunner(dataSource);
        DataLoaderPostgres loader = new DataLoaderPostgres(targetTable, sqlRunner, fields, keyFields);
        loader.loadData(importer.getPackageDataIterator(fileName, fields, keyFields));
    }

    @Override
    protected PostgresDataset generateResultDataset(String name, List<EntityType<PostgresField>> entityTypes, List<Relationship<EntityType<PostgresField>>> relationships, String sql) {
        // The result is tagged with the "arcgis-relational-datastore" id, which
        // EnterpriseConnectorStore.create maps to the hosted relational connector. It is marked
        // STATIC, stamped with the current time in epoch milliseconds and stores sql as its query.
        return new PostgresDataset.Builder()
                .withName(name)
                .withConnectorId("arcgis-relational-datastore")
                .withEntityTypes(entityTypes)
                .withRelationships(relationships)
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withQuery(sql)
                .build();
    }
}

package com.esri.insights.connectors.postgresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.FeatureSetPBF;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * Queries an in-memory H2 table in PostgreSQL mode as PBF, writes it as Query does, and reads it
 * back.
 */
public class PostgresQueryServicePbfTest {

    @Test
    public void featureSetWrittenAsPbfReadsBack() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:pbf;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE \"t\" (\"id\" INTEGER, \"name\" VARCHAR(20), \"amount\" DOUBLE PRECISION)");
            statement.execute("INSERT INTO \"t\" VALUES (1, 'one', 1.5), (2, NULL, -2.25)");
        }
        PostgresDataset dataset = new PostgresDataset.Builder()
                .withName("t")
                .withEntityTypes(Collections.singletonList(new EntityType<>(Collections.emptyList(), Arrays.asList(
                        new PostgresField.Builder("id", FieldType.INT).withInternalName("id").build(),
                        new PostgresField.Builder("name", FieldType.STRING).withInternalName("name").build(),
                        new PostgresField.Builder("amount", FieldType.DOUBLE).withInternalName("amount").build()))))
                .withQuery("SELECT * FROM \"t\" ORDER BY \"id\"")
                .build();

        FeatureSetPBF featureSet = new PostgresQueryService(new PostgreSQLRunner(dataSource), null)
                .queryPBF(dataset, Collections.emptyList(), null, null, null, CancellationService.noop());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        featureSet.getFeatureCollectionPBuffer().writeTo(out);

        FeatureCollectionPBuffer.FeatureResult result =
                FeatureCollectionPBuffer.parseFrom(out.toByteArray()).getQueryResult().getFeatureResult();
        assertFalse(result.getExceededTransferLimit());
        assertEquals(3, result.getFieldsCount());
        assertEquals("name", result.getFields(1).getName());
        assertEquals(FeatureCollectionPBuffer.FieldType.esriFieldTypeDouble, result.getFields(2).getFieldType());
        assertEquals(2, result.getFeaturesCount());
        FeatureCollectionPBuffer.Feature first = result.getFeatures(0);
        assertEquals(1, first.getAttributes(0).getSintValue());
        assertEquals("one", first.getAttributes(1).getStringValue());
        assertEquals(1.5, first.getAttributes(2).getDoubleValue(), 0);
        FeatureCollectionPBuffer.Feature second = result.getFeatures(1);
        assertEquals(FeatureCollectionPBuffer.Value.ValueTypeCase.VALUETYPE_NOT_SET, second.getAttributes(1).getValueTypeCase());
        assertEquals(-2.25, second.getAttributes(2).getDoubleValue(), 0);
    }
}

/*
 * Runs GenerateRendererTool end to end against a fresh in-memory H2 database in PostgreSQL mode
 * that holds nine rows of table t. Each test parses a classification definition from JSON and lets
 * the tool run its SQL through PostgreSQLRunner. It then captures the single Renderer the tool
 * reports and checks the renderer's content map. The data is chosen so the expected numbers can be
 * worked out by hand: values 1,2,2,3 then 10,11,12 then 30,31 form three clusters and sum to 102,
 * and kind a appears five times, b three times and c once.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import static org.junit.Assert.assertEquals;

import com.esri.insights.ToolResults;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.ClassificationDef;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the tool's SQL on an in-memory H2 database in PostgreSQL mode.
 */
public class GenerateRendererToolTest {

    /**
     * createTable rebuilds both fields before each test, so tests share no database state.
     */
    private JdbcDataSource dataSource;
    private PostgresDataset dataset;

    @Before
    public void createTable() throws Exception {
        dataSource = new JdbcDataSource();
        // System.nanoTime in the name gives each test its own database. DB_CLOSE_DELAY=-1 keeps
        // the in-memory data alive after this setup connection closes, so the tool's later
        // connections still see the table.
        dataSource.setURL("jdbc:h2:mem:renderer" + System.nanoTime() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE \"t\" (\"v\" DOUBLE PRECISION, \"kind\" VARCHAR(10))");
            statement.execute("INSERT INTO \"t\" VALUES (1, 'a'), (2, 'b'), (2, 'a'), (3, 'a'), (10, 'b'), (11, 'c'), (12, 'a'), (30, 'b'), (31, 'a')");
        }
        PostgresField v = new PostgresField.Builder("v", FieldType.DOUBLE).withInternalName("v").build();
        PostgresField kind = new PostgresField.Builder("kind", FieldType.STRING).withInternalName("kind").build();
        // The dataset is defined by a raw query rather than a catalog table. Its one entity type
        // has no key fields, so the tool works over all nine rows.
        dataset = new PostgresDataset.Builder()
                .withName("t")
                .withEntityTypes(Collections.singletonList(new EntityType<>(Collections.emptyList(), Arrays.asList(v, kind))))
                .withQuery("SELECT * FROM \"t\"")
                .build();
    }

    private Renderer run(String classificationDef) throws Exception {
        ClassificationDef def = JsonUtils.INSTANCE.getMapper().readValue(classificationDef, ClassificationDef.class);
        // One-slot array filled by the receiver callback. execute reports through the receiver
        // instead of returning a value, so run reads the result back from here and casts it to
        // Renderer.
        Result[] received = new Result[1];
        new GenerateRendererTool(dataset, def, new PostgreSQLRunner(dataSource)).execute(ToolResults.receiver(received), null, CancellationService.noop());
        return (Renderer) received[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void naturalBreaksSplitTheValueClusters() throws Exception {
        Renderer renderer = run("{\"type\":\"classBreaksDef\",\"classificationField\":\"v\","
                + "\"classificationMethod\":\"esriClassifyNaturalBreaks\",\"breakCount\":3,"
                + "\"baseSymbol\":{\"type\":\"esriSFS\"},"
                + "\"colorRamp\":{\"type\":\"algorithmic\",\"fromColor\":[0,0,0,255],\"toColor\":[200,100,0,255]}}");

        assertEquals("classBreaks", renderer.getContent().get("type"));
        // minValue is the smallest value in the column, 1.
        assertEquals(1.0, ((Number) renderer.getContent().get("minValue")).doubleValue(), 0);
        List<Map<String, Object>> infos = (List<Map<String, Object>>) renderer.getContent().get("classBreakInfos");
        // With breakCount 3, each class ends at the largest value of its cluster: 3, 12 and 31.
        assertEquals(Arrays.asList(3.0, 12.0, 31.0),
                infos.stream().map(i -> ((Number) i.get("classMaxValue")).doubleValue()).collect(Collectors.toList()));
        // The ramp runs from [0,0,0,255] to [200,100,0,255]. The middle of three classes gets the
        // halfway colour: 200/2 = 100 and 100/2 = 50, with alpha kept at 255.
        assertEquals(Arrays.asList(100, 50, 0, 255), ((Map<String, Object>) infos.get(1).get("symbol")).get("color"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void percentOfTotalBreaksAreSharesOfTheSum() throws Exception {
        Renderer renderer = run("{\"type\":\"classBreaksDef\",\"classificationField\":\"v\","
                + "\"classificationMethod\":\"esriClassifyNaturalBreaks\",\"normalizationType\":\"esriNormalizeByPercentOfTotal\","
                + "\"breakCount\":3,\"baseSymbol\":{\"type\":\"esriSFS\"},"
                + "\"colorRamp\":{\"type\":\"algorithmic\",\"fromColor\":[0,0,0,255],\"toColor\":[200,100,0,255]}}");

        // Percent-of-total normalization divides by the column sum: 1+2+2+3+10+11+12+30+31 = 102.
        assertEquals(102.0, ((Number) renderer.getContent().get("normalizationTotal")).doubleValue(), 0);
        List<Map<String, Object>> infos = (List<Map<String, Object>>) renderer.getContent().get("classBreakInfos");
        // Each break is its cluster maximum as a percentage of 102; the first is 3*100/102, about
        // 2.94. The clusters are the same as in the unnormalized case.
        assertEquals(Arrays.asList(300 / 102.0, 1200 / 102.0, 3100 / 102.0),
                infos.stream().map(i -> ((Number) i.get("classMaxValue")).doubleValue()).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void uniqueValuesComeMostFrequentFirst() throws Exception {
        Renderer renderer = run("{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"kind\"]}");

        assertEquals("kind", renderer.getContent().get("field1"));
        List<Map<String, Object>> infos = (List<Map<String, Object>>) renderer.getContent().get("uniqueValueInfos");
        // Values are ordered by descending row count: a has five rows, b three and c one.
        assertEquals(Arrays.asList("a", "b", "c"), infos.stream().map(i -> i.get("value")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(5, 3, 1), infos.stream().map(i -> ((Number) i.get("count")).intValue()).collect(Collectors.toList()));
    }
}

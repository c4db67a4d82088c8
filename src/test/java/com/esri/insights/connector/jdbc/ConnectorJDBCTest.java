/*
 * Class setup creates a table with five rows under a random suffix, zips a type bundle, registers
 * it, and builds the connector from settings keyed like the bundle's properties. Each test chains
 * add-data, which loads the table as dataset p, with one tool through a WorkspaceService. The
 * workspace behind that service is an in-memory proxy that collects results and references. The
 * test then reads the tool's output by its query specification with a direct JDBC select.
 * References are deleted after each test, and the table and type are removed after the class.
 */
package com.esri.insights.connector.jdbc;

import static org.junit.Assert.assertEquals;

import com.esri.insights.ExecuteRequest;
import com.esri.insights.ExecuteResponse;
import com.esri.insights.ToolChainExecutor;
import com.esri.insights.Workspace;
import com.esri.insights.WorkspaceService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Reference;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.Result;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypes;
import com.esri.insights.connectors.postgresql.LocalPostgreSQL;
import com.esri.insights.desktop.ConnectorFactoryJDBCDesktop;
import com.esri.insights.desktop.services.RelationalDatastoreTypeServiceDesktop;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generic JDBC connector on the local PostgreSQL: a datastore type bundle (properties.yml,
 * dialect.yml over esri.base, the driver jar) registered as the desktop registers an uploaded
 * type, a connector made by the desktop's JDBC connector factory, and tools run as a tool chain.
 */
public class ConnectorJDBCTest {

    /**
     * Port and password come from the environment, falling back to these defaults.
     */
    private static final String PORT = System.getenv().getOrDefault("INSIGHTS_PG_PORT", "5432");
    private static final String PASSWORD = System.getenv().getOrDefault("INSIGHTS_PG_PASSWORD", "insights");
    /**
     * Eight hex characters of a random UUID keep the table, type and connector names of separate
     * runs apart when they share one database.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static final String TABLE = "t_jdbc_" + SUFFIX;
    private static final String RDT = "test.generic" + SUFFIX;
    private static final String CONNECTOR_ID = "jdbctest" + SUFFIX;

    /**
     * Shared by setup, teardown and select; the tools themselves go through the connector.
     */
    private static Connection connection;
    private static Connector<?> connector;

    /**
     * Keyed by result id and filled only through the workspace proxy.
     */
    private final Map<String, Result> results = new HashMap<>();
    private final List<Reference> references = new ArrayList<>();
    private final WorkspaceService service = new WorkspaceService(new ToolChainExecutor(LocalPostgreSQL.store(connector), null,
            new RequestContext(RequestContext.Anonymous.INSTANCE)), workspace(), null, null);

    @BeforeClass
    public static void registerTypeAndConnect() throws Exception {
        connection = DriverManager.getConnection("jdbc:postgresql://localhost:" + PORT + "/insights", "insights", PASSWORD);
        try (Statement st = connection.createStatement()) {
            // The rows are grouped as grp a with val 1 and 3, b with 5 and 7, and c with 9; the
            // tests below depend on these exact values.
            st.execute("CREATE TABLE insights." + TABLE + " (id integer PRIMARY KEY, grp varchar(10), val double precision)");
            st.execute("INSERT INTO insights." + TABLE + " VALUES (1, 'a', 1), (2, 'a', 3), (3, 'b', 5), (4, 'b', 7), (5, 'c', 9)");
        }
        // A temporary zip file, removed when the JVM exits.
        File bundle = File.createTempFile("rdt-", ".zip");
        bundle.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            // The URL template uses the placeholders ${server}, ${port} and ${database}, whose
            // names match the keys of the settings map built below.
            entry(zip, "properties.yml", ("id: " + RDT + "\nname: Generic PostgreSQL\ndriver: org.postgresql.Driver\n"
                    + "url: 'jdbc:postgresql://${server}:${port}/${database}'\nproperties:\n"
                    + "  - {type: string, name: server, alias: Server, required: true}\n"
                    + "  - {type: string, name: port, alias: Port, required: true}\n"
                    + "  - {type: string, name: database, alias: Database, required: true}\n"
                    + "  - {type: string, name: user, alias: User name, required: true}\n"
                    + "  - {type: string, name: password, alias: Password, required: true}\n"
                    + "validation query: 'SELECT 1'\n").getBytes(StandardCharsets.UTF_8));
            // The dialect declares nothing beyond its super class esri.base.
            entry(zip, "dialect.yml", ("id: " + RDT + "\nsuper class: esri.base\n").getBytes(StandardCharsets.UTF_8));
            // The bytes of the jar from which the PostgreSQL driver class was loaded; this needs
            // the driver to come from a jar file, since readAllBytes fails on a directory.
            entry(zip, "postgresql.jar", Files.readAllBytes(Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        }
        RelationalDatastoreTypeServiceDesktop.getInstance().register(RelationalDatastoreTypes.GENERIC, bundle);
        Map<String, String> settings = new HashMap<>();
        // The type is chosen by the same id written into properties.yml and dialect.yml.
        settings.put(ConnectorFactoryJDBC.RELATIONAL_DATASTORE_TYPE, RDT);
        settings.put("server", "localhost");
        settings.put("port", PORT);
        settings.put("database", "insights");
        settings.put("user", "insights");
        settings.put("password", PASSWORD);
        connector = new ConnectorFactoryJDBCDesktop().create(CONNECTOR_ID, settings, null);
    }

    /**
     * Writes one complete zip entry; the entry must be closed before the next putNextEntry.
     */
    private static void entry(ZipOutputStream zip, String name, byte[] content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    @After
    public void deleteResults() {
        // Only the references recorded by this test's workspace proxy are deleted.
        connector.getReferenceCleaner().deleteReferences(references);
    }

    @AfterClass
    public static void dropTableAndType() throws Exception {
        try (Statement st = connection.createStatement()) {
            // IF EXISTS keeps the drop from failing when the table is not there.
            st.execute("DROP TABLE IF EXISTS insights." + TABLE);
        }
        connection.close();
        RelationalDatastoreTypeServiceDesktop.getInstance().unregister(RDT);
    }

    @Test
    public void filterKeepsTheRowsAboveTheValue() throws Exception {
        // val > 4 keeps the vals 5, 7 and 9, which are ids 3, 4 and 5.
        Result result = run(tool("filter", "f", "{\"dataset\":\"p\",\"filter\":{\"type\":\"attribute\",\"field\":\"val\",\"op\":\">\",\"value\":[4]}}"));
        assertEquals(List.of(List.of(3), List.of(4), List.of(5)), select(result, "{id}", "{id}"));
    }

    @Test
    public void aggregateSumsAndCountsByGroup() throws Exception {
        // The expected rows are a: 1 + 3 = 4 from 2 rows, b: 5 + 7 = 12 from 2 rows, and c: 9 from
        // 1 row.
        Result result = run(tool("aggregate", "g", "{\"dataset\":\"p\",\"groupBy\":[\"grp\"],"
                + "\"statistics\":[{\"type\":\"sum\",\"field\":\"val\",\"outField\":\"s\"},{\"type\":\"count\",\"field\":\"val\",\"outField\":\"n\"}]}"));
        // The casts make the driver return Double and Long, which equal the literals.
        assertEquals(List.of(List.of("a", 4.0, 2L), List.of("b", 12.0, 2L), List.of("c", 9.0, 1L)),
                select(result, "{grp}, CAST({s} AS float8), CAST({n} AS int8)", "{grp}"));
    }

    @Test
    public void histogramCountsTheValuesOfEachBin() throws Exception {
        // Two bins over vals 1..9 have edges 1, 5 and 9; the expected counts of 2 and 3 show that
        // 5 falls into the upper bin, with 9 included there too.
        Result result = run(tool("histogram", "h", "{\"dataset\":\"p\",\"field\":\"val\",\"bins\":2}"));
        assertEquals(List.of(List.of(1.0, 5.0, 2L), List.of(5.0, 9.0, 3L)),
                select(result, "CAST({low} AS float8), CAST({high} AS float8), CAST({freq} AS int8)", "{bucket}"));
    }

    @Test
    public void buildingAClauseLeavesTheDialectsTemplateAsConfigured() {
        SQLDialect dialect = RelationalDatastoreTypeServiceDesktop.getInstance().getDialect(RDT);
        // createSql fills ${columns} with "1".
        assertEquals("SELECT 1", dialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", "1")));
        // The stored template must still hold its placeholder after createSql.
        assertEquals("SELECT ${columns}", dialect.getSqlClauses().get(SQLClause.SELECT_CONSTANT));
    }

    // ---- harness --------------------------------------------------------------------------------

    private static String tool(String name, String out, String params) {
        // params is put in without quoting or escaping, so it must already be a JSON value.
        return "{\"name\":\"" + name + "\",\"outDataset\":\"" + out + "\",\"params\":" + params + "}";
    }

    /** The table added as dataset p, then the tool; the tool's result as the workbook execute call gives it. */
    private Result run(String tool) {
        // The connector id acts as the relational catalog service and the table is addressed by
        // its catalog id in schema insights; the output is named p, the name the tool params refer
        // to.
        String addData = "{\"name\":\"add-data\",\"outDataset\":\"p\",\"params\":{\"data\":{\"relationalCatalogService\":\""
                + CONNECTOR_ID + "\",\"catalogId\":\"" + CatalogId.createTable("insights", TABLE).getId() + "\",\"locationDefinitions\":[]}}}";
        // Index 0 is add-data, and index 1 is the tool under test.
        List<ToolParameters> tools = JsonUtils.listFromJson("[" + addData + "," + tool + "]", ToolParameters.class);
        String out = tools.get(1).getOutDataset();
        // Only the tool's output dataset is requested.
        ExecuteResponse response = service.executeAsync(new ExecuteRequest(tools, Collections.singletonList(out)));
        // Blocks until the execution finishes.
        response.get();
        // getResult maps the dataset name to a result id, which is then looked up in the map
        // filled by the proxy.
        Result result = results.get(response.getResult(out));
        // A failed tool shows up as an assertion error carrying the error result as JSON.
        if (result instanceof ErrorResult) {
            throw new AssertionError(JsonUtils.toJson(result));
        }
        return result;
    }

    /** One select over a dataset result with its own query; {name} stands for the field's column. */
    private static List<List<Object>> select(Result result, String select, String orderBy) throws Exception {
        // Results from this connector are expected to be DatasetJDBC; anything else throws
        // ClassCastException.
        DatasetJDBC dataset = (DatasetJDBC) result;
        // The specification quotes identifiers with the dialect's own enquoter.
        QuerySpecification spec = dataset.getQuerySpecification(RelationalDatastoreTypeServiceDesktop.getInstance().getDialect(RDT).getIdentifierEnquoter());
        // CTEs are put in front with WITH only when present, and the table source becomes subquery
        // q.
        String sql = (spec.getCTEs() == null || spec.getCTEs().isEmpty() ? "" : "WITH " + String.join(",", spec.getCTEs()) + " ")
                + "SELECT " + columns(dataset, select) + " FROM (" + spec.getTableSource() + ") q ORDER BY " + columns(dataset, orderBy);
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so list entry i binds to position i + 1.
            for (int i = 0; i < spec.getParams().size(); i++) {
                st.setObject(i + 1, spec.getParams().get(i));
            }
            try (ResultSet rs = st.executeQuery()) {
                return LocalPostgreSQL.rows(rs);
            }
        }
    }

    private static String columns(DatasetJDBC dataset, String text) {
        for (Field field : dataset.getFields()) {
            // Each {name} becomes the field's quoted internal column name; a placeholder that
            // matches no field is left as it is.
            text = text.replace("{" + field.getName() + "}", "\"" + ((InternalField) field).getInternalName() + "\"");
        }
        return text;
    }

    /** The results stay in memory. */
    private Workspace workspace() {
        // Only the method names handled here do anything, and every other Workspace method returns
        // null.
        return (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(), new Class<?>[] {Workspace.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getResult":
                    return results.get(args[0]);
                case "newResult":
                    // Without an argument a random id is made; the entry stays null until
                    // insertResult or updateResult stores it.
                    String id = args == null ? UUID.randomUUID().toString() : (String) args[0];
                    results.put(id, null);
                    return id;
                case "insertResult":
                    results.put((String) args[0], (Result) args[1]);
                    return args[0];
                case "updateResult":
                    results.put((String) args[0], (Result) args[1]);
                    return null;
                case "addReference":
                    // The reference is the second argument; the first is not used.
                    references.add((Reference) args[1]);
                    return null;
                case "getResultIds":
                    return new ArrayList<>(results.keySet());
                case "getId":
                case "getItemId":
                    // Both ids return the same fixed value.
                    return "jdbc-test";
                default:
                    return null;
            }
        });
    }
}

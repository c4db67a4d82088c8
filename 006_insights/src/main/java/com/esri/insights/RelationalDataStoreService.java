/*
 * Runs DDL and maintenance SQL against a PostgreSQL data store for one workspace: it builds
 * aggregate expressions, creates views, tables and indexes, drops tables, views and indexes, and
 * checks a column for nulls. Every operation opens its own connection, runs its SQL and closes the
 * connection through try-with-resources, so no connection state is carried between calls. Objects
 * in the data schema go through the regular connection. Where a method checks the schema, objects
 * in other schemas go through the managed-user connection. Index creation is serialized per index
 * name through a striped lock shared by all instances, and table and index creation end with
 * VACUUM ANALYZE.
 */
package com.esri.insights;

import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.utils.IdGenerator;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.workspace.AGSConnection;
import com.google.common.util.concurrent.Striped;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;

public class RelationalDataStoreService extends RelationalDataStoreServiceBase {

    private static final Logger logger = InsightsLoggerFactory.getLogger(RelationalDataStoreService.class);
    /**
     * Static, so shared by every instance: 32 lock stripes keyed by index name. Two threads
     * creating the same index name always wait on one lock, while different names may still land
     * on the same stripe.
     */
    private static Striped<Lock> stripedLock = Striped.lock(32);

    private final String workspaceName;

    /**
     * A writable service checks the server's transaction_read_only setting right away, so a
     * read-only data store fails at construction rather than at the first write.
     */
    public RelationalDataStoreService(String workspaceName, boolean isReadOnly) {
        this.workspaceName = workspaceName;
        if (!isReadOnly) {
            verifyDataStoreWritable();
        }
    }

    /**
     * Builds the SQL aggregate text for a statistic. count_distinct and every statistic other than
     * count need a field and throw PARAMETER_MISSING without one, while count with a null field
     * becomes COUNT(1), which counts rows.
     */
    public String getAggregateFunction(esriStatisticType stat, String field) {
        if (stat == esriStatisticType.count_distinct) {
            if (field == null) {
                throw new InsightsException(LogCode.PARAMETER_MISSING);
            }
            return String.format("COUNT(DISTINCT %s)", SQLUtils.escapeIdentifier(field));
        } else if (stat == esriStatisticType.count) {
            if (field == null) {
                return "COUNT(1)";
            } else {
                return String.format("COUNT(%s)", SQLUtils.escapeIdentifier(field));
            }
        } else {
            if (field == null) {
                throw new InsightsException(LogCode.PARAMETER_MISSING);
            }
            // The enum constant's string form is used directly as the function name, e.g. a
            // constant whose string form is SUM on field pop gives SUM applied to the escaped pop.
            return String.format("%s(%s)", stat, SQLUtils.escapeIdentifier(field));
        }
    }

    /**
     * Names come from IdGenerator with an insights_ prefix; temp tables reuse the same scheme.
     */
    public String generateTableName() {
        return IdGenerator.generate("insights_");
    }

    /**
     * Generates identifier suitable for temp tables
     */
    public String generateTempTableName() {
        return generateTableName();
    }

    public String generateRandomIdentifier() {
        return IdGenerator.generate("_");
    }

    @Override
    public AGSConnection getConnection() {
        // Connections are looked up by workspace name on the Server singleton, and the methods
        // here close them through try-with-resources.
        return Server.INSTANCE.getConnection(workspaceName);
    }

    @Override
    public AGSConnection getManagedUserConnection() {
        return Server.INSTANCE.getManagedUserConnection(workspaceName);
    }

    /**
     * The data schema is fetched without the workspace name, unlike the managed-user schema.
     */
    public String getDataSchema() {
        return Server.INSTANCE.getWorkspaceSchema();
    }

    public String getManagedUserSchema() {
        return Server.INSTANCE.getManagedUserSchema(workspaceName);
    }

    /**
     * Creates a simple view
     */
    public void createView(String schemaAndTableName, String sqlSelect) {
        // sqlSelect is placed verbatim after AS; only the view name goes through escapeIdentifier.
        String sql = MessageFormat.format("CREATE VIEW {0} AS {1}", //
                SQLUtils.escapeIdentifier(schemaAndTableName), //
                sqlSelect);
        try (AGSConnection connection = getConnection(); //
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates fully-qualified identifier suitable for tables managed by Insights
     */
    public String generateSchemaTableName() {
        return getDataSchema() + "." + generateTableName();
    }

    /**
     * Same as the five-argument overload, with no primary key.
     */
    public void createTable(String schemaAndTableName, String sqlSelect, @Nullable String[] attributesFieldsToIndex,
                            @Nullable Dataset.GeometryField geometryField) {
        createTable(schemaAndTableName, sqlSelect, attributesFieldsToIndex, geometryField, null);
    }

    /**
     * Creates a simple table then creates index for the given attribute fields.
     */
    public void createTable(String schemaAndTableName, String sqlSelect, @Nullable String[] attributesFieldsToIndex,
                            @Nullable Dataset.GeometryField geometryField, @Nullable String primaryKey) {
        // All statements are appended to one script and sent in a single execute call, so they run
        // in order: CREATE TABLE, attribute indexes, the GIST index on the geometry column, then
        // ADD PRIMARY KEY.
        String sql = MessageFormat.format("CREATE TABLE {0} AS {1};", //
                SQLUtils.escapeIdentifier(schemaAndTableName), //
                sqlSelect);
        if (attributesFieldsToIndex != null) {
            // Each field gets its own unnamed index, e.g. fields a and b produce two CREATE INDEX
            // ON statements; an empty array adds nothing.
            sql += Arrays.stream(attributesFieldsToIndex)
                    .map(f -> MessageFormat.format("CREATE INDEX ON {0}({1});", //
                            SQLUtils.escapeIdentifier(schemaAndTableName), //
                            SQLUtils.escapeIdentifier(f)))
                    .collect(Collectors.joining(";"));
        }
        if (geometryField != null) {
            // The GIST index is built on the geometry field's internal name.
            sql += MessageFormat.format("CREATE INDEX ON {0} USING GIST({1});", //
                    SQLUtils.escapeIdentifier(schemaAndTableName), //
                    SQLUtils.escapeIdentifier(geometryField.getInternalName()));
        }
        if (primaryKey != null) {
            sql += MessageFormat.format("ALTER TABLE {0} ADD PRIMARY KEY ({1});", //
                    SQLUtils.escapeIdentifier(schemaAndTableName), //
                    SQLUtils.escapeIdentifier(primaryKey));
        }
        try (AGSConnection connection = getConnection();
             Statement ps = connection.createStatement()) {
            ps.execute(sql);
            // Statistics are refreshed only after the script succeeds, and an SQLException inside
            // vacuumAnalyze is logged rather than thrown.
            vacuumAnalyze(schemaAndTableName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the managed-user connection when the table's schema equals the managed-user schema,
     * otherwise the regular connection. SQL failures are only logged, so callers carry on with
     * possibly stale statistics.
     */
    public void vacuumAnalyze(String fqTableName) {
        String schemaName = SQLUtils.getSchemaName(fqTableName);
        boolean isManaged = schemaName.equals(getManagedUserSchema());
        try (AGSConnection connection = isManaged ? getManagedUserConnection() : getConnection(); //
             Statement statement = connection.createStatement()) {
            statement.execute(String.format("VACUUM ANALYZE %s", SQLUtils.escapeIdentifier(fqTableName)));
        } catch (SQLException e) {
            logger.error("Vacuum analyze failed for table " + fqTableName, e);
        }
    }

    /**
     * Creates the index for the field's expression
     */
    public String createExpressionIndex(Dataset.Field field) {
        // A field without a table or an expression gets no index, and null is returned.
        if (field.getTable() == null || field.getExpression() == null) {
            return null;
        }
        String table = field.getTable();
        return createIndex(table, field.getExpression(), true);
    }

    /**
     * Creates an index named insights_ plus the MD5 hex of table name and expression, unless a
     * matching one exists, and returns schema.indexName. For example, table sales in schema s with
     * expression lower(name) hashes the string saleslower(name) and returns s.insights_ followed
     * by 32 hex characters. Because the name is derived, the same table and expression always map
     * to the same name and lock stripe.
     */
    public String createIndex(String fqTableName, String expression, boolean isIdxExpression) {
        String tableName = SQLUtils.getTableName(fqTableName);
        String schemaName = SQLUtils.getSchemaName(fqTableName);
        // A table in the data schema uses the regular connection; a table in any other schema uses
        // the managed-user connection.
        boolean useInsightsUser = getDataSchema().equals(schemaName);
        String idxName = String.format("insights_%s", DigestUtils.md5Hex(tableName + expression));
        // use lock to control access only for creation of the index
        Lock lock = stripedLock.get(idxName);
        try {
            lock.lock();
            // A row matches either a single-column index on an ordinary table (relkind 'r') whose
            // column name equals the expression, or any index already carrying the derived name.
            // One row is enough, hence LIMIT 1.
            String sqlExists = "SELECT * " +
                    "FROM pg_class t, pg_class i, pg_index ix, pg_attribute a, pg_namespace n " +
                    "WHERE t.oid = ix.indrelid " +
                    "AND n.oid = t.relnamespace " +
                    "AND i.oid = ix.indexrelid " +
                    "AND a.attrelid = t.oid " +
                    "AND n.nspname = ? " +
                    "AND t.relname = ? " +
                    "AND ((a.attnum = any ( ix.indkey ) " +
                    "AND t.relkind = 'r'  " +
                    "AND ix.indnatts = 1 AND a.attname = ?) OR i.relname = ?) LIMIT 1";
            String sqlCreate;
            // PostgreSQL needs an index expression wrapped in its own parentheses; a plain column
            // list does not.
            if (isIdxExpression) {
                sqlCreate = MessageFormat.format("CREATE INDEX {0} ON {1} (({2}))", //
                        SQLUtils.escapeIdentifier(idxName), SQLUtils.escapeIdentifier(fqTableName), expression);
            } else {
                sqlCreate = MessageFormat.format("CREATE INDEX {0} ON {1} ({2})", //
                        SQLUtils.escapeIdentifier(idxName), SQLUtils.escapeIdentifier(fqTableName), expression);
            }
            try (AGSConnection connection = useInsightsUser ? getConnection() : getManagedUserConnection();
                 PreparedStatement ps = connection.prepareStatement(sqlExists);
                 Statement stmt = connection.createStatement()) {
                ps.setString(1, schemaName);
                ps.setString(2, tableName);
                ps.setString(3, expression);
                ps.setString(4, idxName);
                ResultSet rs = ps.executeQuery();
                // The index is created and the table re-analyzed only when no matching index was
                // found.
                if (!rs.next()) {
                    stmt.execute(sqlCreate);
                    vacuumAnalyze(fqTableName);
                }
            } catch (SQLException e) {
                // SQLState 23505 is PostgreSQL's unique_violation and is logged as the index
                // already existing. It and every other SQLException are logged at debug level and
                // not rethrown.
                if ("23505".equals(e.getSQLState())) {
                    logger.debug(LogCode.INSIGHTS_IDX_EXISTS, idxName);
                } else {
                    logger.debug(LogCode.FAILED_TO_CREATE_INDEX, expression);
                }
            }
        } finally {
            lock.unlock();
        }
        return String.format("%s.%s", schemaName, idxName);
    }

    public void dropTableOrView(String name) {
        dropTablesAndViews(Arrays.asList(name));
    }

    /**
     * Drop all tables and or views with names that are listed under {@code names}
     */
    public void dropTablesAndViews(List<String> names) {
        // Only the bare table part of each name is kept, so any schema prefix in the input plays
        // no part in matching against the data schema.
        names = names.stream().map(SQLUtils::getTableName).collect(Collectors.toList());
        // One query tags each name found in the data schema as a view ('v') or a table ('t');
        // names matching neither are skipped. Each hit queues a DROP ... CASCADE, and the whole
        // batch runs once after the loop.
        try (AGSConnection connection = getConnection(); //
             PreparedStatement ps = connection.prepareStatement(
                    "SELECT viewname,'v' FROM pg_views WHERE schemaname=? AND viewname=ANY(?) UNION " +
                            "SELECT tablename,'t' FROM pg_tables WHERE schemaname=? AND tablename=ANY(?)"); //
             Statement stmt = connection.createStatement()) {
            ps.setString(1, getDataSchema());
            ps.setArray(2, connection.createStringArrayOf(names));
            ps.setString(3, getDataSchema());
            ps.setArray(4, connection.createStringArrayOf(names));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String ref = rs.getString(1);
                String type = rs.getString(2);
                if ("v".equals(type)) {
                    stmt.addBatch(String.format("DROP VIEW IF EXISTS insights.%s CASCADE", SQLUtils.escapeIdentifier(ref)));
                } else if ("t".equals(type)) {
                    stmt.addBatch(String
                            .format("DROP TABLE IF EXISTS insights.%s CASCADE", SQLUtils.escapeIdentifier(ref)));
                }
            }
            stmt.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each name is expected as schema.index, the form createIndex returns. The part before the
     * first dot picks the connection, and the first SQLException stops the loop with a
     * RuntimeException, leaving later indexes in place.
     */
    public void deleteIndexes(List<String> names) {
        for (String idxName : names) {
            String idxSchema = idxName.split("\\.")[0];
            boolean useInsightsUser = getDataSchema().equals(idxSchema);
            String sql = String.format("DROP INDEX IF EXISTS %s", SQLUtils.escapeIdentifier(idxName));
            try (AGSConnection conn = useInsightsUser ? getConnection() : getManagedUserConnection();
                 Statement stmt = conn.createStatement()) {
                stmt.execute(sql);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void dropTable(String table) {
        try (AGSConnection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS " + SQLUtils.escapeIdentifier(table));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true as soon as one row has a null in the field, because of LIMIT 1; an empty table
     * gives false.
     */
    public boolean isFieldNull(String tableName, String fieldName) {
        //check with SQL if any attributes for a given field are null
        String sql = MessageFormat.format("SELECT TRUE FROM {0} WHERE {1} IS NULL LIMIT 1", //
                SQLUtils.escapeIdentifier(tableName), SQLUtils.escapeIdentifier(fieldName));
        try (AGSConnection conn = getConnection(); //
             Statement ps = conn.createStatement(); //
             ResultSet rs = ps.executeQuery(sql)) {
            return rs.next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * *********************************************************
     * Private implementation
     * *********************************************************
     */

    /**
     * Ensure that data store writable or throw exception
     */
    private void verifyDataStoreWritable() {
        try (AGSConnection conn = getConnection(); //
             Statement st = conn.createStatement(); //
             ResultSet rs = st.executeQuery("show transaction_read_only")) {
            // An empty result, or any value other than on, is treated as writable.
            if (rs.next() && "on".equalsIgnoreCase(rs.getString(1))) {
                throw new InsightsException(LogCode.DATA_STORE_IN_READ_ONLY_MODE);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}

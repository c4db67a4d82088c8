/*
 * Lists the tables in INFORMATION_SCHEMA.TABLES as schema and name pairs for the catalog. fetchAll
 * always excludes names matching the LIKE pattern '$IN_%'. When DBUtils.schemaOfSDETables returns
 * a non-blank schema, it also excludes tables whose row in that schema's SDE_table_registry has
 * certain object_flags bits set. TableMapper then drops the rows that GDBTablesUtils classifies,
 * and returns the rest in query order.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.CancellationService;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.GDBTablesUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TableFetcher {

    private final SQLRunner runner;

    public TableFetcher(SQLRunner runner) {
        this.runner = runner;
    }

    public List<CatalogTable> fetchAll() {
        String sql = "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES t WHERE TABLE_NAME NOT Like '$IN_%'";
        String sdeSchema = DBUtils.schemaOfSDETables(runner);

        // The registry filter is added only for a non-blank schema; otherwise just the name
        // pattern applies. Registry rows are matched on the current database, table name and
        // owner. COLLATE CATALOG_DEFAULT keeps those comparisons from failing when the two sides
        // use different collations.
        if (StringUtils.isNotBlank(sdeSchema))
            sql += "" +
                    " AND  NOT EXISTS (" +
                    "        SELECT 1 FROM " + sdeSchema + ".SDE_table_registry  r" +
                    "        WHERE database_name = DB_NAME() " +
                    "        AND t.TABLE_NAME = r.table_name  COLLATE CATALOG_DEFAULT" +
                    "        AND t.TABLE_SCHEMA = r.owner   COLLATE CATALOG_DEFAULT" +
                    "        AND (" +
                    "           ((r.object_flags & 1048576) > 0)" +
                    "           OR ((r.object_flags & 8) > 0 AND (r.object_flags & 65536) = 0)" +
                    "         )" +
                    "   )";
        return runner.query(sql, new TableMapper(sdeSchema), CancellationService.noop());
    }

    public static class TableMapper implements SQLRunner.ResultSetTransformer<List<CatalogTable>> {

        private String sdeSchema;

        public TableMapper(String sdeSchema){
            this.sdeSchema = sdeSchema;
        }

        @Override
        public List<CatalogTable> get(ResultSet resultSet) throws SQLException {
            List<CatalogTable> tables = new ArrayList<>();
            while (resultSet.next()) {
                String schema = resultSet.getString("TABLE_SCHEMA");
                String table = resultSet.getString("TABLE_NAME");
                 // With a non-blank schema, a row is skipped in two cases: it is in that schema
                 // (compared case-insensitively) and isSdeGDBTable accepts its name, or
                 // isAdditionalGDBTable accepts its name, in any schema. With a blank or null
                 // schema neither check runs, so every row is kept.
                 if(StringUtils.isNotBlank(sdeSchema) &&
                         ((sdeSchema.equalsIgnoreCase(schema) && GDBTablesUtils.isSdeGDBTable(table))
                                 || GDBTablesUtils.isAdditionalGDBTable( table)))
                    continue;
                tables.add(new CatalogTable( schema, table));
            }
            return tables;
        }
    }
}

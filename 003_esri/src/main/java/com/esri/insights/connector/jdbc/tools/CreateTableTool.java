/*
 * Supplies the JDBC-specific steps of table creation to CreateTableToolBase: naming the new table
 * and its columns within the dialect's identifier length limit, building the CREATE TABLE
 * statement through CreateTableUtils, and running that statement with the SQLRunner. Any null
 * default schema is passed unchanged into the target CatalogTable.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.tools.toolutils.CreateTableUtils;
import com.esri.insights.connector.jdbc.utils.IdentifierGenerator;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.tools.CreateTableToolBase;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

public class CreateTableTool extends CreateTableToolBase {

    private final SQLRunner sqlRunner;

    private final SQLDialect dialect;

    @Nullable
    private final String defaultSchema;

    private final IdentifierGenerator identifierGenerator;

    public CreateTableTool(CreateTableParameters createTableParameters, String connectorId, SQLRunner sqlRunner, SQLDialect dialect, @Nullable String defaultSchema) {
        super(createTableParameters, connectorId);
        this.sqlRunner = sqlRunner;
        this.dialect = dialect;
        this.defaultSchema = defaultSchema;

        // One generator, capped at the dialect's maximum identifier length, serves every table
        // name this instance generates.
        identifierGenerator = new IdentifierGenerator(dialect.getIdentifierSetting().getMaxLength());
    }

    @Override
    protected CatalogTable generateTargetTable() {
        // The dialect's table prefix seeds a random identifier, so repeated calls yield different
        // table names.
        String tableName = identifierGenerator.newRandomIdentifier(dialect.getIdentifierSetting().getTablePrefix());
        return new CatalogTable(defaultSchema, tableName);
    }

    @Override
    protected String generateInternalName(String name, Set<String> usedInternalNames) {
        // Hyphens are replaced with underscores, and then the name is made unique against used names
        // within the length limit.
        return FieldUtils.getUniqueName(name.replace("-", "_"), usedInternalNames, dialect.getIdentifierSetting().getMaxLength());
    }

    @Override
    protected String createTableSql(CatalogTable targetTable, Collection<BaseField> fields, Collection<String> keyFields) {
        // The dialect decides the SQL syntax, while the fields and key fields come from the base
        // class.
        return CreateTableUtils.createTableSql(dialect, targetTable, fields, keyFields);
    }

    @Override
    protected void createTable(String tableSql) {
        // The statement runs with CancellationService.noop(), so no caller cancellation reaches
        // this execution.
        sqlRunner.execute(tableSql, CancellationService.noop());
    }
}

/*
 * Supplies the Oracle-specific steps for the shared create-table workflow: it picks a random
 * target table with the CREATETABLE_ prefix, makes field internal names valid, builds the CREATE
 * TABLE statement and runs it. Field builders are passed through unchanged.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.db.DBType;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.tools.CreateTableToolBase;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class CreateTableTool extends CreateTableToolBase {

    private final OracleRunner sqlRunner;


    public CreateTableTool(OracleRunner sqlRunner, CreateTableParameters createTableParameters, String connectorId) {
        super(createTableParameters, connectorId);
        this.sqlRunner = sqlRunner;
    }

    @Override
    protected CatalogTable generateTargetTable() {
        return OracleUtils.generateRandomTable(this.sqlRunner, "CREATETABLE_");
    }

    @Override
    protected String generateInternalName(String name, Set<String> usedInternalNames) {
        return OracleUtils.getValidInternalFieldName(name, usedInternalNames);
    }

    @Override
    protected void createTable(String tableSql) {
        // Runs with a no-op cancellation service, so table creation cannot be cancelled once
        // started.
        sqlRunner.execute(tableSql, CancellationService.noop());
    }

    @Override
    protected BaseField.Builder configureTableField(BaseField paramField, BaseField.Builder tableField) {
        return tableField;
    }

    /**
     * Each field becomes a quoted internal name followed by its Oracle type, with spatial fields
     * mapped using SDO_GEOMETRY. Fields are joined with commas, and the key fields form the
     * primary key. For fields A and B with key A, the shape is CREATE TABLE <table> ("A"
     * <type>,"B" <type>, PRIMARY KEY ("A")).
     */
    @Override
    public String createTableSql(CatalogTable targetTable, Collection<BaseField> fields, Collection<String> keyFields) {
        return new StringTemplate("CREATE TABLE ${name} (${fields}, PRIMARY KEY (${pk}))")
                .put("name", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
                .put("fields", fields.stream().map(f -> String.format("%s %s", IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()), DBType.fromFieldType(f.getType(), SpatialType.SDO_GEOMETRY))).collect(Collectors.joining(",")))
                .put("pk", keyFields.stream().map(IdentifierEnquoterOracle.ENQUOTER::enquote).collect(Collectors.joining(",")))
                .build();
    }
}

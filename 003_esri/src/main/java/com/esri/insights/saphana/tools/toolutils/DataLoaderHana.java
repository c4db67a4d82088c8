/*
 * Bulk-loads rows into a new HANA table through the shared AbstractDataLoader flow. It supplies
 * the two HANA-specific steps: creating the table, including shape columns, and building the
 * parameterized INSERT statement.
 */
package com.esri.insights.saphana.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.AbstractDataLoader;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.List;
import java.util.stream.Collectors;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static java.lang.String.format;

public class DataLoaderHana extends AbstractDataLoader<HanaField> {

    public DataLoaderHana(CatalogTable targetTable, List<HanaField> fields, List<HanaField> keyFields, HanaSQLRunner sqlRunner, CancellationService cancellationService) {
        super(targetTable, sqlRunner, fields, keyFields, cancellationService);
    }

    @Override
    protected void createTable() {
        // Table creation is handed to HanaColumnTableService, which also gets the runner, so
        // geometry fields become shape columns in the same step.
        HanaColumnTableService.createTableWithShapeFields(targetTable, fields, sqlRunner);
    }

    @Override
    protected void finishLoading() {

    }

    @Override
    protected String createInsertSql() {
        // There is one placeholder per field, in field order, and it matches fieldsSql below.
        // Geometry values arrive as WKB and are converted using the field extent's SRID. For
        // example, fields A (string) and S (geometry, SRID 4326) give VALUES (?,ST_GeomFromWKB(?,
        // 4326)).
        String valuesSql = fields.stream()
                .map(f -> f.getType() == FieldType.GEOMETRY ?
                        format("ST_GeomFromWKB(?, %s)", f.getExtent().getSpatialReference().getSdesrid()) : "?"
                ).collect(Collectors.joining(","));
        // Column names are the quoted internal names, joined in the same order as the
        // placeholders, so each bound parameter lands in its own column.
        String fieldsSql = fields.stream().map(f -> ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
                .put("name", ENQUOTER.enquote(targetTable))
                .put("fields", fieldsSql)
                .put("values", valuesSql)
                .build();

    }
}

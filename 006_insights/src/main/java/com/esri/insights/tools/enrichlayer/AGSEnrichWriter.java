/*
 * Writes geoenrichment results into a separate table that has one row per distinct key value of
 * the source dataset. writeValues takes batches from the queue until it returns null. On the first
 * batch, addVariableFields matches the requested variables to that batch's result fields and
 * registers output fields on the result dataset. createTable then builds the table from those
 * fields. Each batch, including the first, becomes one batched UPDATE per feature, matched on the
 * key. finish must run after writing ends: it refreshes table statistics and, when boundaries are
 * returned, builds the spatial index and extent.
 */
package com.esri.insights.tools.enrichlayer;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Connection;
import com.esri.insights.workspace.Workspace;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class AGSEnrichWriter {
    private final Workspace workspace;
    private final RelationalDataStoreService relationalDataStoreService;
    private final String enrichTable;
    private final HostedDataset dataset;
    private final Dataset.Field keyField;
    private final boolean returnBoundaries;
    private final Dataset.GeometryField returnBoundary;
    private final List<EnrichLayerParameters.EnrichVariable> variables;
    private final HostedDataset resultDataset;
    /**
     * Set after the first batch, so field registration and table creation run once per writer;
     * later batches only update rows.
     */
    private boolean tableCreated = false;
    /**
     * Insertion order matters: both the ADD COLUMN list and the SET clause iterate this map, so
     * column order and parameter positions line up. It holds only variables found in the first
     * batch's fields.
     */
    private Map<EnrichLayerParameters.EnrichVariable, Dataset.Field> variableFields;

    public AGSEnrichWriter(
            Workspace workspace,
            RelationalDataStoreService relationalDataStoreService,
            String enrichTable,
            HostedDataset dataset,
            Dataset.Field keyField,
            boolean returnBoundaries,
            Dataset.GeometryField returnBoundary,
            List<EnrichLayerParameters.EnrichVariable> variables,
            HostedDataset resultDataset) {
        this.workspace = workspace;
        this.relationalDataStoreService = relationalDataStoreService;
        this.enrichTable = enrichTable;
        this.dataset = dataset;
        this.keyField = keyField;

        this.returnBoundaries = returnBoundaries;
        this.returnBoundary = returnBoundary;
        this.variables = variables;
        this.resultDataset = resultDataset;
        variableFields = new LinkedHashMap<>();

    }

    /**
     * Synchronized, so concurrent callers take turns and the check and set of tableCreated cannot
     * interleave. boundarySref is written into the SQL as the spatial reference passed to
     * st_geomfromwkb.
     */
    public synchronized void writeValues(TransferingQueue<FeatureSet> input, int boundarySref) {
        FeatureSet featureSet;
        while ((featureSet = input.take()) != null) {
            // The schema comes from the first batch alone; a later batch lacking one of these
            // variables fails at the field lookup below.
            if(!tableCreated) {
                addVariableFields(enrichTable, featureSet);
                createTable(enrichTable);
                tableCreated = true;
            }

            // One placeholder per variable column, in map order; two variables give two
            // comma-separated assignments.
            String setValuesSql = variableFields.entrySet().stream()
                    .map(f -> String.format("%s=?", SQLUtils.escapeIdentifier(f.getValue().getInternalName())))
                    .collect(Collectors.joining(","));

            // The boundary placeholder sits after all variable placeholders and before the key
            // placeholder.
            if(returnBoundary != null) {
                setValuesSql += String.format(", %s=sde.st_geomfromwkb(?,%s)", SQLUtils.escapeIdentifier(returnBoundary.getInternalName()), boundarySref);
            }

            // Parameter order example: two variables plus a boundary bind positions 1 and 2 to the
            // variables, 3 to the WKB and 4 to the key.
            String insertShapeSql = new StringTemplate("UPDATE ${enrichTable} SET ${setValues} WHERE ${keyField}=?;")
                    .put("enrichTable", SQLUtils.escapeIdentifier(enrichTable))
                    .put("setValues", setValuesSql)
                    .put("keyField", SQLUtils.escapeIdentifier(keyField.getInternalName()))
                    .build();

            // One connection and statement per batch; every feature is added to the batch, and
            // executeBatch sends them together. SQL errors are rethrown unchecked.
            try (Connection conn = relationalDataStoreService.getConnection();
                 PreparedStatement ps = conn.prepareStatement(insertShapeSql)) {

                for (int i = 0; i < featureSet.features.size(); i++) {
                    // Reset for each feature so that every row's bindings start at position 1.
                    AtomicInteger paramCt = new AtomicInteger(0);

                    for (Map.Entry<EnrichLayerParameters.EnrichVariable, Dataset.Field> entry : variableFields.entrySet()) {
                        Dataset.Field field = entry.getValue();
                        String analysisVariableName = entry.getKey().analysisVariable;
                        // The variable is matched by the result field's fullName, but the value is
                        // read from the feature's attributes under the field's short name.
                        FeatureClass.Field enrichResultField = featureSet.fields.stream()
                                .filter(f -> f.fullName != null && f.fullName.equals(analysisVariableName))
                                .findFirst()
                                .orElseThrow(() -> new RuntimeException("geoenrich field not found in results"));
                        // Numeric columns are bound as doubles parsed from the value's string
                        // form. A null attribute throws NullPointerException from toString, and a
                        // non-numeric string throws NumberFormatException.
                        if (field.getType().isNumeric()) {
                            ps.setDouble(paramCt.incrementAndGet(), Double.valueOf(featureSet.features.get(i).attributes.get(enrichResultField.name).toString()));
                        } else {
                            ps.setString(paramCt.incrementAndGet(), featureSet.features.get(i).attributes.get(enrichResultField.name).toString());
                        }
                        // The alias belongs to the field rather than the row, so it is copied
                        // once, from the first feature's pass.
                        if (i == 0) {
                            field.setAlias(enrichResultField.alias);
                        }
                    }

                    if (returnBoundaries) {
                        byte[] bytes = null;
                        // Any conversion failure fails the batch rather than writing the boundary
                        // as NULL.
                        try {
                            bytes = Utils.toWkb(featureSet.features.get(i).getGeometry().toString()).getBytes();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                        ps.setBytes(paramCt.incrementAndGet(), bytes);
                    }

                    // The key is bound as an int parsed from its string form, so only integer key
                    // values can be matched.
                    ps.setInt(paramCt.incrementAndGet(), Integer.valueOf(featureSet.features.get(i).attributes.get(keyField.getInternalName()).toString()));
                    ps.addBatch();
                }
                ps.executeBatch();

            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

    }
    /**
     * Statistics are refreshed after the bulk updates. The index and extent are built for the
     * boundary column only when boundaries were returned.
     */
    public void finish() {
        relationalDataStoreService.vacuumAnalyze(enrichTable);
        if(returnBoundaries) {
            FeaturesLoader.createIndexUpdateExtent(relationalDataStoreService, enrichTable, returnBoundary);
        }
    }

    /**
     * Looks up each requested variable among the first batch's fields to get its type. With none
     * found it throws. With some missing it records a warning carrying the requested and missing
     * counts: five requested with two missing gives a warning with 5 and 2, and three output
     * fields.
     */
    private void addVariableFields(String enrichTable, FeatureSet fs) {
        AtomicInteger invalidCt = new AtomicInteger();

        // get result field types
        Map<EnrichLayerParameters.EnrichVariable, esriFieldType> updatedTypes = new LinkedHashMap<>();
        variables.forEach(v -> {
            FeatureClass.Field field = fs.fields.stream()
                    .filter(f -> v.analysisVariable.equals(f.fullName))
                    .findFirst()
                    .orElse(null);
            if (field == null) {
                invalidCt.incrementAndGet();
            } else {
                updatedTypes.put(v, field.type);
            }
        });

        if (updatedTypes.size() == 0) {
            throw new InsightsException(LogCode.ENRICH_VARIABLE_ERROR);
        }

        if (invalidCt.intValue() > 0) {
            resultDataset.warning(new Dataset.ResultsWarning(LogCode.UNKNOWN_ENRICH_VARIABLE.getCode(), LogCode.UNKNOWN_ENRICH_VARIABLE.toMessage(), variables.size(), invalidCt.intValue()));
        }

        // For a multi dataset the new field is attached to every entity that shares the key field.
        // Otherwise the result is cast to the simple form, with no entity list.
        if (resultDataset instanceof HostedDataset.Multi) {
            HostedDataset.Multi multiDataset = (HostedDataset.Multi)resultDataset;
            List<String> entitiesWithSameKeyField = multiDataset.getEntitiesWithKeyField(keyField.getName());
            updatedTypes.forEach((v, t) -> {
                Dataset.Field field = variableFields.put(v, multiDataset.addField(v.outField, v.outField, t, entitiesWithSameKeyField, true, enrichTable));
            });
        } else {
            updatedTypes.forEach((v, t) -> {
                Dataset.Field field = variableFields.put(v, ((HostedDataset.Simple) resultDataset).addField(v.outField, v.outField, t, null, true, enrichTable));
            });
        }
    }

    /**
     * Runs three statements in one execute. CREATE TABLE AS SELECT DISTINCT gives one row per key
     * value. ALTER adds the variable columns, left empty until the updates fill them. The index on
     * the key backs the UPDATE ... WHERE key=? lookups.
     */
    private void createTable(String enrichTable) {
        String enrichTableSql = "CREATE TABLE ${enrichTable} AS " +
                "SELECT DISTINCT ${keyField} FROM ${dataset} d;\n" +
                "ALTER TABLE ${enrichTable} ${alterations};\n" +
                "CREATE INDEX ON ${enrichTable} (${keyField});\n";
        try (Connection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()){

            String alterationsSql = variableFields.entrySet().stream()
                    .map(f ->
                            String.format(" ADD COLUMN %s %s ",
                                    SQLUtils.escapeIdentifier(f.getValue().getInternalName()),
                                    f.getValue().getType().toDBFieldType())
                    )
                    .collect(Collectors.joining(","));

            if(returnBoundary != null) {
                // The boundary column is added whenever returnBoundary is non-null, typed as the
                // SDE geometry type.
                alterationsSql += String.format(", ADD COLUMN %s %s ", SQLUtils.escapeIdentifier(returnBoundary.getInternalName()), "SDE.ST_GEOMETRY");
            }

            String createTableSql = new StringTemplate(enrichTableSql)
                    .put("enrichTable", SQLUtils.escapeIdentifier(enrichTable))
                    .put("keyField", SQLUtils.escapeIdentifier(keyField.getInternalName()))
                    .put("dataset", SQLUtils.escapeIdentifier(dataset.getTable()))
                    .put("alterations", alterationsSql)
                    .build();

            stmt.execute(createTableSql);
            // Registers both the source table and the new enrich table as tables the result
            // dataset depends on.
            workspace.addTableReference(resultDataset, dataset);
            workspace.addTableReference(resultDataset, enrichTable);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}

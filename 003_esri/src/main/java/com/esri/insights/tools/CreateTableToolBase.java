/*
 * Creates a new table from the single entity type in the create-table parameters and reports it
 * through the result receiver. execute first checks the entity type count. It then copies each
 * field under a new internal name from the subclass hooks, collecting every name produced so far,
 * and translates key field names to those internal names. Next the subclass supplies the target
 * table, builds the creation SQL and runs it. A table reference is added before the SQL runs, and
 * the final result carries the renamed fields with the original key field names.
 */
package com.esri.insights.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.catalog.CatalogTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A simple base class for {@link Tool}s that create tables from the provided {@link CreateTableParameters}
 */
public abstract class CreateTableToolBase implements Tool {

    protected final CreateTableParameters toolParams;

    /**
     * Used only to tag the CreateTableResult sent at the end of execute.
     */
    private final String connectorId;

    public CreateTableToolBase(CreateTableParameters createTableParameters, String connectorId) {
        this.connectorId = connectorId;
        this.toolParams = createTableParameters;
    }

    /**
     * Called once per execute, after all fields are renamed; its name becomes the reference and
     * its schema and name go into the result.
     */
    protected abstract CatalogTable generateTargetTable();

    /**
     * Receives a field's display name and the internal names assigned earlier in this execute; the
     * caller adds the returned name to that set afterwards.
     */
    protected abstract String generateInternalName(String userFriendlyName, Set<String> usedInternalNames);

    //geometry fields are named from their internal name; by default the same rules apply
    protected String generateInternalGeoName(String userFriendlyName, Set<String> usedInternalNames) {
        return generateInternalName(userFriendlyName, usedInternalNames);
    }

    /**
     * Receives the renamed fields in their original order, and key fields already translated to
     * internal names.
     */
    protected abstract String createTableSql(CatalogTable targetTable, Collection<BaseField> fields, Collection<String> keyFields);

    protected abstract void createTable(String sql);

    /**
     * Runs on each copied field before its internal name is set, so any internal name set here is
     * overwritten by withInternalName.
     */
    protected BaseField.Builder configureTableField(BaseField paramField, BaseField.Builder tableField) {
        return tableField;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Zero or several entity types are rejected, since only the first one is read below.
        if (toolParams.getParams().getEntityTypes().size() != 1) {
            throw InsightsException.invalidParameters("entityTypes", "Exactly one entity type is required.");
        }
        // Shared with the mapping lambda so each generated name can see every name produced
        // earlier in field order.
        Set<String> usedInternalNames = new HashSet<>();
        //create fields with internal names
        EntityType<BaseField> entityType = toolParams.getParams().getEntityTypes().get(0);
        List<BaseField> fields = entityType.getFields();
        List<String> keyFields = entityType.getKeyFieldNames();
        List<String> internalKeyFields = new ArrayList<>();
        List<BaseField> fieldsWithInternalNames = fields.stream().map(f -> {
            // Geometry fields are renamed from their existing internal name, all other fields from
            // their display name.
            String internalName = f.getType() == FieldType.GEOMETRY ? generateInternalGeoName(f.getInternalName(), usedInternalNames)
                    : generateInternalName(f.getName(), usedInternalNames);
            usedInternalNames.add(internalName);

            //update key fields to contain the internal name
            if (keyFields.contains(f.getName())) {
                // Keys are matched by display name, so with key "Name" renamed to "name_1" this
                // list holds "name_1"; it follows field order, not key order.
                internalKeyFields.add(internalName);
            }
            return configureTableField(f, new BaseField.Builder(f))
                    .withInternalName(internalName)
                    .build();
        }).collect(Collectors.toList());
        CatalogTable targetTable = generateTargetTable();
        //add a reference to this new table
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));

        String tableSql = createTableSql(targetTable, fieldsWithInternalNames, internalKeyFields);
        createTable(tableSql);

        List<EntityType<BaseField>> newEntityTypes = new ArrayList<>();
        // The new entity type keeps the original display key names (keyFields, not
        // internalKeyFields) while its fields carry internal names.
        EntityType<BaseField> newEntityType = new EntityType<>(keyFields, fieldsWithInternalNames, entityType.getGdbTypeIdField(),
                entityType.getGdbTypes(), entityType.getGdbDomains());
        newEntityTypes.add(newEntityType);
        CreateTableResult result = new CreateTableResult(null, connectorId, toolParams.getParams().getName(),
                targetTable.getSchema(), targetTable.getName(), newEntityTypes);

        resultReceiver.update(result);
    }
}

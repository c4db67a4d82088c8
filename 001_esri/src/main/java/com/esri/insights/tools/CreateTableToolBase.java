/*
 * Creates the table that later append chunks fill. execute takes the first entity type of the
 * parameters and asks generateInternalName for a column name for each field, passing the set of
 * names already handed out. It copies each field with that internal name, then calls
 * generateTargetTableName, createTableSql and createTable in that order. It reports a
 * CreateTableResult naming the connector, the table and the rebuilt entity type. The four
 * generation steps throw UnsupportedOperationException here and must be overridden by the
 * connector.
 */
package com.esri.insights.tools;

import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class CreateTableToolBase implements Tool {
  private final CreateTableParameters toolParams;
  private final String connectorId;

  public CreateTableToolBase(CreateTableParameters createTableParameters, String connectorId) {
    this.connectorId = connectorId;
    toolParams = createTableParameters;
  }

  protected String generateTargetTableName() {
    throw new UnsupportedOperationException("Not implemented in connector");
  }

  protected String generateInternalName(String name, Set<String> usedInternalNames) {
    throw new UnsupportedOperationException("Not implemented in connector");
  }

  protected String createTableSql(String targetTable, Collection<BaseField> fields, Collection<String> internalKeyFields) {
    throw new UnsupportedOperationException("Not implemented in connector");
  }

  protected void createTable(String tableSql) {
    throw new UnsupportedOperationException("Not implemented in connector");
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
    Set<String> usedInternalNames = new HashSet<>();
    List<BaseField> fields = toolParams.getParams().getEntityTypes().get(0).getFields();
    List<String> keyFields = toolParams.getParams().getEntityTypes().get(0).getKeyFieldNames();
    List<String> internalKeyFields = new ArrayList<>();

    // Fields are mapped in order, so usedInternalNames holds every earlier field's internal name
    // when the next one is generated; key fields also have their internal name collected for the
    // table's key.
    List<BaseField> fieldsWithInternalNames = fields.stream().map(f -> {
      String internalName = generateInternalName(f.getName(), usedInternalNames);
      usedInternalNames.add(internalName);
      if (keyFields.contains(f.getName())) {
        internalKeyFields.add(internalName);
      }
      return new BaseField.Builder(f.getName(), f.getType())
          .withAlias(f.getAlias())
          .withGeometryType(f.getGeometryType())
          .withExtent(f.getExtent())
          .withInternalName(internalName)
          .withRole(f.getRole())
          .withChildFields(f.getChildFields())
          .withDisplayField(f.getDisplayField())
          .withDrawingInfo(f.getDrawingInfo())
          .build();
    }).collect(Collectors.toList());

    String targetTable = generateTargetTableName();
    // The table reference is added before the table SQL is built or run, so the receiver already
    // holds it if createTable throws.
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable));
    String tableSql = createTableSql(targetTable, fieldsWithInternalNames, internalKeyFields);
    createTable(tableSql);
    List<EntityType<BaseField>> newEntityTypes = new ArrayList<>();
    // The entity type keeps the original key field names; only the fields themselves carry
    // internal names.
    EntityType<BaseField> entityType = new EntityType<>(keyFields, fieldsWithInternalNames);
    newEntityTypes.add(entityType);

    CreateTableResult result = new CreateTableResult(null, connectorId, targetTable, newEntityTypes);
    resultReceiver.update(result);
  }


}

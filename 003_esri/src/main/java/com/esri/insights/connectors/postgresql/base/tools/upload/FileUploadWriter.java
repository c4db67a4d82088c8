/*
 * Turns a parsed upload into a PostgreSQL-backed dataset. execute passes the parsed table and its
 * extracted CSV path to updateDataset, which builds an object-id field and one PostgresField per
 * parsed column, plus extra date-part fields for date columns. It also builds a SELECT over a
 * generated table name and a single entity type keyed by the object id. The generated table is
 * registered with the result receiver and TableCreator is called to create and fill it; only then
 * is the finished dataset passed to resultReceiver.update.
 */
package com.esri.insights.connectors.postgresql.base.tools.upload;

import com.esri.insights.BaseTable;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.upload.FileUpload;
import com.esri.insights.upload.ParsedResultTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the output to a PostgreSQL table from parsed file data.
 */

public class FileUploadWriter {

    private final DataSource datasource;
    private final ResultReceiver resultReceiver;
    private final String connectorId;
    /**
     * Preferred name for the key column; updateDataset checks it against the parsed field names
     * through PostgresIdentifierUtils before using it.
     */
    private static final String OBJECT_ID_FIELD_NAME = "objectid";

    public FileUploadWriter(DataSource datasource, ResultReceiver resultReceiver, String connectorId) {
        this.datasource = datasource;
        this.resultReceiver = resultReceiver;
        this.connectorId = connectorId;
    }

    public void execute(ParsedResultTable parsedResultTable) {
        updateDataset(parsedResultTable.getTable(), parsedResultTable.getCsvExtractedFilePath());
    }

    private void updateDataset(BaseTable table, String tempAbsFilePath) {
        Set<String> usedFieldNames = new HashSet<>();
        Set<String> usedInternalNames = new HashSet<>();

        // Raw parsed names, not lower-cased, are the set the key column's name is chosen against.
        Set<String> tableFields = table.fields.stream().map(f -> f.name).collect(Collectors.toSet());

        String oidName = PostgresIdentifierUtils.getValidUnescapedFieldName(OBJECT_ID_FIELD_NAME, tableFields);
        PostgresField oidField = new PostgresField.Builder(oidName, FieldType.OID).build();

        // Reserving the key name in both sets makes every later createField call choose other
        // names for parsed columns.
        usedFieldNames.add(oidName);
        usedInternalNames.add(oidField.getInternalName());

        List<PostgresField> datasetFields = new ArrayList<>();
        datasetFields.add(oidField);

        // The same generated name is used in the SELECT, in every field's table, in the registered
        // reference and in the CREATE TABLE.
        String schemaTableName = PGUtils.generatePostgresIdentifier("upload_");

        List<String> datePartSql = new ArrayList<>();
        Map<String, PostgresField> sanitizedLookup = new HashMap<>();
        // createField appends a date column's part fields to datasetFields itself, so they land in
        // the list before the date column. It also adds one SQL fragment to datePartSql for each
        // date column.
        table.fields.forEach(field -> {
            FieldType fieldType = FileUpload.getEsriType(field.fldType);
            PostgresField newField = FieldCreator.createField(field, fieldType, usedFieldNames, usedInternalNames, datePartSql, datasetFields, schemaTableName);
            // createField has already added these names, so the sets ignore the repeat.
            usedFieldNames.add(newField.getName());
            usedInternalNames.add(newField.getInternalName());
            datasetFields.add(newField);
            // Keyed by the original parsed name, which is how the table-creation step finds each
            // column's internal name.
            sanitizedLookup.put(field.name, newField);
        });

        String query;
        // With two date columns the query becomes SELECT *, <parts of first>, <parts of second>
        // FROM <table>. Without date columns it is a plain SELECT *.
        if (ListUtils.isEmpty(datePartSql)) {
            query = String.format("SELECT * FROM %s", PGUtils.escapeIdentifier(schemaTableName));

        } else {
            query = String.format("SELECT *, %s FROM %s", StringUtils.join(datePartSql, ", "), PGUtils.escapeIdentifier(schemaTableName));
        }

        // The entity type's key is the object-id column, and its fields are the full list
        // including date parts.
        EntityType<PostgresField> entityType = new EntityType<>(Collections.singletonList(oidName), datasetFields);

        PostgresDataset result = new PostgresDataset.Builder()
                .withName(table.getDatasetName())
                .withConnectorId(connectorId)
                .withEntityTypes(Collections.singletonList(entityType))
                .withQuery(query)
                .withSourceItems(null)
                .withState(State.STATIC)
                .build();

        // The table reference is added before the table exists. The header argument is an empty
        // string when the file had no header row, otherwise " HEADER".
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, schemaTableName));
        TableCreator.createTable(table.fields, sanitizedLookup, tempAbsFilePath, oidField.getInternalName(),
                schemaTableName, table.missingHeaders ? "" : " HEADER", datasource);
        resultReceiver.update(result);
    }
}

/*
 * Loads parsed upload tables into the relational data store, one table at a time. For each parsed
 * table whose dataset has no error, saveToDatabase adds an object-id field and one dataset field
 * per parsed column. createDatasetTable then creates a Postgres table with a SERIAL key and
 * bulk-loads the extracted CSV file into it with COPY. The dataset is then registered, date
 * components are extracted and a feature layer is created. Any failure marks that dataset failed;
 * either way it is marked done and saved to the workspace.
 */
package com.esri.insights.upload;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.BaseTable;
import com.esri.insights.Field;
import com.esri.insights.FieldType;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.DateComponentExtractor;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Connection;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.postgresql.copy.CopyManager;

public class AGSDataWriter {
  /**
   * Base name for the object-id column; saveToDatabase makes it unique against the dataset's
   * existing field names.
   */
  private static final String OBJECT_ID_FIELD = "f__oid__";
  private static final String CREATE_TABLE = "CREATE TABLE ${name} (${fields})";
  private static final String COPY_TABLE = "COPY ${name} (${fields}) FROM STDIN CSV ${constraints}";
  /**
   * Serves both statements: CREATE fills name, type and constraints, while the COPY column list
   * passes empty type and constraints so only the name remains.
   */
  private static final String FIELD = "${name} ${type}${constraints}";

  private AGSDataWriter() {
  }

  /**
   * Datasets that already carry an error are skipped but still returned, so the result keeps every
   * input entry in input order.
   */
  public static List<Dataset> generateDatasets(ArcGISServerRelationalDataStoreContext context, List<ParseResultTable> resultTables) {
    for (ParseResultTable tbl : resultTables) {
      if (tbl.dataset.getError() == null) {
        // The cast expects a HostedDataset.Simple; any other subtype throws here, outside the
        // catch in saveToDatabase.
        saveToDatabase(context, tbl.table, (HostedDataset.Simple) tbl.dataset, tbl.csvExtractedFilePath);
      }
    }
    return resultTables.stream().map(parseResultTable -> parseResultTable.dataset).collect(Collectors.toList());
  }

  private static void saveToDatabase(final ArcGISServerRelationalDataStoreContext context, BaseTable table, HostedDataset.Simple ds, String tmpFileAbsPath) {
    try {
      // Maps each parsed field name to its dataset field so createDatasetTable can look up the
      // sanitized internal column name.
      final Map<String, Dataset.Field> sanitizedLookup = new HashMap<>();
      final String oidName = Utils.getUniqueNameFor(OBJECT_ID_FIELD, ds.getFields().stream().map(Dataset.Field::getName).collect(Collectors.toList()), Utils.Suffixer.UNDERSCORE);
      final Dataset.Field keyField = ds.addField(oidName, oidName, esriFieldType.esriFieldTypeOID, true, ds.getTable());
      sanitizedLookup.put(oidName, keyField);

      table.fields.forEach(f -> {
        Dataset.Field field = ds.addField(f.name, f.alias, FileUpload.getEsriType(f.fldType), FileUpload.getEsriRole(f.fldType), true, ds.getTable());
        // The field is renamed to its internal name, so later steps use the sanitized column name
        // that createDatasetTable writes.
        field.setName(field.getInternalName());
        sanitizedLookup.put(f.name, field);
      });

      // HEADER is left out when the parsed table has no header row, so COPY loads the first line
      // of the file as data.
      createDatasetTable(tmpFileAbsPath, ds.getTable(), table, sanitizedLookup, context.relationalDataStoreService, keyField.getInternalName(), table.missingHeaders ? "" : " HEADER");
      context.workspace.addTableReference(ds);
      final DateComponentExtractor dateComponentExtractor = new DateComponentExtractor(context.workspace, context.relationalDataStoreService);
      // join blocks until date extraction finishes, so an extraction failure surfaces here and
      // reaches the catch below.
      dateComponentExtractor.extract(ds).join();
      ds.createAndSetFeatureLayer(context.featureServiceService);
    } catch (Exception e) {
      LogCode logCode = LogCode.UPLOAD_TABLE_PARSE_FAILED;
      // Postgres reports its column limit only through this message text; any other error,
      // including one with a null message, falls back to the parse-failed code.
      if (e.getMessage() != null && e.getMessage().contains("ERROR: tables can have at most 1600 columns")) {
        logCode = LogCode.UPLOAD_TABLE_MAX_COLUMNS;
      }
      ds.failed(new InsightsException(logCode));
    }
    // Runs after both success and failure, so the saved dataset always reflects the final state.
    ds.done();
    context.workspace.updateDataset(ds);
  }

  /**
   * The CREATE and the COPY use separate connections, so the table already exists before the COPY
   * begins.
   */
  private static void createDatasetTable(String tmpFileAbsPath, String schemaTableName, BaseTable resultTable, Map<String, Dataset.Field> sanitizedLookup, RelationalDataStoreService relationalDataStoreService,
                                         String oidField, String header) throws Exception {
    List<String> fieldsForCreateTable = new ArrayList<>();
    List<String> fieldsForCopyTable = new ArrayList<>();
    // The key column is absent from the COPY column list, so Postgres fills it from the SERIAL
    // sequence for each loaded row.
    fieldsForCreateTable.add(new StringTemplate(FIELD).put("name", oidField).put("type", "SERIAL").put("constraints", " PRIMARY KEY").build());
    for (Field field : resultTable.fields) {
      // The lookup always has an entry here because saveToDatabase filled it from the same
      // resultTable.fields.
      fieldsForCreateTable.add(new StringTemplate(FIELD).put("name", SQLUtils.escapeIdentifier(sanitizedLookup.get(field.name).getInternalName())).put("type", getPGType(field.fldType)).put("constraints", "").build());
      fieldsForCopyTable.add(new StringTemplate(FIELD).put("name", SQLUtils.escapeIdentifier(sanitizedLookup.get(field.name).getInternalName())).put("type", "").put("constraints", "").build());
    }

    String createTableSql = new StringTemplate(CREATE_TABLE).put("name", SQLUtils.escapeIdentifier(schemaTableName)).put("fields", fieldsForCreateTable.stream().collect(Collectors.joining(","))).build();
    try (Connection connection = relationalDataStoreService.getConnection();
         PreparedStatement ps = connection.prepareStatement(createTableSql)) {
      ps.execute();
    }

    // For example, with a header this gives "COPY t (a,b) FROM STDIN CSV  HEADER DELIMITER ','
    // QUOTE '"' ESCAPE E'\\' ", and Postgres reads E'\\' as one backslash.
    String copyTableSql = new StringTemplate(COPY_TABLE).put("name", SQLUtils.escapeIdentifier(schemaTableName)).put("fields", fieldsForCopyTable.stream().collect(Collectors.joining(","))).put("constraints", header + " DELIMITER ',' QUOTE '\"' ESCAPE E'\\\\' ").build();
    // The file is decoded as UTF-8 and streamed through the driver's CopyManager.
    try (AGSConnection connection = relationalDataStoreService.getConnection();
         FileInputStream fileInputStream = new FileInputStream(tmpFileAbsPath);
         InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8)) {
      CopyManager copyManager = connection.createCopyManager();
      copyManager.copyIn(copyTableSql, inputStreamReader);
    }
  }

  /**
   * Maps parsed field types to Postgres column types; float and percentage values keep up to 8
   * decimal places, and any unlisted type becomes text.
   */
  private static String getPGType(FieldType type) {
    switch (type) {
      case fieldTypeBigInt:
        return "bigint";
      case fieldTypeInteger:
      case fieldTypeOID:
        return "integer";
      case fieldTypeFloat:
      case fieldTypePercentage:
        return "NUMERIC(38,8)";
      case fieldTypeText:
        return "text";
      case fieldTypeDate:
        return "timestamp without time zone";
      default:
        return "text";
    }
  }
}

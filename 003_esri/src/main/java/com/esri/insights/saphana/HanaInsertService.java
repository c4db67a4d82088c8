/*
 * Writes rows into an existing HANA table and then describes that table as a HanaDataset. insert
 * works out which column positions hold geometries or date-like values, builds one parameterized
 * INSERT statement, converts each produced row, and sends rows through the shared HanaSQLRunner in
 * batches. viewTableAsDataset maps the entity type's fields to HanaFields and queries the table
 * for each geometry column's extent. It then lets InsertService.handleDateFields split off virtual
 * date-component fields and builds a dataset whose SQL selects every column plus those computed
 * components. Both paths use the spatial reference service to map an Esri spatial reference to a
 * HANA SRID.
 */
package com.esri.insights.saphana;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.HanaExtentService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class HanaInsertService implements InsertService<HanaDataset> {

  /**
   * Rows are held in memory until this many are collected, then sent in one executeBatch call.
   */
  protected static final int BATCH_SIZE = 1000;
  private final HanaSQLRunner sqlRunner;
  private final HanaConnector connector;
  private final HanaSpatialReferenceService spatialReferenceService;

  public HanaInsertService(HanaSQLRunner sqlRunner, HanaConnector connector, HanaSpatialReferenceService spatialReferenceService) {
    this.sqlRunner = sqlRunner;
    this.connector = connector;
    this.spatialReferenceService = spatialReferenceService;
  }

  @Override
  public void insert(String tableSchema, String tableName, EntityType<? extends InternalField> entityType, QueryService.GeometryFormat geometryFormat,
                     Iterator<? extends List<Object>> rowProducer, CancellationService cancellationService) {
    List<? extends InternalField> fields = entityType.getFields();

    // Both bit sets are indexed by field position, so row values must come in entity-type field
    // order. A row longer than the field list reads false bits for the extra positions, and those
    // values pass through unchanged.
    BitSet geoIndexSet = new BitSet(fields.size());
    BitSet dateIndexSet = new BitSet(fields.size());
    Geometry.Type[] esriTypes = new Geometry.Type[fields.size()];
    for (int i = 0; i < fields.size(); i++) {
      Field field = fields.get(i);
      // Types other than geometry and the three date-like types set no bit and are bound as they
      // are.
      switch (field.getType()) {
        case GEOMETRY:
          geoIndexSet.set(i);
          esriTypes[i] = GeometryType.toEsri(((GeometryField) field).getGeometryType());
          break;
        case DATE:
        case TIME:
        case TIMESTAMP:
          dateIndexSet.set(i);
          break;
      }
    }

    List<List<Object>> batch = new ArrayList<>();
    // The statement is built once, so every row binds to the same placeholders and must have one
    // value per field.
    String statement = getBatchStatement(tableSchema, tableName, fields);
    while (rowProducer.hasNext()) {
      List<?> row = rowProducer.next();
      List<Object> values = new ArrayList<>(row.size());
      for (int i = 0; i < row.size(); i++) {
        values.add(prepareValue(geometryFormat, row.get(i), geoIndexSet.get(i), dateIndexSet.get(i)));
      }

      batch.add(values);

      // Example: 2500 rows give two full batches of 1000 inside the loop and a final batch of 500
      // after it; clearing lets the same list be reused.
      if (batch.size() == BATCH_SIZE) {
        sqlRunner.executeBatch(statement, batch.iterator(), cancellationService);
        batch.clear();
      }
    }

    // An empty producer executes no statement at all.
    if (!batch.isEmpty()) {
      sqlRunner.executeBatch(statement, batch.iterator(), cancellationService);
    }

  }

  /**
   * Null passes through for every column type and is bound as SQL NULL. Geometry values become WKB
   * bytes, or are kept if already WKB. An unknown format throws, which stops the insert after
   * earlier batches have already been executed.
   */
  private static Object prepareValue(QueryService.GeometryFormat geometryFormat, Object value, boolean isGeo, boolean isDate) {
    if (value == null) {
      return null;
    } else if (isGeo) {
      switch (geometryFormat) {
        case JAVA_GEOMETRY:
          return GeometryWkbUtils.toWkbGeometry((Geometry) value);
        case WKB:
          return value;
        default:
          throw new IllegalArgumentException("Invalid geometry format");
      }
    } else if (isDate && value instanceof Number) {
      // Epoch milliseconds are stored as UTC timestamps
      Instant instant = Instant.ofEpochMilli(((Number) value).longValue());
      // Timestamp.valueOf reads the LocalDateTime as wall-clock fields, so 0 yields a timestamp
      // showing 1970-01-01 00:00:00 whatever the JVM zone. Non-numeric date values fall through to
      // the last branch unchanged.
      return Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
    } else {
      return value;
    }
  }

  /**
   * Example: for fields ID and SHAPE the values list is ?,ST_GeomFromWKB(?, n), where n is the
   * getSdesrid of SHAPE's mapped spatial reference. Columns and values are built from the same
   * field order, so positions line up.
   */
  protected String getBatchStatement(String schema, String table, List<? extends InternalField> fields) {
    String vals = fields.stream()
            .map(f -> {
              if (f.getType() == FieldType.GEOMETRY) {
                HanaSpatialReference outSR = spatialReferenceService.from(((GeometryField) f).getExtent().getSpatialReference());
                // HANA builds the geometry from the WKB bytes that prepareValue binds; the SRID is
                // inlined as a literal rather than bound.
                return String.format("ST_GeomFromWKB(?, %s)", outSR.getSdesrid());
              } else {
                return "?";
              }
            })
            .collect(Collectors.joining(","));
    String flds = fields.stream().map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
    return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
            .put("name", IdentifierEnquoterHANA.ENQUOTER.enquote(new CatalogTable(schema, table)))
            .put("fields", flds)
            .put("values", vals)
            .build();
  }

  @Override
  public HanaDataset viewTableAsDataset(String tableSchema, String tableName, EntityType<? extends InternalField> entityType, InsertService.DateFields dateFieldHandling,
                                        String layerName, CancellationService cancellationService) {

    List<HanaField> fieldsToLoad = new ArrayList<>();
    List<? extends InternalField> tableFields = entityType.getFields();

    CatalogTable catalogTable = new CatalogTable(tableSchema, tableName);

    // Geometry fields are rebuilt as ST_GEOMETRY with an extent read from the stored data; other
    // fields copy only name, type, internal name, alias, role and child fields.
    for (InternalField f : tableFields) {
      if (f.getType() == FieldType.GEOMETRY) {
        GeometryField<? extends Extent> geometryField = (GeometryField) f;
        HanaSpatialReference outSR = spatialReferenceService.from(geometryField.getExtent().getSpatialReference());
        // The extent comes from a query over the whole geometry column, so each geometry field
        // costs one scan of the table.
        HanaField field = new HanaField.Builder(geometryField.getName(), FieldType.GEOMETRY)
                .withInternalName(f.getInternalName())
                .withAlias(f.getAlias())
                .withGeometryType(geometryField.getGeometryType())
                .withHanaFieldType(HanaFieldType.ST_GEOMETRY)
                .withExtent(getGeometryExtentHana(catalogTable, f.getInternalName(), outSR, cancellationService))
                .withDisplayField(geometryField.getDisplayField() != null ? geometryField.getDisplayField() : getDisplayFieldName(tableFields))
                .withDrawingInfo(geometryField.getDrawingInfo())
                .build();
        fieldsToLoad.add(field);
      } else {
        HanaField field = new HanaField.Builder(f.getName(), f.getType())
                .withInternalName(f.getInternalName())
                .withAlias(f.getAlias())
                .withRole(f.getRole())
                .withChildFields(f.getChildFields())
                .build();
        fieldsToLoad.add(field);
      }
    }

    // The left list holds fields backed by real columns and the right list holds computed date
    // components; the builder lambda rebuilds a date field so its child fields name those
    // components.
    Pair<List<HanaField>, List<HanaField>> fields = InsertService.handleDateFields(fieldsToLoad, dateFieldHandling,
                                                                                   (f, childFields) ->
                                                                                           new HanaField.Builder(f).withChildFields(childFields.stream()
                                                                                                                                            .map(Field::getName)
                                                                                                                                            .collect(Collectors.toList())).build(),
                                                                                   DateComponentUtils::createDateComponentFields);

    List<HanaField> concreteFields = fields.getLeft();
    List<HanaField> virtualFields = fields.getRight();

    // Example: with no virtual fields this is select * from the quoted table; otherwise the
    // component expressions are appended after a comma.
    String sqlQuery =
            new StringTemplate("select *${virtualFields} from ${table}")
                    .put("table", IdentifierEnquoterHANA.ENQUOTER.enquote(new CatalogTable(tableSchema, tableName)))
                    .put("virtualFields", CollectionUtils.isEmpty(virtualFields) ? "" :
                                          "," + DateComponentUtils.createDateComponentsSql(virtualFields))
                    .build();

    Set<String> keyFieldNames = new HashSet<>(entityType.getKeyFieldNames());

    // Key fields are the concrete fields named in the entity type's key list, plus any OID field.
    List<HanaField> keyFields = concreteFields.stream()
            .filter(f -> keyFieldNames.contains(f.getName()) || f.getType() == FieldType.OID)
            .collect(Collectors.toList());

    List<HanaField> datasetFields = Lists.newArrayList(Iterables.concat(concreteFields, virtualFields));
    EntityType<HanaField> datasetEntityType = new EntityType<>(keyFields.stream().map(Field::getName).collect(Collectors.toList()), datasetFields);

    // tableColumns lists only real table columns, while columns below also includes the virtual
    // ones, so the SQL source exposes the computed components on top of the table source.
    List<String> tableColumns = concreteFields.stream()
            .map(HanaField::getInternalName)
            .collect(Collectors.toList());

    SourceDatabase<HanaQuery> tableSource = new HanaSourceTable(catalogTable, tableColumns);
    HanaQuery querySpec = HanaQuery.newInstance(sqlQuery);
    List<String> columns = datasetEntityType.getFields().stream()
            .map(HanaField::getInternalName)
            .collect(Collectors.toList());
    SourceDatabase<HanaQuery> source = new HanaSourceSql(querySpec, columns, tableSource);

    // The dataset is marked static, and its created time is the moment of this call in epoch
    // milliseconds.
    return new HanaDataset.Builder()
            .withName(layerName)
            .withConnectorId(connector.getId())
            .withEntityTypes(Collections.singletonList(datasetEntityType))
            .withState(State.STATIC)
            .withCreated(Instant.now().toEpochMilli())
            .withSource(source)
            .build();
  }

  /**
   * Returns the first STRING field's name, otherwise the first field's name; an empty list throws
   * IndexOutOfBoundsException.
   */
  protected static String getDisplayFieldName(List<? extends InternalField> fields) {
    return fields.stream()
            .filter(f -> f.getType() == FieldType.STRING)
            .findFirst()
            .map(Field::getName)
            .orElseGet(() -> fields.get(0).getName());
  }


  /**
   * Builds a query selecting only the geometry column and measures it with a new HanaExtentService
   * on the same runner, in the given spatial reference.
   */
  private HanaExtent getGeometryExtentHana(CatalogTable targetTable, String geomFieldInteralName, HanaSpatialReference sr, CancellationService cancellationService) {

    String query = new StringTemplate("SELECT ${col} FROM ${table}")
            .put("col", IdentifierEnquoterHANA.ENQUOTER.enquote(geomFieldInteralName))
            .put("table", IdentifierEnquoterHANA.ENQUOTER.enquote(targetTable))
            .build();

    HanaExtentService extentService = new HanaExtentService(sqlRunner);
    return extentService.calculateExtent(query, geomFieldInteralName, sr, cancellationService);
  }

}

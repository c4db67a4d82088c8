/*
 * Builds Oracle SQL that measures each feature's area or length and attaches the results to a
 * dataset, as the Oracle side of GeometricPropertiesToolBase. getFunctionSql picks SDE ST_
 * functions for ST_GEOMETRY columns and SDO_GEOM functions otherwise. When the field's spatial
 * reference is not geographic, the shape is wrapped in a transform to a geographic coordinate
 * system. createGeometricPropertiesTable runs those expressions with the key fields into a table
 * named by createGeoPropertiesTable and indexes the keys, and getResultQuery left-joins that table
 * back onto the source query on the same keys. createResultDataset wraps the joined query as a
 * dataset that keeps the input's name, connector, state, relationships and creation time.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.utils.OracleInternalFieldNameService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.GeometricPropertiesToolBase;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Oracle implementation
 */
public class GeometricPropertiesTool extends GeometricPropertiesToolBase<OracleField, OracleDataset,
    SpatialReferenceSde, OracleRunner, QuerySpecification> {

  /**
   * Runs the CREATE TABLE statement and allocates the properties table name; used by both
   * createGeometricPropertiesTable and createGeoPropertiesTable.
   */
  private final OracleRunner oracleRunner;
  /**
   * Builds the index on the properties table's key fields once that table exists.
   */
  private final OracleIndexService indexService;

  public GeometricPropertiesTool(Dataset<? extends Field> inDataset,
                                 GeometricPropertiesParameters.Params params,
                                 DatasetImporterOracle datasetImporterOracle,
                                 OracleRunner oracleRunner,
                                 OracleIndexService indexService) {
    super(inDataset, params, datasetImporterOracle);
    this.oracleRunner = oracleRunner;
    this.indexService = indexService;
  }

  /**
   * Unit keywords placed inside the 'unit=...' argument of SDO_GEOM functions; toString returns
   * the keyword rather than the constant name, so SQ_FEET renders as SQ_FT.
   */
  private enum OracleSdoUnit {
    SQ_FEET("SQ_FT"),
    SQ_MILES("SQ_MILE"),
    SQ_METERS("SQ_M"),
    SQ_KILOMETERS("SQ_KM"),
    FEET("FOOT"),
    METERS("METER"),
    MILES("MILE"),
    KILOMETERS("KM");

    private final String label;

    OracleSdoUnit(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }

    /**
     * Maps a linear unit to its squared SDO keyword for AREA properties, e.g. KILOMETER gives
     * SQ_KM.
     */
    public static OracleSdoUnit getAreaSdoUnit(LinearUnit measuringUnit) {
      return getOracleSdoUnit(
          measuringUnit,
          SQ_FEET,
          SQ_MILES,
          SQ_KILOMETERS,
          SQ_METERS
      );
    }

    /**
     * Shared lookup for area and length: callers pass the candidates in feet, miles, kilometers,
     * meters order, and only FOOT, MILE_US, KILOMETER and METER are accepted, with MILE_US mapped
     * to the plain mile keyword.
     */
    private static OracleSdoUnit getOracleSdoUnit(LinearUnit measuringUnit,
                                                  OracleSdoUnit sdoFeet,
                                                  OracleSdoUnit sdoMiles,
                                                  OracleSdoUnit sdoKilometers,
                                                  OracleSdoUnit sdoMeters) {
      switch (measuringUnit) {
        case FOOT:
          return sdoFeet;
        case MILE_US:
          return sdoMiles;
        case KILOMETER:
          return sdoKilometers;
        case METER:
          return sdoMeters;
      }

      // Any other LinearUnit constant falls through the switch and is rejected here; a null unit
      // fails earlier, since switching on a null enum throws NullPointerException.
      throw InsightsException.invalidParameters("Invalid unit of measurement", measuringUnit.toString());
    }

    /**
     * Length counterpart of getAreaSdoUnit, e.g. MILE_US gives MILES, rendered as MILE in SQL.
     */
    public static OracleSdoUnit getLengthSdoUnit(LinearUnit measuringUnit) {
      return getOracleSdoUnit(
          measuringUnit,
          FEET,
          MILES,
          KILOMETERS,
          METERS
      );
    }
  }

  /**
   * Lower-case unit names passed as the quoted second argument of SDE ST_ functions; there is no
   * squared form, so area and length share one unit string.
   */
  private enum OracleSdeUnit {
    FOOT("foot"),
    MILE("mile"),
    METER("meter"),
    KILOMETER("kilometer");

    private final String label;

    OracleSdeUnit(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }

    /**
     * Accepts the same four linear units as getOracleSdoUnit and throws invalidParameters for any
     * other.
     */
    public static OracleSdeUnit getOracleSdeUnit(LinearUnit measuringUnit) {
      switch (measuringUnit) {
        case FOOT:
          return FOOT;
        case MILE_US:
          return MILE;
        case KILOMETER:
          return KILOMETER;
        case METER:
          return METER;
      }

      throw InsightsException.invalidParameters("Invalid unit of measurement", measuringUnit.toString());
    }
  }

  /**
   * Builds one SELECT-list expression for non-ST_GEOMETRY columns, e.g. a LENGTH property with
   * function name Length in meters on a geographic field gives SDO_GEOM.SDO_Length(enquoted
   * column, 0.005, 'unit=METER') AS the enquoted property internal name, with 0.005 in the
   * tolerance position.
   */
  private static String getFunctionSqlSdo(OracleField sourceGeometryField,
                                          GeometricPropertiesToolBase.GeometricPropertyInfo geometricPropsInfo,
                                          EsriUnit esriUnit) {

    LinearUnit unit = LinearUnit.from(esriUnit);
    // Only AREA takes squared units; every other role uses the linear keyword.
    OracleSdoUnit sdoUnit = geometricPropsInfo.getRole() == Role.AREA
        ? OracleSdoUnit.getAreaSdoUnit(unit)
        : OracleSdoUnit.getLengthSdoUnit(unit);

    return StringTemplate.format("SDO_GEOM.SDO_${functionName}(${shapeFieldSql}, 0.005, 'unit=${unit}') AS ${internalName}")
        .put("functionName", geometricPropsInfo.getFunctionName())
        .put("shapeFieldSql", getShapeFieldSqlSdo(sourceGeometryField))
        .put("unit", sdoUnit.toString())
        .put("internalName", IdentifierEnquoterOracle.ENQUOTER.enquote(geometricPropsInfo.getPropertyInternalName()))
        .build();
  }

  /**
   * Returns the enquoted geometry column, wrapped in SDO_CS.TRANSFORM when its spatial reference
   * is not geographic so the measurement runs on geographic coordinates.
   */
  private static String getShapeFieldSqlSdo(OracleField sourceGeometryField) {
    SpatialReference coreSpatialReference = sourceGeometryField.getExtent().getSpatialReference().toCoreSpatialReference();
    boolean transform = coreSpatialReference.getCoordinateSystemType() != SpatialReference.Type.Geographic;

    if (transform) {
      int gcsLatestId = coreSpatialReference.getGCS().getLatestID();
      // The target is the latest ID of the spatial reference's own geographic coordinate system;
      // when that ID is 0, DEFAULT_WKID_GCS is used instead.
      int targetWkid = gcsLatestId != 0 ? gcsLatestId : DEFAULT_WKID_GCS;

      return StringTemplate.format("SDO_CS.TRANSFORM(${shapeField}, ${targetWkid})")
          .put("shapeField", IdentifierEnquoterOracle.ENQUOTER.enquote(sourceGeometryField.getInternalName()))
          .put("targetWkid", targetWkid)
          .build();
    }

    // Geographic data is measured in place without a transform.
    return StringTemplate.format("${shapeField}")
        .put("shapeField", IdentifierEnquoterOracle.ENQUOTER.enquote(sourceGeometryField.getInternalName()))
        .build();
  }

  /**
   * ST_GEOMETRY counterpart of getFunctionSqlSdo, e.g. the Perimeter function in kilometers gives
   * SDE.ST_Perimeter(shape SQL, 'kilometer') as the enquoted property internal name.
   */
  private static String getFunctionSqlSde(OracleField sourceGeometryField,
                                          GeometricPropertiesToolBase.GeometricPropertyInfo geometricPropsInfo,
                                          EsriUnit esriUnit) {

    LinearUnit unit = LinearUnit.from(esriUnit);
    OracleSdeUnit sdeUnit = OracleSdeUnit.getOracleSdeUnit(unit);

    return StringTemplate.format("SDE.ST_${functionName}(${shapeFieldSql}, '${unit}') as ${internalName}")
        .put("functionName", geometricPropsInfo.getFunctionName())
        .put("shapeFieldSql", getShapeFieldSqlSde(sourceGeometryField))
        .put("unit", sdeUnit.toString())
        .put("internalName", IdentifierEnquoterOracle.ENQUOTER.enquote(geometricPropsInfo.getPropertyInternalName()))
        .build();
  }

  /**
   * Same transform rule as getShapeFieldSqlSdo, using SDE.ST_TRANSFORM so the argument stays an
   * ST_GEOMETRY value.
   */
  private static String getShapeFieldSqlSde(OracleField sourceGeometryField) {
    SpatialReference coreSpatialReference = sourceGeometryField.getExtent().getSpatialReference().toCoreSpatialReference();
    boolean transform = coreSpatialReference.getCoordinateSystemType() != SpatialReference.Type.Geographic;

    if (transform) {
      int gcsLatestId = coreSpatialReference.getGCS().getLatestID();
      int targetWkid = gcsLatestId != 0 ? gcsLatestId : DEFAULT_WKID_GCS;

      return StringTemplate.format("SDE.ST_TRANSFORM(${shapeField}, ${targetWkid})")
          .put("shapeField", IdentifierEnquoterOracle.ENQUOTER.enquote(sourceGeometryField.getInternalName()))
          .put("targetWkid", targetWkid)
          .build();
    }

    return StringTemplate.format("${shapeField}")
        .put("shapeField", IdentifierEnquoterOracle.ENQUOTER.enquote(sourceGeometryField.getInternalName()))
        .build();
  }

  @Override
  protected String getFunctionSql(OracleField sourceGeometryField,
                                  GeometricPropertiesToolBase.GeometricPropertyInfo geometricPropsInfo,
                                  EsriUnit unit) {
    // Dispatches on the column's storage type: ST_GEOMETRY gets SDE functions, any other spatial
    // type goes down the SDO_GEOM path.
    if (SpatialType.ST_GEOMETRY == sourceGeometryField.getSpatialType())
      return getFunctionSqlSde(sourceGeometryField, geometricPropsInfo, unit);
    else
      return getFunctionSqlSdo(sourceGeometryField, geometricPropsInfo, unit);
  }

  /**
   * Joins the source rows (alias g) to the properties table (alias m) and appends the property
   * columns after all source columns; with keys A and B the ON clause reads g.A = m.A AND g.B =
   * m.B using enquoted names.
   */
  @Override
  protected QuerySpecification getResultQuery(QuerySpecification sourceQuerySpec,
                                              CatalogTable geometricPropertiesTable,
                                              List<String> keyFields,
                                              List<String> geoPropertyFieldNames) {
    // The LEFT JOIN keeps every source row; a row with no matching key, or with a null key, which
    // never satisfies =, gets null properties.
    String sql = StringTemplate.format("SELECT g.*, ${geoPropertyFields} from (${sourceQuery}) g LEFT JOIN ${geometricPropertiesTable} m ON ${keyFields}")
        .put("geoPropertyFields", geoPropertyFieldNames.stream()
            .map(IdentifierEnquoterOracle.ENQUOTER::enquote)
            .map(f -> "m." + f)
            .collect(Collectors.joining(", ")))
        .put("sourceQuery", sourceQuerySpec.getTableSource())
        .put("geometricPropertiesTable", IdentifierEnquoterOracle.ENQUOTER.enquote(geometricPropertiesTable))
        .put("keyFields", keyFields.stream()
            .map(IdentifierEnquoterOracle.ENQUOTER::enquote)
            .map(f -> "g." + f + " = m." + f)
            .collect(Collectors.joining(" AND ")))
        .build();

    // newInstance takes the new SQL together with the source query specification.
    return QuerySpecification.newInstance(sql, sourceQuerySpec);
  }

  /**
   * Materialises the measurements as a table of key fields plus measurement expressions selected
   * from the source query, so getResultQuery can join them back by key.
   */
  @Override
  protected void createGeometricPropertiesTable(List<String> keyFields,
                                                List<String> geometricFunctions,
                                                CatalogTable targetTable,
                                                QuerySpecification sourceQuerySpec,
                                                CancellationService cancellationService) {

    // Key names are enquoted here, while geometricFunctions are inserted as given because each
    // already ends in its own enquoted alias from getFunctionSql.
    String sql = StringTemplate.format("CREATE TABLE ${targetTable} AS SELECT ${keyFields}, ${geometricFunctions} FROM (${sourceQuery}) s")
        .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
        .put("keyFields", keyFields.stream().map(IdentifierEnquoterOracle.ENQUOTER::enquote).collect(Collectors.joining(", ")))
        .put("geometricFunctions", String.join(",", geometricFunctions))
        .put("sourceQuery", sourceQuerySpec.getTableSource())
        .build();

    // The table must exist before its key fields can be indexed; those keys are what
    // getResultQuery joins on, and both steps get the cancellation service.
    oracleRunner.execute(QuerySpecification.newInstance(sql, sourceQuerySpec), cancellationService);

    // index key fields
    indexService.newIndex(null, targetTable.getName(), keyFields, cancellationService);
  }

  /**
   * Every property is a DOUBLE field; with property alias P and unit alias km, an AREA property is
   * labelled P (sq km) and a length property P (km), since trim removes the space left by the
   * empty prefix.
   */
  @Override
  protected OracleField createField(String propertyFieldUniqueName,
                                    GeometricPropertiesToolBase.GeometricPropertyInfo geometricPropsInfo,
                                    EsriUnit unit) {

    String unitAlias = String.format("%s %s", (geometricPropsInfo.getRole() == Role.AREA) ? "sq" : "", LinearUnit.from(unit).getUnitAlias());
    String fieldAlias = String.format("%s (%s)", geometricPropsInfo.getPropertyAlias(), unitAlias.trim());

    return new OracleField.Builder(propertyFieldUniqueName, FieldType.DOUBLE)
        .withInternalName(geometricPropsInfo.getPropertyInternalName())
        .withAlias(fieldAlias)
        .withRole(geometricPropsInfo.getRole())
        .build();
  }

  /**
   * The function name follows the ST_ or SDO_ prefix, so ST_GEOMETRY fields use SDE.ST_Perimeter
   * and others SDO_GEOM.SDO_Length; both carry role LENGTH and therefore linear units.
   */
  @Override
  protected GeometricPropertiesToolBase.GeometricPropertyInfo createPerimeterPropertyInfo(GeometricPropertiesToolBase.PropertyNameAndTable propertyNameAndTable,
                                                                                          String perimeterAliasAndName) {
    OracleField geoField = (OracleField) inDataset.getField(params.getField());
    if (SpatialType.ST_GEOMETRY == geoField.getSpatialType())
      return new GeometricPropertiesToolBase.GeometricPropertyInfo("Perimeter", propertyNameAndTable.getPropertyInternalName(), perimeterAliasAndName, Role.LENGTH);
    else
      return new GeometricPropertiesToolBase.GeometricPropertyInfo("Length", propertyNameAndTable.getPropertyInternalName(), perimeterAliasAndName, Role.LENGTH);
  }

  /**
   * Translates key field names into the internal column names used in the generated SQL, one for
   * one and in the same order.
   */
  @Override
  protected List<String> getInternalKeyFieldNames(List<String> keyFieldNames,
                                                  OracleDataset dataset) {
    return keyFieldNames.stream()
        .map(n -> dataset.getField(n).getInternalName())
        .collect(Collectors.toList());
  }

  @Override
  protected String getGeometricFieldInternalName(OracleField geometryField) {
    return geometryField.getInternalName();
  }

  /**
   * Copies the geometry field and records the new property fields as its children.
   */
  @Override
  protected OracleField createGeometricFieldWithChildren(OracleField geometryField,
                                                         List<String> childGeoFields) {
    return new OracleField.Builder(geometryField)
        .withChildFields(childGeoFields)
        .build();
  }

  @Override
  protected InternalFieldNameService getInternalFieldNameService(OracleDataset dataset) {
    return new OracleInternalFieldNameService(dataset.getFields());
  }

  /**
   * The table name comes from OracleUtils.generateRandomTable with the prefix geom_props_.
   */
  @Override
  protected CatalogTable createGeoPropertiesTable() {
    return OracleUtils.generateRandomTable(oracleRunner, "geom_props_");
  }

  @Override
  protected QuerySpecification getDatasetQuery(OracleDataset dataset) {
    return dataset.getQuerySpec();
  }

  @Override
  protected QuerySpecification getDatasetQuery(OracleDataset dataset,
                                               EntityType<OracleField> entityType,
                                               Collection<OracleField> fields) {
    return dataset.getQuerySpec(entityType, fields);
  }

  @Override
  protected OracleDataset createResultDataset(OracleDataset dataset,
                                              QuerySpecification resultQuerySpec,
                                              List<EntityType<OracleField>> entityTypes) {
    // The column list is every field of every entity type, flattened in order and taken by
    // internal name; the input dataset's source is passed along with it.
    OracleSourceSql source = new OracleSourceSql(
        resultQuerySpec,
        entityTypes.stream()
            .map(EntityType::getFields)
            .flatMap(Collection::stream)
            .map(OracleField::getInternalName)
            .collect(Collectors.toList()),
        dataset.getSource()
    );

    return new OracleDataset.Builder()
        .withName(dataset.getName())
        .withConnectorId(dataset.getConnectorId())
        .withEntityTypes(entityTypes)
        .withState(dataset.getState())
        .withRelationships(dataset.getRelationships())
        .withCreated(dataset.getCreated())
        .withSource(source)
        .build();
  }
}

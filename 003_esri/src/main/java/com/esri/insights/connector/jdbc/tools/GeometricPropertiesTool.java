/*
 * Adds geodesic length fields, and for polygon or envelope geometries area fields, to the entity
 * type that owns the chosen geometry field. Each new field carries a SQL expression that calls the
 * dialect's geodesic functions and applies a unit conversion. Two source paths exist. If the
 * connection may write and the dialect supports write-back, the values are stashed into a catalog
 * table and left-joined back on the entity's key fields. Otherwise the source query is wrapped so
 * that the expressions are computed on every query. In both cases only the affected entity type is
 * replaced in the output dataset.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.InternalFieldNameServiceJDBC;
import com.esri.insights.connector.jdbc.services.WriteBackService;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.SourceDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class GeometricPropertiesTool implements Tool {

    /**
     * These suffixes are appended to the geometry field's internal name to form the base internal
     * names of the new length and area fields.
     */
    private static final String SUFFIX_PERIMETER = "_length";
    private static final String SUFFIX_AREA = "_area";

    private final DatasetJDBC inDataset;
    private final GeometricPropertiesParameters.Params params;
    private final InternalFieldNameServiceJDBC internalFieldNameService;
    private final SQLDialect dialect;
    private final SQLRunnerJDBC sqlRunner;
    private final ConnectionDetails connectionDetails;
    private final String cacheKey;

    public GeometricPropertiesTool(final DatasetJDBC inDataset, final GeometricPropertiesParameters.Params parameters,
                                   final SQLDialect dialect, final SQLRunnerJDBC sqlRunner, final ConnectionDetails connectionDetails,
                                   String cacheKey) {
        this.inDataset = inDataset;
        this.params = parameters;
        // The internal-name service is seeded with the input dataset's fields and is later asked
        // for the internal names of the new property fields.
        this.internalFieldNameService = new InternalFieldNameServiceJDBC(inDataset.getFields(), dialect);
        this.dialect = dialect;
        this.sqlRunner = sqlRunner;
        this.connectionDetails = connectionDetails;
        this.cacheKey = cacheKey;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // gather data and create Dataset fields
        GeometryFieldJDBC sourceField = inDataset.getGeometryField(params.getField());
        LinearUnit unit = LinearUnit.from(params.getUnit());
        EntityType<FieldJDBC> sourceEntity = inDataset.getEntityTypeForField(sourceField);

        // Every geometry-typed field is removed here. Only the chosen geometry field is added back
        // at the end, rebuilt to list the new property fields as its children.
        List<FieldJDBC> resultEntityFields = sourceEntity.getFields().stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY)
                .collect(Collectors.toList());

        List<String> childFields = new ArrayList<>();
        List<FieldJDBC> newPropertyFields = new ArrayList<>();
        // The names come from all fields of the dataset, not only this entity's fields. The create
        // methods add each name they choose, so the area and length fields cannot receive the same
        // name.
        Set<String> usedNames = inDataset.getFields().stream().map(FieldJDBC::getName).collect(Collectors.toSet());

        // The area field exists only for envelopes and polygons. The length field below is always
        // added, so point and line geometries get a length field only.
        if (sourceField.getGeometryType() == GeometryType.ENVELOPE || sourceField.getGeometryType() == GeometryType.POLYGON) {
            FieldJDBC areaField = createAreaField(sourceField, usedNames, unit);
            resultEntityFields.add(areaField);
            childFields.add(areaField.getName());
            newPropertyFields.add(areaField);
        }

        FieldJDBC perimeterField = createPerimeterField(sourceField, usedNames, unit);
        resultEntityFields.add(perimeterField);
        childFields.add(perimeterField.getName());
        newPropertyFields.add(perimeterField);

        GeometryFieldJDBC newGeometryField = new GeometryFieldJDBC.Builder(sourceField)
                .withChildFields(childFields)
                .build();
        resultEntityFields.add(newGeometryField);

        // create datasource
        State outState = inDataset.getState();
        SourceDatabase<QuerySpecification> source;
        // Materializing requires both the connection's write permission and the dialect's
        // WRITE_BACK capability. If either is missing, the live wrapper below is used.
        if (connectionDetails.hasWritePermission() && dialect.supportCapability(Capabilities.WRITE_BACK)) {
            // materialized datasource
            WriteBackService writeBackService = new WriteBackService(dialect, sqlRunner, cacheKey);
            CatalogTable table = writeBackService.getTable(connectionDetails);
            source = materializeAndCreateResult(sourceEntity.getKeyFields(inDataset.getFields()), newPropertyFields, inDataset, writeBackService, table, resultReceiver, cancellationService);
            // The input state is mixed with STATIC because the property values now come from a
            // stashed table.
            outState = State.mix(outState, State.STATIC);
            // Each output field is rebuilt to point at the write-back table. Geometry fields keep
            // their geometry-specific builder.
            resultEntityFields = resultEntityFields.stream()
                    .map(f -> {
                        if (f instanceof GeometryFieldJDBC) return new GeometryFieldJDBC.Builder((GeometryFieldJDBC) f).withTable(table).build();
                        else return new FieldJDBC.Builder<>(f).withTable(table).build();
                    })
                    .collect(Collectors.toList());
        } else {
            // 'live' datasource
            QuerySpecification sourceQuery = inDataset.getQuerySpecification(dialect.getIdentifierEnquoter());
            // The property expressions are appended after every source column, so each query
            // recomputes them. The column list passed below is built from the input dataset's
            // entity types.
            String wrapper = new StringTemplate("SELECT s.*, ${properties} FROM (${source}) s")
                    .put("properties", newPropertyFields.stream().map(f -> f.fullExpressionForSQL(dialect.getIdentifierEnquoter())).collect(Collectors.joining(",")))
                    .put("source", sourceQuery.getTableSource())
                    .build();
            source = new SourceSqlJDBC(QuerySpecification.newInstance(wrapper, sourceQuery),
                    inDataset.getEntityTypes().stream()
                            .map(EntityType::getFields)
                            .flatMap(Collection::stream)
                            .map(FieldJDBC::getInternalName)
                            .collect(Collectors.toList()),
                    inDataset.getSource()
            );
        }

        // dataset entity types
        EntityType<FieldJDBC> resultEntity = SharedEntityTypeUtil.generateEntityType(sourceEntity, sourceEntity.getKeyFieldNames(), resultEntityFields);

        // The entity types are matched by equals, so only the entity owning the geometry field is
        // swapped and all others pass through unchanged.
        List<EntityType<FieldJDBC>> resultEntityTypes = inDataset.getEntityTypes().stream().map(e -> {
                    if (e.equals(sourceEntity)) return resultEntity;
                    else return e;
                })
                .collect(Collectors.toList());

        // dataset
        DatasetJDBC resultDataset = new DatasetJDBC.Builder()
                .withName(inDataset.getName())
                .withConnectorId(inDataset.getConnectorId())
                .withEntityTypes(resultEntityTypes)
                .withState(outState)
                .withSource(source)
                .build();

        resultReceiver.update(resultDataset);
    }

    /**
     * For example, with area name "Area" and a unit alias "km" the alias reads "Area (sq km)". The
     * trim removes the trailing space when the unit alias is empty.
     */
    private FieldJDBC createAreaField(GeometryFieldJDBC sourceField, Set<String> usedNames, LinearUnit unit) {
        String areaName = FieldUtils.getUniqueName(params.getOutFields().getAreaName(), usedNames);
        usedNames.add(areaName);
        String areaInternalName = internalFieldNameService.generateInternalName(sourceField.getInternalName() + SUFFIX_AREA);
        String unitAlias = String.format("%s %s", "sq", unit.getUnitAlias());
        String fieldAlias = String.format("%s (%s)", params.getOutFields().getAreaName(), unitAlias.trim());

        return new FieldJDBC.Builder<>(areaName, FieldType.DOUBLE)
                .withInternalName(areaInternalName)
                .withAlias(fieldAlias)
                .withRole(Role.AREA)
                .withExcludedFromQuery(true)
                .withExpression(createGeometryPropertySql(Role.AREA, unit, sourceField))
                .build();
    }

    /**
     * Works like createAreaField, except the alias has no "sq" prefix and the base internal name
     * uses the length suffix.
     */
    private FieldJDBC createPerimeterField(GeometryFieldJDBC sourceField, Set<String> usedNames, LinearUnit unit) {
        String perimeterName = FieldUtils.getUniqueName(params.getOutFields().getLengthName(), usedNames);
        usedNames.add(perimeterName);
        String fieldAlias = String.format("%s (%s)", params.getOutFields().getLengthName(), unit.getUnitAlias());
        String perimeterInternalName = internalFieldNameService.generateInternalName(sourceField.getInternalName() + SUFFIX_PERIMETER);
        return new FieldJDBC.Builder<>(perimeterName, FieldType.DOUBLE)
                .withAlias(fieldAlias)
                .withInternalName(perimeterInternalName)
                .withRole(Role.LENGTH)
                .withExcludedFromQuery(true)
                .withExpression(createGeometryPropertySql(Role.LENGTH, unit, sourceField))
                .build();
    }

    private String createGeometryPropertySql(Role role, LinearUnit unit, GeometryFieldJDBC sourceField) {
        // For FOOT the geodesic result is multiplied by the unit's factor, and for every other
        // unit it is divided by it. Area uses the squared factor and length uses the linear one.
        String operator = unit == LinearUnit.FOOT ? "*" : "/";

        if (role == Role.AREA) {
            return String.format("%s %s %s",
                    dialect.createSql(SQLFunctionName.GEODESIC_AREA, dialect.enquote(sourceField.getInternalName())),
                    operator,
                    unit.getConversionSquareFactor()
            );
        } else if (role == Role.LENGTH) {
            return String.format("%s %s %s",
                    dialect.createSql(SQLFunctionName.GEODESIC_LENGTH, dialect.enquote(sourceField.getInternalName())),
                    operator,
                    unit.getConversionFactor()
            );
        } else {
            // Only AREA and LENGTH are passed in by this class. Any other role fails here.
            throw InsightsException.unknown("unsupported role for geometric properties");
        }
    }

    private SourceSqlJDBC materializeAndCreateResult(List<FieldJDBC> keyFields, List<FieldJDBC> propertyFields, DatasetJDBC sourceDataset,
                                                     WriteBackService writeBackService, CatalogTable table, ResultReceiver resultReceiver, CancellationService cancellationService) {

        // materialize query
        QuerySpecification sourceQuery = sourceDataset.getQuerySpecification(dialect.getIdentifierEnquoter());
        // Only the property expressions and the key columns are selected. The key columns are what
        // lets the stashed table be joined back to the source rows.
        String materializeSql = new StringTemplate("SELECT ${properties}, ${keys} FROM (${source}) s")
                .put("properties", propertyFields.stream()
                        .map(f -> f.fullExpressionForSQL(dialect.getIdentifierEnquoter()))
                        .collect(Collectors.joining(","))
                )
                .put("keys", keyFields.stream().map(k -> dialect.enquote(k.getInternalName())).collect(Collectors.joining(",")))
                .put("source", sourceQuery.getTableSource())
                .build();
        QuerySpecification sqlMaterializedTable = writeBackService.stash(table, QuerySpecification.newInstance(materializeSql, sourceQuery), keyFields, null, resultReceiver, cancellationService);

        // result datasource
        String resultJoinSql = new StringTemplate("SELECT s.*, ${properties} FROM (${source}) s LEFT JOIN (${geometryTable}) g ON ${joinCondition}")
                .put("properties", propertyFields.stream().map(f -> dialect.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("source", sourceQuery.getTableSource())
                .put("geometryTable", sqlMaterializedTable.getTableSource())
                .put("joinCondition", keyFields.stream()
                        .map(k -> String.format("s.%s = g.%s", dialect.enquote(k.getInternalName()), dialect.enquote(k.getInternalName())))
                        .collect(Collectors.joining(" AND "))
                )
                .build();
        // The source is registered with the internal names of all fields of the input dataset's
        // entity types, on the input dataset's source.
        return new SourceSqlJDBC(QuerySpecification.newInstance(resultJoinSql, sourceQuery),
                sourceDataset.getEntityTypes().stream()
                        .map(EntityType::getFields)
                        .flatMap(Collection::stream)
                        .map(FieldJDBC::getInternalName)
                        .collect(Collectors.toList()),
                sourceDataset.getSource()
        );
    }

}

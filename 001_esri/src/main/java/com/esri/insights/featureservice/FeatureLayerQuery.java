/*
 * Runs feature-layer queries for a single layer. query() first fills in default parameters on a
 * copy of the request map, then turns any objectIds into a where-clause condition. It then calls
 * Query.queryFeatureSet with the layer's field names and, when the layer's object id is generated,
 * the tools that produce it. Finally it reshapes the result: a returnIdsOnly request becomes an
 * ObjectIds list, and any other FeatureSet has its object id field retyped as OID.
 * generateRenderer goes through the same Query with the same object id tools.
 */
package com.esri.insights.featureservice;

import com.esri.insights.Query;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.esri.insights.api.featurelayer.FeatureLayerToolChainBuilder;
import com.esri.insights.api.featurelayer.FeatureServiceResponse;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.featurelayer.ObjectIds;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.utils.StringTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FeatureLayerQuery {
  private static final String RETURN_IDS_ONLY = "returnIdsOnly";
  private static final String OUT_FIELDS = "outFields";
  private static final String WHERE = "where";
  private static final String RETURN_GEOMETRY = "returnGeometry";

  private final FeatureLayerDescription featureLayerDescription;
  private final Query query;
  private final String datasetId;
  private final Dataset dataset;

  public FeatureLayerQuery(FeatureLayerDescription featureLayerDescription,
                           Query query,
                           String datasetId,
                           Dataset dataset) {
    this.featureLayerDescription = featureLayerDescription;
    this.query = query;
    this.datasetId = datasetId;
    this.dataset = dataset;
  }

  private static FeatureServiceResponse processFeatureSet(FeatureSet result,
                                                          String objectIdField) {
    FeatureSet fs = (FeatureSet) result;
    // Looks for the layer's object id field by name. If that field is missing or already typed
    // OID, the set is returned unchanged.
    Field oidField = fs.getFields().stream()
            .filter(f -> objectIdField.equals(f.getName()))
            .findFirst()
            .orElse(null);
    if (oidField != null && oidField.getType() != FieldType.OID) {
      // Rebuilds the field list so that only the object id field is retyped to OID, and that
      // field's length is not carried over. Features, geometry type and spatial reference are
      // passed through as they are.
      List<Field> fields = fs.getFields().stream()
              .map(f -> {
                if (f == oidField) {
                  return new Field(f.getName(), f.getAlias(), FieldType.OID);
                } else {
                  return new Field(f.getName(), f.getAlias(), f.getType(), f.getLength());
                }
              })
              .collect(Collectors.toList());
      return new FeatureSet(fs.getExceededTransferLimit(),
              fields,
              fs.getGeometryType(),
              fs.getSpatialReference(),
              fs.getObjectIdFieldName(),
              fs.getFeatures());
    } else {
      return fs;
    }
  }

  private Map<String, String> setDefaultParameters(Map<String, String> parameters) {
    // Works on a copy, so the caller's map is never changed. This matters because
    // FeatureLayerResource hands over its stored parameters.
    parameters = new HashMap<>(parameters);
    // set default returnGeometry
    parameters.putIfAbsent(RETURN_GEOMETRY, "true");

    if ("true".equals(parameters.get("returnCountOnly"))) {
      // returnCountOnly overrides returnIdsOnly
      parameters.put(RETURN_IDS_ONLY, null);
    }

    // Statistics queries return early with outFields cleared. No geometry field or
    // defaultGeometryFieldName is added for them.
    if (StringUtils.isNotEmpty(parameters.get("outStatistics")) ||
            StringUtils.isNotEmpty(parameters.get("groupByFieldsForStatistics"))) {
      parameters.put(OUT_FIELDS, null);
      return parameters;
    }

    List<String> allFields = featureLayerDescription.getFields()
            .stream()
            .map(Field::getName)
            .collect(Collectors.toList());

    String returnIdsOnly = parameters.get(RETURN_IDS_ONLY);
    String outFields = parameters.get(OUT_FIELDS);

    // A LinkedHashSet keeps the request order and drops duplicates. When returnIdsOnly is true,
    // only the object id field is used. Comma-separated names are not trimmed.
    Set<String> outFieldsList = new LinkedHashSet<>();
    if ("true".equalsIgnoreCase(returnIdsOnly)) {
      outFieldsList.add(featureLayerDescription.getObjectIdField());
    } else if ("*".equals(outFields)) {
      outFieldsList.addAll(allFields);
    } else if (StringUtils.isNotEmpty(outFields)) {
      outFieldsList.addAll(Arrays.asList(outFields.split(",")));
    }

    String geometryFieldName = featureLayerDescription.getGeometryFieldName();

    // The geometry field is appended unless returnGeometry is "false" in any case. For example,
    // outFields "name,pop" with geometry field "shape" becomes "name,pop,shape".
    if (geometryFieldName != null && !"false".equalsIgnoreCase(parameters.get("returnGeometry"))) {
      outFieldsList.add(geometryFieldName);
    }
    parameters.put(OUT_FIELDS, String.join(",", outFieldsList));

    // This is set even when the layer is a table with no geometry field, in which case the value
    // is null.
    parameters.put("defaultGeometryFieldName", featureLayerDescription.getGeometryFieldName());

    return parameters;
  }

  public FeatureServiceResponse query(Map<String, String> parameters) {
    parameters = setDefaultParameters(parameters);

    // Must run after setDefaultParameters, because it writes into the copied map.
    addObjectIdsToWhereClause(parameters);

    return executeQuery(parameters);
  }

  private FeatureServiceResponse executeQuery(Map<String, String> parameters) {
    com.esri.insights.api.Result result = query.queryFeatureSet(datasetId,
            dataset,
            parameters,
            getOidTools(),
            featureLayerDescription.getFields().stream().map(Field::getName).collect(Collectors.toList()));

    return processQueryResult(result, parameters);
  }

  private FeatureServiceResponse processQueryResult(com.esri.insights.api.Result result,
                                                    Map<String, String> parameters) {
    // computeIfAbsent also replaces a null value, so a count-only request (whose returnIdsOnly was
    // nulled) does not take the ids path.
    String returnIdsOnly = parameters.computeIfAbsent(RETURN_IDS_ONLY, f -> "false");
    String objectIdField = featureLayerDescription.getObjectIdField();

    if ("true".equalsIgnoreCase(returnIdsOnly)) {
      if (result instanceof FeatureSet) {
        FeatureSet objectIdFeatures = (FeatureSet) result;
        // Reads each feature's object id attribute. A feature without that attribute contributes a
        // null.
        return new ObjectIds(objectIdField, objectIdFeatures.getFeatures().stream()
                .map(feature -> feature.getAttributes().get(objectIdField))
                .collect(Collectors.toList()));
      } else {
        throw new UnsupportedOperationException("Expected FeatureSet");
      }
    } else {
      if (result instanceof FeatureSet) {
        return processFeatureSet((FeatureSet) result, objectIdField);
      } else if (result instanceof FeatureServiceResponse) {
        return (FeatureServiceResponse) result;
      } else {
        throw new UnsupportedOperationException("Expected FeatureServiceResponse");
      }
    }
  }

  public Renderer generateRenderer(GenerateRendererParameters generateRendererParameters) {
    return query.generateRenderer(datasetId, dataset, generateRendererParameters, getOidTools());
  }

  private List<ToolParameters> getOidTools() {
    List<ToolParameters> toolParameters = new ArrayList<>();
    // Tools are added only for layers whose object id is generated. Otherwise the list is empty.
    if (featureLayerDescription.isGeneratedOid()) {
      FeatureLayerToolChainBuilder builder = new FeatureLayerToolChainBuilder(featureLayerDescription);
      toolParameters.addAll(builder.getOidGeneratorTools(datasetId));
    }
    return toolParameters;
  }

  private void addObjectIdsToWhereClause(Map<String, String> parameters) {
    String objectIds = parameters.getOrDefault("objectIds", "");
    if (StringUtils.isEmpty(objectIds)) {
      return;
    }

    String objectIdsWhereClause = createObjectIdsWhereClause(objectIds);

    String where = parameters.getOrDefault(WHERE, "");
    // When both are present, they are combined as "(oid in(3,5)) AND (pop > 10)". Each part is
    // wrapped in parentheses so that an OR inside the existing where clause cannot escape the AND.
    if (StringUtils.isEmpty(where)) {
      where = objectIdsWhereClause;
    } else {
      where = new StringTemplate("(${oids}) AND (${where})")
              .put("oids", objectIdsWhereClause)
              .put(WHERE, where)
              .build();
    }
    parameters.put(WHERE, where);
  }

  private String createObjectIdsWhereClause(String objectIds) {
    // Each entry is trimmed, empty entries are dropped, and the rest are parsed as long and
    // formatted again. As a result, "007" becomes "7", and non-numeric input throws
    // NumberFormatException before it reaches the where clause.
    String oids = Arrays.stream(objectIds.split(","))
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .map(Long::parseLong)
            .map(String::valueOf)
            .collect(Collectors.joining(","));
    return new StringTemplate("${oid} in(${oids})")
            .put("oid", featureLayerDescription.getObjectIdField())
            .put("oids", oids)
            .build();
  }
}

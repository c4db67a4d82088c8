/*
 * Runs one feature-layer query against a dataset through Query and reshapes the answer. query()
 * first builds a normalized copy of the request parameters in setDefaultParameters, then folds any
 * objectIds list into the where clause, then executeQuery hands the map to Query.queryFeatureSet.
 * processQueryResult turns the answer into an ObjectIds list when only ids were asked for, and
 * otherwise retypes the object-id field as OID. generateRenderer and executeQuery both pass the
 * object-id generator tools from getOidTools, so layers with generated ids get them in both paths.
 */
package com.esri.insights.featureservice;

import com.esri.insights.Query;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.EsriFieldType;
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

  public FeatureLayerQuery(FeatureLayerDescription featureLayerDescription, Query query, String datasetId,
      Dataset dataset) {
    this.featureLayerDescription = featureLayerDescription;
    this.query = query;
    this.datasetId = datasetId;
    this.dataset = dataset;
  }

  /**
   * Looks up the field whose name equals objectIdField. If that field is found and is not yet OID,
   * builds a new FeatureSet with the same features in which that field is retyped OID. Every other
   * field is rebuilt from its name, alias, type, length and domain, plus the two flags false and
   * true.
   */
  private static FeatureServiceResponse processFeatureSet(FeatureSet result, String objectIdField) {
    FeatureSet fs = result;
    Field oidField = fs.getFields().stream()
        .filter(f -> objectIdField.equals(f.getName()))
        .findFirst().orElse(null);
    // With no matching field, or a field that is already OID, the input set is returned as is.
    if (oidField == null || oidField.getType() == EsriFieldType.OID)
      return fs;
    //in featureLayer we always use OID
    List<Field> fields = fs.getFields().stream()
        .map(f -> {
          // Identity comparison is enough because oidField was taken from this same field list.
          if (f == oidField)
            return new Field(f.getName(), f.getAlias(), EsriFieldType.OID);
          return new Field(f.getName(), f.getAlias(), f.getType(), f.getLength(), f.getDomain(), false, true);
        }).collect(Collectors.toList());
    return new FeatureSet(fs.getExceededTransferLimit(), fields, fs.getGeometryType(), fs.getSpatialReference(),
        fs.getObjectIdFieldName(), fs.getFeatures());
  }

  /**
   * Works on a HashMap copy, so the caller's map is never changed and values may be null. For
   * example, with outFields "*", returnGeometry absent and geometry field "shape", returnGeometry
   * becomes "true" and outFields becomes every layer field name. "shape" is then appended unless
   * it is already in that list.
   */
  private Map<String, String> setDefaultParameters(Map<String, String> parameters) {
    parameters = new HashMap<>(parameters);
    // HashMap.putIfAbsent also replaces a key that is mapped to null, so a null returnGeometry
    // becomes "true" as well.
    parameters.putIfAbsent(RETURN_GEOMETRY, "true");
    // A count-only request clears returnIdsOnly by mapping it to null, so the ids-only branches
    // below and in processQueryResult treat it as off.
    if ("true".equals(parameters.get("returnCountOnly"))) {
      parameters.put(RETURN_IDS_ONLY, null);
    }
    // Statistics or group-by requests get a null outFields and no default geometry field name.
    if (StringUtils.isNotEmpty(parameters.get("outStatistics")) ||
        StringUtils.isNotEmpty(parameters.get("groupByFieldsForStatistics")))
      parameters.put(OUT_FIELDS, null);
    else {
      List<String> allFields = featureLayerDescription.getFields().stream().map(Field::getName).collect(Collectors.toList());
      String returnIdsOnly = parameters.get(RETURN_IDS_ONLY);
      String outFields = parameters.get(OUT_FIELDS);
      Set<String> outFieldsList = new LinkedHashSet<>();
      // The order of checks sets precedence. Ids-only keeps just the object-id field, "*" expands
      // to all layer fields, and any other non-empty value is split on commas without trimming. An
      // empty or null value adds nothing here.
      if ("true".equalsIgnoreCase(returnIdsOnly))
        outFieldsList.add(featureLayerDescription.getObjectIdField());
      else if ("*".equals(outFields))
        outFieldsList.addAll(allFields);
      else if (StringUtils.isNotEmpty(outFields))
        outFieldsList.addAll(Arrays.asList(outFields.split(",")));

      String geometryFieldName = featureLayerDescription.getGeometryFieldName();
      // The geometry field is added unless returnGeometry is "false" in any case; it is still
      // added when no fields were named.
      if (geometryFieldName != null && !"false".equalsIgnoreCase(parameters.get(RETURN_GEOMETRY)))
        outFieldsList.add(geometryFieldName);
      // The LinkedHashSet keeps first-seen order and drops repeats. For example, outFields "a,a,b"
      // with geometry "shape" becomes "a,b,shape".
      parameters.put(OUT_FIELDS, String.join(",", outFieldsList));
      parameters.put("defaultGeometryFieldName", featureLayerDescription.getGeometryFieldName());
    }
    return parameters;
  }

  public FeatureServiceResponse query(Map<String, String> parameters, CancellationService cancellationService) {
    // Order matters: defaults produce the working copy, and addObjectIdsToWhereClause then edits
    // that copy in place.
    parameters = setDefaultParameters(parameters);
    addObjectIdsToWhereClause(parameters);

    return executeQuery(parameters, cancellationService);
  }

  private FeatureServiceResponse executeQuery(Map<String, String> parameters,
      CancellationService cancellationService) {
    // The full list of layer field names is passed whatever outFields asks for.
    FeatureServiceResponse result = query.queryFeatureSet(datasetId, dataset, parameters, getOidTools(),
        featureLayerDescription.getFields().stream().map(Field::getName).collect(Collectors.toList()),
        cancellationService);
    return processQueryResult(result, parameters);
  }

  private FeatureServiceResponse processQueryResult(FeatureServiceResponse result, Map<String, String> parameters) {
    // computeIfAbsent also stores "false" when the key maps to null, as it does after a count-only
    // request cleared it.
    String returnIdsOnly = parameters.computeIfAbsent(RETURN_IDS_ONLY, f -> "false");
    String objectIdField = featureLayerDescription.getObjectIdField();
    if ("true".equalsIgnoreCase(returnIdsOnly)) {
      if (result instanceof FeatureSet) {
        FeatureSet objectIdFeatures = (FeatureSet) result;
        // Collects each feature's object-id attribute in feature order; a feature without that
        // attribute contributes a null entry.
        return new ObjectIds(objectIdField, objectIdFeatures.getFeatures().stream()
            .map(feature -> feature.getAttributes().get(objectIdField))
            .collect(Collectors.toList()));
      } else {
        // Ids were requested, but Query answered with some other response type.
        throw new UnsupportedOperationException("Expected FeatureSet");
      }
    } else if (result instanceof FeatureSet) {
      //make sure the field type of the object id field is OID
      return processFeatureSet((FeatureSet) result, objectIdField);
    } else {
      // Responses other than FeatureSet pass through untouched.
      return result;
    }
  }

  public Renderer generateRenderer(GenerateRendererParameters generateRendererParameters,
      CancellationService cancellationService) {
    return query.generateRenderer(datasetId, dataset, generateRendererParameters, getOidTools(),
        cancellationService);
  }

  /**
   * Returns an empty list unless the layer's object ids are generated. In that case it returns the
   * generator tools built for this dataset.
   */
  private List<ToolParameters> getOidTools() {
    List<ToolParameters> toolParameters = new ArrayList<>();
    if (featureLayerDescription.isGeneratedOid())
      toolParameters.addAll(new FeatureLayerToolChainBuilder(featureLayerDescription).getOidGeneratorTools(datasetId));
    return toolParameters;
  }

  /**
   * Reads "objectIds" first and falls back to "objectids" only when the first is absent or null.
   * Does nothing if the value is empty. For example, objectIds "3, 7", where "pop > 10" and id
   * field OBJECTID give "(OBJECTID in(3,7)) AND (pop > 10)".
   */
  private void addObjectIdsToWhereClause(Map<String, String> parameters) {
    String objectIds = parameters.getOrDefault("objectIds", null);
    if (objectIds == null)
      objectIds = parameters.getOrDefault("objectids", "");//also accept lowercase spelling
    if (StringUtils.isEmpty(objectIds))
      return;
    String objectIdsWhereClause = createObjectIdsWhereClause(objectIds);
    String where = parameters.getOrDefault(WHERE, "");
    if (StringUtils.isEmpty(where)) {
      where = objectIdsWhereClause;
    } else {
      where = new StringTemplate("(${oids}) AND (${where})")
          .put("oids", objectIdsWhereClause)
          .put("where", where)
          .build();
    }
    parameters.put(WHERE, where);
  }

  private String createObjectIdsWhereClause(String objectIds) {
    // Each piece is trimmed, blank pieces are dropped, and the rest are parsed as long and printed
    // back. Only numbers reach the clause: "01, ,5" becomes "1,5", and a non-numeric piece throws
    // NumberFormatException.
    String oids = Arrays.stream(objectIds.split(","))
        .map(String::trim)
        .filter(StringUtils::isNotEmpty)
        .map(id -> String.valueOf(Long.parseLong(id)))
        .collect(Collectors.joining(","));
    return new StringTemplate("${oid} in(${oids})")
        .put("oid", featureLayerDescription.getObjectIdField())
        .put("oids", oids)
        .build();
  }
}

/*
 * Builds feature service definitions as JSON and reads existing ones back. createServiceDefinition
 * assembles a single-layer, query-only definition with layer id 0 from table metadata. getService
 * looks up a FeatureServer in the server's configured folder. getServiceDefinition and
 * getLayerDefinition read that service's JSON properties; the first checks workspace ownership
 * first. Checked failures are mostly rethrown as RuntimeException.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.insights.client.FeatureServiceAdmin;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.utils.IdGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureServiceHelper {

	public static JSONObject createServiceDefinition(
			String layerName, // feature class/view/table
			String tableSchemaAndName, // feature class/view/table
			List<FeatureClass.Field> fields, // feature class fields
			String objectIdField, // feature class object id field
			String geometryField, // feature class geometry field
			esriGeometryType geometryType, // feature class geometry type
			FeatureLayer.Extent extent, // feature class geometry extent
			JsonNode drawingInfo,
			String displayField,
			String datasourceName,
			Integer maxRecordCount
	) {

		// The datasource name is nested under database, which is nested under adminServiceInfo.
		JSONObject datasource = new JSONObject()
				.put("name", datasourceName);
		JSONObject database = new JSONObject()
				.put("datasource", datasource);
		JSONObject adminServiceInfo = new JSONObject()
				.put("type", "FeatureServer")
				.put("status", "Started")
				.put("database", database);


		JSONObject layers = new JSONObject();

		// feature layer
		FeatureLayer layer = new FeatureLayer();
		layer.name = layerName;
		layer.geometryType = geometryType;
		layer.extent = extent;
		layer.fields = fields;
		layer.objectIdField = objectIdField;
		ObjectMapper mapper = new ObjectMapper();
		JSONObject adminLayerInfo = new JSONObject()
				.put("xssTrustedFields", new JSONArray())
				.put("tableName", tableSchemaAndName);
		// The extent is serialized with Jackson and converted to org.json so that sdesrid can be
		// added inside its spatialReference. getJSONObject throws if the serialized extent has no
		// spatialReference key.
		if (layer.extent != null) {
			JSONObject ext = null;
			try {
				ext = new JSONObject(mapper.writeValueAsString(layer.extent));
			} catch (JsonProcessingException e) {
				throw new RuntimeException(e);
			}
			JSONObject spatialReference = ext.getJSONObject("spatialReference");
			spatialReference.put("sdesrid", layer.extent.getSpatialReference().getSdeSRID());
			adminLayerInfo.put("tableExtent", ext);
		}
		if (geometryField != null) {
			adminLayerInfo.put("geometryField", new JSONObject().put("name", geometryField));
		}
		// Without a geometry field, the layer is typed "Table" and adminLayerInfo gets no
		// geometryField.
		JSONObject fLayer = new JSONObject(layer.asJson())
				.put("id", 0)
				.put("type", geometryField != null ? "Feature Layer" : "Table")
				.put("displayField", displayField)
				.put("capabilities", "Query")
				.put("adminLayerInfo", adminLayerInfo);

		if (drawingInfo != null) {
			fLayer.put("drawingInfo", com.esri.insights.utils.Utils.toJSONObject(drawingInfo));
		}
		layers.put("0", fLayer);


		// An explicit maxRecordCount wins. Otherwise a non-null, non-point geometry type uses the
		// polygon setting, and point or null geometry uses the general setting.
		return new JSONObject()
				.put("capabilities", "Query")
				.put("maxRecordCount", maxRecordCount != null ? maxRecordCount : (geometryType != null && geometryType != esriGeometryType.esriGeometryPoint ? ConfigManager.getSetting(Settings.MAX_SDS_RECORD_COUNT_POLY) : ConfigManager.getSetting(Settings.MAX_SDS_RECORD_COUNT)))

				.put("allowGeometryUpdates", false)
				.put("adminServiceInfo", adminServiceInfo)
				.put("layerIds", new JSONArray().put("0"))
				.put("layers", layers);
	}


	public static String getServiceDefinition(String sourceServiceName, String sourceWorkspace) throws Exception {
		Service sourceService = getService(sourceServiceName);

		String sourceWorkspaceItemId = Server.INSTANCE.getWorkspaceItemId(sourceWorkspace);

		// Only the first portal item is compared; a missing portalItems array or item throws a
		// JSONException.
		if (!sourceService.getPortalProperties().getJSONArray("portalItems").getJSONObject(0).get("itemID").equals(sourceWorkspaceItemId)) {
			throw new RuntimeException("Source workspace does not own the feature service");
		}

		return sourceService.getJsonProperties().toString();
	}


	public static String generateName() {
		return IdGenerator.generate("insights_");
	}


	/**
	 * Any failure, including a layer that is not found, reaches the caller as a RuntimeException.
	 */
	public static LayerDefinition getLayerDefinition(String serviceName, int layerId) {
		try {
			Service service = getService(serviceName);
			return getLayerDefinition(service, layerId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}


	}

	public static Service getService(String serviceName) throws AdminException {
		String folderName = Server.INSTANCE.getServiceFolderName();
		SiteManager siteManager = Server.INSTANCE.getSiteManager();
		ServiceManager serviceManager = siteManager.getServiceManager();
		return serviceManager.getService(folderName, serviceName, "FeatureServer");
	}


	private static LayerDefinition getLayerDefinition(Service service, int id) {
		com.esri.arcgis.discovery.json.JSONObject jsonProperties = service.getJsonProperties();
		String json = jsonProperties.toString();
		LayerDefinition layerOrTable = getLayerDefinitionFromJSONProperties(json, id);
		if (layerOrTable != null) {
			return layerOrTable;
		}
		throw new RuntimeException("not found");
	}


	/**
	 * Unknown JSON properties are ignored. It returns null when the layer id is absent, and the
	 * private overload turns that null into "not found".
	 */
	public static LayerDefinition getLayerDefinitionFromJSONProperties(String jsonProperties, int layerId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			FeatureServiceAdmin.Definition definition = mapper.readValue(jsonProperties, FeatureServiceAdmin.Definition.class);
			Optional<LayerDefinition> layerOrTable = definition.getLayerOrTable(layerId);
			if (!layerOrTable.isPresent()) {
				return null;
			}
			return layerOrTable.get();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

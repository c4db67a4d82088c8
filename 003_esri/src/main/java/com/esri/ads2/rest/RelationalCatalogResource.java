/*
 * Turns relational catalog metadata into org.json values: the entity list, one entity's details,
 * an entity's fields and its joins. Each public method asks the registry for a catalog support for
 * the given catalog info, reads from it inside try-with-resources so it is closed on return or
 * failure, and maps the results to fixed JSON keys. A null support yields an empty object or array
 * instead of an error. The registry defaults to the shared singleton and can be replaced through
 * useRegistryInstance.
 */
package com.esri.ads2.rest;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.util.JSONUtil;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.SpatialReference;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelationalCatalogResource {

    /**
     * Used by every public query method to obtain a catalog support.
     */
    DialectRegistry registry;

    public RelationalCatalogResource() {
        this.registry = DialectRegistry.getInstance();
    }

    /**
     * Takes an Object and casts it, so anything other than a DialectRegistry or null fails here
     * with a ClassCastException.
     */
    public void useRegistryInstance(Object inst) {
        this.registry = (DialectRegistry) inst;
    }

    public JSONObject listEntities(RelationalCatalogInfo relationalCatalogInfo)
            throws Exception {
        JSONObject jsonEntities = new JSONObject();
        // Try-with-resources skips close for a null resource, so the null check below covers a
        // registry that returns nothing.
        try (IRelationalCatalogSupport rcSupport =
                     registry.getIRelationalCatalogSupport(
                             relationalCatalogInfo)) {
            // Without a support the result is an empty object with no entities key.
            if (rcSupport != null) {
                JSONArray array = new JSONArray();
                Iterator<IEntityInfo> it = rcSupport.entityInfos();
                IEntityInfo e;
                while(it.hasNext()) {
                    e = it.next();
                    // Managed entities are left out, and each kept one becomes an object with
                    // catalogId and alias.
                    if (!e.isManaged())
                        array.put(new JSONObject()
                                .put("catalogId", e.getCatalogId())
                                .put("alias", e.getAlias()));
                }
                jsonEntities.put("entities", array);
            }
          return jsonEntities;
        }
    }


    public JSONObject getEntityDetails(RelationalCatalogInfo relationalCatalogInfo, String entityCatalogId)
            throws Exception {
        JSONObject jsonEntity = new JSONObject();
        try (IRelationalCatalogSupport rcSupport = registry.getIRelationalCatalogSupport(relationalCatalogInfo)) {
            if (rcSupport != null) {
                // A null answer leaves the result as an empty object, the same as a missing
                // support.
                IEntityDetailedInfo entityDetails = rcSupport.entityDetailedInfo(entityCatalogId);
                if (entityDetails != null) {
                    JSONArray indexInfos = new JSONArray();
                    List<IIndexInfo> list = entityDetails.getIndexInfos();
                    // Each index becomes an object with type, unique and fields, where fields
                    // holds the index's field catalog ids.
                    for (IIndexInfo info : list)
                        indexInfos.put(new JSONObject()
                                .put("type", info.getType())
                                .put("fields", new JSONArray(info.getIndexFieldCatalogIds()))
                                .put("unique", info.isUnique())
                        );
                    // All details nest under the single key entity: alias, hasGeometry taken from
                    // isSpatial, the primary key field ids and the index list.
                    jsonEntity.put("entity", new JSONObject()
                            .put("alias", entityDetails.getAlias())
                            .put("hasGeometry", entityDetails.isSpatial())
                            .put("primaryKeyFields", new JSONArray(entityDetails.getPrimaryKeyFieldCatalogIds()))
                            .put("indexInfo", indexInfos)
                    );
                }
            }
            return jsonEntity;

        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Returns null for a missing envelope, and org.json's put removes a key given a null value, so
     * the field's JSON then has no getExtent entry.
     */
    private JSONObject extentToJSON(SpatialReference sr, Envelope e) {
        if (e == null) {
            return null;
        }

        // The geometry engine's ExportToJson operator writes the envelope with the given spatial
        // reference as a JSON string, which is parsed back into a JSONObject.
        OperatorExportToJson exportToJson = (OperatorExportToJson) OperatorFactoryLocal.getInstance().getOperator(Operator.Type.ExportToJson);
        return new JSONObject(exportToJson.execute(sr, e));
    }





    public JSONObject listFields(RelationalCatalogInfo relationalCatalogInfo, String entityCatalogId)
            throws Exception {
        JSONObject jsonFields = new JSONObject();
        try (IRelationalCatalogSupport rcSupport =
                     registry.getIRelationalCatalogSupport(
                             relationalCatalogInfo)) {
            if (rcSupport != null) {
                JSONArray array = new JSONArray();
                Iterator<ICatalogFieldInfo> it = rcSupport.fieldInfos(entityCatalogId);
                ICatalogFieldInfo fieldInfo;
                while(it.hasNext()) {
                    fieldInfo = it.next();
                    // Every field gets the same seven common keys, whatever its type.
                    JSONObject fieldJson = new JSONObject()
                            .put("catalogId", fieldInfo.getCatalogId())
                            .put("type", fieldInfo.getType())
                            .put("alias", fieldInfo.getAlias())
                            .put("nullable", fieldInfo.getNullable())
                            .put("length", fieldInfo.getLength())
                            .put("precision", fieldInfo.getPrecision())
                            .put("scale", fieldInfo.getScale());
                    // Only geometry fields get the extra keys, and the extent is written in the
                    // field's own spatial reference under the key getExtent.
                    if (fieldInfo.getType() == esriFieldType.esriFieldTypeGeometry) {
                        fieldJson
                                .put("geometryType", fieldInfo.getGeometryType())
                                .put("spatialReference", JSONUtil.toJSONObject(fieldInfo.getSpatialReference()))
                                .put("getExtent", extentToJSON(fieldInfo.getSpatialReference(), fieldInfo.getExtent()));
                    }
                    array.put(fieldJson);
                }
                // Fields appear in the order the support's iterator yields them.
                jsonFields.put("fields", array);
            }
            return jsonFields;
        }
    }


    public JSONArray listJoins(RelationalCatalogInfo relationalCatalogInfo, String entityCatalogId)
            throws Exception {
        // An empty array is returned when there is no support or the entity has no relationships.
        JSONArray jsonJoins = new JSONArray();
        try (IRelationalCatalogSupport rcSupport = registry.getIRelationalCatalogSupport(relationalCatalogInfo)) {
            if (rcSupport != null) {
                Iterator<IEntityRelationshipInfo> it = rcSupport.relatedEntityInfos(entityCatalogId);
                if (it.hasNext()) {
                    while(it.hasNext()) {
                        IEntityRelationshipInfo entityRelationship = it.next();
                        // Each relationship gives the related entity's catalog id, its key field
                        // ids and the parent key field ids.
                        JSONObject entRel = new JSONObject()
                                .put("catalogId", entityRelationship.getEntityCatalogId())
                                .put("keyFields", new JSONArray(entityRelationship.getKeyFieldCatalogIds()))
                                .put("parentKeyFields", new JSONArray(entityRelationship.getParentKeyFieldCatalogIds()));
                        jsonJoins.put(entRel);
                    }
                }
            }
            return jsonJoins;
        } catch (Exception e) {
            throw e;
        }
    }


}

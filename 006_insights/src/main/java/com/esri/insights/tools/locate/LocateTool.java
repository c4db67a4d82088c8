/*
 * Holds the shared state that a locate tool fills while building its output: the source dataset,
 * the cloned result dataset, the view SQL, the side table name, the key fields and the new
 * geometry field. getNewGeometryField adds a point field to the result dataset. For a multi-entity
 * dataset, it reuses or creates the entity that the field belongs to, depending on whether
 * newKeyField was set beforehand. Subclasses supply the table-building step and the spatial
 * reference used for the field's extent.
 */
package com.esri.insights.tools.locate;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.utils.Utils;

import java.util.Collection;

public abstract class LocateTool<T extends LocateParameters> extends RelationalDataStoreDependentTool<T> {

    /**
     * Returns rows only for combinations that occur more than once, so an empty result means every
     * combination is unique.
     */
    protected static final String IS_UNIQUE_SQL = "SELECT ${fields},COUNT(*) FROM ${table} " +
            "GROUP BY ${fields} HAVING COUNT(*) > 1";
    protected final HostedDataset dataset;
    protected HostedDataset<? extends Dataset.Field> resultDataset;
    protected String viewSql;
    protected String shapeTable;
    protected Dataset.Field keyField;
    /**
     * Null means the point entity reuses keyField; a subclass sets it before getNewGeometryField
     * to make a new OID key instead.
     */
    protected String newKeyField = null;
    protected Dataset.GeometryField outField;

    public LocateTool(final T params, final ArcGISServerRelationalDataStoreContext context, HostedDataset dataset) {
        super(params, context);
        this.dataset = dataset;
    }

    protected abstract void createTables(String outDataset) throws Exception;


    /**
     * Returns any geometry field of a simple dataset. Multi-entity datasets always give null here.
     */
    protected Dataset.Field.Simple getGeoField() {
        if (dataset instanceof HostedDataset.Simple) {
            return (Dataset.Field.Simple) ((HostedDataset.Simple) dataset).getFields()
                    .stream()
                    .filter(f -> f.getType() == esriFieldType.esriFieldTypeGeometry)
                    .findAny()
                    .orElse(null);
        }
        return null;
    }


    protected Dataset.GeometryField getNewGeometryField(HostedDataset<? extends Dataset.Field> resultDataset, String fieldName) {
        // The extent carries only the target spatial reference; its bounds stay null.
        final FeatureLayer.Extent extent = new FeatureLayer.Extent(null, null, null, null, getTargetSpatialReference());
        if (resultDataset instanceof HostedDataset.Multi) {
            HostedDataset.Multi multiDataset = (HostedDataset.Multi) resultDataset;
            String entity = null;
            // An existing entity is searched for only when no new key is being created, since a
            // new key always needs its own entity.
            if (newKeyField == null) {
                final Collection<String> entitiesWithSameKeyField = multiDataset.getEntitiesWithKeyField(keyField.getName());
                // An existing entity is reused only when no geometry field is associated with
                // it.
                entity = entitiesWithSameKeyField.stream()
                        .filter(e -> multiDataset
                                .getFields()
                                .stream()
                                .noneMatch(f -> f.getType() == esriFieldType.esriFieldTypeGeometry && f.isAssociatedWithEntity(e)))
                        .findFirst()
                        .orElse(null);
            }
            // did not find an entity with the same key field and no geometry
            if (entity == null) {
                // Picks an entity id based on "e0" that is not already among the dataset's entity
                // ids.
                final String newEntity = Utils.getUniqueNameFor("e0", multiDataset.getEntityIds(), Utils.Suffixer.EMPTY);
                entity = newEntity;
                if (newKeyField != null) { // use a new key field
                    // The new key field is typed as an OID and bound to the new entity, which then
                    // uses it as its key.
                    multiDataset.addField(newKeyField, newKeyField, esriFieldType.esriFieldTypeOID, newEntity);
                    multiDataset.addEntity(newEntity, null, newKeyField);
                } else {
                    // The new entity shares the existing key field. The non-geometry fields of
                    // entities with that key are then associated with it, so the point entity
                    // carries the same attributes.
                    multiDataset.addEntity(newEntity, null, keyField.getName());
                    // associate the non-geometry fields of entities sharing the key field with the new entity

                    Collection<String> entitiesWithSameKeyField = multiDataset.getEntitiesWithKeyField(keyField.getName());

                    entitiesWithSameKeyField.forEach(e -> multiDataset.getFields()
                            .stream()
                            .filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry
                                    && f.isAssociatedWithEntity(e))
                            .forEach(f -> f.associateWithEntity(newEntity)));
                }
            }
            // The point field is bound to the chosen entity, whether reused or created above.
            return multiDataset.addField(fieldName, fieldName, esriGeometryType.esriGeometryPoint, extent, entity, true);
        } else {
            // Any result dataset that is not multi-entity is treated as simple.
            HostedDataset.Simple simpleDataset = (HostedDataset.Simple) resultDataset;
            return simpleDataset.addField(fieldName, fieldName, esriGeometryType.esriGeometryPoint, extent, true);
        }
    }

    protected abstract FeatureClass.SpatialReference getTargetSpatialReference();
}

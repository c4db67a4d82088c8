package com.esri.ads2;

import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;

import java.util.List;

/**
 * A key relationship to another entity: its key fields line up, by position, with the parent key
 * fields of this entity.
 */
public class EntityRelationshipInfo implements IEntityRelationshipInfo {

    private final String entityCatalogId;
    private final List<String> keyFieldCatalogIds;
    private final List<String> parentKeyFieldCatalogIds;

    public EntityRelationshipInfo(String entityCatalogId, List<String> keyFieldCatalogIds, List<String> parentKeyFieldCatalogIds) {
        this.entityCatalogId = entityCatalogId;
        this.keyFieldCatalogIds = keyFieldCatalogIds;
        this.parentKeyFieldCatalogIds = parentKeyFieldCatalogIds;
    }

    @Override
    public String getEntityCatalogId() {
        return entityCatalogId;
    }

    @Override
    public List<String> getKeyFieldCatalogIds() {
        return keyFieldCatalogIds;
    }

    @Override
    public List<String> getParentKeyFieldCatalogIds() {
        return parentKeyFieldCatalogIds;
    }
}

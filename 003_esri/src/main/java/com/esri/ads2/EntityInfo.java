package com.esri.ads2;

import com.esri.ads.dialect.relationalcatalog.IEntityInfo;

/**
 * A table or view of the catalog; managed entities are the ones the service created itself.
 */
public class EntityInfo extends PropertySet implements IEntityInfo {

    private final String catalogId;
    private final String alias;
    private final boolean managed;

    public EntityInfo(String catalogId, String alias) {
        this(catalogId, alias, false);
    }

    public EntityInfo(String catalogId, String alias, boolean managed) {
        this.catalogId = catalogId;
        this.alias = alias;
        this.managed = managed;
    }

    @Override
    public String getCatalogId() {
        return catalogId;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean isManaged() {
        return managed;
    }
}

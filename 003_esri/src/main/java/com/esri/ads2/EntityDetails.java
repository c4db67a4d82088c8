/*
 * Mutable holder of an entity's alias, primary key field ids, index infos and spatial flag.
 * Setters fill it in and the catalog interface getters read it back.
 */
package com.esri.ads2;

import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keys, indexes and spatial support of one entity, filled in by the catalog.
 */
public class EntityDetails implements IEntityDetailedInfo {

    private String alias;
    /**
     * Both lists start empty, so their getters return an empty list rather than null when no
     * setter has run.
     */
    private List<String> primaryKeys = new ArrayList<>();
    private List<IIndexInfo> indexInfos = new ArrayList<>();
    private boolean spatial;

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setPrimaryKeys(List<String> primaryKeys) {
        // The given list is copied, so later changes to the caller's list do not reach this
        // object; a null argument throws NullPointerException.
        this.primaryKeys = new ArrayList<>(primaryKeys);
    }

    public void setIndexInfos(Collection<IIndexInfo> indexInfos) {
        this.indexInfos = new ArrayList<>(indexInfos);
    }

    public void supportsSpatial(boolean spatial) {
        this.spatial = spatial;
    }

    @Override
    public boolean isSpatial() {
        return spatial;
    }

    @Override
    public List<String> getPrimaryKeyFieldCatalogIds() {
        return primaryKeys;
    }

    @Override
    public List<IIndexInfo> getIndexInfos() {
        return indexInfos;
    }

    @Override
    public String getAlias() {
        return alias;
    }
}

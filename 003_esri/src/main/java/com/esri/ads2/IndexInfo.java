/*
 * Holds one index definition: its type parsed once from a string, a name, an ordered list of field
 * catalog ids seeded by the constructor and extended by addField, and a uniqueness flag set after
 * construction.
 */
package com.esri.ads2;

import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.relationalcatalog.esriIndexType;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of an entity over one or more fields, given by catalog id in key order.
 */
public class IndexInfo implements IIndexInfo {

    private final esriIndexType type;
    /**
     * List order is key order, so fields must be added in the order the index uses them.
     */
    private final List<String> fieldCatalogIds = new ArrayList<>();
    private final String name;
    /**
     * Stays false unless setUnique is called.
     */
    private boolean unique;

    public IndexInfo(String type, String fieldCatalogId, String name) {
        this.type = esriIndexType.fromString(type);
        this.fieldCatalogIds.add(fieldCatalogId);
        this.name = name;
    }

    public void addField(String fieldCatalogId) {
        fieldCatalogIds.add(fieldCatalogId);
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    @Override
    public esriIndexType getType() {
        return type;
    }

    @Override
    public List<String> getIndexFieldCatalogIds() {
        // Returns the live list, so changes made by a caller alter this index.
        return fieldCatalogIds;
    }

    @Override
    public boolean isUnique() {
        return unique;
    }

    @Override
    public String name() {
        return name;
    }
}

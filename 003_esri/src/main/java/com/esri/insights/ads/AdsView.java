/*
 * Describes an analytic view: its entity, fields, nested views, id, geometry and hidden fields, a
 * where filter, an extent and location definitions. Nested views arrive in JSON as a "views" array
 * of ViewDefinition entries and are held in a map keyed by id. getViewArray rebuilds that array on
 * output, while getViews is hidden from JSON. List getters hand out new lists. Fields can still
 * grow through addField and the extent can be replaced; everything else is fixed at construction.
 * cloneDataset copies the view through a JSON round trip.
 */
package com.esri.insights.ads;

import com.esri.insights.ads.filter.Filter;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdsView {
    private final String name;
    private final String sourceCatalog;
    private final EntityDefinition entity;
    private final List<AdsField> fields;
    /**
     * Keyed by view id. A HashMap keeps no order, so the array written by getViewArray need not
     * follow the input order.
     */
    private final Map<String, AdsView> views;
    private final List<String> uniqueIdFields;
    private final GeometryField geometryField;
    private final List<String> hiddenFields;
    private final List<LocationDefinition> locationDefinitions;
    private final Filter whereFilter;
    private Extent extent;

    /**
     * When uniqueIdFields or hiddenFields are null, they become empty lists. "locationDefinition"
     * is accepted as an alias for "locationDefinitions". Each view definition is stored under its
     * id, so when two entries share an id the later one replaces the earlier.
     */
    public AdsView(@JsonProperty("name") String name,
                   @JsonProperty("sourceCatalog") String sourceCatalog,
                   @JsonProperty("entity") EntityDefinition entity,
                   @JsonProperty("fields") List<AdsField> fields,
                   @JsonProperty("views") List<ViewDefinition> viewDefinitions,
                   @JsonProperty("uniqueIdFields") List<String> uniqueIdFields,
                   @JsonProperty("geometryField") GeometryField geometryField,
                   @JsonProperty("hiddenFields") List<String> hiddenFields,
                   @JsonProperty("whereFilter") Filter whereFilter,
                   @JsonProperty("extent") Extent extent,
                   @JsonProperty("locationDefinitions") @JsonAlias("locationDefinition") List<LocationDefinition> locationDefinitions) {
        this.name = name;
        this.sourceCatalog = sourceCatalog;
        this.entity = entity;
        this.fields = new ArrayList<>(fields);
        this.uniqueIdFields = uniqueIdFields == null ? new ArrayList<>() :  new ArrayList<>(uniqueIdFields);
        this.geometryField = geometryField;
        this.hiddenFields = hiddenFields == null ? new ArrayList<>() : new ArrayList<>(hiddenFields);
        this.whereFilter = whereFilter;
        this.extent = extent;
        this.views = new HashMap<>();
        this.locationDefinitions = ListUtils.newList(locationDefinitions);
        if (viewDefinitions != null)
            viewDefinitions.forEach(def -> views.put(def.getId(), def.getDefinition()));
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("sourceCatalog")
    public String getSourceCatalog() {
        return sourceCatalog;
    }

    @JsonProperty("entity")
    public EntityDefinition getEntity() {
        return entity;
    }

    @JsonProperty("fields")
    public List<AdsField> getFields() {
        return new ArrayList<>(fields);
    }

    /**
     * Appends to the stored list itself. getFields returns a copy, so this is the only way to add
     * a field to an existing view.
     */
    public void addField(AdsField field) {
        fields.add(field);
    }

    @JsonIgnore
    public Map<String, AdsView> getViews() {
        return new HashMap<>(views);
    }

    @JsonGetter("views")
    public List<ViewDefinition> getViewArray() {
        List<ViewDefinition> listViews = new ArrayList<>();
        // Wraps each map entry back into a ViewDefinition(id, view), the same shape the
        // constructor reads from "views".
        for (Map.Entry<String, AdsView> viewEntry : views.entrySet())
            listViews.add(new ViewDefinition(viewEntry.getKey(), viewEntry.getValue()));
        return listViews;
    }

    @JsonProperty("uniqueIdFields")
    public List<String> getUniqueIdFields() {
        return new ArrayList<>(uniqueIdFields);
    }

    @JsonProperty("geometryField")
    public GeometryField getGeometryField() {
        return geometryField;
    }

    @JsonProperty("hiddenFields")
    public List<String> getHiddenFields() {
        return new ArrayList<>(hiddenFields);
    }

    @JsonProperty("whereFilter")
    public Filter getWhereFilter() {
        return whereFilter;
    }

    /**
     * Scans a copy of the fields and returns the first one whose name equals the key exactly, so a
     * duplicate name resolves to the earlier field. When no field matches, it throws
     * InsightsException.unknown.
     */
    public AdsField getField(String key) {
        return getFields().stream().filter(f -> f.getName().equals(key))
                .findFirst()
                .orElseThrow(() -> InsightsException.unknown("Field not found"));
    }
    @JsonProperty("extent")
    public Extent getExtent() {
        return extent;
    }

    public void setExtent(Extent extent){
        this.extent = extent;
    }

    @JsonProperty("locationDefinitions")
    public List<LocationDefinition> getLocationDefinitions() {
        return ListUtils.newList(this.locationDefinitions);
    }

    /**
     * Every constructor property has a matching JSON getter, with views written through
     * getViewArray, so the round trip rebuilds the entity, fields, views and lists as new objects.
     * The fields are re-dispatched through AdsField.Deserializer.
     */
    public AdsView cloneDataset() {
        final String json = JsonUtils.toJson(this);
        return JsonUtils.fromJson(json, AdsView.class);
    }
}

/*
 * Describes an analytic view: its source catalog, entity definition, fields, nested named views,
 * unique id and hidden fields, geometry field, location definitions, where filter and extent. The
 * constructor turns the JSON "views" array of ViewDefinition into a map from id to view, and
 * getViewArray turns the map back into an array when writing, so a view reads back the layout it
 * writes. Getters hand out new collections; addField and setExtent are the only mutators.
 * cloneDataset relies on that round trip to copy a view.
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
    private final Map<String, AdsView> views;
    private final List<String> uniqueIdFields;
    private final GeometryField geometryField;
    private final List<String> hiddenFields;
    private final List<LocationDefinition> locationDefinitions;
    private final Filter whereFilter;
    private Extent extent;

    /**
     * fields must not be null, since it is copied with new ArrayList; uniqueIdFields and
     * hiddenFields become empty lists when null instead. locationDefinitions is also accepted
     * under the singular key "locationDefinition".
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
        this.uniqueIdFields = uniqueIdFields == null ? new ArrayList<>() : new ArrayList<>(uniqueIdFields);
        this.geometryField = geometryField;
        this.hiddenFields = hiddenFields == null ? new ArrayList<>() : new ArrayList<>(hiddenFields);
        this.whereFilter = whereFilter;
        this.extent = extent;
        this.views = new HashMap<>();
        this.locationDefinitions = ListUtils.newList(locationDefinitions);
        // Each view is stored under its definition id; when two definitions share an id the later
        // one replaces the earlier, so duplicates collapse to one entry.
        if (viewDefinitions != null) {
            viewDefinitions.forEach(def -> {
                AdsView view = views.put(def.getId(), def.getDefinition());
            });
        }
    }

    public String getName() {
        return name;
    }

    public String getSourceCatalog() {
        return sourceCatalog;
    }

    public EntityDefinition getEntity() {
        return entity;
    }

    public List<AdsField> getFields() {
        return new ArrayList<>(fields);
    }

    public void addField(AdsField field) {
        fields.add(field);
    }

    /**
     * Hidden from Jackson so the map itself is not written; the "views" property comes from
     * getViewArray instead.
     */
    @JsonIgnore
    public Map<String, AdsView> getViews() {
        return new HashMap<>(views);
    }

    @JsonGetter("views")
    public List<ViewDefinition> getViewArray() {
        List<ViewDefinition> listViews = new ArrayList<>();
        for (Map.Entry<String, AdsView> viewEntry: views.entrySet()) {
            listViews.add(new ViewDefinition(viewEntry.getKey(), viewEntry.getValue()));
        }
        return listViews;
    }

    public List<String> getUniqueIdFields() {
        return new ArrayList<>(uniqueIdFields);
    }

    public GeometryField getGeometryField() {
        return geometryField;
    }

    public List<String> getHiddenFields() {
        return new ArrayList<>(hiddenFields);
    }

    public Filter getWhereFilter() {
        return whereFilter;
    }

    /**
     * Searches a copy of the fields and returns the first whose name equals key; with fields named
     * "a", "b", "a", getField("a") returns the first. With no match it throws an InsightsException
     * with the message "Field not found".
     */
    public AdsField getField(String key) {
        return getFields().stream()
                .filter(f -> f.getName().equals(key))
                .findFirst()
                .orElseThrow(() -> InsightsException.unknown("Field not found"));
    }

    public Extent getExtent() {
        return extent;
    }

    public void setExtent(Extent extent) {
        this.extent = extent;
    }

    public List<LocationDefinition> getLocationDefinitions() {
        return ListUtils.newList(locationDefinitions);
    }

    /**
     * Writes this view to JSON and reads it back, giving a separate object, so addField or
     * setExtent on the copy leave this view unchanged; only what the getters write survives the
     * copy.
     */
    public AdsView cloneDataset() {
        String json = JsonUtils.toJson(this);
        return JsonUtils.fromJson(json, AdsView.class);
    }
}

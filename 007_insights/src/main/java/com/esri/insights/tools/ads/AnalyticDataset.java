/*
 * A Jackson-serialized model of an analytic dataset: a name, a root entity tree, fields, a
 * geometry field, where and having filters, location definitions, nested views, hidden fields and
 * a key field. Filters and fields are polymorphic, told apart by the "@type" and "ftype"
 * properties. Members tagged with JsonView are written only when serialization uses a matching
 * view class. Name lookups scan lists linearly with exact, case-sensitive equals. EntityDefinition
 * and ADSView form trees that find and forEach walk depth-first, testing each node before its
 * children.
 */
package com.esri.insights.tools.ads;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.View;
import com.esri.insights.utils.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class AnalyticDataset extends JsonSerializable {
    public String name;
    @JsonView(View.Internal.class)
    public String sourceCatalog;
    public EntityDefinition entity;
    public List<Field> fields;
    public GeometryField geometryField;
    public Filter whereFilter;
    public Filter havingFilter;
    public List<String> uniqueIdFields;
    @JsonView(View.Internal.class)
    public List<LocationDefinition> locationDefinitions = new ArrayList<>();
    public List<ADSView> views = new ArrayList<>();
    public JsonNode drawingInfo;
    @JsonView(View.Internal.class)
    public List<String> hiddenFields = new ArrayList<>();

    public AdvancedViewInfo advancedViewInfo;

    //Key field may have a fieldId 'esri_oid' and name 'esri_oid<viewId>'
    @JsonView(View.Internal.class)
    public CatalogField keyField;

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = AttrFilter.class, name = "attribute"),
            @JsonSubTypes.Type(value = CompoundFilter.class, name = "compound")
    })
    public static abstract class Filter {
        public String operator;
    }

    public static class AttrFilter extends Filter {
        public String field;
        //The id of the CatalogField
        public String fieldCatalogId;

        //Use fieldId, entityName instead of catalogId when creating ADS
        public String fieldId;
        public String entityName;

        public List<Object> values;
        public Object value;

        /**
         * For a CatalogField this copies catalogId, fieldId and entityName and leaves field unset.
         * Any other Field only sets field to its name. For example, a CalculatedField named
         * "ratio" yields field "ratio" and no ids.
         */
        public void setSource(Field f) {
            if (f instanceof CatalogField) {
                fieldCatalogId = ((CatalogField) f).catalogId;
                fieldId = ((CatalogField) f).fieldId;
                entityName = ((CatalogField) f).entityName;
            }
            else
                field = f.name;
        }
    }

    public static class CompoundFilter extends Filter {
        /**
         * Entries may themselves be CompoundFilters, so filters can nest into a tree.
         */
        public List<Filter> values;
    }

    /**
     * Returns the first field whose name matches and throws a RuntimeException naming the missing
     * field when none does.
     */
    public Field getField(String name) {
        return fields.stream()
                .filter(f -> f.name.equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Field not found " +name));
    }

    public boolean hasField(String name) {
        return fields.stream().anyMatch(f -> f.name.equals(name));
    }

    /**
     * Matches on geoField and throws when no definition matches; the message does not include the
     * name.
     */
    public LocationDefinition getLocationDefinition(String geoField) {
        return locationDefinitions.stream()
                .filter(l -> l.geoField.equals(geoField))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Location definition not found"));
    }

    /**
     * A null hidden list counts as no hidden fields, so the result is false rather than an
     * exception.
     */
    public boolean isHiddenField(String fieldName) {
        if (hiddenFields != null) {
            if (hiddenFields.indexOf(fieldName) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * JSON with no "ftype" property is read as a CatalogField because of defaultImpl.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "ftype",
            defaultImpl = CatalogField.class)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = CatalogField.class, name = "catalog"),
            @JsonSubTypes.Type(value = CalculatedField.class, name = "calculated")
    })
    public static abstract class Field {
        public String alias;
        public String name;
        public String statistic;
        public String geometryType;
        public String role;
        public FeatureLayer.Extent extent;
        public FeatureClass.SpatialReference spatialReference;
        @JsonView(View.Internal.class)
        public List<String> relatedFields = new ArrayList<>();
    }

    public static class CatalogField extends Field {
        public String catalogId;
        public String keyField;

        //Use fieldId, entityName instead of catalogId when creating ADS
        public String entityName;
        public String fieldId;

        /**
         * Here type appears only in the Internal view, whereas CalculatedField exposes its type in
         * the Public view.
         */
        @JsonView(View.Internal.class)
        public String type;


        @JsonIgnore
        public String getSource() {
            return catalogId == null ? fieldId : catalogId;
        }
    }

    public static class CalculatedField extends Field {
        @JsonView(View.Public.class)
        public String type;
        public String expression;
        public String keyField;
    }

    //This class is used to filter values for a field.  field must correspond to a CatalogField in the ADS
    //The CatalogField and its metadata may be used to query values.
    public static class FilterValueField extends Field {
        public String field;

        public FilterValueField(String field) {
            this.field = field;
        }
    }

    public static class EntityDefinition {
        public String name;
        public String catalogId;
        public List<String> keyFields = new ArrayList<>();
        public List<String> parentKeyFields = new ArrayList<>();
        public String operator;
        public String type;
        public List<EntityDefinition> relatedEntities = new ArrayList<>();

        public Filter filter;

        //set when the entity refers to a view
        public String viewId;

        /**
         * Visits this entity first, then recurses into each related entity in list order. A cyclic
         * graph would recurse without end.
         */
        public void forEach(Consumer<EntityDefinition> c) {
            c.accept(this);
            for (EntityDefinition child : relatedEntities) {
                child.forEach(c);
            }
        }
        /**
         * Returns the first entity in depth-first order that passes the test, or null when none
         * does.
         */
        public EntityDefinition find(Predicate<EntityDefinition> c) {
            if (c.test(this))
                return this;
            else {
                for (EntityDefinition child : relatedEntities) {
                    EntityDefinition ret = child.find(c);
                    if (ret != null)
                        return ret;
                }
                return null;
            }
        }
    }

    public static class LocationDefinition {
        public String geoField;
        public List<String> keyFields;
        public List<String> extentFields;
        public List<String> relatedFields = new ArrayList<>();
    }

    public static class GeometryField {
        public String name;
        public String catalogId;
        public String entityName;
        public List<String> keyFields;
        public List<String> extentFields;

        //Use fieldId, entityName instead of catalogId when creating ADS
        public String fieldId;
    }

    public static class ADSView {
        public String id;
        public AnalyticDataset definition;
        /**
         * Tests this view, then searches the views of its definition recursively, so definition
         * must be non-null whenever the test fails.
         */
        public ADSView find(Predicate<ADSView> c) {
            if (c.test(this))
                return this;
            else {
                for (ADSView child : definition.views) {
                    ADSView ret = child.find(c);
                    if (ret != null)
                        return ret;
                }
                return null;
            }
        }
    }

    public static enum AdvancedType {
        histogram, timeseries, boxplot, locate, buffer, findNearest, regression, olsmatrices, regressionstatistics, centroid
    }
    /**
     * viewId names the view that this advanced info applies to; ADSViewCreator sets it to the view
     * it creates.
     */
    public static class AdvancedViewInfo {
        public AdvancedType type;
        public JsonNode parameters;
        public String viewId;
    }
}

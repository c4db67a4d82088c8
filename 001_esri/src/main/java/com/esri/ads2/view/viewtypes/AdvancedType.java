/*
 * Holds the configuration shared by the advanced view types. The "parameters" object of the type
 * description becomes the property set that ViewUtil reads, the source view's fields serve as the
 * catalog for name lookups, and each instance creates a synthetic OID field named esri_oid.
 * Subclasses set the Type constant and build their output field lists from the helpers here, while
 * geometry and related view default to null.
 */
package com.esri.ads2.view.viewtypes;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAdvancedType;
import com.esri.ads.dialect.featurelayer.IAdvancedViewField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads2.AbstractPropertyContainer;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.PropertySet;
import com.esri.ads2.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The union of the Advanced View Parameters and Fields.  It is
 * possible to query this class directly to return the appropriate
 * data.
 */
public abstract class AdvancedType extends AbstractPropertyContainer implements IAdvancedType {

    protected String viewID;
    protected Type type;
    protected List<IField> catalogFields;
    /**
     * Synthetic OID field created in the constructor; subclasses may replace it, and the helpers
     * below append whichever instance is current.
     */
    protected IField objectIdField;

    /**
     * Enumeration representing all known advanced types
     */
    public enum Type {

        HISTOGRAM,
        TIMESERIES,
        BOXPLOT,
        LOCATE,
        FINDNEAREST,
        BUFFER,
        REGRESSION,
        OLSMATRICES,
        REGRESSIONSTATISTICS,
        CENTROID
    }

    public AdvancedType(JSONObject typeInfo,
            List<IField> catalogFields,
            String viewID) {
        // Only the nested parameters object is kept as properties; no other key of typeInfo is
        // read here.
        propertySet = new PropertySet(typeInfo.optJSONObject("parameters"));
        this.catalogFields = catalogFields;
        this.viewID = viewID;
        this.objectIdField = new AdvancedViewField(
                "esri_oid",
                "esri_oid",
                esriFieldType.esriFieldTypeOID);
    }

    public Type getType() {
        return type;
    }

    @Override
    public IGeometryField getGeometryField() {
        return null;
    }

    @Override
    public String getRelatedViewID() {
        return null;
    }

    protected <E extends Enum<E>> List<IField> describeFields(Class<E> enumData) {
        List<IField> fields = new ArrayList<>();
        // Adds one field per enum constant in declaration order and then the OID field last; each
        // constant must implement IAdvancedViewType, or the cast throws ClassCastException.
        for (Enum<E> attr : enumData.getEnumConstants()) {
            IAdvancedViewType viewType = (IAdvancedViewType) attr;
            IAdvancedViewField field = viewType.generateField();
            fields.add(field);
        }
        fields.add(objectIdField);
        return fields;
    }

    public List<IField> getAdditionalFields() {
        List<IField> fields = new ArrayList<>();
        // Returns an empty list when the parameters hold no additionalFields array; otherwise the
        // names are resolved through the JSONArray overload, which a subclass may override.
        Optional<JSONArray> optAdditionalFields = ViewUtil.getOptionalViewProperty(
                this,
                "additionalFields",
                JSONArray.class
        );
        if (optAdditionalFields.isPresent()) {
            fields.addAll(getAdditionalFields(optAdditionalFields.get()));
        }
        return fields;
    }

    /**
     * A duplicate name is kept once and a name missing from the catalog is skipped. A name equal
     * to the OID field's is dropped so it cannot shadow it. Result order follows the input array.
     */
    protected Collection<IField> getAdditionalFields(JSONArray additionalFieldsJson) {
        Map<String, IField> fields = new LinkedHashMap<>();
        for (int i = 0; i < additionalFieldsJson.length(); i++) {
            String fieldName = additionalFieldsJson.getString(i);
            if (!fields.containsKey(fieldName)) {
                IField field = ViewUtil.getFieldByName(catalogFields, fieldName);
                if (field != null && !getObjectIdField().getName().equals(fieldName)) {
                    // A catalog OID column becomes an integer field, leaving objectIdField as the
                    // OID-typed field; for example, ["pop","pop","esri_oid","nope"] with only pop
                    // in the catalog yields a single pop field.
                    fields.put(
                            fieldName,
                            new AdvancedViewField(
                                    fieldName,
                                    field.getAlias(),
                                    field.getType() == esriFieldType.esriFieldTypeOID ? esriFieldType.esriFieldTypeInteger : field.getType()
                            )
                    );
                }
            }
        }
        return fields.values();
    }

    /**
     * Returns a new mutable list on each call, so callers may add to it without affecting other
     * results.
     */
    protected List<IField> describeOnlyOIDField() {
        List<IField> fields = new ArrayList<>();
        fields.add(objectIdField);
        return fields;
    }

    /**
     * Same contents as describeOnlyOIDField; Locate starts its field list from this one and
     * appends to it.
     */
    protected List<IField> getObjectIdFieldList() {
        List<IField> fields = new ArrayList<>();
        fields.add(objectIdField);
        return fields;
    }

    @Override
    public IField getObjectIdField() {
        return this.objectIdField;
    }

    @Override
    public String getOIDFieldName() {
        return objectIdField.getName();
    }

}

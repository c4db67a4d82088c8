/*
 * Configures a point-locating view: longitude and latitude columns named by xField and yField, a
 * spatial reference id, optional pass-through columns and, when normalize is set, a string key
 * field. Its output fields are the OID, the key field and the additional columns, while geometry
 * is reported as a virtual point field named shape. Its additional-field resolution keeps a column
 * named esri_oid, so the constructor afterwards renames the OID field until no name collides.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Locate extends AdvancedType {

    private final IField latitude;
    private final IField longitude;
    private final int srid;
    private final List<IField> additionalFields;
    /**
     * False unless the parameters set normalize; keyField depends on it.
     */
    private final boolean isNormalized;
    private final IField keyField;

    public Locate(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);
        type = AdvancedType.Type.LOCATE;
        this.viewID = viewID;

        // Both coordinate columns are required properties resolved against the catalog, with the
        // property name and view id passed along to ViewUtil.
        latitude = ViewUtil.getRequiredAdvancedViewField(
                catalogFields,
                ViewUtil.getRequiredViewProperty(
                        this,
                        viewID,
                        "yField",
                        String.class
                ),
                "yField",
                viewID
        );
        longitude = ViewUtil.getRequiredAdvancedViewField(
                catalogFields,
                ViewUtil.getRequiredViewProperty(
                        this,
                        viewID,
                        "xField",
                        String.class
                ),
                "xField",
                viewID
        );
        srid = ViewUtil.getRequiredViewProperty(this, viewID, "srid", Integer.class);
        // Calls the base method, which dispatches to this class's JSONArray overload, so a catalog
        // column named esri_oid is kept here.
        additionalFields = getAdditionalFields();
        isNormalized = ViewUtil.getOptionalViewProperty(this, "normalize", Boolean.class).orElse(false);

        String keyFieldName = ViewUtil.getOptionalViewProperty(this, "keyField", String.class)
                .orElse(null);
        // A keyField name is ignored unless normalize is true, and the key is always typed as a
        // string, whatever any catalog column of that name holds.
        if (keyFieldName == null || !isNormalized) {
            keyField = null;
        } else {
            keyField = new AdvancedViewField(
                    keyFieldName,
                    keyFieldName,
                    esriFieldType.esriFieldTypeString
            );
        }

        // Must run last, after additionalFields and keyField are set, because it checks their
        // names.
        setUniqueOidField();
    }

    private void setUniqueOidField() {
        String oidFieldName = "esri_oid";
        boolean nameCollision = true;
        int index = 1;

        // Tries esri_oid, then esri_oid_1, esri_oid_2 and so on; for example, additional fields
        // esri_oid and esri_oid_1 give esri_oid_2. The field is replaced only when the default
        // name was taken.
        while (nameCollision) {
            nameCollision = false;
            for (IField f: additionalFields) {
                if (oidFieldName.equals(f.getName())) {
                    nameCollision = true;
                    break;
                }
            }

            if (keyField != null && oidFieldName.equals(keyField.getName())) {
                nameCollision = true;
            }
            if (nameCollision) {
                oidFieldName = "esri_oid_" + index++;
            }
        }
        if (! "esri_oid".equals(oidFieldName)) {
            this.objectIdField = new AdvancedViewField(
                    oidFieldName,
                    oidFieldName,
                    esriFieldType.esriFieldTypeOID
            );
        }
    }

    @Override
    public List<IField> describeFields() {
        // Output order is OID, then key field, then additional columns; the coordinate columns are
        // not listed and are reached through the getters.
        List<IField> allFields = super.getObjectIdFieldList();
        if (keyField != null) {
            allFields.add(keyField);
        }
        allFields.addAll(this.additionalFields);
        return allFields;
    }

    @Override
    public IGeometryField getGeometryField() {
        // The srid parameter is read again on each call, and a new point geometry field named
        // shape is built each time.
        VirtualCatalogGeomFieldInfo vgeom = new VirtualCatalogGeomFieldInfo(
                "shape",
                ViewUtil.getRequiredViewProperty(this, viewID, "srid", Integer.class),
                esriGeometryType.esriGeometryPoint
        );
        return new GeometryField(vgeom, null, "shape", null, null);
    }

    /**
     * Unlike the base version, this keeps a name equal to the OID field, which setUniqueOidField
     * then resolves by renaming the OID field; duplicates and names missing from the catalog are
     * still skipped.
     */
    protected Collection<IField> getAdditionalFields(JSONArray additionalFieldsJson) {
        Map<String, IField> fields = new LinkedHashMap<>();
        for (int i = 0; i < additionalFieldsJson.length(); i++) {
            String fieldName = additionalFieldsJson.getString(i);
            if (!fields.containsKey(fieldName)) {
                IField field = ViewUtil.getFieldByName(catalogFields, fieldName);
                if (field != null) {
                    fields.put(
                            fieldName,
                            new AdvancedViewField(
                                    fieldName,
                                    field.getAlias(),
                                    field.getType() == esriFieldType.esriFieldTypeOID ?
                                            esriFieldType.esriFieldTypeInteger :
                                            field.getType()
                            )
                    );
                }
            }
        }
        return fields.values();
    }

    public IField getLattitude() {
        return this.latitude;
    }

    public IField getLongitude() {
        return this.longitude;
    }

    public IField getKeyField() {
        return this.keyField;
    }

    public int getSRID() {
        return this.srid;
    }

    public boolean isNormalized() {
        return this.isNormalized;
    }
}

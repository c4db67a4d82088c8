/*
 * Builds a new AnalyticDataset that exposes an existing dataset, held in inAds, through a view
 * with a freshly generated id. create() gives the output an entity bound to that view id and
 * copies every input field as a CatalogField of that entity. It then appends a hidden OID key
 * field and rebuilds location definitions and geometry against the copied fields, so its steps
 * must run in the order written. createAdvancedType instead returns a dataset with no fields that
 * carries the view plus advanced-view metadata. Both methods point the view's definition at inAds,
 * which is set by the constructor or setADS.
 */
package com.esri.insights.tools.ads;

import com.esri.insights.enums.esriFieldType;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Used to create AnalyticDataset models for various views/ads viewing interfaces.
 */
public class ADSViewCreator {
    private AnalyticDataset inAds;


    public ADSViewCreator(AnalyticDataset ads) {
        this.inAds = ads;
    }

    public void setADS(AnalyticDataset ads) {
        this.inAds = ads;
    }

    /**
     * Creates a view for an ADS. This would essentially create an interface between the data and the ADS views.
     */

    public AnalyticDataset create() {
        AnalyticDataset outDataset = new AnalyticDataset();


        AnalyticDataset.ADSView newView = new AnalyticDataset.ADSView();
        newView.id = Utils.generateId();
        newView.definition = inAds;
        outDataset.name = inAds.name;
        outDataset.entity = viewEntity(newView);
        outDataset.fields = this.viewFields(newView);
        // When the input has no hidden list, the output keeps the empty list from
        // AnalyticDataset's field initializer.
        if (inAds.hiddenFields != null){
            outDataset.hiddenFields = new ArrayList<>();
            outDataset.hiddenFields.addAll(inAds.hiddenFields);
        }
        // This must follow the fields assignment, because it appends the OID field to
        // outDataset.fields and its name to hiddenFields.
        setViewKeyField(outDataset, newView);
        // This runs after the fields are built, because key fields are resolved through
        // outDataset.getField, which throws if a name is missing.
        viewGeography(outDataset);
        // Copies into a new list, so changes to the output list leave the input's list untouched.
        outDataset.uniqueIdFields = Lists.newArrayList(inAds.uniqueIdFields);
        outDataset.sourceCatalog = inAds.sourceCatalog;

        outDataset.views = Lists.newArrayList(newView);

        return outDataset;
    }

    /**
     * The entity takes the view id as both its name and its viewId, so it refers to the view
     * rather than to a catalog entity.
     */
    private AnalyticDataset.EntityDefinition viewEntity(AnalyticDataset.ADSView newView) {
        AnalyticDataset.EntityDefinition entity = new AnalyticDataset.EntityDefinition();
        entity.name = newView.id;
        entity.viewId = newView.id;
        return entity;
    }

    /**
     * The key field keeps fieldId and alias "esri_oid", but its name is "esri_oid" followed by the
     * view id, passed through PostgresSanitizer with 30. The field belongs to the view entity and
     * is listed as hidden.
     */
    private void setViewKeyField(AnalyticDataset outDataset, AnalyticDataset.ADSView newView) {
        AnalyticDataset.CatalogField oidField = new AnalyticDataset.CatalogField();
        oidField.fieldId = "esri_oid";
        oidField.alias = "esri_oid";
        oidField.name = PostgresSanitizer.getSanitizedFieldName("esri_oid" + newView.id, 30);
        oidField.entityName = newView.id;
        oidField.type = esriFieldType.esriFieldTypeOID.name();
        outDataset.fields.add(oidField);

        if (outDataset.hiddenFields == null) {
            outDataset.hiddenFields = new ArrayList<>();
        }
        outDataset.hiddenFields.add(oidField.name);
        outDataset.keyField = oidField;
    }

    /**
     * For each input location definition, the geoField must name a CatalogField of the input. Its
     * entityName selects the key fields that ADSConfigManager returns. Each key name is then
     * mapped to the matching output field's source. Copied fields have no catalogId, so getSource
     * returns the fieldId, which is the original field name.
     */
    private void viewGeography(AnalyticDataset outDataset) {
        outDataset.locationDefinitions = inAds.locationDefinitions.stream().map(inLoc -> {

            AnalyticDataset.CatalogField geoField = (AnalyticDataset.CatalogField) inAds.getField(inLoc.geoField);

            List<String> geoKeyFields = ADSConfigManager.getLocDefKeyFields(inLoc.keyFields, inAds.fields,
                    geoField.entityName);

            AnalyticDataset.LocationDefinition outLoc = new AnalyticDataset.LocationDefinition();
            outLoc.geoField = inLoc.geoField;
            outLoc.relatedFields = inLoc.relatedFields;
            outLoc.keyFields = geoKeyFields.stream().map(fName -> {
                AnalyticDataset.CatalogField field = (AnalyticDataset.CatalogField) outDataset.getField(fName);
                return field.getSource();
            }).collect(Collectors.toList());
            return outLoc;
        }).collect(Collectors.toList());

        // Finds the output field with the geometry field's name and the location definition whose
        // geoField equals that field's source. It passes both to setGeo, with null for the
        // location definition when none matches.
        if (inAds.geometryField != null) {
            AnalyticDataset.CatalogField geoField = ADSConfigManager.getCatalogFields(outDataset.fields)
                    .filter(f -> f.name.equals(inAds.geometryField.name))
                    .findFirst().orElse(null);
            AnalyticDataset.LocationDefinition locDef = outDataset.locationDefinitions.stream().
                    filter(l -> l.geoField.equals(geoField.getSource()))
                    .findFirst().orElse(null);

            ADSConfigManager.setGeo(outDataset, locDef, geoField);

        }
    }

    /**
     * Every input field, whatever its subclass, becomes a CatalogField of the view entity, with
     * fieldId and name both set to the input name. relatedFields is copied into a new list, while
     * extent and spatialReference are shared with the input.
     */
    private List<AnalyticDataset.Field> viewFields(AnalyticDataset.ADSView newView) {
        return inAds.fields.stream().map(inField -> {

            AnalyticDataset.CatalogField newField = new AnalyticDataset.CatalogField();
            newField.fieldId = inField.name;
            newField.entityName = newView.id;
            newField.name = inField.name;
            newField.alias = inField.alias;
            newField.type = ADSConfigManager.getFieldType(inField);
            newField.role = inField.role;
            newField.extent = inField.extent;
            newField.relatedFields = inField.relatedFields != null ? new ArrayList<>(inField.relatedFields) : null;
            newField.geometryType = inField.geometryType;
            newField.spatialReference = inField.spatialReference;

            return newField;

        }).collect(Collectors.toList());
    }

    /**
     * The name comes from the input's entity rather than the dataset's name, and the field list
     * starts empty.
     */
    public AnalyticDataset createAdvancedType(JsonSerializable advProps, AnalyticDataset.AdvancedType type) throws IOException {
        AnalyticDataset outDataset = new AnalyticDataset();
        outDataset.sourceCatalog = inAds.sourceCatalog;
        AnalyticDataset.ADSView newView = new AnalyticDataset.ADSView();
        newView.id = Utils.generateId();
        newView.definition = inAds;
        outDataset.views = Lists.newArrayList(newView);
        outDataset.name = inAds.entity.name;
        outDataset.fields = new ArrayList<>();
        outDataset.advancedViewInfo = new AnalyticDataset.AdvancedViewInfo();
        outDataset.advancedViewInfo.type = type;
        outDataset.advancedViewInfo.viewId = newView.id;
        // advProps is serialized and then reparsed by Jackson into a JsonNode; parse errors
        // surface as IOException. When advProps is null, parameters stay null.
        if (advProps != null) {
            outDataset.advancedViewInfo.parameters = new ObjectMapper().readTree(advProps.serialize());
        }

        return outDataset;
    }
}

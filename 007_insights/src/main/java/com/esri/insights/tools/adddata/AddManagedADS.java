/*
 * Builds a managed analytic dataset over one relational catalog entity and publishes it as a
 * feature service. `execute` creates the dataset shell, reads the entity's field metadata through
 * a catalog dialect, and derives the unique ID fields. It then fills the analytic dataset's
 * location definitions, extent fields, key field and entity, and finally creates the feature
 * service. The fields `dataset` and `uniqueIdFields` carry state between these steps, so
 * `generateFields` must run before `generateDataset`, and `dataset` must be assigned before either
 * of them.
 */
package com.esri.insights.tools.adddata;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.insights.Context;
import com.esri.insights.FeatureClass.SpatialReference;
import com.esri.insights.FeatureLayer.Extent;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.AnalyticDataset.CatalogField;
import com.esri.insights.tools.calculatefield.ADSCalcUtils;
import com.esri.insights.utils.InsightsException;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.esri.insights.enums.esriGeometryType.esriGeometryPoint;

/**
 * Tool that turns `AddDataParameters` over an `ADSSource` into an `ADSDataset.Simple` whose fields
 * mirror the catalog entity named by the source's catalog ID.
 */
public class AddManagedADS extends ADSTool<AddDataParameters<ADSSource>> {

    /**
     * Only the constructor that takes an input dataset sets this; when set, field aliases are
     * copied from its fields with the same name.
     */
    private AnalyticDataset inAnalyticDataset;
    /**
     * Passed to `createFeatureService` and also assigned to every geo field that has a location
     * definition; it stays null unless a constructor supplies it.
     */
    private Extent extent;

    /**
     * Assigned in `execute` before `generateDataset` reads its analytic dataset.
     */
    protected ADSDataset.Simple dataset;
    /**
     * Field names, not catalog IDs; filled at the end of `generateFields` and read by
     * `generateDataset` and `setCatalogKeyField`.
     */
    protected List<String> uniqueIdFields;
    private final Context context;
    protected String entityName;
    protected String entityAlias;
    private final boolean addDatePartFields;
    private final Dataset.State state;
    /**
     * Keyed by field name, which is the catalog alias; when present, it takes precedence over any
     * alias from the input dataset.
     */
    private final Map<String, String> overrideFieldAlias;
    /**
     * Keyed by field name; the role is stored as the enum's string form.
     */
    private final Map<String, fieldRole> setFieldRoles;
    /**
     * When false, no key field is set, so a dataset without exactly one unique ID field is
     * accepted.
     */
    private final boolean setCatalogKeyFields;

    /**
     * Delegates through the state constructor, so date part fields are off, catalog key fields are
     * on and extent is null.
     */
    public AddManagedADS(AddDataParameters params, Context context, String entityName, String entityAlias) {
        this(params, context, entityName, entityAlias, Dataset.State.STATIC);
    }

    /**
     * State is fixed to `STATIC`, the alias and role maps are null, and no extent is given.
     */
    public AddManagedADS(AddDataParameters params, Context context, String entityName, String entityAlias, boolean addDatePartFields) {
        super(params, context);
        this.context = context;
        this.entityName = entityName;
        this.entityAlias = entityAlias;
        this.addDatePartFields = addDatePartFields;
        this.state = Dataset.State.STATIC;
        this.overrideFieldAlias = null;
        this.setFieldRoles = null;
        this.setCatalogKeyFields = true;
    }

    public AddManagedADS(AddDataParameters params,
                         Context context,
                         String entityName,
                         String entityAlias,
                         boolean addDatePartFields,
                         Map<String, String> overrideFieldAlias,
                         Map<String, fieldRole> setFieldRoles) {
        super(params, context);
        this.context = context;
        this.entityName = entityName;
        this.entityAlias = entityAlias;
        this.addDatePartFields = addDatePartFields;
        this.state = Dataset.State.STATIC;
        this.overrideFieldAlias = overrideFieldAlias;
        this.setFieldRoles = setFieldRoles;
        this.setCatalogKeyFields = true;
    }

    /**
     * The third and fourth arguments become the entity name and alias. The extent comes from the
     * input dataset's geometry field; without a geometry field it stays null.
     */
    public AddManagedADS(AddDataParameters params,
                         Context context,
                         String sanitizedFieldName,
                         String name,
                         AnalyticDataset inAnalyticDataset) {
        this(params, context, sanitizedFieldName, name);
        this.inAnalyticDataset = inAnalyticDataset;
        if (inAnalyticDataset.geometryField != null) {
            extent = inAnalyticDataset.getField(inAnalyticDataset.geometryField.name).extent;
        }
    }

    public AddManagedADS(AddDataParameters params, Context context,
                         String entityName,
                         String entityAlias,
                         Dataset.State state) {
        // Defaults to setting catalog key fields and to no extent.
        this(params, context, entityName, entityAlias, state, true,null);
    }

    public AddManagedADS(AddDataParameters params, Context context,
                         String entityName,
                         String entityAlias,
                         Dataset.State state,
                         boolean setCatalogKeyFields,
                         Extent extent) {
        super(params, context);
        this.context = context;
        this.entityName = entityName;
        this.entityAlias = entityAlias;
        this.addDatePartFields = false;
        this.state = state;
        this.overrideFieldAlias = null;
        this.setFieldRoles = null;
        this.setCatalogKeyFields = setCatalogKeyFields;
        this.extent = extent;
    }

    /**
     * The setting value is a comma-separated list compared exactly against each lowercased field
     * name, with no trimming. For example, the setting "xmin,minx" matches a field named "XMIN"
     * but not one named "MinX " with a trailing space. The first match in list order wins, fields
     * that are not `CatalogField` are skipped, and null means none matched.
     */
    private static CatalogField getExtentField(List<AnalyticDataset.Field> sourceFields, String defaultsName) {
        HashSet<String> defaultHash = new HashSet<>(Arrays.asList(defaultsName.split(",")));
        return sourceFields
                .stream()
                .filter(f -> defaultHash.contains(f.name.toLowerCase()) && f instanceof CatalogField)
                .map(CatalogField.class::cast)
                .findFirst()
                .orElse(null);
    }

    /**
     * Any failure, including a `RuntimeException` from a helper, is rethrown wrapped in a new
     * `RuntimeException`.
     */
    public Dataset execute(String outDataset) {
        try {
            AnalyticDataset.EntityDefinition entityDefinition = generateEntityDef();
            // The dataset's required entity set holds only this entity's catalog ID.
            dataset = ADSDatasetFactory.createADSDataset(outDataset,
                    params.data.getCatalogId(),
                    params.data.getRelationalCatalogService(),
                    params.data.getRequiredItems(),
                    params.data.getUsageIds(),
                    state,
                    null,
                    Sets.newHashSet(entityDefinition.catalogId),
                    workspace);
            // Also sets `uniqueIdFields`, which `generateDataset` needs.
            List<AnalyticDataset.Field> sourceFields = generateFields(entityDefinition);
            generateDataset(entityDefinition, sourceFields);
            dataset.createFeatureService(entityDefinition.name, entityAlias, workspace, context.featureServiceService, null, extent, false);
            return dataset;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<AnalyticDataset.Field> generateFields(AnalyticDataset.EntityDefinition entityDefinition) {
        List<AnalyticDataset.Field> sourceFields = new LinkedList<>();
        // try-with-resources closes the dialect even if reading fields or entity info fails.
        try (IRelationalCatalogSupport dialect = getDialect()) {
            Iterator<ICatalogFieldInfo> dialectFields = null;
            // get dialect fields
            dialectFields = dialect.fieldInfos(params.data.getCatalogId());
            // An entity with no fields throws here; the outer catch then wraps that exception
            // again.
            if (dialectFields.hasNext()) {
                while (dialectFields.hasNext()) {
                    ICatalogFieldInfo fieldInfo = dialectFields.next();
                    CatalogField field = new CatalogField();
                    field.catalogId = fieldInfo.getCatalogId();
                    // The field's name is the catalog alias, and later lookups by name compare
                    // against this value.
                    field.name = fieldInfo.getAlias();
                    if (overrideFieldAlias != null && overrideFieldAlias.containsKey(field.name)) {
                        field.alias = overrideFieldAlias.get(field.name);
                    } else {
                        field.alias = getFieldAlias(fieldInfo, field);
                    }
                    field.type = fieldInfo.getType().name();
                    // force oid to integer
                    if (esriFieldType.esriFieldTypeOID.name().equals(field.type)) {
                        field.type = esriFieldType.esriFieldTypeInteger.name();
                    }
                    field.geometryType = fieldInfo.getGeometryType() == null ? null : fieldInfo.getGeometryType().name();
                    field.entityName = entityDefinition.name;
                    if (field.geometryType != null) {
                        // Only the WKID is copied from the catalog's spatial reference.
                        field.spatialReference = new SpatialReference.Builder()
                                .wkid(fieldInfo.getSpatialReference().getID())
                                .build();
                    }
                    // Derived date part fields are added ahead of the date field itself, because
                    // that field is appended further down.
                    if (addDatePartFields && "esriFieldTypeDate".equals(field.type)) {
                        sourceFields.addAll(ADSCalcUtils.addDatePartFields(field, sourceFields));
                    }
                    // Add field if not geometry, or if type is geometry but is set in
                    // getLocationDefinitions().geoField
                    if (field.geometryType == null || params.data.getLocationDefinitions()
                                                             .stream()
                                                             .anyMatch(loc -> loc.geoField.equals(field.getSource())
                    )) {
                        sourceFields.add(field);
                    }
                    // The role is set after the field is added, which still works because the list
                    // holds the same object; a geometry field excluded above gets a role that
                    // never reaches the dataset.
                    if (setFieldRoles != null && setFieldRoles.containsKey(field.name)) {
                        field.role = ((fieldRole) setFieldRoles.get(field.name)).toString();
                    }
                }
                // Unique ID fields are resolved only after all fields are collected, because keys
                // are matched against `sourceFields`.
                IEntityDetailedInfo entityInfo = dialect.entityDetailedInfo(params.data.getCatalogId());
                uniqueIdFields = createUniqueIdFields(sourceFields, entityInfo);
            } else {
                throw new RuntimeException("No fields were found.");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return sourceFields;
    }

    /**
     * When an input dataset is given, its alias for a field of the same name wins; otherwise, or
     * when no field of that name exists there, the catalog alias is used.
     */
    private String getFieldAlias(ICatalogFieldInfo fieldInfo, CatalogField field) {
        if (inAnalyticDataset == null) {
            return fieldInfo.getAlias();
        } else {
            AnalyticDataset.Field inField = inAnalyticDataset.fields
                    .stream()
                    .filter(f -> f.name.equals(field.name))
                    .findFirst()
                    .orElse(null);
            if (inField != null) {
                return inField.alias;
            } else {
                return fieldInfo.getAlias();
            }
        }
    }

    /**
     * Maps the entity's primary key catalog IDs to field names in key order. Each key must match
     * the source of a catalog field in `sourceFields`, so a key on an excluded geometry column
     * throws `InsightsException` `FIELD_NOT_FOUND`. With no primary key, it falls back to the
     * fields of a unique index.
     */
    private List<String> createUniqueIdFields(List<AnalyticDataset.Field> sourceFields, IEntityDetailedInfo entityInfo) {
        List<String> tmpUniqueIdFields = (List) entityInfo.getPrimaryKeyFieldCatalogIds()
                                                          .stream()
                                                          .map((key) -> {
                                                              AnalyticDataset.Field f = (AnalyticDataset.Field) ADSConfigManager.getCatalogFields(
                                                                      sourceFields)
                                                                                                                                .filter((field) -> {
                                                                                                                                    return field.getSource()
                                                                                                                                                .equals(
                                                                                                                                                        key);
                                                                                                                                })
                                                                                                                                .findFirst()
                                                                                                                                .orElseThrow(() -> {
                                                                                                                                    return new InsightsException(
                                                                                                                                            LogCode.FIELD_NOT_FOUND);
                                                                                                                                });
                                                              return f.name;
                                                          })
                                                          .collect(Collectors.toList());
        if (tmpUniqueIdFields.isEmpty()) {
            // Indexes are scanned in the order the dialect returns them, and only the first unique
            // one is used.
            Iterator iterator = entityInfo.getIndexInfos().iterator();

            // fall back to the first unique index
            IIndexInfo iIndexInfo;
            do {
                // No primary key and no unique index yields an empty list, which
                // `setCatalogKeyField` later rejects.
                if (!iterator.hasNext()) {
                    return tmpUniqueIdFields;
                }

                iIndexInfo = (IIndexInfo) iterator.next();
            } while (!iIndexInfo.isUnique());

            // For example, with indexes [non-unique idx1, unique idx2 on (a, b)], the result is
            // the names of the fields whose source is a and b.
            tmpUniqueIdFields = (List) iIndexInfo.getIndexFieldCatalogIds()
                                                 .stream()
                                                 .map((key) -> {
                                                     AnalyticDataset.Field f = (AnalyticDataset.Field) ADSConfigManager.getCatalogFields(
                                                             sourceFields)
                                                                                                                       .filter((field) -> {
                                                                                                                           return field.getSource()
                                                                                                                                       .equals(
                                                                                                                                               key);
                                                                                                                       })
                                                                                                                       .findFirst()
                                                                                                                       .orElseThrow(() -> {
                                                                                                                           return new InsightsException(
                                                                                                                                   LogCode.FIELD_NOT_FOUND);
                                                                                                                       });
                                                     return f.name;
                                                 })
                                                 .collect(Collectors.toList());
        }
        return tmpUniqueIdFields;
    }

    /**
     * Names the entity with the constructor's entity name and ties it to the source's catalog ID;
     * subclasses may override this.
     */
    protected AnalyticDataset.EntityDefinition generateEntityDef() {
        AnalyticDataset.EntityDefinition entityDefinition = new AnalyticDataset.EntityDefinition();
        entityDefinition.catalogId = params.data.getCatalogId();
        entityDefinition.name = entityName;
        return entityDefinition;
    }

    protected void generateDataset(AnalyticDataset.EntityDefinition entityDefinition, List<AnalyticDataset.Field> sourceFields) {
        AnalyticDataset ads = dataset.getAnalyticDataset();
        //ADS locationDefinitions geoField should be a catalog field name
        ads.locationDefinitions = sanitizeLocationDefinitionNames(sourceFields);

        for (AnalyticDataset.LocationDefinition locDef : ads.locationDefinitions) {
            // Definitions without a geo field keep no extent fields and get no geo settings.
            if (locDef.geoField == null) {
                continue;
            }
            // Matches by name, because the definitions were just sanitized to hold names.
            CatalogField sourceGeoField = sourceFields
                    .stream()
                    .filter(f -> f.name.equals(locDef.geoField))
                    .map(CatalogField.class::cast)
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("Geo field not found"));
            // Each key field must exist in the same entity as the geo field, matched by catalog
            // source. The found field is not kept; a missing one throws with its key in the
            // message.
            for (String key : locDef.keyFields) {
                sourceFields
                        .stream()
                        .filter(f -> f instanceof CatalogField)
                        .map(CatalogField.class::cast)
                        .filter(sf -> sf.entityName.equals(sourceGeoField.entityName) && sf.getSource().equals(key))
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException("Error: key field not found: " + key));
            }
            // Extent fields are set before `setGeo` runs, and the constructor extent is assigned
            // last, so it holds on the geo field even when null.
            setExtentFields(sourceFields, locDef, sourceGeoField);
            ADSConfigManager.setGeo(ads, locDef, sourceGeoField);
            sourceGeoField.extent = extent;
        }

        ads.entity = entityDefinition;
        // The list includes any date part fields and the kept geometry fields, in catalog order.
        ads.fields = sourceFields;
        ads.sourceCatalog = params.data.getRelationalCatalogService();
        ads.uniqueIdFields = uniqueIdFields;
        ads.name = entityAlias;
        // Requires `uniqueIdFields` from `generateFields`; the list is never null there because it
        // comes from `collect`.
        if (setCatalogKeyFields) {
            setCatalogKeyField(ads, sourceFields);
        }
    }

    /**
     * Requires exactly one unique ID field, so a composite or empty key throws. The chosen field
     * is typed as OID, and every catalog field records its name as `keyField`.
     */
    private void setCatalogKeyField(AnalyticDataset ads, List<AnalyticDataset.Field> sourceFields) {
        if (uniqueIdFields.size() == 1) {
            ads.keyField = ADSConfigManager.getCatalogFields(sourceFields)
                                           .filter(f -> f.name.equals(uniqueIdFields.get(0)))
                                           .findFirst()
                                           .orElseThrow(() -> new RuntimeException("Key field not found"));
            ads.keyField.type = esriFieldType.esriFieldTypeOID.name();
            // propagate the key field to the catalog fields
            ADSConfigManager.getCatalogFields(sourceFields)
                            .forEach(c -> c.keyField = ads.keyField.name);
        } else {
            throw new RuntimeException("Invalid number of unique ID fields");
        }
    }

    /**
     * Extent fields are stored as catalog source IDs in the order xmin, ymin, xmax, ymax.
     * Non-point geometry needs all four configured columns, and point geometry needs x and y. If
     * any is missing, `extentFields` is left unchanged.
     */
    private void setExtentFields(List<AnalyticDataset.Field> sourceFields, AnalyticDataset.LocationDefinition locDef, CatalogField sourceGeoField) {
        if (!sourceGeoField.geometryType.equals(esriGeometryPoint.name())) {
            CatalogField xmin = getExtentField(sourceFields, (String) ConfigManager.getSetting(Settings.ADS_EXTENT_XMIN_FIELDS));
            CatalogField ymin = getExtentField(sourceFields, (String) ConfigManager.getSetting(Settings.ADS_EXTENT_YMIN_FIELDS));
            CatalogField xmax = getExtentField(sourceFields, (String) ConfigManager.getSetting(Settings.ADS_EXTENT_XMAX_FIELDS));
            CatalogField ymax = getExtentField(sourceFields, (String) ConfigManager.getSetting(Settings.ADS_EXTENT_YMAX_FIELDS));
            if (xmin != null && ymin != null && xmax != null && ymax != null) {
                locDef.extentFields = Arrays.asList(xmin.getSource(), ymin.getSource(), xmax.getSource(), ymax.getSource());
            }
        } else {
            CatalogField x = getExtentField(sourceFields, (String) ConfigManager.getSetting(Settings.ADS_EXTENT_X_FIELDS));
            CatalogField y = getExtentField(sourceFields, (String) ConfigManager.getSetting(Settings.ADS_EXTENT_Y_FIELDS));
            if (x != null && y != null) {
                // A point has no separate bounds, so x and y serve as both minimum and maximum:
                // [x, y, x, y].
                locDef.extentFields = Arrays.asList(x.getSource(), y.getSource(), x.getSource(), y.getSource());
            }
        }
    }

    /**
     * Edits the parameter's own location definition objects in place, setting `geoField` to the
     * field name. A second call would therefore find no match, because the names no longer equal
     * the sources.
     */
    private List<AnalyticDataset.LocationDefinition> sanitizeLocationDefinitionNames(List<AnalyticDataset.Field> sourceFields) {
        List<AnalyticDataset.LocationDefinition> outDef = new ArrayList<>();
        for (AnalyticDataset.LocationDefinition locDef : params.data.getLocationDefinitions()) {
            AnalyticDataset.Field sourceField = sourceFields
                    .stream()
                    .filter(f -> f instanceof CatalogField)
                    .map(CatalogField.class::cast)
                    .filter(f -> f.getSource().equals(locDef.geoField))
                    .findFirst()
                    .orElse(null);
            if (sourceField != null) {
                locDef.geoField = sourceField.name;
                outDef.add(locDef);
            }
        }
        return outDef;
    }

    /**
     * Resolves the relational catalog service from the source and asks the dialect registry for
     * support; the caller must close the returned dialect.
     */
    protected IRelationalCatalogSupport getDialect() throws Exception {
        RelationalCatalogInfo rcs = ADSConfigManager.getRCS(params.data.getRelationalCatalogService());
        IRelationalCatalogSupport dialect = DialectRegistry
                .getInstance()
                .getIRelationalCatalogSupport(rcs);
        if (dialect == null) {
            throw new RuntimeException("Error: dialect not found");
        }
        return dialect;
    }
}

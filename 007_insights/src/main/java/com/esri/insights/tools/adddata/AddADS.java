/*
 * Builds an analytic dataset from one entity of a relational catalog service and publishes it as a
 * feature service. execute runs a fixed sequence. generateEntityDef resolves the entity name, the
 * dataset is created, and generateFields reads catalog fields and keys through a dialect.
 * generateDataset then wires location definitions, extents and keys into the dataset's
 * AnalyticDataset, and the feature service is created last. The steps share state through instance
 * fields: generateFields reads dataset and writes uniqueIdFields, foundUniqueIndex and extent,
 * which later steps read. Each step opens its own dialect and closes it with try-with-resources.
 */
package com.esri.insights.tools.adddata;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.core.geometry.Envelope;
import com.esri.insights.Context;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.calculatefield.ADSCalcUtils;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.PostgresSanitizer;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class AddADS extends ADSTool<AddDataParameters<ADSSource>> {
   private final Context         context;
   /**
    * Created in execute before generateFields runs, because field-name sanitizing there calls
    * dataset.createField.
    */
   protected ADSDataset.Simple dataset;
   /**
    * Sanitized names of the primary-key fields, or otherwise of a unique index's fields. It stays
    * empty when neither exists.
    */
   protected List<String> uniqueIdFields;
   /**
    * True when uniqueIdFields is non-empty. When false, generateDataset checks key uniqueness with
    * a query instead.
    */
   protected boolean foundUniqueIndex;
   /**
    * Set by getExtent from a location field's envelope. It stays null if no envelope is found, and
    * is passed as is to createFeatureService.
    */
   protected FeatureLayer.Extent extent;

   public AddADS(AddDataParameters params, Context context) {
      super(params, context);
      this.context = context;
   }

   /**
    * Splits the comma-separated setting, sanitizes each name and returns the first CatalogField
    * whose lower-cased name is among them, or null. Non-catalog fields such as date parts are
    * never matched.
    */
   private static AnalyticDataset.CatalogField getExtentField(List<AnalyticDataset.Field> sourceFields, String defaultsName) {
      HashSet<String> defaultHash = new HashSet<>(Arrays.asList(defaultsName.split(",")).stream().map(field ->
         PostgresSanitizer.getSanitizedFieldName(field)).collect(Collectors.toList()));
      return sourceFields.stream()
         .filter(f -> defaultHash.contains(f.name.toLowerCase()) && f instanceof AnalyticDataset.CatalogField)
         .map(AnalyticDataset.CatalogField.class::cast).findFirst().orElse(null);
   }

   public Dataset execute(String outDataset) {
      try {
         AnalyticDataset.EntityDefinition entityDefinition = generateEntityDef();

         // The requiredItems and usageIds handed over are copies from the source's getters. The
         // isStatic flag selects the STATIC or LIVE state.
         dataset = ADSDatasetFactory.createADSDataset(outDataset, params.data.getCatalogId(), params.data.getRelationalCatalogService(), params.data.getRequiredItems(), params.data.getUsageIds(), params.data.isStatic ? Dataset.State.STATIC : Dataset.State.LIVE, null, null, workspace);

         List<AnalyticDataset.Field> sourceFields = generateFields(entityDefinition);

         generateDataset(entityDefinition, sourceFields);

         // The entity alias is passed as both of the first two arguments. extent is whatever
         // generateFields left, possibly null.
         dataset.createFeatureService(entityDefinition.name, entityDefinition.name, workspace, context.featureServiceService, null, extent, false);
      } catch (InsightsException e) {
         // pass the insights exception along
         throw e;
      } catch (Exception e) {
         // Any other failure, including RuntimeExceptions from the helper steps, is wrapped with
         // the catalog service name as context.
         throw new InsightsException(LogCode.ERROR_GENERATING_DATASET_FROM_RCS, ImmutableMap.of("catalogService", params.data.getRelationalCatalogService()), e);
      }

      return dataset;
   }

   /**
    * Turns the entity's catalog fields into AnalyticDataset fields in catalog order, adding
    * date-part fields and only the geometry fields used by a location definition. It also sets the
    * key state and the extent.
    */
   private List<AnalyticDataset.Field> generateFields(AnalyticDataset.EntityDefinition entityDefinition) {
      List<AnalyticDataset.Field> sourceFields = new LinkedList<>();

      try (IRelationalCatalogSupport dialect = getDialect()) {

         Iterator<ICatalogFieldInfo> dialectFields = null;
         dialectFields = dialect.fieldInfos(this.params.data.getCatalogId());
         // An entity with no fields aborts. The catch below rewraps this, and execute wraps it
         // again.
         if (!dialectFields.hasNext()) {
            throw new RuntimeException("No fields were found.");
         }
         while (dialectFields.hasNext()) {
            ICatalogFieldInfo fieldInfo = dialectFields.next();
            AnalyticDataset.CatalogField field = new AnalyticDataset.CatalogField();
            field.alias = fieldInfo.getAlias();
            field.catalogId = fieldInfo.getCatalogId();
            // The alias is sanitized against the fields collected so far, converted to dataset
            // fields. This lets the sanitizer see names already taken, including earlier date
            // parts.
            field.name = PostgresSanitizer.getSanitizedFieldName(fieldInfo.getAlias(),
               sourceFields.stream().map(f -> dataset.createField(f.name, f.alias, esriFieldType.valueOf(ADSConfigManager.getFieldType(f)))).collect(Collectors.toList()));
            field.type = fieldInfo.getType().name();
            field.geometryType = fieldInfo.getGeometryType() == null ? null : fieldInfo.getGeometryType().name();
            field.entityName = entityDefinition.name;
            if (field.geometryType != null) {
               field.spatialReference = new FeatureClass.SpatialReference.Builder().wkid(fieldInfo.getSpatialReference().getID()).build();
            }
            // Date-part fields are appended before the date field itself, so they precede it in
            // sourceFields.
            if ("esriFieldTypeDate".equals(field.type)) {
               // add the date parts to the sourceFields too
               sourceFields.addAll(ADSCalcUtils.addDatePartFields(field, sourceFields));
            }
            // Non-geometry fields are always kept. A geometry field is kept only through the check
            // below.
            if (field.geometryType==null) {
               sourceFields.add(field);
            }
            // Matching uses getSource because location definitions still hold source ids here, and
            // sanitizeLocationDefinitionNames rewrites them later. When several geometry fields
            // match, each one reads its envelope, and the last one found sets extent.
            if (params.data.getLocationDefinitions().stream().anyMatch(loc -> loc.geoField.equals(field.getSource()))) {
               sourceFields.add(field);
               getExtent(dialect, field);
            }
         }

         IEntityDetailedInfo entityInfo = dialect.entityDetailedInfo(this.params.data.getCatalogId());
         // Maps each primary-key catalog id to the sanitized name of the catalog field with that
         // source.
         this.uniqueIdFields = entityInfo.getPrimaryKeyFieldCatalogIds().stream().map(key ->
            ADSConfigManager.getCatalogFields(sourceFields).filter(f -> f.getSource().equals(key)).findFirst().orElse(null).name)
         .collect(Collectors.toList());
         if (uniqueIdFields.isEmpty()) {
            // With no primary key, each unique index replaces the list, so the last unique index
            // returned is the one used.
            for (IIndexInfo iIndexInfo : entityInfo.getIndexInfos()) {
               if (iIndexInfo.isUnique()) {
                  uniqueIdFields = iIndexInfo.getIndexFieldCatalogIds().stream().map(key ->
                     ADSConfigManager.getCatalogFields(sourceFields).filter(f -> f.getSource().equals(key)).findFirst().orElse(null).name)
                     .collect(Collectors.toList());
               }
            }
         }
         this.foundUniqueIndex = !this.uniqueIdFields.isEmpty();
         return sourceFields;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Reads the field's envelope through the dialect and, if present, stores it as extent in the
    * field's spatial reference. An absent envelope leaves extent as it was.
    */
   private void getExtent(IRelationalCatalogSupport dialect, AnalyticDataset.CatalogField field) {
      try {
         Optional<Envelope> envelopeOption = dialect.getEnvelope(dialect, field.getSource());
         if (envelopeOption.isPresent()) {
            Envelope envelope = envelopeOption.get();
            extent = new FeatureLayer.Extent(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax(), field.spatialReference);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Opens its own dialect and scans all entity infos for the requested catalog id, taking that
    * entity's alias as the name.
    */
   protected AnalyticDataset.EntityDefinition generateEntityDef() {
      try (IRelationalCatalogSupport dialect = getDialect()) {
         AnalyticDataset.EntityDefinition entityDefinition = new AnalyticDataset.EntityDefinition();
         entityDefinition.catalogId = this.params.data.getCatalogId();
         // The iterator is read to the end. If several entities share the id, the last alias wins,
         // and if none matches, name stays null.
         dialect.entityInfos().forEachRemaining(e -> {
            if (e.getCatalogId().equals(params.data.getCatalogId())) {
               entityDefinition.name = e.getAlias();
            }
         });
         return entityDefinition;
      } catch (Exception e) {
         throw Throwables.propagate(e);
      }
   }

   /**
    * Fills the dataset's AnalyticDataset with location definitions, extent fields, related fields,
    * entity, fields and keys. It rejects the dataset when the location keys are not unique.
    */
   protected void generateDataset(AnalyticDataset.EntityDefinition entityDefinition, List<AnalyticDataset.Field> sourceFields) {
      AnalyticDataset ads = dataset.getAnalyticDataset();

      // Must run after generateFields, whose geometry-field check still compares geoField against
      // source ids.
      ads.locationDefinitions = sanitizeLocationDefinitionNames(sourceFields);

      for (AnalyticDataset.LocationDefinition locDef : ads.locationDefinitions) {
         if (locDef.geoField != null) {
            // geoField now holds the sanitized name, so the lookup here is by name rather than by
            // source.
            AnalyticDataset.CatalogField sourceGeoField = sourceFields
               .stream()
               .filter(f -> f.name.equals(locDef.geoField))
               .map(AnalyticDataset.CatalogField.class::cast)
               .findFirst()
               .orElseThrow(() -> new RuntimeException("Geo field not found"));

            for (String key : locDef.keyFields) {
               // check if the key field exists
               AnalyticDataset.Field sourceField = sourceFields.stream()
                  .filter(f -> f instanceof AnalyticDataset.CatalogField)
                  .map(AnalyticDataset.CatalogField.class::cast)
                  .filter(sf -> sf.entityName.equals(sourceGeoField.entityName) && sf.getSource().equals(key))
                  .findFirst().orElse(null);

               // esri_oid is accepted as a key even when no catalog field has that source.
               if (sourceField == null && !key.equals("esri_oid")) {
                  throw new RuntimeException("Error: key field not found: " + key);
               }
            }

            // For non-point geometry, four configured name lists are searched for bounding-box
            // columns.
            if (!sourceGeoField.geometryType.equals(esriGeometryType.esriGeometryPoint.name())) {
               AnalyticDataset.CatalogField xmin = getExtentField(sourceFields, ConfigManager.getSetting(Settings.ADS_EXTENT_XMIN_FIELDS));
               AnalyticDataset.CatalogField ymin = getExtentField(sourceFields, ConfigManager.getSetting(Settings.ADS_EXTENT_YMIN_FIELDS));
               AnalyticDataset.CatalogField xmax = getExtentField(sourceFields, ConfigManager.getSetting(Settings.ADS_EXTENT_XMAX_FIELDS));
               AnalyticDataset.CatalogField ymax = getExtentField(sourceFields, ConfigManager.getSetting(Settings.ADS_EXTENT_YMAX_FIELDS));
               if (xmin!=null&&ymin!=null&&xmax!=null&&ymax!=null) {
                  // The order is xmin, ymin, xmax, ymax as source ids. If any one is missing,
                  // extentFields is left unset.
                  locDef.extentFields = Arrays.asList(xmin.getSource(), ymin.getSource(), xmax.getSource(), ymax.getSource());
               }
            } else {
               AnalyticDataset.CatalogField x = getExtentField(sourceFields, ConfigManager.getSetting(Settings.ADS_EXTENT_X_FIELDS));
               AnalyticDataset.CatalogField y = getExtentField(sourceFields, ConfigManager.getSetting(Settings.ADS_EXTENT_Y_FIELDS));
               if (x!=null&&y!=null) {
                  // A point has no box, so its columns serve as both corners. For example, x
                  // column lon and y column lat give lon, lat, lon, lat.
                  locDef.extentFields = Arrays.asList(x.getSource(), y.getSource(), x.getSource(), y.getSource());
               }
            }
            // Lists every non-geometry field name, date parts included.
            locDef.relatedFields = sourceFields.stream().filter(f -> !ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name())).map(f -> f.name).collect(Collectors.toList());
            ADSConfigManager.setGeo(ads, locDef, sourceGeoField);
         }
      }

      ads.entity = entityDefinition;
      ads.fields = sourceFields;
      ads.sourceCatalog = params.data.getRelationalCatalogService();
      ads.uniqueIdFields = uniqueIdFields;
      ads.name = ads.entity.name;

      // Runs only without a primary key or unique index and with a geometry field set. It then
      // queries whether the location's key fields are unique.
      if (!this.foundUniqueIndex && ads.geometryField!=null && !ADSDatasetQueryUtil.areKeyFieldsUnique(ads, ADSConfigManager.getLocDefKeyFields(ads.geometryField.keyFields, sourceFields, entityDefinition.name)))
         throw new InsightsException(LogCode.ADS_KEY_FIELDS_NOT_UNIQUE);
   }

   /**
    * Replaces each location definition's geoField source id with the matching catalog field's
    * sanitized name, in place on the parameters' list. An unknown source aborts the operation.
    */
   private List<AnalyticDataset.LocationDefinition> sanitizeLocationDefinitionNames(List<AnalyticDataset.Field> sourceFields) {
      for (AnalyticDataset.LocationDefinition locDef : params.data.getLocationDefinitions()) {
         AnalyticDataset.Field sourceField = sourceFields.stream()
            .filter(f -> f instanceof AnalyticDataset.CatalogField)
            .map(AnalyticDataset.CatalogField.class::cast)
            .filter(f -> f.getSource().equals(locDef.geoField))
            .findFirst().orElse(null);
         if (sourceField == null) {
            throw new RuntimeException("Error: Field not found in location definition: " + locDef.geoField);
         }
         locDef.geoField = sourceField.name;
      }
      return params.data.getLocationDefinitions();
   }

   /**
    * Resolves the catalog service by name and returns its dialect from the registry. The caller
    * owns and closes the result.
    */
   protected IRelationalCatalogSupport getDialect() throws Exception {
      RelationalCatalogInfo rcs = ADSConfigManager.getRCS(params.data.getRelationalCatalogService());
      IRelationalCatalogSupport dialect = DialectRegistry.getInstance().getIRelationalCatalogSupport(rcs);
      if (dialect == null) {
         throw new RuntimeException("Error: dialect not found");
      }
      return dialect;
   }
}

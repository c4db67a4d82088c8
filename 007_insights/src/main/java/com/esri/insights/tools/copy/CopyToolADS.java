/*
 * Copies the chosen fields of a source dataset into a new table in a relational store reached
 * through a writeback dialect, then registers that table as a managed dataset. execute picks the
 * included fields and builds a feature queue, which copyExtracted consumes. copyExtracted obtains
 * a catalog id, records a workspace reference, describes the columns in bulk metadata, converts
 * features through ConvertToADS and bulk-loads them. createResultDataset then wraps the table
 * through AddManagedADS, and execute finally copies field roles from the source onto the result.
 */
package com.esri.insights.tools.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.OperatorImportFromWkb;
import com.esri.insights.Context;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.adddata.ADSSource;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.adddata.AddManagedADS;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.FilterTools;
import com.esri.insights.tools.filter.FilterParameters;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.ADSCatalogIDUtil;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Timer;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyToolADS extends ADSTool<CopyParameters> {
   private static final Logger LOG = LoggerFactory.getLogger(CopyToolADS.class);

   protected final Context context;

   /**
    * Catalog service id used twice: to look up the catalog info that selects the dialect, and as
    * the service recorded in the ADSSource of the result.
    */
   private final String relationalCatalogServiceID;

   public CopyToolADS(CopyParameters parameters, Context context, String relationCatalogServiceID) {
      super(parameters, context);
      this.context = context;
      this.relationalCatalogServiceID = relationCatalogServiceID;
   }

   @Override
   protected Dataset execute(String outDataset) {
      Timer timer = Timer.start();
      Dataset<? extends Dataset.Field> dataset = params.dataset;
      List<? extends Dataset.Field> includedFields = dataset.getFields().stream()
                             .filter(f -> params.fields.contains(f.getName()))
                             .collect(Collectors.toList());

      // With distinct-only copies, OID fields are retyped as plain integers before the columns are
      // described. copyExtracted then counts zero OIDs and adds its own generated OID column.
      if (params.copyOnlyDistinctValues)
         includedFields.forEach(f -> {
            if (f.getType() == esriFieldType.esriFieldTypeOID)
               f.setType(esriFieldType.esriFieldTypeInteger);
         });

      TransferingQueue<FeatureLayer.Feature> features = getFeatureTransferingQueue(dataset);
      // The srid comes from the first selected geometry field and is null when no geometry field
      // is selected.
      ADSDataset copiedDataset = copyExtracted(outDataset, includedFields, params.fields, features, getSrid());
      LOG.info("Loading of " + copiedDataset.getAnalyticDataset().name + " complete. Time in ms: " + timer.elapsedMillis());
      // Roles are forwarded only after the managed dataset exists, because they are written onto
      // its fields.
      forwardFieldRoles(copiedDataset);

      return copiedDataset;
   }

   /**
    * For each result field with a same-named source field whose role is non-null, the role is set
    * on the field and, as the enum name, on the analytic dataset field. A result-only column, such
    * as a generated OID, keeps no role.
    */
   private void forwardFieldRoles(ADSDataset copiedDataset) {
      copiedDataset.getFields().forEach(field -> {
         String fieldName = field.getName();
         if (params.dataset.hasField(fieldName)) {
            Dataset.Field sourceField = params.dataset.getField(fieldName);
            if (sourceField.getRole() != null) {
               field.setRole(sourceField.getRole());
               if (copiedDataset.getAnalyticDataset().hasField(fieldName))
                  copiedDataset.getAnalyticDataset().getField(fieldName).role = sourceField.getRole().name();
            }
         }
      });
   }

   private TransferingQueue<FeatureLayer.Feature> getFeatureTransferingQueue(Dataset<? extends Dataset.Field> dataset) {
      TransferingQueue<FeatureLayer.Feature> features;
      // Three cases: a compound filter yields one extract per filter visited by filterForEach,
      // concatenated in visiting order; any other filter yields one filtered extract; no filter
      // yields one unfiltered extract.
      if (params.filter != null) {
         if (params.filter instanceof FilterParameters.CompoundFilter) {
            List<TransferingQueue<FeatureLayer.Feature>> producers = new ArrayList<>();
            FilterTools.filterForEach((parent, filter) -> {
               ExtractOptions options = new ExtractOptions(params.extractType, params.fields, filter, params.copyOnlyDistinctValues);
               TransferingQueue<FeatureLayer.Feature> producer = dataset.extract(options);
               producers.add(producer);
            }, params.filter);

            features = TransferingQueue.concat("concat filters for copying", producers);
         } else {
            ExtractOptions options = new ExtractOptions(params.extractType, params.fields, params.filter, params.copyOnlyDistinctValues);
            features = dataset.extract(options);
         }
      } else {
         ExtractOptions options = new ExtractOptions(params.extractType, params.fields, params.copyOnlyDistinctValues);
         features = dataset.extract(options);
      }
      return features;
   }

   public ADSDataset.Simple copyExtracted(String outDataset, List<? extends Dataset.Field> fields, List<String> fieldNames, TransferingQueue<FeatureLayer.Feature> features, Integer srid) {
      try
      {
         String catalogId;
         // The dialect is closed when this block ends, so the load finishes before
         // createResultDataset runs.
         try (IWritebackSupport dialect = getDialect())
         {
            catalogId = generateRandomCatalogId(dialect);
            // The reference to the new catalog id is added to the workspace before any column is
            // described or any row is loaded.
            workspace.addReference(outDataset, new Reference(catalogId, ReferenceType.ADS));

            IBulkRecordMetadata meta = dialect.getBulkRecordMetadata();

            // only a single OID field is kept; otherwise OIDs become integers and a generated OID column is added
            long oidCount = fields.stream().filter(f -> f.getType() == esriFieldType.esriFieldTypeOID).count();
            boolean collapseOids = oidCount > 1 || oidCount == 0;

            for (Dataset.Field field : fields)
            {
               esriFieldType type = field.getType();
               // Example: two OID fields both become Integer columns and one generated OID column
               // follows; one OID field keeps its type and no column is added; zero OID fields
               // also get the generated column.
               if (type == esriFieldType.esriFieldTypeOID && collapseOids)
                  type = esriFieldType.esriFieldTypeInteger;
               // Geometry fields are skipped here. assignGeoField adds at most one geometry column
               // afterwards.
               if (!field.getType().equals(esriFieldType.esriFieldTypeGeometry))
                  meta.addColumn(field.getName(), com.esri.ads.dialect.esriFieldType.fromString(type.name()));
            }
            // The generated column is named esri_oid, or an underscore-suffixed variant from
            // Utils.getUniqueNameFor when that name clashes with a selected field name.
            if (collapseOids)
               meta.addColumn(Utils.getUniqueNameFor("esri_oid", fieldNames, Utils.Suffixer.UNDERSCORE), com.esri.ads.dialect.esriFieldType.esriFieldTypeOID);

            assignGeoField(meta, fields, fieldNames, srid, params.storeAsRoundEarth);

            // Features are converted lazily as the queue is drained. Numbering of the OID column
            // happens only when a generated OID column was added, using the name the metadata
            // reports, or null.
            TransferingQueue<Feature> adsFeatures = features.transform("copy extracted - convert to ADS features", new ConvertToADS(collapseOids, meta.getOIDFieldName().orElse(null)));

            // The extent passed here may be null when there is no selected geometry or its extent
            // has zero width.
            ADSCacheUtil.loadData(dialect, outDataset, catalogId, meta, adsFeatures, getExtent(fields, fieldNames), context.workspace, false);
         }

         Dataset<? extends Dataset.Field> dataset = params.dataset;
         return createResultDataset(outDataset, fieldNames, fields, dataset, catalogId);
      } catch (Exception e)
      {
         // A timeout error code on the unwrapped ADSException becomes an InsightsException with
         // SQL_TIMEOUT. Every other failure is rethrown wrapped in a RuntimeException.
         Throwable adsException = extractADSException(e);
         if (adsException instanceof ADSException && ((ADSException) adsException).getErrorCode().equals(MessageCodes.ADS_SQL_QUERY_TIMEOUT))
         {
            throw new InsightsException(com.esri.insights.log.LogCode.SQL_TIMEOUT);
         }
         else
            throw new RuntimeException(e);
      }
   }

   /**
    * Only dialects that also implement IWritebackSupport can receive the copy. A read-only dialect
    * fails before any catalog id is created.
    */
   private IWritebackSupport getDialect() throws Exception {
      RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(relationalCatalogServiceID);
      IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo);
      if (dialect instanceof IWritebackSupport)
         return (IWritebackSupport) dialect;
      else
         throw new RuntimeException("Dialect cannot write to database");
   }

   /**
    * The entity id is built by the dialect from the configured result table prefix and the
    * dialect's own writable flag.
    */
   protected String generateRandomCatalogId(IWritebackSupport dialect) throws Exception {
      return dialect.generateRandomEntityId(params.resultTablePrefix.toString(), dialect.isWritable());
   }

   /**
    * Follows the cause chain while each cause is an ADSException. Example: RuntimeException caused
    * by ADSException caused by IOException returns the ADSException. A RuntimeException whose
    * cause is a plain exception returns the RuntimeException itself.
    */
   private Throwable extractADSException(Throwable e) {
      Throwable inner = e.getCause();
      if (inner instanceof ADSException)
         return extractADSException(inner);
      else
         return e;
   }

   /**
    * The source dataset's name is passed to AddManagedADS twice, and its required items and usage
    * ids are carried into the ADSSource.
    */
   protected ADSDataset.Simple createResultDataset(String outDataset, List<String> fieldNames, List<? extends Dataset.Field> fields, Dataset<? extends Dataset.Field> inDataset, String catalogId) {
      AddDataParameters addParams = new AddDataParameters();
      addParams.data = new ADSSource(relationalCatalogServiceID, catalogId, getLocationDefinition(catalogId, fields, fieldNames, inDataset), inDataset.getRequiredItems(), inDataset.getUsageIds());

      AddManagedADS addTool = new AddManagedADS(addParams, context, inDataset.getName(), inDataset.getName());
      return (ADSDataset.Simple) addTool.execute(outDataset);
   }

   /**
    * Uses the first geometry field whose name is selected. Round-earth storage becomes a geography
    * column with the srid; otherwise a geometry column is added with the srid and both size
    * arguments set to 0.
    */
   private static void assignGeoField(IBulkRecordMetadata meta, List<? extends Dataset.Field> fields, List<String> fieldNames, Integer srid, boolean storeAsRoundEarth) {
      Dataset.GeometryField geoField = ((Dataset.GeometryField) fields.stream().filter(f -> f.getType().equals(esriFieldType.esriFieldTypeGeometry) && fieldNames.contains(f.getName())).findFirst().orElse(null));
      if (geoField != null)
         if (storeAsRoundEarth)
            meta.addGeographyColumn(geoField.getName(), srid);
         else
            meta.addColumn(geoField.getName(), com.esri.ads.dialect.esriFieldType.esriFieldTypeGeometry, 0, 0, srid);
   }

   /**
    * Returns null when no selected geometry field exists or when xmin equals xmax, for example an
    * extent from a single point, so no envelope of zero width is passed on.
    */
   private static Envelope getExtent(List<? extends Dataset.Field> fields, List<String> fieldNames) {
      Dataset.GeometryField geoField = ((Dataset.GeometryField) fields.stream().filter(f -> fieldNames.contains(f.getName()) && f.getType().equals(esriFieldType.esriFieldTypeGeometry)).findFirst().orElse(null));
      if (geoField != null) {
         FeatureLayer.Extent extent = geoField.getExtent();
         if (extent.getXmin().equals(extent.getXmax()))
            return null;
         else {
            Envelope envelope = new Envelope();
            envelope.setXMin(extent.getXmin());
            envelope.setYMin(extent.getYmin());
            envelope.setXMax(extent.getXmax());
            envelope.setYMax(extent.getYmax());
            return envelope;
         }
      }

      return null;
   }

   /**
    * Builds at most one location definition, for the first selected geometry field. Single-entity
    * datasets use their key field, and any other dataset is cast to MultiEntity and asked for the
    * key field of that geometry.
    */
   private static List<AnalyticDataset.LocationDefinition> getLocationDefinition(String catalogId, List<? extends Dataset.Field> fields, List<String> fieldNames, Dataset<? extends Dataset.Field> inDataset) {
      Dataset.Field geoField = ((Dataset.Field) fields.stream().filter(f -> f.getType().equals(esriFieldType.esriFieldTypeGeometry) && fieldNames.contains(f.getName())).findFirst().orElse(null));
      if (geoField != null) {
         Dataset.Field geoKeyField;
         if (inDataset instanceof Dataset.SingleEntity) {
            Dataset.SingleEntity singleEntity = (Dataset.SingleEntity) inDataset;
            geoKeyField = singleEntity.getKeyField();
         } else {
            Dataset.MultiEntity multiEntity = (Dataset.MultiEntity) inDataset;
            geoKeyField = multiEntity.getKeyFieldForGeometry((Dataset.Field.Multi) geoField);
         }

         // The key field must be among the copied fields, otherwise the location definition would
         // point at a column absent from the new table.
         if (!fieldNames.contains(geoKeyField.getName()))
            throw new RuntimeException("Key field not included");

         AnalyticDataset.LocationDefinition locationDefinition = new AnalyticDataset.LocationDefinition();
         locationDefinition.geoField = ADSCatalogIDUtil.createCatalogIdForField(catalogId, geoField.getName());
         locationDefinition.keyFields = Lists.newArrayList(ADSCatalogIDUtil.createCatalogIdForField(catalogId, geoKeyField.getName()));
         // Related fields are plain names of the selected non-geometry fields, unlike geoField and
         // keyFields, which are catalog ids built from the new catalog id.
         locationDefinition.relatedFields = fields.stream().filter(f -> (f.getType() != esriFieldType.esriFieldTypeGeometry) && fieldNames.contains(f.getName())).map(Dataset.Field::getName).collect(Collectors.toList());
         return Lists.newArrayList(locationDefinition);
      } else
         return Lists.newArrayList();
   }

   /**
    * Resolves every selected name against the source dataset in selection order and returns the
    * wkid of the first geometry field, or null when none is selected.
    */
   public Integer getSrid() {
      Dataset.GeometryField geoField = ((Dataset.GeometryField)
            params.fields.stream()
                  .map(params.dataset::getField)
                  .filter(f -> f.getType().equals(esriFieldType.esriFieldTypeGeometry))
                  .findFirst()
                  .orElse(null));

      if (geoField != null) {
         return geoField.getSpatialReference().getWkid();
      }

      return null;
   }

   /**
    * Converts extracted features into dialect features. One instance holds a counter across calls,
    * so it numbers features in the order it receives them.
    */
   public static class ConvertToADS implements Function<FeatureLayer.Feature, Feature> {
      private static final OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
      private static final OperatorImportFromJson operatorImport = (OperatorImportFromJson) operatorFactory.getOperator(Operator.Type.ImportFromJson);
      private static final OperatorImportFromWkb operatorImportWkb = (OperatorImportFromWkb) operatorFactory.getOperator(Operator.Type.ImportFromWkb);

      private final boolean addOid;
      private final String oidFieldName;

      /**
       * Incremented before use, so the first feature gets 1, the second 2, and so on. A new
       * instance restarts at 1.
       */
      int currentFeatureId = 0;

      public ConvertToADS() {
         addOid = false;
         oidFieldName = null;
      }

      public ConvertToADS(boolean addOid, String oidFieldName) {
         this.addOid = addOid;
         this.oidFieldName = oidFieldName;
      }

      @Override
      public Feature apply(FeatureLayer.Feature feature) {
         Feature adsFeature;
         // Geometry is taken from the JSON form first. A binary feature without JSON geometry is
         // read as WKB, and features with neither carry attributes only.
         if (feature.getGeometry() != null) {
            try {
               // The JSON text is imported with an unknown geometry type, so the importer decides
               // the type. Parse failures are rethrown as RuntimeException.
               MapGeometry geometry = operatorImport.execute(Geometry.Type.Unknown, feature.getGeometry().toString());
               adsFeature = new Feature(geometry.getGeometry(), feature.attributes);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         } else if (feature instanceof FeatureLayer.BinaryFeature) {
            FeatureLayer.BinaryFeature binFeature = (FeatureLayer.BinaryFeature)feature;
            if (binFeature.binary != null) {
               ByteBuffer buf = ByteBuffer.wrap(binFeature.binary);
               // WKB import uses flags 0 and an unknown geometry type, reading from a buffer that
               // wraps the feature's byte array.
               Geometry geometry = operatorImportWkb.execute(0,
                  Geometry.Type.Unknown, buf, null);
               adsFeature = new Feature(geometry, feature.attributes);
            } else {
               adsFeature = new Feature(feature.attributes);
            }
         } else
            adsFeature = new Feature(feature.attributes);

         // The generated id is boxed as an Integer under the OID column name given at
         // construction.
         if (addOid) {
            currentFeatureId++;
            adsFeature.attributes.put(oidFieldName, (Integer) currentFeatureId);
         }

         return adsFeature;
      }
   }
}

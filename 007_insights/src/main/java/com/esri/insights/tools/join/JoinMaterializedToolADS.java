/*
 * Runs a single-field spatial join between two ADS datasets in two passes and materializes the key
 * pairs in between. execute resolves the location key columns on each side, runs JoinToolADS once
 * with the original parameters, and caches only the key columns of that result as a new table. The
 * table's key columns are renamed, indexed and stripped of geometry. JoinToolADS then runs again
 * with the cached table as the left side, inner-joined on those keys to both original datasets.
 * checkIfSupported and isWritable are static checks that decide whether this path applies to a
 * given join.
 */
package com.esri.insights.tools.join;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Instance state is filled in stages: the key field lists in execute, then joinKeysLookup and
 * oidRename in cacheDataset. getJoinParameters reads all of them, so it only works after those
 * steps have run.
 */
public class JoinMaterializedToolADS extends ADSTool<JoinParameters> {

    /**
     * Right-hand input; its key fields come from the location definition named by the join field's
     * right side.
     */
    private final ADSDataset<? extends Dataset.Field> dataset;
    /**
     * Left-hand input; its key fields come from the location definition named by the join field's
     * left side.
     */
    private final ADSDataset<? extends Dataset.Field> polygonDataset;
    private final Context context;

    /**
     * Maps each cached column's name in the first join result to its name after the uniqueness
     * pass in cacheDataset; esri_oid maps to itself.
     */
    private final HashMap<String, String> joinKeysLookup = new HashMap<>();
    /**
     * Rename applied to the polygon side's esri_oid in the second join; set in cacheDataset.
     */
    private JoinParameters.FieldRename oidRename;

    private List<String> dataSetKeyFields;
    private List<String> polygonKeyFields;

    private final JoinParameters.Join joinParameter;
    private final JoinParameters.JoinField joinParameterJoinField;



    /**
     * Rejects any parameters other than exactly one join on exactly one field, so the single join
     * and field can be kept as final fields.
     */
    public JoinMaterializedToolADS(JoinParameters parameters, Context context, ADSDataset<? extends Dataset.Field> polygonDataset,
                                   ADSDataset<? extends Dataset.Field> dataset) {
        super(parameters, context);
        this.dataset = dataset;
        this.polygonDataset = polygonDataset;
        this.context = context;

        if (params.join.size() != 1) {
            throw new RuntimeException("Unsupported number of joins in JoinMaterilalizeTool.");
        }
        joinParameter = params.join.get(0);
        if (joinParameter.fields.size() != 1) {
            throw new RuntimeException("Join on more than one field is unsupported in JoinMaterilalizeTool.");
        }
        joinParameterJoinField = joinParameter.fields.get(0);

    }

    /**
     * Catalog ids from each side's location definition are turned into concrete column names
     * before the joins run, because cacheDataset and getJoinParameters work with names.
     */
    protected Dataset execute(String outDataset) {
        polygonKeyFields = polygonDataset.getAnalyticDataset().getLocationDefinition(joinParameterJoinField.left).keyFields.stream()
                .map(k -> getFieldName(k, polygonDataset))
                .collect(Collectors.toList());

        dataSetKeyFields = dataset.getAnalyticDataset().getLocationDefinition(joinParameterJoinField.right).keyFields.stream()
                .map(k -> getFieldName(k, dataset))
                .collect(Collectors.toList());



        Dataset joined = null;
        try {
            joined = executeJoin();
            // An InsightsException from the intersect join or the caching step is rethrown as is;
            // any other failure is reported as LogCode.UNKNOWN with the original exception as cause.
            return cacheDataset(outDataset, (ADSDataset)joined);
        } catch (InsightsException e) {
            throw e;
        } catch (Exception e) {
            throw new InsightsException(LogCode.UNKNOWN, e);
        }
    }

    /**
     * Returns the name of the first CatalogField whose catalogId matches; fields of other types
     * are skipped, and no match throws a RuntimeException.
     */
    private static String getFieldName(String catalogId, ADSDataset<? extends Dataset.Field> analyticDataset) {

        return analyticDataset.getAnalyticDataset().fields.stream()
                .filter(f -> f instanceof AnalyticDataset.CatalogField)
                .filter(f -> ((AnalyticDataset.CatalogField) f).catalogId.equals(catalogId)).findFirst()
                .orElseThrow(() -> new RuntimeException("Couldn't find location key field")).name;
    }

    /**
     * The first pass writes to a freshly inserted workspace dataset, not to the caller's output
     * id.
     */
    private Dataset executeJoin() {
        String joinId = workspace.insertDataset();
        return new com.esri.insights.tools.join.JoinToolADS(params, context, polygonDataset, Collections.singletonList(dataset)).run(joinId);
    }

    /**
     * The output keeps one row per matched key pair from the intersect join, rather than the full
     * joined rows, and that table becomes the driver for the final join.
     */
    private Dataset cacheDataset(String outDataset, ADSDataset datasetToCache) {
        AnalyticDataset inAds = datasetToCache.getAnalyticDataset();
        AnalyticDataset datasetForCaching = ADSConfigManager.cloneAnalyticDataset(inAds);

        // Right-side keys are looked up under their renamed names, because the first join applied
        // renameFields. For example, with a rename STATE to STATE_1 and key STATE, the column
        // taken is STATE_1.
        datasetForCaching.fields = polygonKeyFields.stream().map(inAds::getField).collect(Collectors.toList());
        datasetForCaching.fields.addAll(dataSetKeyFields.stream()
                .map(f ->
                        this.joinParameter.renameFields.stream()
                                .filter(r -> r.field.equals(f))
                                .map(r -> r.outField).findFirst().orElse(f))
                .map(inAds::getField).collect(Collectors.toList())
        );

        // The combined key columns serve as the unique id of the cached table, in the same order
        // as the field list.
        datasetForCaching.uniqueIdFields = polygonKeyFields.stream().collect(Collectors.toList());
        datasetForCaching.uniqueIdFields.addAll(dataSetKeyFields.stream()
                .map(f ->
                        this.joinParameter.renameFields.stream()
                                .filter(r -> r.field.equals(f))
                                .map(r -> r.outField).findFirst().orElse(f))
                .collect(Collectors.toList())
        );

        // The cache gets its own new workspace id, and the caller's outDataset is passed
        // alongside. Required items and usage ids of both inputs are merged into it.
        String cachedAggregatedDatasetId = workspace.insertDataset();
        ADSCacheUtil.CacheResult cacheResult = ADSCacheUtil.cacheDataset(
                cachedAggregatedDatasetId,
                context, datasetForCaching,
                Utils.mergeLists(dataset.getRequiredItems(), polygonDataset.getRequiredItems()),
                Utils.mergeLists(dataset.getUsageIds(), polygonDataset.getUsageIds()),
                new Prefix("SpJoin"),
                new String[]{outDataset});

        // Each ADS entity managed by the intermediate join result is registered as a reference of
        // the output dataset.
        for (String entity : (Set<String>) datasetToCache.getManagedEntities()) {
            workspace.addReference(outDataset, new Reference(entity, ReferenceType.ADS));
        }

        // Dataset is added before polygonDataset, but the pairing with join definitions comes from
        // the dataset ids set in getJoinParameters.
        List<ADSDataset<? extends Dataset.Field>> datasetsToJoin = new ArrayList<>();
        datasetsToJoin.add(dataset);
        datasetsToJoin.add(polygonDataset);


        ADSDataset cachedDataset = cacheResult.getDataset();

        List<String> datasetFieldNames = dataset.getFieldNames();
        List<String> polygonFieldNames = polygonDataset.getFieldNames();
        List<String> renamesList = this.joinParameter.renameFields.stream().map(r -> r.outField).collect(Collectors.toList());

        // Names the cached columns must be checked against: every field of both inputs plus every
        // rename target.
        List<String> allFields = new ArrayList<>();
        allFields.addAll(datasetFieldNames);
        allFields.addAll(polygonFieldNames);
        allFields.addAll(renamesList);

        // Each cached column except esri_oid gets a name from Utils.getUniqueNameFor against
        // allFields, and the old-to-new pair is recorded. getJoinParameters then finds the join
        // keys of the cached table through this lookup.
        cachedDataset.getAnalyticDataset().fields.forEach( f -> {
            String originalName = f.name;
            if (!"esri_oid".equals(f.name)) {
                f.name = Utils.getUniqueNameFor(f.name, allFields, Utils.Suffixer.EMPTY);
            }
            this.joinKeysLookup.put(originalName, f.name);
        });

        // The polygon side's own esri_oid is also given a name checked against allFields. It is
        // applied as a rename in the second join, beside the cached table's esri_oid.
        this.oidRename = new JoinParameters.FieldRename("esri_oid", Utils.getUniqueNameFor("esri_oid", allFields, Utils.Suffixer.EMPTY));


        // The cached table carries keys only, so its geometry field is cleared.
        cachedDataset.getAnalyticDataset().geometryField = null;

        List<String> fieldsToIndexListOne = new ArrayList<>();
        List<String> fieldsToIndexListTwo = new ArrayList<>();

        polygonKeyFields.forEach(fieldsToIndexListOne::add);

        // The second index uses the same renamed right-side names that were selected into the
        // cached table.
        dataSetKeyFields.forEach( f -> fieldsToIndexListTwo.add(
                this.joinParameter.renameFields.stream()
                        .filter(rename -> rename.field.equals(f))
                        .map(rename -> rename.outField).findFirst().orElse(f))
        );

        // One composite index per side, on the columns the final join will match. Both are created
        // before that join runs.
        createIndexes(
                cachedDataset.getAnalyticDataset(),
                fieldsToIndexListOne,
                fieldsToIndexListTwo
        );

        JoinParameters joinParam = getJoinParameters(cachedDataset);

        return new com.esri.insights.tools.join.JoinToolADS(joinParam, context, cachedDataset, datasetsToJoin).run(outDataset);
    }


    /**
     * Builds two INNER equality joins from the cached table. In each pair, the left name comes
     * from joinKeysLookup and the right name is the original key field of the input.
     */
    private JoinParameters getJoinParameters(ADSDataset cachedDataset) {

        ArrayList<JoinParameters.JoinField> joinOneFields = new ArrayList<>();

        // Polygon key names were not renamed by the first join, so each is looked up directly.
        polygonKeyFields.forEach( f -> joinOneFields.add(new JoinParameters.JoinField(joinKeysLookup.get(f), f, JoinParameters.JoinOperator.EQUALS)));

        JoinParameters.Join joinDefinitionOne = new JoinParameters.Join(this.polygonDataset.getId(), JoinParameters.JoinType.INNER,
                joinOneFields, new ArrayList<>());

        // Only the esri_oid rename applies to the polygon side.
        joinDefinitionOne.renameFields = Collections.singletonList(this.oidRename);



        ArrayList<JoinParameters.JoinField> joinTwoFields = new ArrayList<>();

        // Right-side keys are resolved to their first-join names through renameFields before the
        // lookup, because joinKeysLookup is keyed by those names.
        dataSetKeyFields.forEach( f -> joinTwoFields.add(new JoinParameters.JoinField(joinKeysLookup.get(this.joinParameter.renameFields.stream()
                .filter(rename -> rename.field.equals(f))
                .map(rename -> rename.outField).findFirst().orElse(f)), f, JoinParameters.JoinOperator.EQUALS)));

        JoinParameters.Join joinDefinitionTwo = new JoinParameters.Join(this.dataset.getId(),
                JoinParameters.JoinType.INNER, joinTwoFields, new ArrayList<>());

        // The original renames are reused so the right side's columns come out with the same names
        // as in a direct join.
        joinDefinitionTwo.renameFields = this.joinParameter.renameFields;


        ArrayList<JoinParameters.Join> joinList = new ArrayList<>();
        joinList.add(joinDefinitionTwo);
        joinList.add(joinDefinitionOne);

        // The cached table is the base of both joins, and the dataset definition comes first in
        // the list.
        return  new JoinParameters(cachedDataset.getId(),joinList, false);
    }


    /**
     * Assumes the dataset's dialect implements IWritebackSupport; the cast is not checked here.
     * The dialect is closed by try-with-resources.
     */
    private static void createIndexes(AnalyticDataset adsToIndex, List<String> joinKeySetOne, List<String> joinKeySetTwo) {
        try (IFeatureLayerSupport dialect = ADSConfigManager.getDialect(adsToIndex);) {
            IWritebackSupport writebackDialect = (IWritebackSupport)dialect;
            writebackDialect.createIndex(adsToIndex.entity.catalogId, joinKeySetOne.toArray(new String[0]));
            writebackDialect.createIndex(adsToIndex.entity.catalogId, joinKeySetTwo.toArray(new String[0]));
        } catch (Exception e) {
            // A wrapped ADSException is handed to ADSConfigManager.rethrowADSException. Any other
            // failure is rethrown through Throwables.propagate.
            if (e.getCause() instanceof ADSException) {
                ADSException ae = (ADSException) e.getCause();
                ADSConfigManager.rethrowADSException(ae);
            }
            throw Throwables.propagate(e);
        }
    }


    /**
     * True only when the dialect implements IWritebackSupport and its isWritable returns a
     * non-null value. Any other dialect yields false.
     */
    public static boolean isWritable(AnalyticDataset ads) {
        String ownedSchema = null;

        try (IFeatureLayerSupport dialect = ADSConfigManager.getDialect(ads);) {
            if (dialect instanceof IWritebackSupport) {
                ownedSchema = ((IWritebackSupport) dialect).isWritable();
            }
        } catch (Exception e) {
            if (e.getCause() instanceof ADSException) {
                ADSException ae = (ADSException) e.getCause();
                ADSConfigManager.rethrowADSException(ae);
            }
            throw Throwables.propagate(e);
        }

        return ownedSchema != null;

    }


    /**
     * Returns true only for one join on one field with the INTERSECTS operator. That case throws
     * ADS_UNSUPPORTED_SPATIAL_JOIN if the left dataset is not writable, the spatial references
     * differ, or the catalogs differ. Every other case returns false.
     */
    public static boolean checkIfSupported(JoinParameters parameters, Dataset leftDataset, Dataset rightDataset) {
        if (parameters.join.size() == 1) {
            JoinParameters.Join join = parameters.join.get(0);
            if (join.fields.size() == 1) {
                JoinParameters.JoinField field = join.fields.get(0);
                if (field.op == JoinParameters.JoinOperator.INTERSECTS) {

                    // The checks short-circuit in order: writability, then SRIDs, then catalogs.
                    // Both datasets are cast to ADSDataset without a check.
                    if(!isWritable(((ADSDataset) leftDataset).getAnalyticDataset()) || !isMatchingSRIDs(parameters, ((ADSDataset) leftDataset), ((ADSDataset) rightDataset))
                            || !ADSConfigManager.datasetCatalogsMatch((ADSDataset) leftDataset, (ADSDataset) rightDataset)) {
                        throw new InsightsException(LogCode.ADS_UNSUPPORTED_SPATIAL_JOIN);
                    } else {
                        return true;
                    }
                }
            } else {
                return false;
            }

        } else {
            return false;
        }
        // Reached for a single-field join whose operator is not INTERSECTS.
        return false;
    }

    /*
    Compares the spatial references of the left and right fields of the first join definition.
     */
    private static boolean isMatchingSRIDs(JoinParameters params, ADSDataset leftDataset, ADSDataset rightDatasets) {
        // Only the first join and its first field are read; checkIfSupported has already confirmed
        // there is exactly one of each.
        JoinParameters.Join join = params.join.get(0);
        AnalyticDataset.Field lField = leftDataset.getAnalyticDataset().getField(join.fields.get(0).left);
        AnalyticDataset.Field rField = rightDatasets.getAnalyticDataset().getField(join.fields.get(0).right);

        if (ADSConfigManager.datasetSRIDsMatch(lField, rField)) {
            return true;
        }
        return false;

    }
}

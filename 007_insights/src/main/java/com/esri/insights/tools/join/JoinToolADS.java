/*
 * Builds a joined analytic dataset from one left ADS dataset and one or more right ones by
 * rewiring their entity trees, not by copying rows. execute first lets checkADSLimitations swap
 * any ADS that cannot be joined directly for a view built by ADSViewCreator. It then requires
 * matching catalogs and matching spatial references on each join's first field pair. Next it
 * merges the inputs' bookkeeping into a new Multi dataset that holds a clone of the left ADS. For
 * each Join it clones the right ADS, re-roots it at the joined entity, applies renames and unique
 * entity names, merges its fields, and hangs it under the left join entity.
 */
package com.esri.insights.tools.join;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDataset.Multi;
import com.esri.insights.datasets.ADSDataset.Simple;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Dataset.State;
import com.esri.insights.datasets.RequiredItem;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriSpatialRelation;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.AnalyticDataset.CalculatedField;
import com.esri.insights.tools.ads.AnalyticDataset.CatalogField;
import com.esri.insights.tools.ads.AnalyticDataset.EntityDefinition;
import com.esri.insights.tools.ads.AnalyticDataset.Field;
import com.esri.insights.tools.ads.AnalyticDataset.Filter;
import com.esri.insights.tools.join.JoinParameters.Cardinality;
import com.esri.insights.tools.join.JoinParameters.FieldRename;
import com.esri.insights.tools.join.JoinParameters.Join;
import com.esri.insights.tools.join.JoinParameters.JoinField;
import com.esri.insights.tools.join.JoinParameters.JoinOperator;
import com.esri.insights.tools.join.JoinParameters.JoinType;
import com.esri.insights.utils.InsightsException;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class JoinToolADS extends ADSTool<JoinParameters> {

    /**
     * Operator written on attribute (non-spatial) relations; checkADSForAggregate also treats it,
     * like a null operator, as a plain relation.
     */
    private static final String EQUALS = "EQUALS";
    private final Context context;
    private final ADSDataset<? extends Dataset.Field> leftDataset;
    private final List<ADSDataset<? extends Dataset.Field>> rightDatasets;

    /**
     * Writes the left dataset's id back into the passed parameters object, so the caller's
     * JoinParameters is changed too.
     */
    public JoinToolADS(JoinParameters parameters, Context context, ADSDataset<? extends Dataset.Field> leftDataset, List<ADSDataset<? extends Dataset.Field>> rightDatasets) {
        super(parameters, context);
        this.context = context;
        this.leftDataset = leftDataset;
        parameters.leftDataset = leftDataset.getId();
        this.rightDatasets = rightDatasets;
    }

    @Override
    public Dataset execute(String outDataset) {
        // Check if ADS Dataset limitation will prevent running this tool in current form
        checkADSLimitations(leftDataset, rightDatasets, params.join);

        // Either test failing ends the tool with UNSUPPORTED_DATASET_TYPE instead of building a
        // partial join.
        if (ADSConfigManager.datasetCatalogsMatch(leftDataset, rightDatasets) && !checkUnsupportedSpatialJoin(leftDataset, rightDatasets)) {

            AnalyticDataset leftAnalyticDataset = ADSConfigManager.cloneAnalyticDataset(leftDataset.getAnalyticDataset());

            // Only the first join's first left field picks this entity; every right entity from
            // every join is attached under it.
            EntityDefinition leftEntityDefinition = ADSConfigManager.getEntityDefinition(leftAnalyticDataset,
                    params.join.get(0).fields.get(0).left);

            String rightDatasetNames = "";
            State state = leftDataset.getState();
            // Starts from the left timestamp and keeps the smallest non-null value. For example,
            // left null and rights 500 then 300 give 500, then 300.
            Long earliestTimestamp = leftDataset.getTimestamp();
            // An insertion-ordered set keeps the left key fields first and drops names already
            // present. A right key that was renamed, such as ID to ID_1, is kept as a separate
            // entry.
            Set<String> keyFields = Sets.newLinkedHashSet(getKeyField(leftDataset, null));
            Set<String> managedEntities = new HashSet<>(leftDataset.getManagedEntities());
            Set<RequiredItem> requiredItems = new HashSet<>(leftDataset.getRequiredItems());
            Set<String> usageIds = new HashSet<>(leftDataset.getUsageIds());

            for (ADSDataset<? extends Dataset.Field> rightDataset : rightDatasets) {
                usageIds.addAll(rightDataset.getUsageIds());
                managedEntities.addAll(rightDataset.getManagedEntities());
                requiredItems.addAll(rightDataset.getRequiredItems());
                // State is folded through each right dataset in list order, each computeState call
                // receiving the result of the previous one.
                state = rightDataset.computeState(state);
                Long ts = rightDataset.getTimestamp();
                if (ts != null) {
                    if (earliestTimestamp != null) {
                        earliestTimestamp = Math.min(earliestTimestamp, ts);
                    } else {
                        earliestTimestamp = ts;
                    }
                }
                // Right key fields are reported under their renamed names. A right dataset that no
                // Join refers to by id makes the whole tool fail here.
                keyFields.addAll(getKeyField(rightDataset,
                        params.join
                                .stream()
                                .filter(j -> j.rightDataset.equals(rightDataset.getId()))
                                .findFirst()
                                .orElseThrow(() -> new RuntimeException("Couldn't find the dataset"))));
            }

            Multi dataset = ADSDatasetFactory.createADSJoinDataset(
                    leftDataset, outDataset, requiredItems, usageIds, state, earliestTimestamp,
                    Lists.newArrayList(keyFields), workspace, managedEntities);

            // The output holds the clone, so later changes to the entity tree and field lists
            // leave the left dataset's own ADS untouched.
            dataset.setAnalyticDataset(leftAnalyticDataset);
            // Cleared so that only the cardinality rules applied per join can set a geometry
            // field; when none applies, the extent below is computed with a null geometry field.
            leftAnalyticDataset.geometryField = null;

            for (Join joinInfo : params.join) {
                // Builds a title such as "Sales - Stores - Regions" from the left ADS name and
                // each right ADS name, in join order.
                rightDatasetNames = rightDatasetNames + " - " + addRightEntityToAnalyticDatasetAndReturnName(joinInfo, leftEntityDefinition, dataset);
            }

            String name = leftAnalyticDataset.name + rightDatasetNames;

            // The service name is the same title prefixed with "Joined_"; the extent comes from
            // whatever geometry field the joins left on the output.
            dataset.createFeatureService("Joined_" + name, name,
                    workspace, context.featureServiceService, null, ADSConfigManager.getExtent(dataset, dataset.getAnalyticDataset().geometryField), false);
            return dataset;
        } else {
            throw new InsightsException(LogCode.UNSUPPORTED_DATASET_TYPE, null, null, true);
        }
    }

    /**
     * Returns the dataset's key fields, renamed per the given join. With join ["A","B"] and a
     * rename B→B2, the result is ["A","B2"]. A null join returns the names unchanged.
     */
    private List<String> getKeyField(ADSDataset<? extends Dataset.Field> dataset, Join join) {
        List<String> keyFields;
        if (dataset instanceof Simple) {
            // Simple datasets store their key as one comma-separated string, which is split into
            // separate names here.
            keyFields = Lists.newArrayList(((Simple) dataset).getAdsKeyField().split(","));
        } else {
            // A copy, so the renames below leave the dataset's own list as it is.
            keyFields = Lists.newArrayList(dataset.getAnalyticDataset().uniqueIdFields);
        }

        if (join != null) {
            // Each key is replaced at its own index by the outField of the first rename that
            // matches it, so the key order is kept.
            for (int i = keyFields.size() - 1; i >= 0; i--) {
                String keyField = keyFields.get(i);
                for (FieldRename rn : join.renameFields) {
                    if (rn.field.equals(keyField)) {
                        keyFields.remove(i);
                        keyFields.add(i, rn.outField);
                        break;
                    }
                }
            }
        }

        return keyFields;

    }

    /**
     * Traverses up the entity tree to change the entity defined by a possible
     * sub-table field to the root table entity If the field is defined by the root
     * table entity, there is a no-op
     *
     * @param analyticDataset the ADS to traverse
     * @param fieldProbe      the field to probe to find the entity that is a sub-table
     * @return the changed Analytic Dataset
     */
    public static AnalyticDataset sendCorrectEntityToRoot(AnalyticDataset analyticDataset, String fieldProbe) {
        // Walks from the probed entity up to the root, reversing each parent link. Each entity's
        // join definition describes its link to its parent, so each definition moves one step
        // along the path, swapped. For root R → A → B with the probe in B: A becomes B's child and
        // takes B's old link, swapped; R becomes A's child and takes A's old link, swapped. B ends
        // as the root.
        EntityDefinition rightEntity = ADSConfigManager.getEntityDefinition(
                analyticDataset, fieldProbe);

        EntityDefinition curSwap = getParent(analyticDataset, rightEntity);
        EntityDefinition curChild = rightEntity;
        EntityDefinition savePreviousJoinParameters = curChild;
        while (curSwap != null) {
            curSwap.relatedEntities.remove(curChild);
            curChild.relatedEntities.add(curSwap);
            // Copies curSwap's current definition into a fresh holder before the next call
            // overwrites it; the copy becomes the template for the next entity up.
            EntityDefinition saveSwapParentJoinDef = setJoinDefinition(new EntityDefinition(), curSwap, false);
            setJoinDefinition(curSwap, savePreviousJoinParameters, true);
            savePreviousJoinParameters = saveSwapParentJoinDef;
            curChild = curSwap;
            // getParent matches children by name, starting from analyticDataset.entity, which is
            // still the old root until the loop ends.
            curSwap = getParent(analyticDataset, curSwap);
        }

        analyticDataset.entity = rightEntity;
        return analyticDataset;
    }

    /**
     * Returns the entity, found from the ADS root, whose related entities include one with the
     * given entity's name, or whatever find yields when none does.
     */
    public static EntityDefinition getParent(AnalyticDataset ads, EntityDefinition entity) {
        return ads.entity
                .find(e -> e.relatedEntities.stream()
                        .anyMatch(c -> c.name.equals(entity.name)));
    }

    /**
     * Copies or mirrors the link attributes of template onto inJoin and returns inJoin. A null
     * template leaves inJoin unchanged.
     */
    private static EntityDefinition setJoinDefinition(EntityDefinition inJoin, EntityDefinition template, boolean swap) {
        if (template == null) {
            return inJoin;
        }
        if (swap) {
            // Mirroring makes the child side the parent side. For example, template keys [k],
            // parent keys [p] and type "left" give keys [p], parent keys [k] and type "RIGHT".
            inJoin.keyFields = template.parentKeyFields;
            inJoin.parentKeyFields = template.keyFields;
            inJoin.type = template.type == null ? "INNER" : template.type;
            // The comparison ignores case, but the written value is always upper case. A null type
            // is first read as INNER, and any other type is copied unchanged.
            if (inJoin.type.toLowerCase().equals("left"))
                inJoin.type = "RIGHT";
            else if (inJoin.type.toLowerCase().equals("right"))
                inJoin.type = "LEFT";

            inJoin.operator = template.operator;

            // Within and Contains describe opposite directions, so they trade places when the link
            // is reversed. Other operators, such as Intersects, are copied as they are.
            if (inJoin.operator != null && inJoin.operator.equals(esriSpatialRelation.esriSpatialRelWithin.name()))
                inJoin.operator = esriSpatialRelation.esriSpatialRelContains.name();
            else if (inJoin.operator != null && inJoin.operator.equals(esriSpatialRelation.esriSpatialRelContains.name()))
                inJoin.operator = esriSpatialRelation.esriSpatialRelWithin.name();
        } else {
            // The plain copy shares the template's key lists rather than copying them.
            inJoin.keyFields = template.keyFields;
            inJoin.parentKeyFields = template.parentKeyFields;
            inJoin.type = template.type;
            inJoin.operator = template.operator;
        }

        return inJoin;
    }

    /**
     * Ensures that all of the right dataset's ADS entity definitions are unique
     * within the left data set 
     * 
     * @param leftEntityDefinition the root entity definition
     * @param rAds the right ADS
     */
    public static void ensureUniqueEntityIds(EntityDefinition leftEntityDefinition, AnalyticDataset rAds) {
        // Seeds the taken names with every entity in the left tree. Passes over the right tree
        // repeat until one renames nothing, because a new name can itself clash. For example, T
        // becomes T_2, and if T_2 is already taken, a later pass gives T_2_2.
        boolean reCheckIds = false;
        Map<String, EntityDefinition> takenIds = new HashMap<>();
        leftEntityDefinition.forEach(e -> takenIds.put(e.name, e));

        do {
            // The map carries over between passes. A right entity whose recorded entry is itself
            // is not renamed again.
            reCheckIds = ensureUniqueEntityIdsImpl(rAds.entity, takenIds, rAds);
        } while (reCheckIds);
    }

    /**
     * Checks ids depth first to ensure that a child node entity id is assigned
     * before any parent node assigns it themselves
     * 
     * @param ed the entity definition being checked for uniqueness
     * @param ids the taken ids
     * @param rAds the ADS that is being checked for unique ids
     * @return whether any entity id was renamed
     */
    private static boolean ensureUniqueEntityIdsImpl(EntityDefinition ed, Map<String, EntityDefinition> ids, AnalyticDataset rAds) {
        // Post-order walk: children are registered or renamed before their parent. A renamed
        // entity's new name is not recorded in this pass; it is picked up on the next one.
        boolean idRenamed = false;
        if (ed.relatedEntities != null) {
            for (EntityDefinition child : ed.relatedEntities) {
                if (ensureUniqueEntityIdsImpl(child, ids, rAds)) {
                    idRenamed = true;
                }
            }
        }
        if (ids.containsKey(ed.name) && !ids.get(ed.name).equals(ed)) {
            String newName = ed.name + "_2";
            idRenamed = true;
            ADSConfigManager.renameEntity(ed, rAds, newName);
        } else {
            ids.put(ed.name, ed);
        }

        return idRenamed;
    }

    /**
     * Check if ADS Dataset limitation will prevent running this tool in current form
     */
    public static void checkADSLimitations(ADSDataset<? extends Dataset.Field> left,
                                           List<ADSDataset<? extends Dataset.Field>> rightDatasets, List<Join> joinParams) {
        // Each rule below replaces a dataset's ADS with a view built by ADSViewCreator. leftAds
        // and rightAds are read once, so later rules still test the ADS as it was read, and each
        // can install a view of it.
        AnalyticDataset leftAds = left.getAnalyticDataset();

        // A Multi left dataset without unique id fields is turned into a view before any per-join
        // rule runs.
        if (((left instanceof Multi) && leftAds.uniqueIdFields.isEmpty())) {
            left.setAnalyticDataset(new ADSViewCreator(leftAds).create());
        }

        boolean leftConverted = false;

        for (Join join : joinParams) {
            /* If left dataset contains CalculatedField or aggregate field */
            ADSDataset rightDataset = rightDatasets.stream().filter(ds -> ds.getId().equals(join.rightDataset))
                    .findFirst().orElseThrow(() -> new RuntimeException("Entity not found"));

            AnalyticDataset rightAds = rightDataset.getAnalyticDataset();

            for (JoinField jField : join.fields) {
                // Every join field must exist by name in its ADS, or the tool fails with "Field
                // not found".
                Field lField = leftAds.fields.stream().filter(f -> f.name.equals(jField.left)).findFirst()
                        .orElseThrow(() -> new RuntimeException("Field not found"));

                Field rField = rightAds.fields.stream().filter(f -> f.name.equals(jField.right)).findFirst()
                        .orElseThrow(() -> new RuntimeException("Field not found"));

                // A calculated or statistic left join field converts the left side at most once
                // across all joins and fields.
                if ((lField instanceof CalculatedField || lField.statistic != null)
                        && !leftConverted) {
                    left.setAnalyticDataset(new ADSViewCreator(leftAds).create());
                    leftConverted = true;
                }

                /* If right dataset contains CalculatedField or aggregate field */
                if ((rField instanceof CalculatedField) || rField.statistic != null) {
                    rightDataset.setAnalyticDataset((new com.esri.insights.tools.ads.ADSViewCreator(rightAds)).create());
                }

                if (rightDataset instanceof ADSDataset.Multi) {
                    // A right Multi with no unique ids is converted, except when the left join
                    // field is a geometry field.
                    if (rightAds.uniqueIdFields.isEmpty() && !ADSConfigManager.getFieldType(lField)
                            .equals(esriFieldType.esriFieldTypeGeometry.name())) {
                        rightDataset.setAnalyticDataset((new com.esri.insights.tools.ads.ADSViewCreator(rightAds)).create());
                    }
                }

                /* If left dataset has outer entity relationship */
                if ((!leftAds.entity.relatedEntities.isEmpty())
                        && leftAds.entity.relatedEntities.stream()
                        .anyMatch(entity -> !entity.type.equalsIgnoreCase("INNER"))) {
                    if (jField.op == JoinOperator.INTERSECTS) {
                        left.setAnalyticDataset(new ADSViewCreator(leftAds).create());
                    }
                }

                /* If right dataset has outer entity relationship */
                if ((!rightAds.entity.relatedEntities.isEmpty())
                        && rightAds.entity.relatedEntities.stream()
                        .anyMatch(entity -> !entity.type.equalsIgnoreCase("INNER"))) {
                    if (jField.op == JoinOperator.INTERSECTS) {
                        rightDataset.setAnalyticDataset(new ADSViewCreator(rightAds).create());
                    }
                }
            }

            /* If join cardinality is not inner and there is a filter on child entity */
            if((!JoinType.INNER.equals(join.type))
                    && rightAds.entity.filter != null) {
                rightDataset.setAnalyticDataset((new ADSViewCreator(rightAds)).create());
            }
        }

        // These final checks run on each right dataset's current ADS, which may already be a view.
        // The left check below uses the ADS read at the start.
        for (ADSDataset rightDS : rightDatasets) {
            checkADSForAggregate(rightDS, rightDS.getAnalyticDataset());
        }

        checkADSForAggregate(left, leftAds);

    }

    /**
     * Forces a view for each field with a statistic, and for each relation under the root whose
     * operator is neither null nor EQUALS, such as a spatial operator. Every hit builds a fresh
     * view from the same ads argument.
     */
    private static void checkADSForAggregate(ADSDataset dataset, AnalyticDataset ads) {
        /* Check for aggregate fields in fields */
        for (Field field : ads.fields) {
            if (!(field.statistic == null)) {
                dataset.setAnalyticDataset(new ADSViewCreator(ads).create());
            }
        }

        /* Check for aggregate fields in relations */
        if (!(ads.entity.relatedEntities == null)) {
            for (EntityDefinition entity : ads.entity.relatedEntities) {
                if (!(entity.operator == null || entity.operator.equalsIgnoreCase(EQUALS))) {
                    dataset.setAnalyticDataset(new ADSViewCreator(ads).create());
                }
            }
        }
    }

    /**
     * Returns true at the first join whose first field pair has mismatched spatial references. It
     * pairs joins with right datasets by position, so params.join and rightDatasets must be in the
     * same order.
     */
    private boolean checkUnsupportedSpatialJoin(ADSDataset<? extends Dataset.Field> leftDataset,
            List<ADSDataset<? extends Dataset.Field>> rightDatasets) {
        for (int i = 0; i < params.join.size(); i++) {
            Join join = params.join.get(i);
            Field lField = leftDataset.getAnalyticDataset().getField(join.fields.get(0).left);
            Field rField = rightDatasets.get(i).getAnalyticDataset().getField(join.fields.get(0).right);
            if (!ADSConfigManager.datasetSRIDsMatch(lField, rField)) {
                return true;
            }
        }
        return false;
    }

    private String addRightEntityToAnalyticDatasetAndReturnName(Join joinInfo,
            EntityDefinition leftEntityDefinition, ADSDataset<? extends Dataset.Field> dataset) {
        // This is the left dataset's own ADS, not the output clone, so each join's left fields are
        // matched only against the left dataset's fields, never against fields merged in by
        // earlier joins.
        AnalyticDataset leftAnalyticDataset = leftDataset.getAnalyticDataset();
        List<Field> leftFields = leftAnalyticDataset.fields;

        List<String> leftFieldNames = new ArrayList<>();
        List<String> rightFieldNames = new ArrayList<>();

        /* Retrieve ADS Fields to be joined */

        resolveKeyFields(leftFieldNames, rightFieldNames, joinInfo);

        /* Create new right ADS Dataset where fields match field of left ds */
        ADSDataset rightDataset = rightDatasets
                .stream()
                .filter(ds -> ds.getId().equals(joinInfo.rightDataset))
                .findFirst()
                .get();

        // The clone keeps the right dataset's ADS unchanged. Re-rooting uses the right field's
        // original name, so it must run before renameFields below.
        AnalyticDataset rightAnalyticDataset = sendCorrectEntityToRoot(
                ADSConfigManager.cloneAnalyticDataset(rightDataset.getAnalyticDataset()),
                joinInfo.fields.get(0).right);

        /* Update Field Names of Right ADS */
        renameFields(rightAnalyticDataset, leftFields, joinInfo.renameFields);

        // Right names were already mapped through the renames by resolveKeyFields, so they match
        // the renamed right ADS.
        List<Field> leftADSFields = getADSFields(leftFieldNames, leftFields);
        List<Field> rightADSFields = getADSFields(rightFieldNames, rightAnalyticDataset.fields);

        // getADSFields throws on any missing name, so this is reached only when the join has no
        // fields at all.
        if (leftADSFields.size() < 1)
            throw new RuntimeException("Cannot find field in left ADS dataset.");

        if (rightADSFields.size() < 1)
            throw new RuntimeException("Cannot find field in right ADS dataset.");

        EntityDefinition rightEntityDefinition = rightAnalyticDataset.entity;

        // All join fields on each side must come from that side's join entity; otherwise the
        // link's key lists would span entities.
        checkAllFieldsFromOneEntity(leftADSFields, leftEntityDefinition.name);

        checkAllFieldsFromOneEntity(rightADSFields, rightEntityDefinition.name);

        /*
         * Rename entities of the right ADS whose names are already taken in the left ADS
         */
        ensureUniqueEntityIds(leftEntityDefinition, rightAnalyticDataset);

        /*
         * Append the right ADS's fields, location definitions, unique ids and views
         * to the output dataset
         */
        mergeQueries(dataset, leftAnalyticDataset.whereFilter, rightAnalyticDataset, joinInfo.renameFields);

        // Entity names may have been changed above, so read the root entity again
        rightEntityDefinition = rightAnalyticDataset.entity;

        // Attaches the re-rooted right tree under the left join entity in the output ADS, because
        // leftEntityDefinition came from the clone.
        leftEntityDefinition.relatedEntities.add(rightEntityDefinition);

        // Identify key fields
        rightEntityDefinition.keyFields = rightADSFields.stream().filter(f -> f instanceof CatalogField)
                .map(CatalogField.class::cast).map(f -> f.getSource())
                .collect(Collectors.toList());
        rightEntityDefinition.parentKeyFields = leftADSFields.stream().filter(f -> f instanceof CatalogField)
                .map(CatalogField.class::cast).map(f -> f.getSource())
                .collect(Collectors.toList());

        // Only the first field's operator decides whether the link is spatial (Intersects) or
        // EQUALS.
        if (joinInfo.fields.get(0).op.equals(JoinOperator.INTERSECTS)) {
            rightEntityDefinition.operator = esriSpatialRelation.esriSpatialRelIntersects.name();
        } else {
            rightEntityDefinition.operator = EQUALS;
        }

        // A missing join type defaults to INNER; otherwise the enum name is stored.
        rightEntityDefinition.type = joinInfo.type == null? "INNER": joinInfo.type.name();

        // Preserve geometry-field as appropriate for cardinality
        if (joinInfo.cardinality != null) {
            // N_TO_ONE keeps the left geometry and ONE_TO_N keeps the right one. Any other or
            // missing cardinality leaves the geometry field as it stands.
            if (joinInfo.cardinality == Cardinality.N_TO_ONE && leftAnalyticDataset.geometryField != null) {
                assignGeometryField(leftAnalyticDataset.geometryField, dataset);
            } else if (joinInfo.cardinality == Cardinality.ONE_TO_N && rightAnalyticDataset.geometryField != null) {
                assignGeometryField(rightAnalyticDataset.geometryField, dataset);
            }
        }

        return rightAnalyticDataset.name;
    }

    /**
     * Looks the field up in the output ADS, which already holds the merged right fields, and
     * expects it to be a catalog field with a location definition of the same name.
     */
    private void assignGeometryField(AnalyticDataset.GeometryField geometryField, ADSDataset adsDataset) {
        AnalyticDataset analyticDataset = adsDataset.getAnalyticDataset();
        CatalogField shape = (CatalogField) analyticDataset.getField(geometryField.name);
        ADSConfigManager.setGeo(analyticDataset, analyticDataset.getLocationDefinition(geometryField.name), shape);
    }

    /**
     * Left names are used as given. Each right name is replaced by the first rename targeting it,
     * matching the renamed right ADS.
     */
    private void resolveKeyFields(List<String> leftFieldNames, List<String> rightFieldNames, Join joinInfo) {
        for (JoinField joinField : joinInfo.fields) {
            FieldRename renameField = joinInfo.renameFields
                    .stream()
                    .filter(rnField -> rnField.field.equals(joinField.right))
                    .findFirst()
                    .orElse(null);

            leftFieldNames.add(joinField.left);
            rightFieldNames.add(renameField == null ? joinField.right : renameField.outField);
        }
    }

    /**
     * Applies the renames across the right ADS: field names, related fields, location definitions,
     * the geometry field and unique ids. Each entry is renamed at most once. With A→B and B→C, a
     * field named A becomes B, not C.
     */
    private void renameFields(AnalyticDataset rightDefinition, List<Field> leftFields,
            List<FieldRename> renameFields) {
        // Iterates through all of the fields and updates them with the out name
        rightDefinition.fields.forEach(f -> {
            for (FieldRename rename : renameFields) {
                if (f.name.equals(rename.field)) {
                    f.name = rename.outField;
                    break;
                }
            }
            if (f.relatedFields == null)
                return; // if there are no related fields, then there is nothing to change
            // Related field names are replaced in place, so their order is kept.
            for (int i = 0; i < f.relatedFields.size(); i++) {
                for (FieldRename rename : renameFields) {
                    if (f.relatedFields.get(i).equals(rename.field)) {
                        f.relatedFields.set(i, rename.outField);
                        break;
                    }
                }
            }
        });

        // update the information in the location definitions
        rightDefinition.locationDefinitions.forEach(ld -> {

            for (FieldRename rename : renameFields) {
                if (ld.geoField.equals(rename.field)) {
                    ld.geoField = rename.outField;
                    break;
                }
            }

            // Replaces each matching related field at its own index, walking backwards.
            for (int i = ld.relatedFields.size() - 1; i >= 0; i--) {
                for (FieldRename rename : renameFields) {
                    if (ld.relatedFields.get(i).equals(rename.field)) {
                        ld.relatedFields.remove(i);
                        ld.relatedFields.add(i, rename.outField);
                        break;
                    }
                }
            }
        });

        // update any geometry references
        for (FieldRename rename : renameFields) {
            // Renames the geometry field by the first matching rename, if there is one.
            if (rightDefinition.geometryField != null && rightDefinition.geometryField.name.equals(rename.field)) {
                rightDefinition.geometryField.name = rename.outField;
                break;
            }
        }

        // if unique ID's match any key fields, they will need to be changed
        if (rightDefinition.uniqueIdFields == null)
            return; // if there are no unique id fields, then there is nothing to change
        // Unique ids are renamed too, so they keep matching the renamed field names that
        // mergeQueries copies into the output.
        for (int i = 0; i < rightDefinition.uniqueIdFields.size(); i++) {
            for (FieldRename rename : renameFields) {
                if (rightDefinition.uniqueIdFields.get(i).equals(rename.field)) {
                    rightDefinition.uniqueIdFields.set(i, rename.outField);
                    break;
                }
            }
        }
    }

    /**
     * Throws on the first catalog field whose entity name differs; non-catalog fields and an empty
     * list pass.
     */
    private void checkAllFieldsFromOneEntity(List<Field> fields, String entityId) {
        if (fields.size() == 0)
            return;

        for (Field field : fields) {
            if (field instanceof CatalogField && !entityId.equals(((CatalogField) field).entityName))
                throw new RuntimeException("Cannot have fields from multiple entities in a join.");
        }
    }

    /**
     * Returns ADS fields in the order of the requested names, taking the first field with each
     * name. Asking for ["A","B"] when only A exists throws "Could not find all fields."
     */
    private List<Field> getADSFields(List<String> fields, List<Field> adsFields) {
        List<Field> retVal = new ArrayList<>();

        for (String fieldId : fields) {
            for (Field adsField : adsFields) {
                if (fieldId.equals(adsField.name)) {
                    retVal.add(adsField);
                    break;
                }
            }
            // Stops scanning once every requested name has been matched.
            if (retVal.size() == fields.size())
                break;
        }

        if (retVal.size() != fields.size())
            throw new RuntimeException("Could not find all fields.");

        return retVal;
    }

    /**
     * Appends the right ADS's fields, hidden fields, location definitions, unique ids
     * and views to the dataset's ADS.
     */
    private void mergeQueries(ADSDataset dataset, Filter leftFilter, AnalyticDataset rightDs, List<FieldRename> renaming) {
        // Appends into the output dataset's ADS, so fields from several joins accumulate in join
        // order.
        AnalyticDataset newDataset = dataset.getAnalyticDataset();
        newDataset.fields.addAll(rightDs.fields);
        newDataset.hiddenFields.addAll(rightDs.hiddenFields);
        newDataset.locationDefinitions.addAll(rightDs.locationDefinitions);

        // Left ids [OID] with right ids [RID] become [OID, RID]; with no right ids they become an
        // empty list. Empty left ids stay as they are.
        if (newDataset.uniqueIdFields != null && !newDataset.uniqueIdFields.isEmpty()) {
            // the combined ids are only valid if the right dataset has unique ids as well
            if (rightDs.uniqueIdFields != null && !rightDs.uniqueIdFields.isEmpty())
                newDataset.uniqueIdFields.addAll(rightDs.uniqueIdFields);
            else
                newDataset.uniqueIdFields = new ArrayList<>();
        }

        newDataset.views.addAll(rightDs.views);
    }
}

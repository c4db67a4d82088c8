/*
 * Builds an aggregated copy of an ADS-backed dataset: execute turns the tool parameters into
 * statistic fields, group-by names and carried-along out fields, assembles them into the result
 * analytic dataset, then publishes it as a feature service. setStatistics, setGroupBy and
 * setOutFields run in that order and fill the shared groupBy, outFields and statistics lists,
 * which initResultFields and getUniqueIdFields then read. When the result's geometry field cannot
 * be set directly, complexSetGeo walks nested view definitions through the static viewDefStack to
 * the raw geometry table. addComplexGeoField and joinToRawGeoTable then join that table back in.
 */
package com.esri.insights.tools.aggregate;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.Statistic;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.FilterTools;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Utils;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AggregateToolADS extends ADSTool<AggregateParameters>{

    private final ADSDataset<? extends Dataset.Field> inDataset;
    private final Context context;
    /**
     * Static, so one stack serves every instance. complexSetGeo replaces it at the start of each
     * walk and getNextViewReference pushes and pops it; both are synchronized on the class, so two
     * walks cannot interleave on it.
     */
    private static Deque<AnalyticDataset> viewDefStack = new ArrayDeque<>();
    /**
     * Names grouped on, with the feature layer OID expanded into the ADS key fields. These lists
     * are appended to during execute and never cleared here, so an instance holds the state of one
     * run.
     */
    List<String> groupBy = new ArrayList<>();
    /**
     * Extra columns kept per group, filled by setOutFields and addGeometryField and merged with
     * groupBy, duplicates dropped, into the group-by field list.
     */
    List<String> outFields = new ArrayList<>();
    /**
     * Statistic fields of the result: user statistics plus min statistics for group-by child
     * fields and for out fields. initResultFields reassigns it after dropping names that clash
     * with group-by columns.
     */
    List<AnalyticDataset.Field> statistics = new ArrayList<>();

    public AggregateToolADS(AggregateParameters parameters, Context context, ADSDataset dataset) {
        super(parameters, context);
        this.inDataset = dataset;
        this.context = context;
    }

    /**
     * An InsightsException passes through unchanged. Any other failure is wrapped in an
     * InsightsException with TOOL_EXECUTION_FAILED_UNKNOWN_REASON and the tool name.
     */
    public Dataset execute(String outDataset) {

        try {
            ADSDataset.Simple resultDataset = initResultDataset(outDataset);
            // Must come before the setters below, since they all read and change the analytic
            // dataset held by resultDataset.
            resultDataset.setAnalyticDataset(createViewIfNecessary(resultDataset));
            AnalyticDataset resultAnalytic = resultDataset.getAnalyticDataset();

            // setGroupBy adds min statistics for child fields after the user statistics.
            // setOutFields must follow setGroupBy because it skips names already in groupBy.
            if (params.statistics != null && !params.statistics.isEmpty()) {
                setStatistics(resultDataset);
            }

            if (params.groupBy != null && !params.groupBy.isEmpty()) {
                setGroupBy(resultDataset);
            }

            if (params.outFields != null && !params.outFields.isEmpty()) {
                setOutFields(resultDataset);
            }

            //combination of GroupBy and OutFields
            List<AnalyticDataset.Field> groupByFields = Stream.concat(groupBy.stream(), outFields.stream())
                    .distinct()
                    .map(resultAnalytic::getField)
                    .collect(Collectors.toList());

            // Subclasses may override initResultFields and getUniqueIdFields to change column
            // order and row identity.
            List<AnalyticDataset.Field> resultFields = initResultFields(resultAnalytic, groupByFields);
            // Runs before the fields are assigned because it may rewrite resultFields, swapping in
            // a joined geometry field and its keys, and it resets the location definitions.
            assignGeometryField(resultAnalytic, resultFields);
            resultAnalytic.fields = resultFields;
            // Reads geometryField and the fields just assigned, so it has to come after the two
            // lines above.
            resultAnalytic.uniqueIdFields = getUniqueIdFields(resultAnalytic, groupByFields);
            resultDataset.setAnalyticDataset(resultAnalytic);
            // The extent comes from the input dataset, using whichever geometry field
            // assignGeometryField left on the result.
            FeatureLayer.Extent existingExtent = ADSConfigManager.getExtent(inDataset, resultAnalytic.geometryField);
            // Service name is "Statistics_" plus the input name; for example, input "Parcels"
            // gives "Statistics_Parcels".
            resultDataset.createFeatureService("Statistics_" + inDataset.getName(),
                    inDataset.getName(), workspace, context.featureServiceService, null, existingExtent, false);
            // Every catalog field of the result gets the result dataset's ADS key field as its
            // keyField.
            ADSConfigManager.getCatalogFields(resultAnalytic.fields).forEach(f -> f.keyField = resultDataset.getAdsKeyField());

            return resultDataset;

        } catch (InsightsException e) {
            // Caught ahead of the generic handler so an InsightsException keeps its own log code
            // instead of being wrapped again.
            throw Throwables.propagate(e);
        } catch (Exception e) {
            throw new InsightsException(LogCode.TOOL_EXECUTION_FAILED_UNKNOWN_REASON,
                    ImmutableMap.of("name", params.getName()), e);
        }
    }

    /**
     * Returns a new view from ADSViewCreator when any statistic source field or group-by field is
     * a calculated field or already carries a statistic. Otherwise the analytic dataset is
     * returned unchanged. Names the dataset does not have are ignored by the check.
     */
    private AnalyticDataset createViewIfNecessary(ADSDataset.Simple resultDataset) {
        AnalyticDataset analytic = resultDataset.getAnalyticDataset();
        // Null parameter lists become empty lists, so the check works when only statistics or only
        // group-by fields are given.
        final List<Statistic> stats = params.statistics == null ? new ArrayList<>() : params.statistics;
        final List<String> groupBys = params.groupBy == null ? new ArrayList<>() : params.groupBy;
        boolean resultBuiltOnCalcField = Stream.concat(stats.stream().map(s -> s.field), groupBys.stream())
                .map(fieldName -> analytic.hasField(fieldName) ? analytic.getField(fieldName) : null)
                .anyMatch(field -> field != null && (field instanceof AnalyticDataset.CalculatedField || field.statistic != null));
        if (resultBuiltOnCalcField) {
            return new ADSViewCreator(analytic).create();
        } else {
            return analytic;
        }
    }

    /**
     * Any input that is not Simple is treated as Multi. Both paths pass the input's state, its
     * timestamp and this tool's workspace.
     */
    private ADSDataset.Simple initResultDataset(String outDataset) {
        if (inDataset instanceof ADSDataset.Simple) {
            return ADSDatasetFactory.createADSDataset((ADSDataset.Simple) inDataset, outDataset,
                    inDataset.getState(), inDataset.getTimestamp(), workspace);
        } else {
            return ADSDatasetFactory.createADSDataset((ADSDataset.Multi) inDataset, outDataset,
                    inDataset.getState(), inDataset.getTimestamp(), workspace);
        }
    }

    /**
     * Result columns are the group-by columns, then the statistics. A statistic whose name equals
     * a group-by column is dropped; for example, a min statistic named STATE is dropped when STATE
     * is also grouped on. The filtered list replaces the statistics field.
     */
    protected List<AnalyticDataset.Field> initResultFields(
            AnalyticDataset ads, List<AnalyticDataset.Field> groupByFields)
    {
        List<AnalyticDataset.Field> resultFields = new ArrayList<>();
        resultFields.addAll(groupByFields);
        statistics = statistics.stream()
                .filter(stat -> {
                    Optional<AnalyticDataset.Field> groupByField =
                            groupByFields.stream().filter(gbf -> stat.name.equals(gbf.name)).findFirst();
                    return !groupByField.isPresent();
                })
                .collect(Collectors.toList());
        resultFields.addAll(statistics);
        return resultFields;
    }

    /**
     * Without a geometry field, rows are identified by the group-by column names. With one, the
     * key fields of its location definition are used instead.
     */
    protected List<String> getUniqueIdFields(
            AnalyticDataset ads, List<AnalyticDataset.Field> groupByFields)
    {
        return ads.geometryField == null
                ? groupByFields.stream().map(field -> field.name).collect(Collectors.toList())
                : ADSConfigManager.getLocDefKeyFields(
                ads.geometryField.keyFields, ads.fields, ads.geometryField.entityName);
    }

    /**
     * A group-by on the layer OID is expanded into the comma-separated ADS key field; a key field
     * "ID1,ID2" adds ID1 and ID2. Other names are added as given.
     */
    private void setGroupBy(ADSDataset.Simple resultDataset)
    {
        for (String field : params.groupBy) {
            if (isGeneratedOIDFieldName(field)) {
                final List<String> keyFields = Arrays.asList(resultDataset.getAdsKeyField().split(","));
                groupBy.addAll(keyFields);
            } else {
                groupBy.add(field);
            }
        }
        AnalyticDataset resultAnalyticDataset = resultDataset.getAnalyticDataset();
        // For every group-by field of OID type, FilterTools.notnullFilter on that field is merged
        // into the result's existing where filter.
        groupBy.forEach(groupByField -> {
            if (ADSConfigManager.getFieldType(resultAnalyticDataset.getField(groupByField)).equals(esriFieldType.esriFieldTypeOID.name())) {
                resultAnalyticDataset.whereFilter =
                        FilterTools.mergeFilters(resultAnalyticDataset.whereFilter, FilterTools.notnullFilter(Collections.singletonList(groupByField)));
            }
        });
        AnalyticDataset inAnalytic = resultDataset.getAnalyticDataset();

        // Each group-by field's related fields get a min statistic under their own name and alias,
        // so each group carries one value for them.
        List<AnalyticDataset.Field> groupByChildFields = getGroupByChildFields(resultDataset, groupBy);
        for (AnalyticDataset.Field child : groupByChildFields) {
            AnalyticDataset.Field statField = ADSConfigManager.cloneInField(inAnalytic, child.name, null);
            statField.statistic = esriStatisticType.min.toString();
            statField.name = child.name;
            statField.alias = ADSConfigManager.getFieldAlias(child.name, inAnalytic.fields);
            statistics.add(statField);
        }
    }

    /**
     * getFeatureLayerOID wraps any lookup failure in IllegalStateException, so this throws rather
     * than returning false when the layer cannot be resolved.
     */
    private boolean isGeneratedOIDFieldName(String field)
    {
        return field.equals(getFeatureLayerOID(inDataset.getAnalyticDataset()));
    }

    /**
     * Flattens the relatedFields of every group-by field and resolves each name back to a field of
     * the dataset's analytic dataset.
     */
    private static List<AnalyticDataset.Field> getGroupByChildFields(ADSDataset dataset, List<String> groupByFields)
    {
        return groupByFields
                .stream()
                .flatMap(field -> dataset.getAnalyticDataset().getField(field).relatedFields.stream())
                .map(child -> dataset.getAnalyticDataset().getField(child))
                .collect(Collectors.toList());
    }

    /**
     * Each statistic becomes a cloned input field renamed to its outField, with the statistic type
     * set and a result type from getStatTypeByField. Names starting with "esri_oid" go through
     * getStatisticOID. Other clones lose geometryType and spatialReference, so a statistic is not
     * treated as a geometry column.
     */
    private void setStatistics(ADSDataset resultDataset) {

        AnalyticDataset analyticDataset = resultDataset.getAnalyticDataset();

        for (Statistic statistic : params.statistics) {

            AnalyticDataset.Field statField;
            if (statistic.field.startsWith("esri_oid")) {
                statField = getStatisticOID(analyticDataset, statistic);
            } else {
                statField = ADSConfigManager.cloneInField(analyticDataset, statistic.field, null);
                statField.geometryType = null;
                statField.spatialReference = null;
            }

            ADSConfigManager.setFieldType(statField, getStatTypeByField(statField, statistic));
            statField.statistic = statistic.type.toString();
            statField.name = statistic.outField;
            statField.alias = ADSConfigManager.getFieldAlias(statistic.outField, analyticDataset.fields);
            statistics.add(statField);
        }
    }

    /**
     * count and count_distinct give Integer, and min and max keep the source field's type. Any
     * other statistic type gives Double, so a statistic other than min or max on an Integer field
     * is stored as Double.
     */
    private esriFieldType getStatTypeByField(AnalyticDataset.Field statField, Statistic statisticField)
    {
        switch(statisticField.type) {
            case count:
            case count_distinct:
                return esriFieldType.esriFieldTypeInteger;
            case max:
            case min:
                return esriFieldType.valueOf(ADSConfigManager.getFieldType(statField));
            default:
                return esriFieldType.esriFieldTypeDouble;
        }
    }

    /**
     * When no field has exactly this name, only count is accepted, and it is built as a calculated
     * Integer field with expression "1", so every row has a value to count. Any other statistic
     * type throws UnsupportedOperationException. An existing field is cloned like an ordinary
     * statistic field.
     */
    private AnalyticDataset.Field getStatisticOID(AnalyticDataset analyticDataset, Statistic statistic)
    {
        final AnalyticDataset.Field nonOIDfield =
                analyticDataset.fields.stream().filter(field -> field.name.equals(statistic.field)).findFirst().orElse(null);

        final AnalyticDataset.Field statField;
        if (nonOIDfield == null) {
            if (!(statistic.type.equals(esriStatisticType.count))) {
                throw new UnsupportedOperationException("Unsupported statistic");
            }
            statField = new AnalyticDataset.CalculatedField();
            ((AnalyticDataset.CalculatedField)statField).expression = "1";
            ((AnalyticDataset.CalculatedField)statField).type = esriFieldType.esriFieldTypeInteger.name();
        } else {
            statField = ADSConfigManager.cloneInField(analyticDataset, statistic.field, null);
            statField.geometryType = null;
            statField.spatialReference = null;
        }
        return statField;
    }

    /**
     * Out fields that are keys or geometry are added to outFields and grouped on. Any other out
     * field becomes a min statistic instead. Names already grouped on are skipped.
     */
    private void setOutFields (ADSDataset.Simple resultDataset)
    {
        AnalyticDataset inAnalytic = resultDataset.getAnalyticDataset();
        final String featureLayerOID = getFeatureLayerOID(inAnalytic);
        List<String> minStatNames = new ArrayList<>();
        for (String fieldName : params.outFields) {
            if (groupBy.contains(fieldName)) {
                continue;
            }
            // A generated or layer OID stands for the whole key, so the ADS key fields, split on
            // commas, are added instead.
            if (fieldName.startsWith("esri_oid") || fieldName.equals(featureLayerOID)) {
                final List<String> keyFields = Arrays.asList(resultDataset.getAdsKeyField().split(","));
                outFields.addAll(keyFields);
                continue;
            }
            AnalyticDataset.Field field = resultDataset.getAnalyticDataset().getField(fieldName);
            // A name already in outFields or already taken as a min statistic is skipped, so
            // repeated out fields yield one column.
            if (outFields.contains(fieldName) || minStatNames.contains(fieldName) || field.geometryType != null) {
                // For a geometry field, the location key fields are added through addGeometryField
                // before the geometry name itself.
                if (field.geometryType != null) {
                    this.addGeometryField(field);
                    outFields.add(field.name);
                }
                continue;
            }

            //Create statistics get group by for a non gby field
            AnalyticDataset.Field statField = ADSConfigManager.cloneInField(inAnalytic, field.name, null);
            statField.statistic = esriStatisticType.min.toString();
            statField.name = field.name;
            statField.alias = ADSConfigManager.getFieldAlias(field.name, inAnalytic.fields);
            statistics.add(statField);
            minStatNames.add(fieldName);
        }
    }

    /**
     * Resolves the source catalog, then the feature layer, then the name of its object id field.
     * Any exception is rethrown as IllegalStateException.
     */
    private String getFeatureLayerOID(AnalyticDataset analyticDataset)
    {
        try {
            RelationalCatalogInfo rcs = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
            FeatureLayerInfo featureLayer = ADSConfigManager.getFeatureLayer(rcs, analyticDataset, null);
            return featureLayer.getObjectIdField().getName();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks the field up in the input dataset, not the result. Only when a location definition
     * uses it as geoField and its catalog field has a catalogId are that location's resolved key
     * fields added to outFields. Otherwise nothing is added.
     */
    private void addGeometryField(AnalyticDataset.Field field)
    {
        AnalyticDataset inAnalytic = inDataset.getAnalyticDataset();
        AnalyticDataset.LocationDefinition loc = inAnalytic.locationDefinitions.stream()
                .filter(l -> l.geoField.equals(field.name)).findFirst().orElse(null);
        AnalyticDataset.CatalogField geoField =
                ADSConfigManager.getCatalogFields(inAnalytic.fields)
                        .filter(catField -> catField.name.equals(field.name)).findFirst().orElse(null);

        if ((geoField != null && geoField.catalogId != null) && loc != null) {
            for (String lockey : ADSConfigManager.getLocDefKeyFields(loc.keyFields, inAnalytic.fields, geoField.entityName)) {
                outFields.add(lockey);
            }
        }
    }

    /**
     * The first catalog field in resultFields with a geometryType decides the outcome, and its
     * type must be Geometry. setGeo is tried first, with complexSetGeo as a fallback, and the
     * result keeps exactly one location definition. Otherwise the geometry field and all location
     * definitions are cleared.
     */
    private void assignGeometryField(AnalyticDataset resultAnalytic, List<AnalyticDataset.Field> resultFields)
    {
        AnalyticDataset.CatalogField geoField =
                ADSConfigManager.getCatalogFields(resultFields).filter(field -> field.geometryType != null).findFirst().orElse(null);
        if (geoField != null && geoField.type.equals(esriFieldType.esriFieldTypeGeometry.name())) {
            AnalyticDataset.LocationDefinition locDef = resultAnalytic.locationDefinitions.stream()
                    .filter(l -> l.geoField.equals(geoField.name)).findFirst().orElse(null);
            if (locDef == null) {
                throw new IllegalStateException("LocationDefinition not found");
            }
            AnalyticDataset.LocationDefinition outLocDef= ADSConfigManager.setGeo(resultAnalytic, locDef, geoField);
            if(outLocDef == null) {
                outLocDef = complexSetGeo(resultFields, locDef, geoField, resultAnalytic);
                if (outLocDef == null) {
                    throw new IllegalStateException("LocationDefinition not found");
                }
            }
            resultAnalytic.locationDefinitions = Collections.singletonList(outLocDef);
        } else {
            resultAnalytic.geometryField = null;
            resultAnalytic.locationDefinitions = Collections.emptyList();
        }
    }

    /**
     * Follows the geometry field down through view definitions. It stops when a location
     * definition's geometry catalog field has a source equal to its catalogId, then hands that
     * field to addComplexGeoField. Returns null when the stack empties first.
     */
    public static synchronized AnalyticDataset.LocationDefinition complexSetGeo(List<AnalyticDataset.Field> resultFields, AnalyticDataset.LocationDefinition locDef,

            AnalyticDataset.CatalogField viewGeo, AnalyticDataset adsDataset) {
        AnalyticDataset currReference = null;
        viewDefStack = new ArrayDeque<>();
        AnalyticDataset rawGeoADS = adsDataset;
        AnalyticDataset.CatalogField rawGeoField = null;
        AnalyticDataset.CatalogField currentGeo = (AnalyticDataset.CatalogField) ADSConfigManager.cloneInField(adsDataset, viewGeo.name, esriFieldType.esriFieldTypeGeometry.toString()) ;
        while (true) {
            // The first pass looks up the field's name in adsDataset. Later passes use fieldId
            // when it is set, because lookups inside view definitions go by that id.
            String name = currentGeo.fieldId != null ? currentGeo.fieldId : currentGeo.name;
            String renamed = currReference == null ? currentGeo.name : name;
            if (currReference == null) {
                currReference = adsDataset;
            }
            AnalyticDataset.LocationDefinition viewLoc = currReference.locationDefinitions.stream()
                    .filter(l -> l.geoField.equals(renamed)).findFirst().orElse(null);
            if (viewLoc != null) {
                AnalyticDataset.CatalogField upGeo =
                        ADSConfigManager.getCatalogFields(currReference.fields).filter(f -> f.name.equals(renamed)).findFirst()
                                .orElseThrow(() -> new RuntimeException("Geo field not found"));
                // Otherwise the walk continues with upGeo, whose entityName selects the next view.
                if (upGeo.getSource().equals(upGeo.catalogId)){
                    rawGeoADS = currReference;
                    rawGeoField = upGeo;
                    break;
                } else {
                    currentGeo = upGeo;
                }
            }
            // When no location definition matched, currentGeo is unchanged and the next reference
            // comes from views whose id equals its entityName.
            currReference = getNextViewReference(currReference, currentGeo);
            if (currReference == null) break;
        }
        return rawGeoField != null ? addComplexGeoField(resultFields, rawGeoField, rawGeoADS, adsDataset, locDef, viewGeo) : null;
    }

    /**
     * Pushes the definition of every view in ref whose id matches the geometry's entityName, then
     * pops the most recently pushed one. Definitions left over from earlier steps are used when
     * later steps find no match. A null ref only pops.
     */
    public static synchronized AnalyticDataset getNextViewReference(AnalyticDataset ref, AnalyticDataset.CatalogField currentGeo){
        AnalyticDataset nextRef = null;
        if (ref != null) for (AnalyticDataset.ADSView v : ref.views) {
            if(v.id.equals(currentGeo.entityName)){
               viewDefStack.push(v.definition);
           }
        }

        if(viewDefStack.isEmpty()){
            nextRef= null;
        } else {nextRef = viewDefStack.pop(); }

        return nextRef;
    }

    /**
     * Adds the raw geometry table to adsDataset as a new related entity and returns the location
     * definition that setGeo builds from it.
     */
    public static AnalyticDataset.LocationDefinition addComplexGeoField(List<AnalyticDataset.Field> resultFields, AnalyticDataset.CatalogField rawGeoField, AnalyticDataset rawGeoADS,
        AnalyticDataset adsDataset,
        AnalyticDataset.LocationDefinition locDef,
        AnalyticDataset.CatalogField viewGeo) {
        AnalyticDataset.CatalogField finalRawGeoField = rawGeoField;
        AnalyticDataset.EntityDefinition entity = rawGeoADS.entity.find(e -> e.name.equals(finalRawGeoField.entityName));
        AnalyticDataset.EntityDefinition newEntity = new AnalyticDataset.EntityDefinition();
        AnalyticDataset.LocationDefinition viewLoc = rawGeoADS.locationDefinitions.stream()
                .filter(l -> l.geoField.equals(finalRawGeoField.name)).findFirst().orElseThrow(
                () -> new RuntimeException("Geo field not found"));
        // viewKeyFields are resolved against the raw dataset. parentKeyFields are resolved against
        // the dataset holding locDef and become the join keys.
        List<String> viewKeyFields = ADSConfigManager.getLocDefKeyFields(viewLoc.keyFields, rawGeoADS.fields, rawGeoField.entityName);
        List<String> parentKeyFields = ADSConfigManager.getLocDefKeyFields(locDef.keyFields, adsDataset.fields, viewGeo.entityName);

        newEntity.catalogId = entity.catalogId;
        newEntity.name = Utils.generateId();
        joinToRawGeoTable(adsDataset, newEntity, viewLoc, parentKeyFields);
        // viewLoc is the same instance found in rawGeoADS, so renaming its geoField below changes
        // it there as well.
        adsDataset.locationDefinitions.add(viewLoc);
        adsDataset.locationDefinitions.remove(locDef);
        ADSConfigManager.getEntityDefinition(adsDataset, locDef.geoField).relatedEntities.add(newEntity);

        // The cloned raw geometry takes the original geometry name and the new entity, so the
        // result keeps its column name while reading from the joined table; it replaces viewGeo in
        // resultFields.
        AnalyticDataset.CatalogField clonedGeo = (AnalyticDataset.CatalogField) ADSConfigManager.cloneInField(rawGeoADS, rawGeoField.name, esriFieldType.esriFieldTypeGeometry.name()) ;
        clonedGeo.name = locDef.geoField;
        clonedGeo.entityName = newEntity.name;
        viewLoc.geoField = locDef.geoField;
        resultFields.add(clonedGeo);
        resultFields.remove(viewGeo);

        // Each raw key field is cloned into the new entity. If a result field already has that
        // name, the clone replaces it in place and keeps its position. Otherwise it is added under
        // a name made unique among the result field names with an underscore suffix.
        for (String key : viewKeyFields) {
            AnalyticDataset.CatalogField clonedKey = (AnalyticDataset.CatalogField) ADSConfigManager.cloneInField(rawGeoADS, key, null);
            clonedKey.entityName = newEntity.name;

            Optional<AnalyticDataset.Field> keyField = resultFields.stream()
                .filter(field -> field.name.equals(key)).findAny();

            if(keyField.isPresent()) {
                int index = resultFields.indexOf(keyField.get());
                resultFields.set(index, clonedKey);
            } else {
                clonedKey.name = Utils.getUniqueNameFor(clonedKey.name,
                        resultFields.stream().map(f -> f.name).collect(Collectors.toList()), Utils.Suffixer.UNDERSCORE);
                resultFields.add(clonedKey);
            }
        }
        // If setGeo returns null, assignGeometryField throws "LocationDefinition not found".
        return ADSConfigManager.setGeo(adsDataset, viewLoc, clonedGeo);
    }

    /**
     * Each name in viewKeyFields becomes the source of the matching catalog field in adsDataset,
     * and unmatched names are dropped. For example, CNTY with source county_id gives county_id.
     * The entity's own keys are viewLoc's key fields, joined INNER.
     */
    public static void joinToRawGeoTable(AnalyticDataset adsDataset, AnalyticDataset.EntityDefinition newEntity,
            AnalyticDataset.LocationDefinition viewLoc, List<String> viewKeyFields) {
        newEntity.parentKeyFields = viewKeyFields.stream().map(key ->
                ADSConfigManager.getCatalogFields(adsDataset.fields).filter(f -> f.name.equals(key))
                .map(AnalyticDataset.CatalogField::getSource).findFirst().orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());
        newEntity.keyFields = viewLoc.keyFields;
        newEntity.type = "INNER";

        // If either side is empty, the unresolved names are used as parent keys. This happens only
        // when adsDataset has a catalog field of OID type; otherwise it throws
        // IllegalStateException.
        if(newEntity.parentKeyFields.isEmpty() || newEntity.keyFields.isEmpty()) {
            AnalyticDataset.CatalogField viewOid = ADSConfigManager.getCatalogFields(adsDataset.fields).filter(f -> f.type.equals(esriFieldType.esriFieldTypeOID.name())).findFirst().orElse(null);
            if (viewOid != null) {
                newEntity.parentKeyFields = viewKeyFields;
            } else {
                throw new IllegalStateException("Key fields not found");
            }
        }
    }
}

/*
 * Imports several related entity types of a dataset into separate catalog tables, then rebuilds
 * them as one result dataset joined along their relationships. importDataset imports each entity
 * type in turn through the shared DatasetImporter. It then passes the resulting tables to
 * constructJoinSql and buildSource. Both walk the relationship graph depth-first from the first
 * imported entity type: one emits FULL JOIN SQL and the other builds a tree of joined sources.
 * getNeighbours supplies the join keys to both walks, and each walk consumes a mutable list of
 * unvisited entity types so that every entity type is joined in only once.
 */
package com.esri.insights.jdbc;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.catalog.CatalogTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Imports multiple entity types with relationships
 */
class DatasetImporterMulti<TF extends Field,
                           TD extends Dataset<TF>,
                           S extends SpatialReference,
                           SQL extends SQLRunner,
                           Q extends QuerySpec>
{
	/**
	 * Does the per-entity import and creates the query specs, sources, fields and result dataset
	 * objects this class assembles.
	 */
	private DatasetImporter<TF, TD, S, SQL, Q> datasetImporter;

	DatasetImporterMulti(DatasetImporter<TF, TD, S, SQL, Q> datasetImporter)
	{
		this.datasetImporter = datasetImporter;
	}

	/**
	 * Maps each entity type directly related to entityType to the key field names to join it on.
	 * Sides are matched by identity (==), not equals. For ONE_TO_MANY the keys always come from
	 * the left side, and otherwise from the right side, whichever side entityType is on: A
	 * ONE_TO_MANY B yields A's keys whether called for A or for B. If two relationships link the
	 * same pair, the later one's keys replace the earlier ones.
	 */
	private static <F extends Field> Map<EntityType<F>, List<String>> getNeighbours(EntityType<F> entityType,
                                                                                	List<Relationship<EntityType<F>>> relationships)
	{
		// get all neighbours and the desired fields to join on
		Map<EntityType<F>, List<String>> neighboursAndKeyFieldsToJoinOn = new LinkedHashMap<>();
		for (Relationship<EntityType<F>> relationship : relationships)
		{
			if (relationship.getLeft() == entityType)
			{
				List<String> keyFields;
				//If one to many, then we need to grab the local side's key fields (otherwise it won't find the correct keys)
				if (relationship.getCardinality()==Relationship.Cardinality.ONE_TO_MANY){
					keyFields = entityType.getKeyFieldNames();
				} else {
					keyFields = relationship.getRight().getKeyFieldNames();
				}
				neighboursAndKeyFieldsToJoinOn.put(relationship.getRight(),keyFields);
			}
			else if (relationship.getRight() == entityType)
			{
				List<String> keyFields;
				//If one to many, then we need to grab the left side's key fields (otherwise it won't find the correct keys)
				if (relationship.getCardinality()==Relationship.Cardinality.ONE_TO_MANY){
					keyFields =  relationship.getLeft().getKeyFieldNames();
				} else {
					keyFields = entityType.getKeyFieldNames();
				}				neighboursAndKeyFieldsToJoinOn.put(relationship.getLeft(), keyFields);
			}
		}
		return neighboursAndKeyFieldsToJoinOn;
	}

	<F extends Field, D extends Dataset<F>> TD importDataset(D dataset,
                                                        	 Map<F, DatasetImporter.TargetField<S>> fields,
                                                             List<EntityType<F>> entityTypesToImport,
                                                             MapGeometry filterGeometry,
                                                             ResultReceiver resultReceiver, QueryService<D> queryService,
                                                             @Nullable QueryService.MaxRecords maxRecords,
                                                             @Nullable QueryService.Limit limit, boolean displayProgress,
                                                             CancellationService cancellationService)
	{
		// Keeps import order; its first key becomes the root of both join walks and gets alias t0.
		Map<EntityType<TF>, CatalogTable> entityTypeToTable = new LinkedHashMap<>();
		// Links each source entity type to its result counterpart so relationships can be
		// rewritten onto the result types.
		Map<EntityType<F>, EntityType<TF>> entityTypeMap = new LinkedHashMap<>();

		// filter out relationships with either side being excluded
		List<Relationship<EntityType<F>>> relationships = dataset.getRelationships().stream()
				.filter(r -> entityTypesToImport.contains(r.getLeft()) && entityTypesToImport.contains(r.getRight()))
				.collect(Collectors.toList());

		// Per result entity type, the fields createResultFields added beyond the selected ones;
		// these are selected through date-part SQL rather than as stored columns.
		Map<EntityType<TF>, List<TF>> timeComponentsMap = new HashMap<>();
		// Record counts are fetched up front for every entity type; a duplicate in
		// entityTypesToImport makes Collectors.toMap throw IllegalStateException.
		Map<EntityType<F>, Long> recordMap = entityTypesToImport.stream().collect(Collectors.toMap(entityType -> entityType, entityType -> queryService.getNumberOfRecords(dataset, entityType, cancellationService)));

		// Key fields and join-key fields are imported even when not selected, so the join SQL can
		// reference them, but only the selected native fields go into the result entity type.
		for (EntityType<F> entityType : entityTypesToImport)
		{
			// get all the native fields
			Set<F> entityTypeFields = entityType.getFields().stream().filter(f -> fields.keySet().contains(f))
					.collect(StreamUtils.toLinkedHashSet());

			// check if we have imported key fields already
			Set<F> nonNativeKeyFields = entityType.getKeyFields(dataset.getFields()).stream()
					.filter(f -> !entityTypeFields.contains(f))
					.collect(StreamUtils.toLinkedHashSet());

			// we also have to query any key fields from relationships that are not
			// part of the selected entity types
			getNeighbours(entityType, relationships)
					.forEach((neighbour, keyFields) -> keyFields.forEach(f -> nonNativeKeyFields.add(dataset.getField(f))));

			// gather the required fields
			Map<F, DatasetImporter.TargetField<S>> fieldsToImport =
					ListUtils.merge(entityTypeFields, nonNativeKeyFields).stream().distinct()
							.collect(StreamUtils.toLinkedMap(f -> f, fields::get));

			// we need to ensure columns from the connected entity types were removed from the fields
			Map<F, DatasetImporter.TargetField<S>> fieldsToIncludeInResultDataset =entityTypeFields.stream()
					.collect(StreamUtils.toLinkedMap(f -> f, fields::get));

			CatalogTable table;
			if (displayProgress){
				// The total is the sum of counts still pending, including this entity type,
				// because each is removed after use: counts 100 and 50 give totals 150 and then
				// 50.
				long remainingTotal = recordMap.values().stream().mapToLong(Long::longValue).sum();
				recordMap.remove(entityType);

				table = datasetImporter.importEntity(dataset, fieldsToImport, entityType, DatasetImporter.createSpatialFilter(filterGeometry, entityTypeFields),
						resultReceiver, queryService, maxRecords, limit,remainingTotal,
						progress -> resultReceiver.update(new Empty(progress, dataset.getConnectorId())),
						cancellationService);
			}else{
				table = datasetImporter.importEntity(dataset, fieldsToImport, entityType, DatasetImporter.createSpatialFilter(filterGeometry, entityTypeFields),
						resultReceiver, queryService, maxRecords, limit, cancellationService);
			}

			List<TF> resultFields = datasetImporter.createResultFields(fieldsToIncludeInResultDataset, table);

			// Result fields whose names match none of the selected fields are the added time
			// components.
			List<String> originalFields = fieldsToIncludeInResultDataset.keySet().stream()
					.map(Field::getName)
					.collect(Collectors.toList());
			List<TF> newTimeComponents = resultFields.stream()
					.filter(r -> !originalFields.contains(r.getName()))
					.collect(Collectors.toList());

			EntityType<TF> resultEntityType = datasetImporter.createNewEntityType(entityType, resultFields);
			timeComponentsMap.put(resultEntityType, newTimeComponents);

			entityTypeToTable.put(resultEntityType, table);
			entityTypeMap.put(entityType, resultEntityType);
		}

		// Because entityTypeMap returns the same objects that key entityTypeToTable and
		// timeComponentsMap, getNeighbours' identity checks still match during both walks.
		List<Relationship<EntityType<TF>>> resultRelationships = relationships.stream()
				.map(r -> new Relationship<>(entityTypeMap.get(r.getLeft()),
                        				     entityTypeMap.get(r.getRight()),
                                             r.getCardinality())
                )
				.collect(Collectors.toList());

		String sql = constructJoinSql(entityTypeToTable, resultRelationships, timeComponentsMap, fields);
		Q querySpec = datasetImporter.createQuerySpec(sql);
		List<EntityType<TF>> entityTypes = new ArrayList<>(entityTypeToTable.keySet());
		EntityType<TF> startWithEntity = entityTypes.get(0);

		// buildSource removes visited entries from entityTypes, so the list is not reused
		// afterwards; the result dataset takes its entity types from entityTypeMap instead.
		SourceDatabase<Q> source = buildSource(querySpec,
				entityTypes,
				startWithEntity,
				resultRelationships,
				entityTypeToTable);

		return datasetImporter.createResultDataset(dataset.getName(),
				new ArrayList<>(entityTypeMap.values()),
				resultRelationships,
				source);
	}

	/**
	 * Produces "SELECT <columns> FROM <root table> t0" followed by the FULL JOIN clauses from
	 * appendJoins. Field names are resolved to target column names through the caller's fields
	 * map.
	 */
	private <F extends Field> String constructJoinSql(Map<EntityType<TF>, CatalogTable> entityTypeToTable,
													  List<Relationship<EntityType<TF>>> relationships,
                                                      Map<EntityType<TF>, List<TF>> timeComponents,
                                                      Map<F, DatasetImporter.TargetField<S>> fields)
	{
		Map<String, String> nameToColumnName = fields.entrySet().stream()
				.collect(StreamUtils.toLinkedMap(e -> e.getKey().getName(), e -> e.getValue().getColumnName()));
		// A fresh list, so the removals in appendJoins leave entityTypeToTable untouched.
		List<EntityType<TF>> entityTypes = new ArrayList<>(entityTypeToTable.keySet());
		Map<EntityType<TF>, String> entityTypeToAlias = new LinkedHashMap<>();
		int i = 0;
		for (EntityType<TF> entityType : entityTypes)
		{
			entityTypeToAlias.put(entityType, "t" + i);
			i++;
		}

		StringJoiner selectFields = new StringJoiner(",");
		StringBuilder fromSql = new StringBuilder();

		EntityType<TF> startEntityType = entityTypes.get(0);
		appendJoins(entityTypeToTable, relationships, nameToColumnName, entityTypes, entityTypeToAlias, selectFields, fromSql,
				startEntityType, timeComponents);

		return new StringBuilder("SELECT ").append(selectFields.toString()).append(" FROM ")
				.append(datasetImporter.enquoter.enquote(entityTypeToTable.get(startEntityType))).append(" ")
				.append(entityTypeToAlias.get(startEntityType)).append(fromSql.toString()).toString();
	}

	/**
	 * Adds entityType's select columns, then a FULL JOIN for each neighbour not yet visited,
	 * recursing into each neighbour right after joining it.
	 */
	private void appendJoins(Map<EntityType<TF>, CatalogTable> entityTypeToTable,
							 List<Relationship<EntityType<TF>>> relationships,
                             Map<String, String> nameToColumnName,
                             List<EntityType<TF>> entityTypes,
                             Map<EntityType<TF>, String> entityTypeToAlias,
                             StringJoiner selectFields,
                             StringBuilder fromSql,
                             EntityType<TF> entityType,
                             Map<EntityType<TF>, List<TF>> timeComponents)
	{
		// Deliberately the same list object: removals are seen by every recursive call, so even
		// with cyclic relationships each entity type is joined once, and a neighbour already
		// reached through an earlier branch is skipped.
		List<EntityType<TF>> remainingEntities = entityTypes;
		remainingEntities.remove(entityType);

		String tableAlias = entityTypeToAlias.get(entityType);
		List<TF> newTimeComponentFields = timeComponents.get(entityType);

		for (TF field : entityType.getFields())
		{
			// Time components have no stored column, so they are skipped here and selected through
			// date-part SQL below.
			if (!newTimeComponentFields.contains(field)){
				selectFields.add(tableAlias + "." + datasetImporter.enquoter.enquote(nameToColumnName.get(field.getName())));

			}
		}

		if (!newTimeComponentFields.isEmpty()){
			Collection<String> datePartSql = datasetImporter.createDatePartSql(newTimeComponentFields);
			datePartSql.forEach(selectFields::add);
		}


		Map<EntityType<TF>, List<String>> neighboursAndFieldsToJoinOn = getNeighbours(entityType, relationships);
		for (Map.Entry<EntityType<TF>, List<String>> entry : neighboursAndFieldsToJoinOn.entrySet())
		{
			EntityType<TF> neighbour = entry.getKey();
			if (!remainingEntities.contains(neighbour))
				continue;

			CatalogTable neighbourTable = entityTypeToTable.get(neighbour);
			String neighbourTableAlias = entityTypeToAlias.get(neighbour);
			List<String> keyFields = entry.getValue();

			// With key id and aliases t0 and t1 this appends " FULL JOIN <table> t1 ON
			// t0.<id>=t1.<id>"; several keys are joined with AND, each enquoted after lookup by
			// field name.
			fromSql.append(" FULL JOIN ")
					.append(datasetImporter.enquoter.enquote(neighbourTable))
					.append(" ")
					.append(neighbourTableAlias)
					.append(" ON ")
					.append(keyFields.stream()
							.map(key -> String.format("%1$s.%3$s=%2$s.%3$s", tableAlias, neighbourTableAlias, datasetImporter.enquoter.enquote(nameToColumnName.get(key))))
							.collect(Collectors.joining(" AND ")));


			appendJoins(entityTypeToTable, relationships, nameToColumnName, remainingEntities, entityTypeToAlias, selectFields, fromSql, neighbour, timeComponents);
		}
	}

	/**
	 * Mirrors appendJoins: one source table per entity type, full-joined to each unvisited
	 * neighbour's subtree on columns of the same name on both sides.
	 */
	private SourceDatabase<Q> buildSource(Q querySpec, List<EntityType<TF>> entityTypes,
                                        EntityType<TF> currEntityType,
                                        List<Relationship<EntityType<TF>>> relationships,
                                        Map<EntityType<TF>, CatalogTable> entityTables) {
		// Shared with every recursive call, like in appendJoins, so visited entity types drop out
		// for all branches.
		List<EntityType<TF>> remainingEntityTypes = entityTypes;
		remainingEntityTypes.remove(currEntityType);

		CatalogTable catalogTable = entityTables.get(currEntityType);
		// Key field names come first and distinct() drops a key that also appears among the field
		// columns.
		List<String> columns = Stream.concat(currEntityType.getKeyFieldNames().stream(),
                							 datasetImporter.getColumns(currEntityType.getFields()).stream())
				.distinct().collect(Collectors.toList());

		SourceDatabase<Q> currSource = datasetImporter.createSourceTable(catalogTable, columns);

		// After removing this entity type nothing remains unvisited, so the plain table is a leaf.
		if (entityTypes.isEmpty()) {
			return currSource;
		}

		Map<EntityType<TF>, List<String>> neighborsAndFieldsToJoinOn = getNeighbours(currEntityType, relationships);
		for (Map.Entry<EntityType<TF>, List<String>> entry : neighborsAndFieldsToJoinOn.entrySet()) {
			EntityType<TF> neighbor = entry.getKey();
			if (!entityTypes.contains(neighbor)) {
				continue;
			}

			// Nested calls pass a null query spec, so only joins created in the outermost call
			// receive querySpec.
			SourceDatabase<Q> neighborSource = buildSource(null, remainingEntityTypes, neighbor, relationships, entityTables);
			currSource = datasetImporter.createSourceJoin(querySpec, currSource, neighborSource, JoinParameters.JoinType.FULL,
					entry.getValue().stream()
							.map(col -> new JoinParameters.JoinCondition(col, col, JoinParameters.JoinOperator.EQUALS))
							.collect(Collectors.toList()),
					Collections.emptyMap());
		}

		return currSource;
	}

}

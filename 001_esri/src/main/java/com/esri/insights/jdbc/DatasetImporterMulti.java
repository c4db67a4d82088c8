/*
 * Imports each chosen entity type of a multi-entity dataset into its own table, then builds one
 * SQL query that full-joins those tables back together along the dataset's relationships.
 * importDataset goes through the entity types in list order. It imports each one through the
 * shared DatasetImporter and records its result entity type, table name and generated
 * time-component fields. constructJoinSql and appendJoins then walk the relationship graph
 * depth-first from the first imported type, assigning aliases and appending select columns and
 * join clauses. The result dataset holds the result entity types, the remapped relationships and
 * that SQL.
 */
package com.esri.insights.jdbc;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.Empty;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Imports a multi-entity dataset.
 */
class DatasetImporterMulti<TF extends Field, TD extends Dataset<TF>, S extends SpatialReference, SQL extends SQLRunner>
{
	/**
	 * Shared importer that loads tables, creates result fields, escapes identifiers and assembles
	 * the final dataset.
	 */
	private DatasetImporter<TF, TD, S, SQL> datasetImporter;

	DatasetImporterMulti(DatasetImporter<TF, TD, S, SQL> datasetImporter)
	{
		this.datasetImporter = datasetImporter;
	}

	/**
	 * Maps every entity type related to entityType to the key field names their join uses: for
	 * ONE_TO_MANY the left side's keys, otherwise the right side's, whichever side entityType is
	 * on. Entity types are matched by identity, and a neighbour named by two relationships keeps
	 * its first position but the key list of the last one. Insertion order follows the
	 * relationship list, which fixes the join order in appendJoins.
	 */
	private static <F extends Field> Map<EntityType<F>, List<String>> getNeighbours(EntityType<F> entityType,
			List<Relationship<EntityType<F>>> relationships)
	{
		Map<EntityType<F>, List<String>> neighboursAndKeyFieldsToJoinOn = new LinkedHashMap<>();

		for (Relationship<EntityType<F>> relationship : relationships)
		{
			if (relationship.getLeft() == entityType)
			{
				List<String> keyFields;
				if (relationship.getCardinality() == Relationship.Cardinality.ONE_TO_MANY)
				{
					keyFields = entityType.getKeyFieldNames();
				}
				else
				{
					keyFields = relationship.getRight().getKeyFieldNames();
				}
				neighboursAndKeyFieldsToJoinOn.put(relationship.getRight(), keyFields);
			}
			else if (relationship.getRight() == entityType)
			{
				List<String> keyFields;
				if (relationship.getCardinality() == Relationship.Cardinality.ONE_TO_MANY)
				{
					keyFields = relationship.getLeft().getKeyFieldNames();
				}
				else
				{
					keyFields = entityType.getKeyFieldNames();
				}
				neighboursAndKeyFieldsToJoinOn.put(relationship.getLeft(), keyFields);
			}
		}
		return neighboursAndKeyFieldsToJoinOn;
	}

	<F extends Field, D extends Dataset<F>> TD importDataset(D dataset,
			Map<F, DatasetImporter.TargetField<S>> fields,
			List<EntityType<F>> entityTypesToImport,
			MapGeometry filterGeometry,
			ResultReceiver resultReceiver,
			QueryService<D> queryService,
			@Nullable QueryService.MaxRecords maxRecords,
			@Nullable QueryService.Limit limit, boolean displayProgress)
	{
		Map<EntityType<TF>, String> entityTypeToTableName = new LinkedHashMap<>();

		Map<EntityType<F>, EntityType<TF>> entityTypeMap = new LinkedHashMap<>();
		// Only relationships between two imported entity types are kept, since joins can only be
		// built between tables that exist.
		List<Relationship<EntityType<F>>> relationships = dataset.getRelationships().stream()
				.filter(r -> entityTypesToImport.contains(r.getLeft()) && entityTypesToImport.contains(r.getRight()))
				.collect(Collectors.toList());

		Map<EntityType<TF>, List<TF>> timeComponentsMap = new HashMap<>();

		// Record counts per entity type, used only for progress totals; Collectors.toMap throws
		// IllegalStateException if entityTypesToImport holds two equal entity types.
		Map<EntityType<F>, Long> recordMap = entityTypesToImport.stream().collect(Collectors.toMap(
				entityType -> entityType, entityType -> queryService.getNumberOfRecords(dataset, entityType)));

		for (EntityType<F> entityType : entityTypesToImport)
		{
			// Requested fields that belong to this entity type; only these appear in the result
			// entity type.
			Set<F> entityTypeFields = entityType.getFields().stream().filter(f -> fields.keySet().contains(f))
					.collect(StreamUtils.toLinkedHashSet());

			// Key fields that were not requested still have to be loaded, together with every key
			// field used to join to a neighbour, so the join SQL has columns to match on.
			Set<F> nonNativeKeyFields = entityType.getKeyFields(dataset.getFields()).stream()
					.filter(f -> !entityTypeFields.contains(f))
					.collect(StreamUtils.toLinkedHashSet());
			getNeighbours(entityType, relationships).forEach((neighbour, keyFields) ->
					keyFields.forEach(f -> nonNativeKeyFields.add(dataset.getField(f))));

			// Columns loaded into the table: requested fields first, then the extra key fields,
			// with duplicates dropped.
			Map<F, DatasetImporter.TargetField<S>> fieldsToImport = ListUtils.merge(entityTypeFields, nonNativeKeyFields).stream().distinct()
					.collect(StreamUtils.toLinkedMap(f -> f, fields::get));
			Map<F, DatasetImporter.TargetField<S>> fieldsToIncludeInResultDataset = entityTypeFields.stream()
					.collect(StreamUtils.toLinkedMap(f -> f, fields::get));

			String tableName;
			if (displayProgress)
			{
				// Sum for this type and every type not yet imported; with counts 100 then 50, the
				// first import gets a total of 150 and the second 50.
				long remainingTotal = recordMap.values().stream().mapToLong(Long::longValue).sum();

				// this entity type no longer counts towards the remaining total of the following ones
				recordMap.remove(entityType);

				tableName = datasetImporter.importEntity(dataset, fieldsToImport, entityType, DatasetImporter.createSpatialFilter(filterGeometry, entityTypeFields),
						resultReceiver, queryService, maxRecords, limit, remainingTotal, progress -> resultReceiver.update(new Empty(progress, dataset.getConnectorId())));
			}
			else
			{
				tableName = datasetImporter.importEntity(dataset, fieldsToImport, entityType, DatasetImporter.createSpatialFilter(filterGeometry, entityTypeFields),
						resultReceiver, queryService, maxRecords, limit);
			}


			List<TF> resultFields = datasetImporter.createResultFields(fieldsToIncludeInResultDataset, tableName);
			List<String> originalFields = fieldsToIncludeInResultDataset.keySet().stream().map(Field::getName).collect(Collectors.toList());
			// Result fields whose names match no requested field are the added time components;
			// they are kept aside so the join SQL computes them with date-part expressions instead
			// of reading a column.
			List<TF> newTimeComponents = resultFields.stream()
					.filter(r -> !originalFields.contains(r.getName()))
					.collect(Collectors.toList());


			// Keeps the source key field names but lists only result fields, so extra join keys
			// loaded above are not exposed.
			EntityType<TF> resultEntityType = new EntityType<>(entityType.getKeyFieldNames(), resultFields);
			timeComponentsMap.put(resultEntityType, newTimeComponents);

			entityTypeToTableName.put(resultEntityType, tableName);
			entityTypeMap.put(entityType, resultEntityType);
		}

		// Relationships are rebuilt against the result entity types through entityTypeMap, keeping
		// their cardinality.
		List<Relationship<EntityType<TF>>> resultRelationships = relationships.stream()
				.map(r -> new Relationship<>(entityTypeMap.get(r.getLeft()), entityTypeMap.get(r.getRight()), r.getCardinality()))
				.collect(Collectors.toList());

		String sql = constructJoinSql(entityTypeToTableName, resultRelationships, timeComponentsMap, fields);

        return datasetImporter.createResultDataset(dataset.getName(), new ArrayList<>(entityTypeMap.values()), resultRelationships, sql);
	}

	/**
	 * Assigns aliases t0, t1, ... in import order, then lets appendJoins fill the select list and
	 * join clauses starting from the first imported type, which becomes the FROM table.
	 * nameToColumnName is looked up by result field names and key names to get target column
	 * names. An empty map makes entityTypes.get(0) throw.
	 */
	private <F extends Field> String constructJoinSql(Map<EntityType<TF>, String> entityTypeToTableName,
			List<Relationship<EntityType<TF>>> relationships,
			Map<EntityType<TF>, List<TF>> timeComponents,
			Map<F, DatasetImporter.TargetField<S>> fields)
	{
		Map<String, String> nameToColumnName = fields.entrySet().stream()
				.collect(StreamUtils.toLinkedMap(e -> e.getKey().getName(), e -> e.getValue().getColumnName()));
		// A mutable copy: appendJoins removes each type it visits, so this list doubles as the set
		// of unvisited types.
		List<EntityType<TF>> entityTypes = new ArrayList<>(entityTypeToTableName.keySet());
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

		appendJoins(entityTypeToTableName, relationships, nameToColumnName, entityTypes, entityTypeToAlias,
				selectFields, fromSql, startEntityType, timeComponents);

		// For two types joined on key id this yields SELECT t0.<cols>,t1.<cols> FROM <table0> t0
		// FULL JOIN <table1> t1 ON t0.<id>=t1.<id>.
		return new StringBuilder("SELECT ")
				.append(selectFields.toString())
				.append(" FROM ")
				.append(datasetImporter.escapeIdentifier(entityTypeToTableName.get(startEntityType)))
				.append(" ")
				.append(entityTypeToAlias.get(startEntityType))
				.append(fromSql.toString())
				.toString();
	}


	/**
	 * Depth-first walk of the relationship graph. It marks entityType visited, adds its columns to
	 * the select list, then for each neighbour still unvisited appends a FULL JOIN on the shared
	 * key columns and recurses. Entity types not reachable from the start type get neither columns
	 * nor a join.
	 */
	private void appendJoins(Map<EntityType<TF>, String> entityTypeToTableName,
			List<Relationship<EntityType<TF>>> relationships,
			Map<String, String> nameToColumnName, List<EntityType<TF>> entityTypes,
			Map<EntityType<TF>, String> entityTypeToAlias, StringJoiner selectFields,
			StringBuilder fromSql, EntityType<TF> entityType,
			Map<EntityType<TF>, List<TF>> timeComponents)
	{
		entityTypes.remove(entityType);
		String tableAlias = entityTypeToAlias.get(entityType);

		List<TF> newTimeComponentFields = timeComponents.get(entityType);
		for (TF field : entityType.getFields())
		{
			// Time-component fields have no stored column; they are added below as date-part
			// expressions.
			if (!newTimeComponentFields.contains(field))
			{
				selectFields.add(tableAlias + "." + datasetImporter.escapeIdentifier(nameToColumnName.get(field.getName())));
			}
		}

		if (!newTimeComponentFields.isEmpty())
		{
			Collection<String> datePartSql = datasetImporter.createDatePartSql(newTimeComponentFields);

			datePartSql.forEach(selectFields::add);
		}

		Map<EntityType<TF>, List<String>> neighboursAndFieldsToJoinOn = getNeighbours(entityType, relationships);
		for (Map.Entry<EntityType<TF>, List<String>> entry : neighboursAndFieldsToJoinOn.entrySet())
		{
			EntityType<TF> neighbour = entry.getKey();
			// Skips a neighbour already joined through another path, including one reached deeper
			// in an earlier recursion, so no table is joined twice.
			if (!entityTypes.contains(neighbour))
			{
				continue;
			}

			String neighbourTableName = entityTypeToTableName.get(neighbour);
			String neighbourTableAlias = entityTypeToAlias.get(neighbour);

			List<String> keyFields = entry.getValue();

			// Each key becomes alias.column=neighbourAlias.column, combined with AND for composite
			// keys.
			fromSql.append(" FULL JOIN ")
					.append(datasetImporter.escapeIdentifier(neighbourTableName))
					.append(" ")
					.append(neighbourTableAlias)
					.append(" ON ")
					.append(keyFields.stream()
							.map(key -> String.format("%1$s.%3$s=%2$s.%3$s", tableAlias, neighbourTableAlias, datasetImporter.escapeIdentifier(nameToColumnName.get(key))))
							.collect(Collectors.joining(" AND ")));

			appendJoins(entityTypeToTableName, relationships, nameToColumnName, entityTypes, entityTypeToAlias, selectFields, fromSql, neighbour, timeComponents);
		}
	}
}

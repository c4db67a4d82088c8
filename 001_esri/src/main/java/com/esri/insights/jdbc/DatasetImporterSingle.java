/*
 * Imports a single-entity dataset into one table and wraps it in a result dataset whose query
 * reads that table directly. importDataset loads the requested fields through the shared
 * DatasetImporter and builds result fields for the new table. It then passes any extra
 * time-component fields to createSQL, which adds date-part expressions for them.
 */
package com.esri.insights.jdbc;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.Empty;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.SpatialReference;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Imports a single-entity dataset.
 */
class DatasetImporterSingle<TF extends Field, TD extends Dataset<TF>, S extends SpatialReference, SQL extends SQLRunner>
{
	private DatasetImporter<TF, TD, S, SQL> datasetImporter;

	DatasetImporterSingle(DatasetImporter<TF, TD, S, SQL> datasetImporter)
	{
		this.datasetImporter = datasetImporter;
	}


	<F extends Field, D extends Dataset<F>> TD importDataset(D dataset, Map<F, DatasetImporter.TargetField<S>> fields, EntityType<F> entityType, MapGeometry filterGeometry,
			ResultReceiver resultReceiver,
			QueryService<D> queryService,
			@Nullable QueryService.MaxRecords maxRecords,
			@Nullable QueryService.Limit limit, boolean displayProgress)
	{
		// Record count of the entity type, used only as the progress total.
		long total = queryService.getNumberOfRecords(dataset, entityType);

		String tableName;
		if (displayProgress)
		{
			tableName = datasetImporter.importEntity(dataset, fields, entityType, DatasetImporter.createSpatialFilter(filterGeometry, fields.keySet()), resultReceiver, queryService,
					maxRecords, limit, total, progress -> resultReceiver.update(new Empty(progress, dataset.getConnectorId())));

		}
		else
		{
			tableName = datasetImporter.importEntity(dataset, fields, entityType, DatasetImporter.createSpatialFilter(filterGeometry, fields.keySet()), resultReceiver, queryService,
					maxRecords, limit);
		}


		List<TF> resultFields = datasetImporter.createResultFields(fields, tableName);
		List<String> fieldNamesOriginalDataset = fields.keySet().stream().map(Field::getName).collect(Collectors.toList());
		// Result fields whose names match no requested field are the added time components; they
		// have no stored column, so createSQL computes them.
		List<TF> newTimeComponents = resultFields.stream()
				.filter(r -> !fieldNamesOriginalDataset.contains(r.getName()))
				.collect(Collectors.toList());

		EntityType<TF> resultEntityType = new EntityType<>(entityType.getKeyFieldNames(), resultFields);
		// A single entity type means the result carries no relationships.
		return datasetImporter.createResultDataset(dataset.getName(), Collections.singletonList(resultEntityType), Collections.emptyList(), createSQL(tableName, newTimeComponents));
	}

	/**
	 * With no time components it returns SELECT * FROM <table>. Otherwise the table gets alias n,
	 * and the date-part expressions follow n.*, separated by a comma and space.
	 */
	private String createSQL(String tableName, List<TF> newTimeComponents)
	{
		if (newTimeComponents.isEmpty())
		{
			return "SELECT * FROM " + datasetImporter.escapeIdentifier(tableName);
		}

		Collection<String> datePartSql = datasetImporter.createDatePartSql(newTimeComponents);
		return String.format("SELECT n.*, %s FROM %s n", StringUtils.join(datePartSql, ", "), datasetImporter.escapeIdentifier(tableName));
	}
}

/*
 * Imports one entity type into a catalog table and wraps it as a result dataset holding just that
 * entity type and no relationships. After the import, result fields whose names match none of the
 * selected fields are treated as time components. With none, the table itself is the source;
 * otherwise the source is a SQL query over the table that appends date-part expressions for them.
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
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.catalog.CatalogTable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Imports a single entity type
 */
class DatasetImporterSingle<TF extends Field, TD extends Dataset<TF>, S extends SpatialReference, SQL extends SQLRunner,
                            Q extends QuerySpec>
{
	private DatasetImporter<TF, TD, S, SQL, Q> datasetImporter;

	DatasetImporterSingle(DatasetImporter<TF, TD, S, SQL, Q> datasetImporter)
	{
		this.datasetImporter = datasetImporter;
	}

	<F extends Field, D extends Dataset<F>> TD importDataset(D dataset,
                                                        	 Map<F, DatasetImporter.TargetField<S>> fields,
                                                             EntityType<F> entityType,
                                                             MapGeometry filterGeometry,
                                                             ResultReceiver resultReceiver,
                                                             QueryService<D> queryService,
                                                             @Nullable QueryService.MaxRecords maxRecords,
                                                             @Nullable QueryService.Limit limit, boolean displayProgress,
                                                             CancellationService cancellationService)
	{
		// The count is fetched in both branches but only passed on as the progress total.
		long total = queryService.getNumberOfRecords(dataset, entityType, cancellationService);

		CatalogTable table;
		if (displayProgress){
			table = datasetImporter.importEntity(dataset, fields, entityType,
					DatasetImporter.createSpatialFilter(filterGeometry, fields.keySet()), resultReceiver, queryService,
					maxRecords, limit, total,
					progress -> resultReceiver.update(new Empty(progress, dataset.getConnectorId())),
					cancellationService);
		}else{
			table = datasetImporter.importEntity(dataset, fields, entityType,
					DatasetImporter.createSpatialFilter(filterGeometry, fields.keySet()), resultReceiver, queryService,
					maxRecords, limit, cancellationService);
		}
		List<TF> resultFields = datasetImporter.createResultFields(fields, table);

		List<String> fieldNamesOriginalDataset = fields.keySet().stream().map(Field::getName).collect(Collectors.toList());
		List<TF> newTimeComponents = resultFields.stream()
			.filter(r -> !fieldNamesOriginalDataset.contains(r.getName()))
			.collect(Collectors.toList());

		EntityType<TF> resultEntityType = datasetImporter.createNewEntityType(entityType, resultFields);

		String finalSql = createSQL(table, newTimeComponents);
		Q querySpec = datasetImporter.createQuerySpec(finalSql);


		List<String> columns = datasetImporter.getColumns(resultFields);

		SourceDatabase<Q> source;
		// Without time components every result column exists in the table.
		if (newTimeComponents.isEmpty()) {
			// we can query the table directly
			source = datasetImporter.createSourceTable(table, columns);
		} else {
			// we query a SQL that adds the time components
			List<String> tableColumns =
					datasetImporter.getColumns(resultFields.stream().filter(r -> fieldNamesOriginalDataset.contains(r.getName())).collect(Collectors.toList()));
			SourceDatabase<Q> tableSource = datasetImporter.createSourceTable(table, tableColumns);
			source = datasetImporter.createSourceSql(tableSource, columns, querySpec);
		}

		return datasetImporter.createResultDataset(dataset.getName(), Collections.singletonList(resultEntityType), Collections.emptyList(), source);
	}

	/**
	 * With two date-part expressions p1 and p2 this yields "SELECT n.*, p1, p2 FROM <table> n";
	 * with none, a plain select of the table.
	 */
	private String createSQL(CatalogTable table,  List<TF> newTimeComponents ) {
		if (newTimeComponents.isEmpty()) {
			return "SELECT * FROM " + datasetImporter.enquoter.enquote(table);
		}

		Collection<String> datePartSql = datasetImporter.createDatePartSql(newTimeComponents);
		return String.format("SELECT n.*, %s FROM %s n", StringUtils.join(datePartSql, ", "),
				datasetImporter.enquoter.enquote(table));
	}
}

/*
 * Joins a left dataset to a right dataset that is looked up by id, after making sure both are SQL
 * Server datasets, and hands the joined dataset to the result receiver. The constructor only
 * stores the collaborators, and execute does all the work. An ATTRIBUTE condition type goes to
 * AttributeJoinService, and every other type goes to SpatialJoinService. Both join services are
 * created fresh on each execute call.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.sqlserver.CardinalityServiceMSSQL;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.AttributeJoinService;
import com.esri.insights.sqlserver.tools.toolutils.ProjectService;
import com.esri.insights.sqlserver.tools.toolutils.SpatialJoinService;

public class JoinTool implements Tool{
	
	private final Dataset<? extends Field> inLeftDataset;
	private final JoinParameters.JoinInfo join;
	private final ResultProvider resultProvider;	
	private final SqlServerIndexService indexService;
	private final ExtentService extentService;
	private final CardinalityServiceMSSQL cardinalityService;
	private final ProjectService projectService;
	private final SQLServerSQLRunner sqlRunner;
	private final DatasetImporterSqlServer datasetImporter;
	/**
	 * Only the spatial branch reads this flag, by passing it to SpatialJoinService; attribute
	 * joins ignore it.
	 */
	private final boolean usesMateterialization;
	public JoinTool(Dataset<? extends Field> leftDataset, JoinParameters.JoinInfo join,
					ResultProvider resultProvider,
					SqlServerIndexService indexService,
					ExtentService extentService,
					CardinalityServiceMSSQL cardinalityService,
					ProjectService projectService,
					SQLServerSQLRunner sqlRunner,
					DatasetImporterSqlServer datasetImporter,
	                boolean usesMaterialization){
		this.inLeftDataset = leftDataset;
		this.join = join;
		this.resultProvider =resultProvider;
		this.indexService = indexService;
		this.extentService = extentService;
		this.cardinalityService = cardinalityService;
		this.projectService = projectService;
		this.sqlRunner = sqlRunner;
		this.datasetImporter = datasetImporter;
		this.usesMateterialization = usesMaterialization;
	}
	@Override
	public void execute(ResultReceiver resultReceiver,
			ToolServices toolServices, CancellationService cancellationService) {
		// The left dataset arrives as an object, so it only needs importing when it is not already
		// owned by SQL Server.
		SqlServerDataset leftDataset = datasetImporter.importIfNotOwned(inLeftDataset, resultReceiver, 
				toolServices.getQueryServiceProvider(), 
				cancellationService);
		// The right dataset is known only by its id, so ensureLocalDataset first resolves it
		// through the result provider and then imports it the same way as the left one.
		SqlServerDataset rightDataset = ensureLocalDataset(join.getRightDataset(), datasetImporter,
				resultReceiver, 
				toolServices, 
				cancellationService);
		SqlServerDataset result;
		if(join.getJoinConditionType() == JoinParameters.JoinConditionType.ATTRIBUTE){
			AttributeJoinService joinService = new AttributeJoinService(indexService, extentService,
					cardinalityService);
			result = joinService.join(leftDataset, rightDataset, join.getType(),
					join.getFields(),
					join.getRenameFields(),
					join.isMergeEntities(),
					resultReceiver,
					cancellationService);
		}else{
			// A spatial join accepts exactly one condition, and more than one throws. An empty
			// list gets past this check, and then get(0) throws IndexOutOfBoundsException.
			if(join.getFields().size() > 1){
				throw new UnsupportedOperationException("Only one spatial join condition supported");
			}
			JoinParameters.JoinCondition joinCondition = join.getFields().get(0);
			SpatialJoinService  joinService = new SpatialJoinService(resultReceiver,
					sqlRunner, projectService, extentService,
					indexService, cardinalityService, usesMateterialization, cancellationService);
			// The condition's field names are resolved against the imported datasets, so the
			// fields passed on belong to the SQL Server copies, not the inputs.
			result = joinService.join(leftDataset, rightDataset,
					joinCondition, join.getType(),
					leftDataset.getField(joinCondition.getLeft()),
					rightDataset.getField(joinCondition.getRight()),
					join.getRenameFields());
		}
		// The receiver gets the result only once, after the chosen join has finished.
		resultReceiver.update(result);
		
	}
	
	@SuppressWarnings("unchecked")
	private SqlServerDataset ensureLocalDataset(String datasetId,
				DatasetImporterSqlServer datasetImporter,
				ResultReceiver resultReceiver,
				ToolServices toolServices,
				CancellationService cancellationService) {
		// Dataset.class is a raw type, so the generic Dataset it returns needs the unchecked
		// assignment that the annotation allows.
		Dataset<? extends Field> dataset = resultProvider.get(datasetId, Dataset.class);
		return datasetImporter.importIfNotOwned(dataset, resultReceiver, 
				toolServices.getQueryServiceProvider(), cancellationService);
	}
}

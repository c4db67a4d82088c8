/*
 * Builds one Oracle SQL query that computes the mean center of a dataset's geometries, optionally
 * weighted and optionally per group, and publishes it as a new live dataset. execute imports the
 * input if needed, picks the referenced fields, creates the output fields, and then getFinalSql
 * chooses between two query templates. When the geometry is ST_GEOMETRY and a group field is set,
 * means are computed with window functions and one row per group is kept with ROW_NUMBER;
 * otherwise a plain GROUP BY is used. Projected data averages X and Y directly, while geographic
 * data averages unit-vector components and the outer select turns them back into degrees.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.MeanCenterParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.tools.toolutils.AggregateUtils;
import com.esri.insights.oracle.utils.OracleInternalFieldNameService;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.MeanCenterToolOutFields;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;

/**
 * Runs the mean-center analysis as a Tool; each execute call builds a query and hands the result
 * dataset to the receiver without reading any rows itself.
 */
public class MeanCenterTool implements Tool {


	/**
	 * Input as supplied by the caller; it may belong to another connector, so execute imports it
	 * before any SQL is built.
	 */
	private final Dataset<? extends Field> inDataset;
	private final MeanCenterParameters.Params parameters;
	private final DatasetImporterOracle datasetImporter;

	/**
	 * Column alias of the averaged Z component; it is emitted only for geographic data, and
	 * getOutYSql reads it unquoted in the outer select.
	 */
	private static final String OUT_Z_COORDINATE_ALIAS = "outZCoord";

	/**
	 * Table alias of the innermost subquery, needed because the SDO_GEOMETRY attribute paths built
	 * below (mainQ.col.SDO_POINT.X) must be qualified by a table alias.
	 */
	private static final String MAIN_QUERY_ALIAS = "mainQ";

	/**
	 * SQL expression for pi: asin(1) is pi/2, so doubling it gives pi inside the database without
	 * a literal constant.
	 */
	private static final String PI = "(2 * asin(1))";



	/**
	 * Only the inner Params object is kept, so every later lookup of field names and statistics
	 * reads from it.
	 */
	public MeanCenterTool(Dataset<? extends Field> dataset, MeanCenterParameters parameters, DatasetImporterOracle datasetImporter) {
		this.inDataset = dataset;
		this.parameters = parameters.getParams();


		this.datasetImporter = datasetImporter;
	}



	@Override
	public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

		//import dataset (if needed)
		OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset,
				resultReceiver,
				toolServices.getQueryServiceProvider(),
				cancellationService);



		//build sql
		List<OracleField> usedFields = getUsedFields(dataset);
		// Restricts the entity type and source query to the fields the analysis references, so the
		// generated SQL never depends on unused columns.
		EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
		String sourceQuery = dataset.getQuerySpec(sourceEntityType, usedFields).getTableSource();
		// The geometry field name is required; its extent provides the spatial reference that
		// decides projected versus geographic math.
		OracleField geometryField = dataset.getField(parameters.getGeometryField());

		SpatialReferenceSde sref = geometryField.getExtent().getSpatialReference();

		// Built over the dataset's existing fields; it names the new output columns and maps
		// statistic out-field names to internal column names in the SQL.
		OracleInternalFieldNameService fieldNameService = new OracleInternalFieldNameService(dataset.getFields());
		SqlOutFields outFields = createSqlOutFields(dataset, fieldNameService, geometryField);

		// Stays null when no weight is given, which makes every mean builder emit plain AVG
		// instead of a weighted SUM ratio.
		OracleField weightField = null;
		if(parameters.getWeightField()!=null){
			weightField = dataset.getField(parameters.getWeightField());
		}

		// The last two arguments select the math and the SQL dialect: isPCS chooses planar
		// averaging, and ST_GEOMETRY chooses SDE functions over SDO_GEOMETRY attribute access.
		String finalSql = getFinalSql(
				dataset,
				geometryField,
				weightField,
				outFields,
				sref,
				fieldNameService.fieldNameToInternalName(),
				sourceQuery,
				sref.toCoreSpatialReference().isPCS(),
				geometryField.getSpatialType() == SpatialType.ST_GEOMETRY);


		// The output entity type is derived from the source one, with the new output fields and
		// their key field names.
		EntityType<OracleField> resultEntityType = SharedEntityTypeUtil.generateEntityType(
				sourceEntityType,
				outFields.getKeyFieldNames(),
				outFields.getAllFields());
		// The column list follows the order of getAllFields, which must match the columns the
		// generated SQL selects.
		QuerySpecification querySpec = QuerySpecification.newInstance(finalSql, dataset.getQuerySpec());
		List<String> columns = outFields.getAllFields().stream().map(OracleField::getInternalName).collect(Collectors.toList());
		OracleSourceSql source = new OracleSourceSql(querySpec, columns, dataset.getSource());

		// The result is a query-backed dataset rather than a table; its state mixes LIVE with the
		// input's state, and its name appends "_MeanCenter".
		OracleDataset resultDS = new OracleDataset.Builder()
				.withName(dataset.getName()+"_MeanCenter")
				.withEntityTypes(Collections.singletonList(resultEntityType))
				.withConnectorId(dataset.getConnectorId())
				.withState(State.mix(State.LIVE, dataset.getState()))
				.withCreated(Instant.now().toEpochMilli())
				.withSource(source)
				.build();
		// The only output of execute; nothing is returned directly.
		resultReceiver.update(resultDS);




	}

	/**
	 * Creates the X, Y and point output fields as new columns, and reuses the existing group field
	 * and statistic output fields.
	 */
	private SqlOutFields createSqlOutFields(OracleDataset dataset, OracleInternalFieldNameService fieldNameService, OracleField geometryField) {
		OracleField outX = new OracleField.Builder(parameters.getOutXField(), FieldType.DOUBLE)
				.withInternalName(fieldNameService.generateInternalName(parameters.getOutXField()))
				.build();


		OracleField outY = new OracleField.Builder(parameters.getOutYField(), FieldType.DOUBLE)
				.withInternalName(fieldNameService.generateInternalName(parameters.getOutYField()))
				.build();

		// The point copies the input's spatial type and extent, so it uses the same storage type
		// and spatial reference as the source geometry.
		OracleField outGeom = new OracleField.Builder(parameters.getOutGeomField(), FieldType.GEOMETRY)
                .withSpatialType(geometryField.getSpatialType())
				.withInternalName(fieldNameService.generateInternalName(parameters.getOutGeomField()))
				.withGeometryType(GeometryType.POINT)
                .withExtent(geometryField.getExtent())
				.withAlias("Location")
				.build();


		// The group column is the dataset's own field, passed through unchanged to the output, so
		// it needs no new internal name.
		OracleField groupField=null;
		if(parameters.getGroupField()!=null){
			groupField = dataset.getField(parameters.getGroupField());
		}


		List<OracleField> statisticsFields = AggregateUtils.createStatisticsFields(dataset, parameters.getStatistics(), fieldNameService)
				.collect(Collectors.toList());

		return new SqlOutFields(outX, outY, outGeom, groupField, statisticsFields);
	}

	/**
	 * Keeps every field named as geometry, weight, group or statistic input; a null weight or
	 * group name never matches because equals(null) is false, but the geometry name must be
	 * non-null.
	 */
	private List<OracleField> getUsedFields(OracleDataset dataset) {
		return dataset.getFields()
				.stream()
				.filter(f-> parameters.getGeometryField().equals(f.getName())
						|| f.getName().equals(parameters.getWeightField())
						|| f.getName().equals(parameters.getGroupField())
						|| parameters.getStatistics().stream().anyMatch(s-> f.getName().equals(s.getField())))
				.collect(Collectors.toList());
	}

	/**
	 * Query for ST_GEOMETRY with a group field. mainQ selects the shape or its centroid, the group
	 * and the weight for rows whose key fields are not null. The middle query computes windowed
	 * means partitioned by group, so every row of a group carries the same means, and RN = 1 keeps
	 * one of them. For example, group A with three rows yields three identical mean rows numbered
	 * 1 to 3, and only the first survives. Statistics are aggregated separately in statsQ and
	 * joined on the group value.
	 */
	private String getFinalSqlGDBGroupBy(
			OracleDataset dataset,
			OracleField geometryField,
			OracleField weightField,
			SqlOutFields outFields,
			SpatialReferenceSde sref,
			UnaryOperator<String> nameToInternalName,
			String sourceQuery,
			boolean isProjected){
		String template = ""
				+"SELECT "
				+"  ${X} as ${outX}, "
				+"  ${Y} as ${outY}, "
				+"  ${makePoint} as ${outGeom}, "
				+"  ${groupField} "
				+"  ${appendOutStats} "
				+"FROM ( "
				+"SELECT "
				+"    ${calcMeanX} as ${outX}, "
				+"    ${calcMeanY} as ${outY}, "
				+"    ${groupField} "
				+"    ${calcMeanZ} "
				+"    , Row_number() OVER (PARTITION BY ${groupField} ORDER BY ${groupField}) AS RN "
				+" FROM ( "
				+"  SELECT "
				+"      ${shapeField} as ${shapeAlias}, "
				+"      ${groupField} "
				+"      ${appendWeightField} "
				+"   FROM (${sourceTable}) baseQ "
				+"   WHERE ${geometryKeyFieldsNotNull} "
				+" ) mainQ "
				+") finalQ "
				+ (parameters.getStatistics().isEmpty()?
				    ""
                    :
					"INNER JOIN ( "
					+" SELECT ${groupField} AS ${groupField2} ${appendStatsAggSql} "
					+"  FROM (${sourceTable}) baseQ "
					+"  WHERE ${geometryKeyFieldsNotNull} "
					+"  GROUP BY ${groupField} "
					+") statsQ ON finalQ.${groupField} = statsQ.${groupField2} "
				)
				+ "WHERE RN = 1 "
				;

		//remove those does not have key fields defined

		String geomColumnName = geometryField.getInternalName();
		// Points are averaged as stored, while other geometry types are first reduced to a
		// centroid under the same column alias so the mean expressions can reference one name.
		boolean isPoint = geometryField.getGeometryType()==GeometryType.POINT;

		return StringTemplate.format(template)
				.put("shapeField",isPoint?
						ENQUOTER.enquote(geomColumnName) : getCentroidsSql(geometryField.getGeometryType(), geomColumnName, sref, isProjected, true))
				.put("shapeAlias", ENQUOTER.enquote(geomColumnName))
				.put("appendWeightField", appendColumnName(weightField))
				.put("sourceTable", sourceQuery)
				.put("geometryKeyFieldsNotNull",
						dataset.getEntityTypeForField(geometryField).getKeyFields(dataset.getFields())
								.stream()
								.map(f-> String.format("%s IS NOT NULL", ENQUOTER.enquote(f.getInternalName())))
								.collect(Collectors.joining(" AND "))
				)
				.put("calcMeanX", getMeanXSql(geomColumnName, weightField, outFields.getGroupField(),isProjected, true))
				.put("calcMeanY", getMeanYSql(geomColumnName, weightField, outFields.getGroupField(),isProjected, true))
				.put("calcMeanZ", isProjected? ""
						:
						"," + getMeanZSql(geomColumnName, weightField, outFields.getGroupField(),true) + " AS " + OUT_Z_COORDINATE_ALIAS)
				.put("X", getOutXSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(), isProjected))
				.put("Y", getOutYSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(), isProjected))
				.put("outX", ENQUOTER.enquote(outFields.getXfield().getInternalName()))
				.put("outY", ENQUOTER.enquote(outFields.getYfield().getInternalName()))
				.put("outGeom", ENQUOTER.enquote(outFields.getPointField().getInternalName()))
				.put("makePoint", getMakePointSql(outFields.getXfield().getInternalName(),outFields.getYfield().getInternalName(),sref.getSdesrid(), isProjected, true))
				.put("appendOutStats", appendOutStatsList(outFields.getStatisticsFields()))
				.put("appendStatsAggSql", appendOutStatistics(dataset, nameToInternalName))
				.put("groupField", ENQUOTER.enquote(outFields.getGroupField().getInternalName()))
				.put("groupField2", ENQUOTER.enquote(outFields.getGroupField().getInternalName() + "2"))
				.build();
	}

	/**
	 * Query for every other case. mainQ carries shape, weight, group and the raw statistic
	 * columns, and the middle query computes the means and statistics in one aggregate. With no
	 * group field, groupBy is empty, so a single row for the whole dataset results. The outer
	 * select converts the averages into output coordinates and builds the point.
	 */
	private String getFinalSqlNormal(
			OracleDataset dataset,
			OracleField geometryField,
			OracleField weightField,
			SqlOutFields outFields,
			SpatialReferenceSde sref,
			UnaryOperator<String> nameToInternalName,
			String sourceQuery,
			boolean isProjected,
			boolean isSDE){
		String template = ""
				+"SELECT "
				+"  ${X} as ${outX}, "
				+"  ${Y} as ${outY}, "
				+"  ${makePoint} as ${outGeom} "
				+"  ${appendGroupField} "
				+"  ${appendOutStats} "
				+"FROM ( "
				+"SELECT "
				+"    ${calcMeanX} as ${outX}, "
				+"    ${calcMeanY} as ${outY} "
				+"    ${calcMeanZ} "
				+"   ${appendGroupField} "
				+"    ${appendStatsAggSql} "
				+" FROM ( "
				+"  SELECT "
				+"      ${shapeField} as ${shapeAlias} "
				+"      ${appendWeightField} "
				+"      ${appendGroupField} "
				+"      ${appendStatFields} "
				+"   FROM (${sourceTable}) baseQ "
				+"   WHERE ${geometryKeyFieldsNotNull} "
				+" ) mainQ "
				+" ${groupBy} "
				+") finalQ";

		//remove those does not have key fields defined

		String geomColumnName = geometryField.getInternalName();
		// Same point-versus-centroid choice as the grouped path, except the centroid function
		// follows isSDE instead of always using SDE.
		boolean isPoint = geometryField.getGeometryType()==GeometryType.POINT;

		return StringTemplate.format(template)
				.put("shapeField",isPoint?
									ENQUOTER.enquote(geomColumnName) : getCentroidsSql(geometryField.getGeometryType(), geomColumnName, sref, isProjected, isSDE))
				.put("shapeAlias", ENQUOTER.enquote(geomColumnName))
				.put("appendWeightField", appendColumnName(weightField))
				.put("appendGroupField", appendColumnName(outFields.getGroupField()))
				.put("appendStatFields", appendRawStatisticFields(dataset))
				.put("sourceTable", sourceQuery)
				.put("geometryKeyFieldsNotNull",
						dataset.getEntityTypeForField(geometryField).getKeyFields(dataset.getFields())
								.stream()
								.map(f-> String.format("%s IS NOT NULL", ENQUOTER.enquote(f.getInternalName())))
								.collect(Collectors.joining(" AND "))
				)
				.put("calcMeanX", getMeanXSql(geomColumnName, weightField, outFields.getGroupField(),isProjected, isSDE))
				.put("calcMeanY", getMeanYSql(geomColumnName, weightField, outFields.getGroupField(),isProjected, isSDE))
				.put("calcMeanZ", isProjected? ""
											:
											"," + getMeanZSql(geomColumnName, weightField, outFields.getGroupField(),isSDE) + " AS " + OUT_Z_COORDINATE_ALIAS)
				.put("appendStatsAggSql", appendOutStatistics(dataset, nameToInternalName))
				.put("groupBy", getGroupBySql(outFields.getGroupField()))
				.put("X", getOutXSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(), isProjected))
				.put("Y", getOutYSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(), isProjected))
				.put("outX", ENQUOTER.enquote(outFields.getXfield().getInternalName()))
				.put("outY", ENQUOTER.enquote(outFields.getYfield().getInternalName()))
				.put("outGeom", ENQUOTER.enquote(outFields.getPointField().getInternalName()))
				.put("makePoint", getMakePointSql(outFields.getXfield().getInternalName(),outFields.getYfield().getInternalName(),sref.getSdesrid(), isProjected, isSDE))
				.put("appendOutStats", appendOutStatsList(outFields.getStatisticsFields()))
				.build();
	}

	/**
	 * Dispatches on useGDBGroupBySql; both branches return a complete SELECT whose column order
	 * matches the output field list.
	 */
	private String getFinalSql(
			OracleDataset dataset,
			OracleField geometryField,
			OracleField weightField,
			SqlOutFields outFields,
			SpatialReferenceSde sref,
			UnaryOperator<String> nameToInternalName,
			String sourceQuery,
			boolean isProjected,
			boolean isSDE){

		if(useGDBGroupBySql(isSDE, outFields.getGroupField())){
			return getFinalSqlGDBGroupBy(
					dataset,
					geometryField,
					weightField,
					outFields,
					sref,
					nameToInternalName,
					sourceQuery,
					isProjected);
		}

		return getFinalSqlNormal(
				dataset,
				geometryField,
				weightField,
				outFields,
				sref,
				nameToInternalName,
				sourceQuery,
				isProjected,
				isSDE);
	}

	/**
	 * The same predicate decides both the template choice and whether the mean expressions get an
	 * OVER clause, so the grouped template always receives windowed expressions.
	 */
	private static boolean useGDBGroupBySql(boolean isSDE, OracleField groupField){
		return isSDE && groupField!=null
				;
	}

	/**
	 * Returns the quoted column with a leading comma, for example ", \"W\"", or an empty string
	 * for null so templates can append it after a fixed column.
	 */
	private static String appendColumnName(OracleField field) {
		return field==null? "" : ", " + ENQUOTER.enquote(field.getInternalName()) ;
	}

	/**
	 * An empty string yields a whole-dataset aggregate; otherwise the means and statistics are
	 * grouped by the group column.
	 */
	private static String getGroupBySql(OracleField groupField) {
		if(groupField==null){
			return "";
		}
		return " GROUP BY " + ENQUOTER.enquote(groupField.getInternalName()) ;
	}

	/**
	 * Lists the raw columns that statistics read so mainQ exposes them. Weight and group are
	 * skipped because they are already selected, and distinct keeps a column used by two
	 * statistics, such as SUM and MAX of one field, only once. Statistics without a field add
	 * nothing.
	 */
	private String appendRawStatisticFields(OracleDataset dataset) {
		String sql = parameters.getStatistics()
				.stream()
				.filter(f->f.getField()!=null)
				.filter(f->!f.getField().equals(parameters.getWeightField()) && !f.getField().equals(parameters.getGroupField()))
				.map(f-> ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName()))
				.distinct()
				.collect(Collectors.joining(","));
		return sql.length() >0 ? ", " + sql : "";
	}

	/**
	 * Repeats the statistic output columns in the outer select, prefixed by a comma when there are
	 * any.
	 */
	private static String appendOutStatsList(List<OracleField> statisticsFields) {
		String sql = statisticsFields
				.stream()
				.map(f-> ENQUOTER.enquote(f.getInternalName()))
				.collect(Collectors.joining(","));
		return sql.length() >0 ? ", " + sql : "";
	}

	/**
	 * Builds "AGG AS alias" for every statistic; joining with the prefix "," yields ",SUM(..) AS
	 * \"a\",MAX(..) AS \"b\"", and an empty list yields "".
	 */
	private String appendOutStatistics(OracleDataset dataset, UnaryOperator<String> nameToInternalName) {
		List<String> outStats = new ArrayList<>();
		for(Statistic s : parameters.getStatistics()){
			outStats.add(
					AggregateUtils.getAggregateFunctionWithTable(dataset, s.getType(), s.getField(), null, s.getValue())
					+ " AS " + ENQUOTER.enquote(nameToInternalName.apply(s.getOutField()))
			);
		}
		return !outStats.isEmpty()? outStats.stream().collect(Collectors.joining(",",",","")) : "";
	}

	/**
	 * Builds the output point from the final coordinate expressions, not the raw averages, so the
	 * point agrees with the X and Y columns. ST_GEOMETRY uses sde.st_point, while SDO_GEOMETRY is
	 * built from concatenated POINT(x y) text with the SDE spatial reference id.
	 */
	private static String getMakePointSql(String outXColumnName, String outYColumnName, int outSrid, boolean isProjected, boolean isSDE){
		String template;
		if(isSDE){
			template = "sde.st_point(${X}, ${Y}, ${Srid})";
		}
		else {
			template = "SDO_GEOMETRY('POINT(' || ${X} || ' ' || ${Y} || ')', ${Srid}) ";
		}
		return StringTemplate.format(template)
									.put("X", getOutXSql(outXColumnName, outYColumnName, isProjected))
									.put("Y", getOutYSql(outXColumnName, outYColumnName, isProjected))
									.put("Srid",outSrid)
									.build();
	}

	/**
	 * For geographic data the outer columns hold averaged vector components, and longitude is
	 * ATAN2(y, x) in degrees. For example, points at longitude 0 and 90 on the equator average to
	 * x = 0.5 and y = 0.5, giving ATAN2(0.5, 0.5) = 45 degrees.
	 */
	private static String getOutXSql(
			String outXColumnName,
			String outYColumnName,
			boolean isProjected) {
		if(isProjected){
			return ENQUOTER.enquote(outXColumnName);
		}
		//coordinates in radians, convert to dec degrees
		return StringTemplate.format("ATAN2(${y}, ${x}) * 180 / ${PI} ")
				.put("y", ENQUOTER.enquote(outYColumnName))
				.put("x", ENQUOTER.enquote(outXColumnName))
				.put("PI", PI)
				.build();
	}

	/**
	 * Latitude is ATAN2(z, SQRT(x²+y²)) in degrees, reading the Z alias from the middle query. For
	 * example, x = 1, y = 0 and z = 1 give ATAN2(1, 1) = 45 degrees.
	 */
	private static String getOutYSql(
			String outXColumnName,
			String outYColumnName,
			boolean isProjected) {
		if(isProjected){
			return ENQUOTER.enquote(outYColumnName);
		}
		//coordinates in radians, convert to dec degrees
		return StringTemplate.format("ATAN2(${z}, SQRT(POWER(${x}, 2) + POWER(${y}, 2))) * 180 / ${PI} ")
				.put("y", ENQUOTER.enquote(outYColumnName))
				.put("x", ENQUOTER.enquote(outXColumnName))
				.put("PI", PI)
				.put("z", OUT_Z_COORDINATE_ALIAS)
				.build();
	}

	/**
	 * Projected data averages the X coordinate, or computes SUM(w*x)/SUM(w): weights 1 and 3 with
	 * x 10 and 20 give (10+60)/4 = 17.5. Geographic data instead averages cos(lat)*cos(lon), the X
	 * component of the point on a unit sphere.
	 */
	private static String getMeanXSql(
			String shapeColumnName,
			OracleField weightField,
			OracleField groupField,
			boolean isProjected,
			boolean isSDE){


		String xfield;
		if(isSDE){
			xfield = "SDE.ST_X(${pointField})";
		}
		else {
			xfield = "${mainQAlias}.${pointField}.SDO_POINT.X";
		}
		xfield = StringTemplate.format(xfield)
				.put("pointField", ENQUOTER.enquote(shapeColumnName))
				.put("mainQAlias", MAIN_QUERY_ALIAS)
				.build();

		// Only the grouped ST_GEOMETRY path adds the window clause, and it is placed after each
		// SUM so the numerator and denominator are windowed separately.
		String overParatition="";
		if(useGDBGroupBySql(isSDE, groupField)){
			overParatition = String.format(" OVER(PARTITION BY %s ) ", ENQUOTER.enquote(groupField.getInternalName()));
		}

		if(isProjected){
			if(weightField==null){
				return String.format("AVG(%s) %s",xfield, overParatition);
			}
			return StringTemplate.format("SUM(${weightField} * ${xField}) ${over} / ( SUM(${weightField}) ${over})")
					.put("weightField", ENQUOTER.enquote(weightField.getInternalName()))
					.put("xField", xfield)
					.put("over", overParatition)
					.build();
		}

		String yfield;
		if(isSDE){
			yfield = "SDE.ST_Y(${pointField})";
		}
		else {
			yfield = "${mainQAlias}.${pointField}.SDO_POINT.Y";
		}
		yfield = StringTemplate.format(yfield)
				.put("pointField", ENQUOTER.enquote(shapeColumnName))
				.put("mainQAlias", MAIN_QUERY_ALIAS)
				.build();

		if(weightField==null) {
			return StringTemplate.format("AVG(cos(${lat} * ${PI}/180) * cos(${lon} * ${PI}/180)) ${over}")
					.put("lat", yfield)
					.put("lon", xfield)
					.put("PI", PI)
					.put("over", overParatition)
					.build();
		}

		return StringTemplate.format("SUM(${weightField} * cos(${lat} * ${PI}/180) * cos(${lon} * ${PI}/180)) ${over} / ( SUM(${weightField}) ${over})")
				.put("weightField", ENQUOTER.enquote(weightField.getInternalName()))
				.put("lat", yfield)
				.put("lon", xfield)
				.put("PI", PI)
				.put("over", overParatition)
				.build();
	}

	/**
	 * Same structure as getMeanXSql; for geographic data it averages cos(lat)*sin(lon), the Y
	 * component of the unit vector.
	 */
	private static String getMeanYSql(
			String shapeColumnName,
			OracleField weightField,
			OracleField groupField,
			boolean isProjected,
			boolean isSDE){

		String yfield;
		if(isSDE){
			yfield = "SDE.ST_Y(${pointField})";
		}
		else {
			yfield = "${mainQAlias}.${pointField}.SDO_POINT.Y";
		}
		yfield = StringTemplate.format(yfield)
				.put("pointField", ENQUOTER.enquote(shapeColumnName))
				.put("mainQAlias", MAIN_QUERY_ALIAS)
				.build();

		String overParatition="";
		if(useGDBGroupBySql(isSDE, groupField)){
			overParatition = String.format(" OVER(PARTITION BY %s ) ", ENQUOTER.enquote(groupField.getInternalName()));
		}

		if(isProjected){
			if(weightField==null){
				return String.format("AVG(%s) %s", yfield, overParatition);
			}
			return StringTemplate.format("SUM(${weightField} * ${yField}) ${over} / ( SUM(${weightField}) ${over})")
					.put("weightField", ENQUOTER.enquote(weightField.getInternalName()))
					.put("yField", yfield)
					.put("over", overParatition)
					.build();
		}


		String xfield;
		if(isSDE){
			xfield = "SDE.ST_X(${pointField})";
		}
		else {
			xfield = "${mainQAlias}.${pointField}.SDO_POINT.X";
		}
		xfield = StringTemplate.format(xfield)
				.put("pointField", ENQUOTER.enquote(shapeColumnName))
				.put("mainQAlias", MAIN_QUERY_ALIAS)
				.build();

		if(weightField==null){
			return StringTemplate.format("AVG(cos(${lat} * ${PI}/180) * sin(${lon} * ${PI}/180)) ${over}")
					.put("lat",yfield)
					.put("lon",xfield)
					.put("PI",PI)
					.put("over", overParatition)
					.build();
		}
		return StringTemplate.format("SUM(${weightField} * cos(${lat} * ${PI}/180) * sin(${lon} * ${PI}/180)) ${over} / ( SUM(${weightField}) ${over})")
				.put("weightField", ENQUOTER.enquote(weightField.getInternalName()))
				.put("lat",yfield)
				.put("lon",xfield)
				.put("PI",PI)
				.put("over", overParatition)
				.build();
	}

	/**
	 * Used only for geographic data; averages sin(lat), the Z component of the unit vector, which
	 * getOutYSql needs to recover latitude.
	 */
	private static String getMeanZSql(
			String shapeColumnName,
			OracleField weightField,
			OracleField groupField,
			boolean isSDE){

		String yfield;
		if(isSDE){
			yfield = "SDE.ST_Y(${shapeField})";
		}
		else {
			yfield = "${mainQAlias}.${shapeField}.SDO_POINT.Y";
		}
		yfield = StringTemplate.format( yfield)
				.put("shapeField", ENQUOTER.enquote(shapeColumnName))
				.put("mainQAlias", MAIN_QUERY_ALIAS)
				.build();

		String overParatition="";
		if(useGDBGroupBySql(isSDE, groupField)){
			overParatition = String.format(" OVER(PARTITION BY %s ) ", ENQUOTER.enquote(groupField.getInternalName()));
		}

		if(weightField==null){
			return StringTemplate.format("AVG(sin(${lat} * ${PI}/180)) ${over}")
					.put("lat",yfield)
					.put("PI",PI)
					.put("over", overParatition)
					.build();
		}
		return StringTemplate.format("SUM(${weightField} * sin(${lat} * ${PI}/180)) ${over} / ( SUM(${weightField}) ${over})")
				.put("weightField", ENQUOTER.enquote(weightField.getInternalName()))
				.put("lat",yfield)
				.put("PI",PI)
				.put("over", overParatition)
				.build();
	}

	/**
	 * Returns the SQL that reduces a non-point shape to one point; the tolerance comes from the
	 * spatial reference and is written into the SQL as a number.
	 */
	private static String getCentroidsSql(
			GeometryType geometryType,
			String shapeColumnName,
			SpatialReferenceSde sref,
			boolean isProjected,
			boolean isSDE) {

		double tolerance = sref.toCoreSpatialReference().getTolerance();

		// ST_GEOMETRY always uses SDE.ST_CENTROID, regardless of geometry type or projection.
		if(isSDE){
			return "SDE.ST_CENTROID("
				  + ENQUOTER.enquote(shapeColumnName)
				  +")";
		}

		// For SDO polylines, projected data takes the centroid of a buffer one unit wide in the
		// reference's units, and geographic data takes the centroid of the convex hull.
		if (geometryType==GeometryType.POLYLINE)
		{
			//if polyline, take the centroid of a buffer (projected) or of the convex hull

			if(isProjected){
				return "SDO_GEOM.SDO_CENTROID(" +
					   "SDO_GEOM.SDO_BUFFER(" +
					    ENQUOTER.enquote(shapeColumnName) + ", "
					   +  1 //width of the buffer
					   + ", "
					   +  tolerance //tolerance
					   +") ,"			// end buffer
					   + tolerance //tolerance
						+")";			// end center
			}

			return "SDO_GEOM.SDO_CENTROID(" +
					"SDO_GEOM.SDO_CONVEXHULL(" +
					ENQUOTER.enquote(shapeColumnName) + ", "
					+  tolerance //tolerance
					+") ,"			        // end convexhull
					+ tolerance //tolerance
					+")";			// end center

		}

		// Polygons and any other non-point SDO type use SDO_CENTROID directly.
		return "SDO_GEOM.SDO_CENTROID(" + ENQUOTER.enquote(shapeColumnName) + ", "+tolerance+")";
	}

	/**
	 * Holds the output fields for this connector; all behavior comes from MeanCenterToolOutFields.
	 */
	private static class SqlOutFields extends MeanCenterToolOutFields<OracleField> {

		SqlOutFields(OracleField xfield, OracleField yfield, OracleField pointField, OracleField groupField, List<OracleField> statisticsFields) {
			super(xfield, yfield, pointField, groupField, statisticsFields);
		}
	}
	
}

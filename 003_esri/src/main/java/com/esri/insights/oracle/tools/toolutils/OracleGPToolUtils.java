/*
 * Writes geoprocessing output features into a newly created Oracle table and describes that table
 * as a static OracleDataset. generateDataset is the entry point. It creates a randomly named "GP_"
 * table and registers it with the result receiver. It then builds the field list through
 * createFields: one field per layer field, each date field followed by its derived date-component
 * fields, and a geometry field last when there is one. It loads the features through
 * DataLoaderOracle and builds a SQL source over the table, adding the computed date-part
 * expressions. getFeatureCount counts the rows of any query specification by wrapping it in a
 * COUNT(*) subquery.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.db.DataLoaderOracle;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

public final class OracleGPToolUtils {
	/**
	 * Spatial reference id used by createGeometryField when the layer's extent reports a null or
	 * zero wkid.
	 */
	private static final int DEFAULT_WKID = 4326;

	private OracleGPToolUtils() {
	}

	/**
	 * Builds a loader for the given physical columns and key fields, then streams every remaining
	 * feature from the iterator into resultsTable.
	 */
	private static void saveToUserManaged(CatalogTable resultsTable, OracleRunner sqlRunner, List<OracleField> fields,
	                                      List<OracleField> keyFields, Iterator<Feature> featureIterator,
	                                      OracleIndexService indexService, CancellationService cancellationService) {
		DataLoaderOracle dataLoader = new DataLoaderOracle(resultsTable, sqlRunner, fields, keyFields, indexService,
				cancellationService);
		dataLoader.loadData(featureIterator);
	}

	/**
	 * Wraps the query's table source as subquery "s" and reads column 1 of the first row. Calling
	 * next() without checking its result is sound here because COUNT(*) without GROUP BY always
	 * yields exactly one row.
	 */
	public static Integer getFeatureCount(OracleRunner sqlrunner, QuerySpecification querySpec,
	                                      CancellationService cancellationService) {
		return sqlrunner.runQuery(QuerySpecification.newInstance(
				String.format("SELECT COUNT(*) FROM (%s) s", querySpec.getTableSource()), querySpec), resultSet -> {
			resultSet.next();
			return resultSet.getInt(1);
		}, cancellationService);
	}

	public static OracleDataset generateDataset(Collection<Field> featureLayerFields,
	                                            FeatureLayerGeometryField featureLayerGeometryField,
	                                            Iterator<Feature> featureIterator, String keyFieldName,
	                                            Dataset<OracleField> inputDataset, DataSource dataSource,
	                                            String outGeometryName, OracleField inputShapeField,
	                                            String datasetName, OracleIndexService indexService,
	                                            ResultReceiver resultReceiver, String where,
	                                            CancellationService cancellationService) {
		OracleRunner oracleRunner = new OracleRunner(dataSource);
		// The new table is registered with the result receiver before any fields are built or data
		// is loaded.
		CatalogTable resultsTable = OracleUtils.generateRandomTable(oracleRunner, "GP_");
		resultReceiver.addReference(new Reference(Reference.Type.TABLE, resultsTable.getName()));
		// Filled by createFields as a side effect, with one SQL fragment per date-typed layer
		// field, in layer-field order.
		List<String> datePartSql = new ArrayList<>();
		List<OracleField> fields = createFields(inputDataset, featureLayerFields, datePartSql, featureLayerGeometryField,
				inputShapeField, outGeometryName);
		// Selects fields whose name equals keyFieldName. keyFieldName must be non-null because
		// equals is called on it, and no match gives an empty key list.
		List<OracleField> keyFields = fields.stream()
				.filter(f -> keyFieldName.equals(f.getName()))
				.collect(Collectors.toList());
		// Date-part fields are not stored in the table; their values come from datePartSql in the
		// SELECT. Only fields without a date-part role are loaded, and fields with a null role are
		// kept.
		List<OracleField> fieldsMinusDatePart = fields.stream()
				.filter(f -> f.getRole() == null || !f.getRole().isDatePart())
				.collect(Collectors.toList());
		saveToUserManaged(resultsTable, oracleRunner, fieldsMinusDatePart, keyFields, featureIterator, indexService,
				cancellationService);
		// The entity type spans all fields, including the computed date parts, and is keyed by the
		// matched key field names.
		EntityType<OracleField> entityType = new EntityType<>(keyFields.stream()
				.map(AbstractField::getName)
				.collect(Collectors.toList()), fields);
		List<String> finalColumns = entityType.getFields().stream()
				.map(OracleField::getInternalName)
				.collect(Collectors.toList());
		QuerySpecification querySpec;
		OracleSourceTable sourceTable;
		// With no date parts, the table columns and the exposed columns are the same. Otherwise
		// the source table lists only the physical columns, and the query appends the date-part
		// expressions. For one date field the query becomes "SELECT *, <its component SQL> FROM
		// <quoted table> <where>". The where text is inserted verbatim, so it has to be empty or a
		// complete clause.
		if (datePartSql.isEmpty()) {
			querySpec = new QuerySpecification(
					String.format("SELECT * FROM %s %s", IdentifierEnquoterOracle.ENQUOTER.enquote(resultsTable), where),
					null);
			sourceTable = new OracleSourceTable(resultsTable, finalColumns);
		} else {
			querySpec = new QuerySpecification(
					String.format("SELECT *, %s FROM %s %s", StringUtils.join(datePartSql, ", "), IdentifierEnquoterOracle
							.ENQUOTER.enquote(resultsTable), where), null);
			List<String> tableColumns = fieldsMinusDatePart.stream()
					.map(OracleField::getInternalName)
					.collect(Collectors.toList());
			sourceTable = new OracleSourceTable(resultsTable, tableColumns);
		}
		OracleSourceSql source = new OracleSourceSql(querySpec, finalColumns, sourceTable);
		// The result reuses the input dataset's connector id, carries a single entity type and is
		// marked STATIC.
		return new OracleDataset.Builder()
				.withConnectorId(inputDataset.getConnectorId())
				.withEntityTypes(Collections.singletonList(entityType))
				.withName(datasetName)
				.withState(State.STATIC)
				.withSource(source)
				.build();
	}


	/**
	 * The input shape field must be non-null: its catalog id supplies the schema and table for
	 * every stored column. The geometry field is appended after all alphanumeric and date-part
	 * fields.
	 */
	private static List<OracleField> createFields(Dataset<OracleField> inputDataset, Collection<Field> layerFields,
	                                              List<String> datePartSql,
	                                              FeatureLayerGeometryField layerGeometryField,
	                                              OracleField inputShapeField, String outGeometryFieldName) {
		ImmutableList.Builder<OracleField> fieldBuilder = ImmutableList.builder();
		fieldBuilder.addAll(createAlphanumericFields(inputDataset, layerFields, datePartSql, inputShapeField.getCatalogId()));
		createGeometryField(layerGeometryField, inputShapeField, outGeometryFieldName).ifPresent(fieldBuilder::add);
		return fieldBuilder.build();
	}


	private static List<OracleField> createAlphanumericFields(Dataset<OracleField> inputDataset, Collection<Field> layerFields,
	                                                          List<String> datePartSql, CatalogId catalogId) {
		List<OracleField> fields = new ArrayList<>();
		// Both sets start with every layer field name and are shared by all DateComponentUtils
		// calls in the loop, so they reflect every field processed so far.
		Set<String> usedFieldNames = layerFields.stream().map(Field::getName).collect(Collectors.toSet());
		Set<String> usedInternalNames = new HashSet<>(usedFieldNames);
		for (Field field : layerFields) {
			// The input dataset's alias wins for a same-named field; otherwise the layer field's
			// own alias is used.
			String originalAlias = inputDataset.hasField(field.getName()) ?
					inputDataset.getField(field.getName()).getAlias() :
					field.alias;
			FieldType datasetFieldType = FieldConverter.getDatasetFieldType(field);
			// A date field is added with no catalog id and with child links to its components. The
			// components follow it directly, and their SQL fragment is appended to datePartSql at
			// the same point.
			if (field.getType().isDateType()) {
				List<OracleField> dateComponentFields = DateComponentUtils.createDateComponentFields(field,
						usedFieldNames, usedInternalNames);
				List<String> childFields = dateComponentFields.stream()
						.map(AbstractField::getName)
						.collect(Collectors.toList());
				OracleField dateField = new OracleField.Builder(field.getName(), datasetFieldType)
						.withAlias(originalAlias)
						.withChildFields(childFields)
						.build();
				fields.add(dateField);
				fields.addAll(dateComponentFields);
				datePartSql.add(DateComponentUtils.createDateComponentsSql(dateComponentFields));
			} else {
				// A non-date field maps to a column of the same name in the input shape field's
				// schema and table.
				fields.add(new OracleField.Builder(field.getName(), datasetFieldType)
						.withAlias(originalAlias)
						.withCatalogId(CatalogId
								.createColumn(catalogId.getSchema(), catalogId.getTable(), field.getName()))
						.build());
			}
		}
		return fields;
	}

	/**
	 * Yields a field only when the layer geometry field has both a name and a geometry type;
	 * otherwise the dataset has no geometry field.
	 */
	private static Optional<OracleField> createGeometryField(FeatureLayerGeometryField flGeometryField,
	                                                         OracleField inputShapeField, String outGeometryField) {
		if (flGeometryField.getName() != null && flGeometryField.getGeometryType() != null) {
			Extent extent = flGeometryField.getGeometryExtent();
			SpatialReference spatialReference = extent.getSpatialReference();
			SpatialReferenceSde resultSR = new SpatialReferenceSde(spatialReference.getWkid(),
					spatialReference.getLatestWkid(), spatialReference.getWkt(), spatialReference.getWkid());
			// A null or zero wkid replaces the whole reference, dropping the latest wkid and the
			// WKT. For example, wkid 0 with a WKT string yields (4326, null, null, null). The null
			// check comes first, so the comparison with 0 never unboxes null.
			if (spatialReference.getWkid() == null || spatialReference.getWkid() == 0) {
				resultSR = new SpatialReferenceSde(DEFAULT_WKID, null, null, null);
			}
			ExtentSde extentSde = new ExtentSde(extent.getXmin(), extent.getYmin(), extent.getXmax(), extent.getYmax(),
					resultSR);
			// The field is named outGeometryField and always has alias "Location". Its spatial
			// type comes from the input shape field, and its catalog column is the layer geometry
			// name within the input table.
			OracleField field = new OracleField.Builder(outGeometryField, FieldType.GEOMETRY)
					.withAlias("Location")
					.withGeometryType(flGeometryField.getGeometryType())
					.withSpatialType(inputShapeField.getSpatialType())
					.withExtent(extentSde)
					.withDrawingInfo(flGeometryField.getDrawingInfo())
					.withDisplayField(flGeometryField.getDisplayField())
					.withCatalogId(CatalogId.createColumn(inputShapeField.getCatalogId().getSchema(),
							inputShapeField.getCatalogId().getTable(), flGeometryField.getName()))
					.build();
			return Optional.of(field);
		}
		return Optional.empty();
	}
}

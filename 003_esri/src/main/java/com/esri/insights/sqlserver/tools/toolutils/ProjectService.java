/*
 * Writes a transformed copy of a SQL Server dataset into a new catalog table and returns a dataset
 * that describes that table. The public and package entry points each build a per-feature geometry
 * function and a list of result fields. The function reprojects, reprojects to centroids, or
 * buffers. Each entry point hands these to loadProjectionData, which picks key fields and streams
 * features through a DataLoaderSqlServer that rewrites each non-null geometry. It then registers
 * the table with the result receiver and rebuilds geometry extents from what the loader measured.
 * When no single entity type is given, keys are chosen by asking the database whether candidate
 * columns are free of nulls and unique together.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.transforms.FeatureBuffer;
import com.esri.insights.sqlserver.tools.toolutils.transforms.FeatureProject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ProjectService {
  /**
   * Fixed set of WKIDs read only by the two isSupportedSrid overloads; a lookup is an exact
   * integer match, so any wkid not listed here is reported as unsupported.
   */
  private static final Set<Integer> srids = Sets.newHashSet(
      4120,
      4121,
      4122,
      4123,
      4124,
      4127,
      4128,
      4129,
      4130,
      4131,
      4132,
      4133,
      4134,
      4135,
      4136,
      4137,
      4138,
      4139,
      4141,
      4142,
      4143,
      4144,
      4145,
      4146,
      4147,
      4148,
      4149,
      4150,
      4151,
      4152,
      4153,
      4154,
      4155,
      4156,
      4158,
      4159,
      4160,
      4161,
      4162,
      4163,
      4164,
      4165,
      4166,
      4167,
      4168,
      4169,
      4170,
      4171,
      4173,
      4174,
      4175,
      4176,
      4178,
      4179,
      4180,
      4181,
      4182,
      4183,
      4184,
      4188,
      4189,
      4190,
      4191,
      4192,
      4193,
      4194,
      4195,
      4196,
      4197,
      4198,
      4199,
      4200,
      4201,
      4202,
      4203,
      4204,
      4205,
      4206,
      4207,
      4208,
      4209,
      4210,
      4211,
      4212,
      4213,
      4214,
      4215,
      4216,
      4218,
      4219,
      4220,
      4221,
      4222,
      4223,
      4224,
      4225,
      4227,
      4229,
      4230,
      4231,
      4232,
      4236,
      4237,
      4238,
      4239,
      4240,
      4242,
      4244,
      4245,
      4246,
      4247,
      4248,
      4249,
      4250,
      4251,
      4252,
      4253,
      4254,
      4255,
      4256,
      4257,
      4258,
      4259,
      4261,
      4262,
      4263,
      4265,
      4266,
      4267,
      4269,
      4270,
      4271,
      4272,
      4273,
      4274,
      4275,
      4276,
      4277,
      4278,
      4279,
      4280,
      4281,
      4282,
      4283,
      4284,
      4285,
      4286,
      4288,
      4289,
      4292,
      4295,
      4297,
      4298,
      4299,
      4300,
      4301,
      4303,
      4304,
      4306,
      4307,
      4308,
      4309,
      4310,
      4311,
      4312,
      4313,
      4314,
      4315,
      4316,
      4317,
      4318,
      4319,
      4322,
      4324,
      4326,
      4600,
      4601,
      4602,
      4603,
      4604,
      4605,
      4606,
      4607,
      4608,
      4609,
      4610,
      4611,
      4612,
      4613,
      4614,
      4615,
      4616,
      4617,
      4618,
      4619,
      4620,
      4621,
      4622,
      4623,
      4624,
      4625,
      4626,
      4627,
      4628,
      4629,
      4630,
      4632,
      4633,
      4636,
      4637,
      4638,
      4639,
      4640,
      4641,
      4642,
      4643,
      4644,
      4646,
      4657,
      4658,
      4659,
      4660,
      4661,
      4662,
      4663,
      4664,
      4665,
      4666,
      4667,
      4668,
      4669,
      4670,
      4671,
      4672,
      4673,
      4674,
      4675,
      4676,
      4677,
      4678,
      4679,
      4680,
      4682,
      4683,
      4684,
      4686,
      4687,
      4688,
      4689,
      4690,
      4691,
      4692,
      4693,
      4694,
      4695,
      4696,
      4697,
      4698,
      4699,
      4700,
      4701,
      4702,
      4703,
      4704,
      4705,
      4706,
      4707,
      4708,
      4709,
      4710,
      4711,
      4712,
      4713,
      4714,
      4715,
      4716,
      4717,
      4718,
      4719,
      4720,
      4721,
      4722,
      4723,
      4724,
      4725,
      4726,
      4727,
      4728,
      4729,
      4730,
      4732,
      4733,
      4734,
      4735,
      4736,
      4737,
      4739,
      4740,
      4741,
      4742,
      4743,
      4744,
      4745,
      4746,
      4747,
      4748,
      4749,
      4750,
      4751,
      4752,
      4753,
      4754,
      4755,
      4756,
      4757,
      4758,
      4801,
      4802,
      4803,
      4804,
      4805,
      4806,
      4807,
      4808,
      4809,
      4810,
      4811,
      4813,
      4814,
      4815,
      4816,
      4817,
      4818,
      4820,
      4821,
      4895,
      4898,
      4900,
      4901,
      4902,
      4903,
      4904,
      4907,
      4909,
      4921,
      4923,
      4925,
      4927,
      4929,
      4931,
      4933,
      4935,
      4937,
      4939,
      4941,
      4943,
      4945,
      4947,
      4949,
      4951,
      4953,
      4955,
      4957,
      4959,
      4961,
      4963,
      4965,
      4967,
      4971,
      4973,
      4975,
      4977,
      4979,
      4981,
      4983,
      4985,
      4987,
      4989,
      4991,
      4993,
      4995,
      4997,
      4999
  );

  /**
   * Runs the null and count queries used to choose keys, and is passed to every
   * DataLoaderSqlServer this class creates.
   */
  SQLServerSQLRunner sqlRunner;
  SqlServerIndexService indexService;

  public ProjectService(SQLServerSQLRunner sqlRunner, SqlServerIndexService indexService) {
    this.sqlRunner = sqlRunner;
    this.indexService = indexService;
  }

  /**
   * Casts the field to GeometryField, so a field of another kind throws ClassCastException; the
   * wkid is read from the spatial reference on the field's extent, not from the data.
   */
  public static boolean isSupportedSrid(Field geometryField) {
    return srids.contains(((GeometryField) geometryField).getExtent().getSpatialReference().getWkid());
  }

  public static boolean isSupportedSrid(int wkid) {
    return srids.contains(wkid);
  }

  /**
   * Unlike the other entry points, the caller supplies the result fields and the spatial-index
   * flag; the geometry is turned into a centroid projection built from a core
   * ProjectionTransformation between the field's current spatial reference and the target.
   */
  SqlServerDataset projectCentroid(SqlServerDataset inDataset, String geometryFieldName, SpatialReferenceSqlServer targetSrid, boolean saveAsRoundEarth, CatalogTable newTable,
      ResultReceiver resultReceiver, List<SqlServerField> resultFields, boolean createSpatialIndex, CancellationService cancellationService) {
    SqlServerField geometryField = inDataset.getField(geometryFieldName);

    return loadProjectionData(inDataset, inDataset.getEntityTypeForField(geometryField), saveAsRoundEarth, newTable, resultReceiver,
        new SqlServerCentroidProject(
            ProjectionTransformation.create(geometryField.getExtent().getSpatialReference().toCoreSpatialReference(), targetSrid.toCoreSpatialReference(), null)),
        resultFields, createSpatialIndex, cancellationService);
  }

  public SqlServerDataset getProjectedDataset(SqlServerDataset inDataset, String geometryFieldName, SpatialReferenceSqlServer targetSrid, boolean saveAsRoundEarth,
      CatalogTable newTableName, ResultReceiver resultReceiver, CancellationService cancellationService) {
    final SqlServerField geometryField = inDataset.getField(geometryFieldName);
    // True when round earth is not requested, or when it is and the column is already GEOGRAPHY;
    // for example saveAsRoundEarth=true on a GEOMETRY column gives false, so a table is written
    // even if the spatial reference already matches.
    final boolean isDesiredGeoType = !saveAsRoundEarth || geometryField.getSqlServerType() == SqlServerType.GEOGRAPHY;
    // In this short-circuit the input dataset comes back as is: no table is created and nothing is
    // added to the result receiver.
    if (geometryField.getExtent().getSpatialReference().equals(targetSrid) && isDesiredGeoType) {
      return inDataset;
    }

    List<SqlServerField> resultFields = getResultFields(inDataset, geometryFieldName, targetSrid, saveAsRoundEarth);
    // Passing null when there are several entity types makes loadProjectionData derive keys by
    // querying the data; with exactly one, that type is used, and an empty entity type list would
    // make get(0) throw.
    return loadProjectionData(inDataset, inDataset.getEntityTypes().size() > 1 ? null : inDataset.getEntityTypes().get(0), saveAsRoundEarth, newTableName, resultReceiver,
        new FeatureProject(geometryField.getExtent().getSpatialReference(), targetSrid), resultFields, cancellationService);
  }

  /**
   * Same projection as getProjectedDataset but without the unchanged-reference shortcut, so a
   * table is always written; the resulting dataset is discarded.
   */
  void projectIntoTable(SqlServerDataset inDataset, String geometryFieldName, SpatialReferenceSqlServer targetSrid, boolean saveAsRoundEarth, CatalogTable newTable,
      ResultReceiver resultReceiver, CancellationService cancellationService) {
    final SqlServerField geometryField = inDataset.getField(geometryFieldName);
    final EntityType<SqlServerField> entityType = inDataset.getEntityTypeForField(geometryField);

    List<SqlServerField> resultFields = getResultFields(inDataset, geometryFieldName, targetSrid, saveAsRoundEarth);
    loadProjectionData(inDataset, entityType, saveAsRoundEarth, newTable, resultReceiver,
        new FeatureProject(geometryField.getExtent().getSpatialReference(), targetSrid), resultFields, cancellationService);
  }

  public void projectAndBuffer(SqlServerDataset inDataset, String geometryFieldName, boolean saveAsRoundEarth, CatalogTable newTable, ResultReceiver resultReceiver, Double bufferDistance,
      CancellationService cancellationService) {
    final SqlServerField geometryField = inDataset.getField(geometryFieldName);
    final EntityType<SqlServerField> entityType = inDataset.getEntityTypeForField(geometryField);
    // The target is the field's own spatial reference, so getResultFields leaves the reference
    // unchanged and only the geometry is altered by the buffer.
    final SpatialReferenceSqlServer targetSrid = geometryField.getExtent().getSpatialReference();

    List<SqlServerField> resultFields = getResultFields(inDataset, geometryFieldName, targetSrid, saveAsRoundEarth);
    loadProjectionData(inDataset, entityType, saveAsRoundEarth, newTable, resultReceiver,
        new FeatureBuffer(geometryField.getExtent().getSpatialReference(), bufferDistance), resultFields, cancellationService);
  }

  SqlServerDataset loadProjectionData(SqlServerDataset inDataset, EntityType<SqlServerField> entityType, boolean saveAsRoundEarth, CatalogTable newTable, ResultReceiver resultReceiver,
      Function<Feature, Geometry> transformation, List<SqlServerField> resultFields, CancellationService cancellationService) {
    // Defaults createSpatialIndex to true for every caller except projectCentroid.
    return loadProjectionData(inDataset, entityType, saveAsRoundEarth, newTable, resultReceiver, transformation, resultFields, true, cancellationService);
  }

  SqlServerDataset loadProjectionData(SqlServerDataset inDataset, EntityType<SqlServerField> entityType, boolean saveAsRoundEarth, CatalogTable newTable, ResultReceiver resultReceiver,
      Function<Feature, Geometry> transformation, List<SqlServerField> resultFields, boolean createSpatialIndex, CancellationService cancellationService) {
    List<SqlServerField> keyFields;
    // A null entity type means the dataset has several entity types, so no single key definition
    // can be trusted.
    if (entityType == null) {
      // Without a single entity type, keep only candidate keys that are non-null and unique together
      List<SqlServerField> candidateKeyFields = inDataset.getEntityTypes().stream()
          .map(entity -> entity.getKeyFields(inDataset.getFields()))
          .flatMap(Collection::stream)
          .distinct()
          .collect(Collectors.toList());

      // Runs one null-count query per candidate; candidates with any null are dropped, and the
      // survivors keep their original order.
      keyFields = findNonNullKeyFields(inDataset, candidateKeyFields, cancellationService);
      if (!keyFields.isEmpty()) {
        // Uniqueness is checked only on a non-empty set, and a set that is not unique as a whole
        // is discarded entirely, leaving the load with no keys.
        if (!isValidKey(keyFields, inDataset, cancellationService)) {
          keyFields = Collections.emptyList();
        }
      }
    } else {
      keyFields = entityType.getKeyFields(inDataset.getFields());
    }
    // The loader owns reading the source, writing the new table and tracking per-field extents, so
    // getExtent below is only meaningful after loadData returns.
    DataLoaderSqlServer dataLoader = new DataLoaderSqlServer(inDataset, newTable, sqlRunner, resultFields, keyFields, saveAsRoundEarth, createSpatialIndex, cancellationService);

    // Each batch list is rewritten in place, so it must be mutable; features with a null geometry
    // pass through untouched, which means the transformation never sees a null geometry, and
    // attributes are reused as they are.
    dataLoader.loadData(features -> features.replaceAll(feature -> {
      if (feature.getGeometry() != null) {
        Geometry geometry = transformation.apply(feature);
        return new Feature(feature.getAttributes(), geometry);
      }

      return feature;
    }));
    // The reference is added only after loadData returns, so if the load throws the receiver never
    // learns of the table.
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, newTable.getName()));

    // Update extent of the new table
    resultFields = resultFields.stream()
        .map(f -> {
          SqlServerField.Builder builder = new SqlServerField.Builder(f);
          // Only geometry fields get a new extent; its bounds come from the loader's measured
          // envelope, while the spatial reference comes from the result field, which
          // getResultFields has already set to the target.
          if (f.getType() == FieldType.GEOMETRY) {
            Envelope extent = dataLoader.getExtent(f.getName());
            builder.withExtent(
                new ExtentSqlServer(extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax(), f.getExtent().getSpatialReference()));
          }

          return builder.build();
        })
        .collect(Collectors.toList());

    List<String> keyFieldNames = keyFields.stream().map(Field::getName).collect(Collectors.toList());
    // With a known entity type its shared settings are carried over through SharedEntityTypeUtil;
    // otherwise a plain entity type is made, and its key list may be empty when no candidate
    // passed the checks.
    EntityType<SqlServerField> resultEntityType = entityType != null ? SharedEntityTypeUtil.generateEntityType(entityType, keyFieldNames, resultFields)
        : new EntityType<>(keyFieldNames, resultFields);
    // The new table's column list is the internal names of the result entity's fields, in that
    // order.
    SqlServerSourceTable source = new SqlServerSourceTable(newTable,
        resultEntityType.getFields().stream().map(SqlServerField::getInternalName).collect(Collectors.toList()));

    // Name and connector id are kept from the input, but the source now points at the new table
    // and there is exactly one entity type.
    return new SqlServerDataset.Builder()
        .withName(inDataset.getName())
        .withConnectorId(inDataset.getConnectorId())
        .withEntityTypes(Collections.singletonList(resultEntityType))
        .withSource(source)
        .build();
  }

  /**
   * Wraps the dataset's table source as a subquery and counts rows where the enquoted column is
   * null; a count above zero excludes the field, and a query that returns no row throws
   * IllegalStateException.
   */
  private List<SqlServerField> findNonNullKeyFields(SqlServerDataset inDataset, List<SqlServerField> candidateFields, CancellationService cancellationService) {
    List<SqlServerField> nonNullKeyFields = new ArrayList<>();
    for (SqlServerField keyField : candidateFields) {
      QuerySpecification isNullSql = QuerySpecification
              .newInstance(String.format("SELECT count(*) FROM (%s) t where %s is null", inDataset.getQuerySpec().getTableSource(), IdentifierEnquoterMSSQL.ENQUOTER.enquote(keyField.getInternalName())), inDataset
          .getQuerySpec());
      boolean hasNull = sqlRunner.query(isNullSql, rs -> {
        if (rs.next()) {
          return rs.getInt(1) > 0;
        }
        throw new IllegalStateException();
      }, cancellationService);
      if (!hasNull) {
        nonNullKeyFields.add(keyField);
      }
    }

    return nonNullKeyFields;
  }

  /**
   * Compares the total row count with the count of distinct key combinations; for example, 10 rows
   * whose (a, b) pairs take 9 distinct values gives 10 != 9, so the keys are rejected.
   */
  private boolean isValidKey(List<SqlServerField> keyFields, SqlServerDataset inDataset, CancellationService cancellationService) {
    long rowCount = queryCount(inDataset, String.format("SELECT COUNT(*) FROM (%s) t", inDataset.getQuerySpec().getTableSource()), cancellationService);

    // DISTINCT over all key columns together checks that the combination is unique, not each
    // column alone.
    long uniqueKeyCount = queryCount(inDataset, String.format("SELECT COUNT(*) FROM (SELECT distinct %s from (%s) s) t", keyFields.stream().map(keyField -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(keyField.getInternalName())).collect(Collectors.joining(",")), inDataset.getQuerySpec().getTableSource()), cancellationService);
    return rowCount == uniqueKeyCount;
  }

  /**
   * Runs the SQL with the dataset's query specification as context and reads the first column as a
   * long; a result with no row throws IllegalStateException.
   */
  private long queryCount(SqlServerDataset inDataset, String sql, CancellationService cancellationService) {
    QuerySpecification countSql = QuerySpecification.newInstance(sql, inDataset.getQuerySpec());

    return sqlRunner.query(countSql, rs -> {
      if (rs.next()) {
        return rs.getLong(1);
      }

      throw new IllegalStateException();
    }, cancellationService);
  }

  /**
   * Non-geometry fields are copied as they are, and only the named geometry field is kept; any
   * other geometry column is left out of the new table.
   */
  private static List<SqlServerField> getResultFields(SqlServerDataset inDataset, String geometryFieldName, SpatialReferenceSqlServer sr, boolean saveAsRoundEarth) {
    List<SqlServerField> resultDatasetFields = new ArrayList<>();
    inDataset.getFields().forEach(f -> {
      if (f.getType() != FieldType.GEOMETRY) {
        resultDatasetFields.add(new SqlServerField.Builder(f).build());
      } else {
        if (f.getName().equals(geometryFieldName)) {
          // The old extent coordinates are kept but relabelled with the new spatial reference;
          // loadProjectionData replaces them later with the loader's measured envelope.
          ExtentSqlServer extent = f.getExtent();
          resultDatasetFields.add(new SqlServerField.Builder(f)
              .withExtent(new ExtentSqlServer(extent.getXmin(), extent.getYmin(), extent.getXmax(), extent.getYmax(), sr))
              .withSqlServerType(saveAsRoundEarth ? SqlServerType.GEOGRAPHY : SqlServerType.GEOMETRY)
              .build());
        }
      }
    });
    return resultDatasetFields;
  }
}

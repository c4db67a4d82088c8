/*
 * Filters an Oracle-backed dataset by turning a tree of filter conditions into one SQL query and
 * reporting a new dataset whose source is that query. execute imports the input when needed and
 * picks SDO or ST spatial functions. It then builds either a row-limit query or, via the recursive
 * buildCondition family, FilterPart values. Attribute and expression conditions become WHERE
 * predicates, spatial literals become operator predicates, and spatial conditions naming another
 * dataset become joins against that dataset, reprojected first when the spatial references differ.
 * When any condition names another dataset, the matching key values are copied into a new keyed
 * table, the result joins back to it and its state is mixed with STATIC. Each table created is
 * registered as a reference with the result receiver.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Conditions;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.expressions.CalcField;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.StandardSQL;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.OracleDateNumberFormatService;
import com.esri.insights.oracle.OracleVisitor;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialFunctionsSDO;
import com.esri.insights.oracle.SpatialFunctionsSTE;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.Version;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.DBRelease;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.services.OracleProjectService;
import com.esri.insights.oracle.tools.toolutils.FilterUtils;
import com.esri.insights.oracle.utils.OracleUtils;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Invokes filter tool.
 *
 */
public class FilterTool implements Tool {

  /**
   * Looks up the dataset that a spatial condition refers to, in getDataset.
   */
  private final ResultProvider resultProvider;

  /**
   * Reprojects a target dataset into a new table when its spatial reference differs from that of
   * the filtered field.
   */
  private final OracleProjectService projectService;

  /**
   * Holds the root filter condition that execute, getGeometryField and hasSpatialLiteral each
   * read.
   */
  private final FilterParameters params;

  /**
   * WORKSPACE makes geometry extents be recomputed for the result, and QUERY makes any join
   * against another dataset throw.
   */
  private final ExecutionType executionType;

  /**
   * Computes a geometry field's extent over the filtered query, in workspace execution only.
   */
  private final OracleExtentService extentService;

  /**
   * Runs the DDL for the key table and its primary key, and is handed to the date/number format
   * service and the geometry literal helpers.
   */
  private final OracleRunner sqlRunner;

  private final Dataset<? extends Field> inDataset;

  private final DatasetImporterOracle datasetImporter;

  /**
   * Passed unchanged to each OracleVisitor and OracleDateNumberFormatService built here.
   */
  private final boolean fuzzyMatch;

  /**
   * Preferred spatial type given to OracleUtils.getTargetSpatialType; a resolved null or
   * SDO_GEOMETRY selects the SDO function set, anything else the ST set.
   */
  private final SpatialType targetSpatialType;

  /**
   * Decides the row-limit SQL form, the legacy literal path for SDO fields and whether native
   * spatial operators are supported for a field type.
   */
  private final Version version;

  /**
   * Only stores its arguments; no query is built or run until execute.
   */
  public FilterTool(FilterParameters toolParameters, ResultProvider resultProvider, OracleExtentService extentService,
                    OracleProjectService projectService, OracleRunner sqlRunner, ExecutionType executionType, Dataset<? extends Field> inDataset,
                    DatasetImporterOracle datasetImporter, boolean fuzzyMatch, SpatialType targetSpatialType, Version version) {
    this.params = toolParameters;
    this.resultProvider = resultProvider;
    this.projectService = projectService;
    this.sqlRunner = sqlRunner;
    this.executionType = executionType;
    this.extentService = extentService;
    this.inDataset = inDataset;
    this.datasetImporter = datasetImporter;
    this.fuzzyMatch = fuzzyMatch;
    this.targetSpatialType = targetSpatialType;
    this.version = version;
  }

  /**
   * Builds a join of the target dataset (alias b) with the source (alias j) on the spatial
   * operator and returns only the source columns. When the field type has no supported spatial
   * functions, the operator is replaced by SDO_GEOM.RELATE with a mask chosen from the operator. A
   * negated operator uses a FULL JOIN and keeps rows whose target geometry column is null, which
   * selects source rows that no target row matched.
   */
  private static String getSqlWithTargetDataset(OracleDataset dataset, FilterParams.Spatial condition,
                                                OracleField field, String opTemplate, OracleDataset projectedTarget, boolean hasSupportedSpatial) {

    // The target geometry is taken from the projected target, so its internal name is the one in
    // the reprojected table when projection took place.
    OracleField targetField = projectedTarget.getField(condition.getTargetDataset().getGeometryField());
    if (!hasSupportedSpatial) {
      opTemplate = new StringTemplate("SDO_GEOM.RELATE(${g1}, 'mask=${mask}', ${g2}, 0.005)")
          .put("mask", FilterUtils.getSpatialMask(condition.getOperator())).build();
    }
    // The operator template keeps its ${g1} and ${g2} placeholders, so the same fills serve both
    // the ON clause and the negated WHERE test.
    StringTemplate joinTemplate = condition.getOperator().isNegated() ?
        new StringTemplate("SELECT j.* FROM (${target}) b FULL JOIN (SELECT * FROM (${source}) ) j ON "
            + opTemplate + "${condition} WHERE ${g2} IS NULL")
        : new StringTemplate("SELECT j.* FROM (${target}) b JOIN (SELECT * FROM (${source}) ) j ON "
        + opTemplate + "${condition}");
    // SDO operators return text, so native ones are compared with 'TRUE'; SDO_GEOM.RELATE returns
    // the mask name on a match and 'FALSE' otherwise, so the fallback accepts anything other than
    // 'FALSE'.
    if (field.getSpatialType() == SpatialType.SDO_GEOMETRY) {
      joinTemplate.put("condition", hasSupportedSpatial ? " = 'TRUE'" : " != 'FALSE'")
          .put("source", dataset.getQuerySpec().getTableSource())
          .put("target", projectedTarget.getQuerySpec().getTableSource())
          .put("g1", String
              .format("j.%s", IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName())))
          .put("g2", String
              .format("b.%s", IdentifierEnquoterOracle.ENQUOTER.enquote(targetField.getInternalName())));
    } else {
      // Non-SDO operators are treated as returning 1 for a match, so the condition compares with
      // 1.
      joinTemplate.put("condition", " = 1").put("source", dataset.getQuerySpec().getTableSource())
          .put("target", projectedTarget.getQuerySpec().getTableSource())
          .put("g1", String
              .format("j.%s", IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName())))
          .put("g2", String
              .format("b.%s", IdentifierEnquoterOracle.ENQUOTER.enquote(targetField.getInternalName())));
    }
    return joinTemplate.build();
  }

  /**
   * Wraps the source as alias f, appends the spatial join text (which may be empty) and applies
   * the attribute filter in an outer WHERE. Nested columns, such as the window-function flags from
   * buildExpression, are computed in an inner select aliased c so the outer filter can refer to
   * them by name. When attrFilterSpec is null, nestedColumns is not read.
   */
  private static String buildCompoundSpec(OracleDataset dataset, List<String> nestedColumns,
                                          QuerySpecification attrFilterSpec, String joinSpatialPart) {
    StringTemplate subQuery = null;
    if (attrFilterSpec != null) {
      // Without nested columns the source is used as is, and the filter is applied over the joined
      // rows.
      if (nestedColumns.isEmpty()) {
        subQuery = new StringTemplate("SELECT * FROM (SELECT f.* FROM (${source}) f ${joinSpatialPart}) WHERE ${filter}")
            .put("filter", attrFilterSpec.getTableSource());
      } else {
        // e.g. nestedColumns ["A", "B"] gives SELECT c.*, A, B FROM (source) c as the f input of
        // the join.
        subQuery = new StringTemplate("SELECT * FROM "
            + "(SELECT f.* FROM"
            + "(SELECT c.*, ${nestedColumns} FROM (${source}) c) f"
            + " ${joinSpatialPart}) WHERE ${filter}")
            .put("nestedColumns", nestedColumns.stream().collect(Collectors.joining(", ")))
            .put("filter", attrFilterSpec.getTableSource());
      }
    } else {
      // No attribute filter: the result is only the source restricted by the join part.
      subQuery = new StringTemplate("SELECT f.* FROM (${source}) f ${joinSpatialPart}");
    }
    // source and joinSpatialPart are filled here because all three templates above use them.
    return subQuery
        .put("source", dataset.getQuerySpec().getTableSource())
        .put("joinSpatialPart", joinSpatialPart)
        .build();
  }

  /**
   * Returns the equality of every key field of the entity type that owns field between aliases f
   * and c, joined with AND; with key fields ID and PART this gives f.ID = c.ID AND f.PART =
   * c.PART, each name enquoted. An empty key list yields an empty string.
   */
  private static String getJoinExpression(OracleDataset dataset, OracleField field) {
    EntityType<OracleField> entityType = dataset.getEntityTypeForFields(Collections.singleton(field));
    return entityType.getKeyFields(dataset.getFields()).stream()
        .map(f -> new StringTemplate("f.${f} = c.${f}").put("f", IdentifierEnquoterOracle.ENQUOTER
            .enquote(f.getInternalName())).build())
        .collect(Collectors.joining(" AND "));
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

    QueryServiceProvider queryServiceProvider = toolServices.getQueryServiceProvider();
    // All further work uses the imported dataset; inDataset is only read again for its state and
    // creation time.
    OracleDataset dataset = datasetImporter
        .importIfNotOwned(inDataset, resultReceiver, queryServiceProvider, cancellationService);
    SpatialType spatialType = OracleUtils.getTargetSpatialType(dataset, targetSpatialType);
    // A null target spatial type falls back to the SDO functions.
    SpatialFunctions ogcFunctions = (spatialType == null || spatialType == SpatialType.SDO_GEOMETRY)
        ? SpatialFunctionsSDO.INSTANCE
        : SpatialFunctionsSTE.INSTANCE;
    // Non-null only when the tree holds a spatial condition against another dataset; in that case
    // the result is materialized further down.
    OracleField geometryField = getGeometryField(dataset);

    QuerySpecification filteredQuery;
    FilterParams.Condition condition = params.getParams().getCondition();

    // A limit filter skips condition building entirely, and because it is neither compound nor
    // spatial, geometryField is null for it.
    if (condition instanceof FilterParams.LimitFilter) {
      filteredQuery = createLimitFilterSql((FilterParams.LimitFilter) condition, dataset);
    } else {

      // The returned FilterPart carries exactly one of an attribute query, a compound spatial SQL
      // or an unresolved spatial condition against another dataset.
      FilterPart filterSpec = buildCondition(dataset, condition, ogcFunctions,
          queryServiceProvider, resultReceiver, cancellationService);

      String sql;
      // The direct join path applies only when the filter is not a compound spatial SQL and is not
      // negated. It passes whether the field's spatial type has supported spatial functions.
      if (geometryField != null && filterSpec.compoundSpatialSql == null
          && !filterSpec.spatialCondition.getOperator().isNegated()) {
        // Here the root is a non-negated spatial condition against another dataset, so the join
        // SQL alone is the whole filtered query.
        sql = buildSpatialJoinSql(dataset, filterSpec.spatialCondition,
            ogcFunctions, queryServiceProvider, resultReceiver,
            Version.hasSupportedSpatial(version,
                dataset.getField(filterSpec.spatialCondition.getField()).getSpatialType()),
            cancellationService);
      } else {
        // A join part is built only when the root is itself a dataset spatial condition, which on
        // this branch means a negated one; a compound spatial SQL is used verbatim, and otherwise
        // the attribute filter is applied over the source.
        String joinPart = filterSpec.spatialCondition != null ?
            buildSpatialDatasets(dataset, ListUtils.newArrayList(filterSpec.spatialCondition),
                ogcFunctions, queryServiceProvider, resultReceiver, cancellationService)
            : "";
        sql = filterSpec.compoundSpatialSql != null ? filterSpec.compoundSpatialSql :
            buildCompoundSpec(dataset, filterSpec.nestedColumns, filterSpec.query, joinPart);
      }
      // The dataset's own parameters come first, followed by the filter parameters.
      List<Object> statementParams = new ArrayList<>(dataset.getQuerySpec().getParams());
      // The filter parameters appended after the dataset parameters.
      statementParams.addAll(filterSpec.getParameters());
      // The final flag is set when any condition in the tree is a spatial literal or the source
      // query is already ad hoc.
      filteredQuery = new QuerySpecification(sql, dataset.getQuerySpec().getWiths(), statementParams,
          hasSpatialLiteral() || dataset.getQuerySpec().isAdHoc());
    }
    State state = inDataset.getState();

    if (geometryField != null) {
      // The random name is registered as a TABLE reference before the table is created.
      String targetTable = OracleUtils.generateRandomTableIdentifier("SP_FILTER_");
      resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable));
      EntityType<OracleField> entityType = dataset.getEntityTypeForFields(Collections.singleton(geometryField));
      // Comma-separated, enquoted key fields of the entity type holding the geometry field; they
      // serve as both the table columns and the primary key.
      String keyFields = entityType.getKeyFields(dataset.getFields()).stream()
          .map(OracleField::getInternalName)
          .map(IdentifierEnquoterOracle.ENQUOTER::enquote).collect(Collectors.joining(", "));
      // A join against another dataset can emit one row per matching target feature, and UNION ALL
      // branches can repeat rows, so GROUP BY keeps each key once.
      QuerySpecification meterialize = QuerySpecification.newInstance(
          new StringTemplate("CREATE TABLE ${targetTable} AS SELECT ${keyFields} FROM (${query}) a GROUP BY ${keyFields}")
              .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
              .put("keyFields", keyFields)
              .put("query", filteredQuery.getTableSource())
              .build(), filteredQuery);

      // The filter query, parameters included, runs once here; afterwards only the stored keys are
      // read.
      sqlRunner.execute(meterialize, cancellationService);
      // The result query now joins the unfiltered source to the key table, so it is built on the
      // dataset's own query spec rather than the filter's parameters.
      filteredQuery = QuerySpecification.newInstance(
          new StringTemplate("SELECT f.* FROM (${source}) f INNER JOIN ${targetTable} c ON ${joinExpr}")
              .put("source", dataset.getQuerySpec().getTableSource())
              .put("targetTable", targetTable)
              .put("joinExpr", getJoinExpression(dataset, geometryField))
              .build(), dataset.getQuerySpec());

      String idxName = OracleUtils.generateRandomIdentifier("PK_");
      // The primary key can be added because the GROUP BY above left each key combination once.
      String sql = new StringTemplate("ALTER TABLE ${targetTable} ADD CONSTRAINT ${primaryKey} PRIMARY KEY (${keys})")
          .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
          .put("primaryKey", idxName)
          .put("keys", keyFields)
          .build();
      sqlRunner.execute(sql, cancellationService);

      // The result now depends on the table's contents at this moment, so STATIC is mixed into the
      // state.
      state = State.mix(state, State.STATIC);

    }

    // The internal names of the fields of every entity type, used as the column list of the
    // interim source.
    List<String> interimColumns = dataset.getEntityTypes().stream().map(EntityType::getFields)
        .flatMap(Collection::stream)
        .map(OracleField::getInternalName).collect(Collectors.toList());

    // Interim dataset used only to build per-entity queries over the filtered source when
    // recomputing extents.
    OracleDataset filtered = new OracleDataset.Builder().withEntityTypes(dataset.getEntityTypes())
        .withConnectorId(dataset.getConnectorId())
        .withSource(new OracleSourceSql(filteredQuery, interimColumns,
            dataset.getSource())).withState(state).build();

    // In workspace execution this runs one extent query per geometry field against the filtered
    // source.
    List<EntityType<OracleField>> entityTypes = createEntityTypesAndUpdateExtent(filtered, cancellationService);

    Long created = inDataset.getCreated();
    // The creation time is the earlier of the input's and the current time.
    created = State.earliest(created, Instant.now().toEpochMilli());

    // Columns are taken again from the rebuilt entity types so the reported source matches them.
    List<String> columns = entityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream)
        .map(OracleField::getInternalName).collect(Collectors.toList());
    OracleSourceSql source = new OracleSourceSql(filteredQuery, columns, dataset.getSource());
    // Relationships are recalculated for the rebuilt entity types before the dataset is handed to
    // the receiver.
    resultReceiver.update(new OracleDataset.Builder().withName(dataset.getName())
        .withConnectorId(dataset.getConnectorId())
        .withEntityTypes(entityTypes)
        .withRelationships(CardinalityService.getUpdatedRelationships(dataset.getRelationships(), entityTypes, null))
        .withState(state).withCreated(created).withSource(source).build());
  }

  /**
   * Returns the first N rows of the source ordered by the given fields, with each order term
   * carrying its nulls placement. Releases other than 11 use the FETCH NEXT row limiting clause,
   * which Oracle 11 lacks, so release 11 numbers the rows with ROW_NUMBER and keeps those at or
   * below the limit. With a limit of 10, the second form keeps rows whose number is 1 to 10, and
   * the outer select lists only the dataset fields so the helper column is dropped.
   */
  private QuerySpecification createLimitFilterSql(FilterParams.LimitFilter limitFilter,
                                                  OracleDataset dataset) {
    List<OrderBy> orderByFields = limitFilter.getOrderByFields();
    String sql;
    if (DBRelease.getRelease(version.getRelease()) != DBRelease.ORACLE_RELEASE_11) {
      sql = StringTemplate.format("SELECT "
          + "${fields} FROM (${source}) ORDER BY ${orderByFields} FETCH NEXT ${limit} ROWS ONLY")
          .put("fields", dataset.getFields().stream()
              .map(OracleField::getInternalName).map(IdentifierEnquoterOracle.ENQUOTER::enquote)
              .collect(Collectors.joining(", ")))
          .put("source", dataset.getQuerySpec().getTableSource())
          .put("orderByFields", orderByFields.stream().map(f -> f.getOrderByWithNullsPriority(
              IdentifierEnquoterOracle.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName())))
              .collect(Collectors.joining(",")))
          .put("limit", limitFilter.getLimit()).build();
    } else {
      sql = StringTemplate.format("SELECT "
          + "${fields} FROM (SELECT f.*, ROW_NUMBER() OVER(ORDER BY ${orderByFields}) AS ${rowNumber} FROM (${source}) f) "
          + "WHERE ${rowNumber} <= ${limit}")
          .put("fields", dataset.getFields().stream()
              .map(OracleField::getInternalName).map(IdentifierEnquoterOracle.ENQUOTER::enquote)
              .collect(Collectors.joining(", ")))
          .put("orderByFields", orderByFields.stream().map(f -> f.getOrderByWithNullsPriority(
              IdentifierEnquoterOracle.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName())))
              .collect(Collectors.joining(",")))
          .put("rowNumber", IdentifierEnquoterOracle.ENQUOTER.enquote("rowNumber"))
          .put("source", dataset.getQuerySpec().getTableSource())
          .put("limit", limitFilter.getLimit()).build();
    }
    // Built on the dataset's own query spec, as no filter parameters are added.
    return QuerySpecification.newInstance(sql, dataset.getQuerySpec());
  }

  /**
   * Parses the text as standard SQL or as a calculated field expression over the dataset fields,
   * then translates it with an OracleVisitor. A window function cannot appear in a WHERE clause,
   * so in that case the predicate becomes a CASE column of 1 or 0 under a random name, returned as
   * a nested column, and the filter only tests that column for 1.
   */
  private FilterPart buildExpression(OracleDataset dataset, FilterParams.ExpressionFilter condition,
                                     CancellationService cancellationService) {
    Expression expression;

    if (condition.isStandardizedSql()) {
      expression = StandardSQL.parseExpression(condition.getExpression(), dataset.getFields());
    } else {
      expression = CalcField.parseExpression(condition.getExpression(), dataset.getFields());
    }

    OracleVisitor visitor = new OracleVisitor(dataset, new OracleDateNumberFormatService(sqlRunner, version,
        cancellationService, fuzzyMatch), version, fuzzyMatch);
    // The visitor collects the SQL while walking the expression; toSql is read only after accept.
    expression.accept(visitor);
    if (expression.isWindowFunction()) {
      String name = OracleUtils.generateRandomIdentifier("T$IN_CON_");
      String filterColumn = StringTemplate.format("CASE WHEN ${condition} THEN 1 ELSE 0 END AS ${name}")
          .put("condition", visitor.toSql()).put("name", IdentifierEnquoterOracle.ENQUOTER.enquote(name)).build();
      return new FilterPart(QuerySpecification.newInstance(
          IdentifierEnquoterOracle.ENQUOTER.enquote(name) + " = 1 "), Collections.singletonList(filterColumn));
    }
    return new FilterPart(QuerySpecification.newInstance(visitor.toSql()));
  }

  /*
   * Creates entity types from filtered query and updates extent if this is a workspace
   */
  private List<EntityType<OracleField>> createEntityTypesAndUpdateExtent(OracleDataset dataset, CancellationService cancellationService) {
    return dataset.getEntityTypes().stream().map(e -> {
      List<OracleField> fields = e.getFields().stream().map(f -> {
        // Only geometry fields in workspace execution get a new extent; all other fields are
        // reused unchanged.
        if (f.getType().equals(FieldType.GEOMETRY) && executionType == ExecutionType.WORKSPACE) {
          // The extent is computed over a query for this entity type and this one field.
          QuerySpecification entityQuery = dataset.getQuerySpec(e, Collections.singletonList(f));
          return createGeometryField(entityQuery, f, cancellationService);
        } else {
          return f;
        }
      }).collect(Collectors.toList());
      // Rebuilds the entity type with its original key field names and the possibly updated
      // fields.
      return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
    }).collect(Collectors.toList());
  }

  /**
   * Creates new geometry field and updates it's extent
   *
   * @param filteredQuery filtered query
   * @param f             geometry field
   * @return new geometry field, with updated extent
   */
  private OracleField createGeometryField(QuerySpecification filteredQuery, OracleField f,
                                          CancellationService cancellationService) {
    return new OracleField.Builder(f)
        .withExtent(extentService.forField(f, filteredQuery, cancellationService)).build();
  }

  /**
   * Dispatches on the condition type; compounds recurse back here for each child, and every type
   * other than Compound, Attribute or ExpressionFilter is cast to Spatial.
   */
  private FilterPart buildCondition(OracleDataset dataset, FilterParams.Condition condition, SpatialFunctions ogcFunctions,
                                    QueryServiceProvider queryServiceProvider, ResultReceiver resultReceiver,
                                    CancellationService cancellationService) {
    FilterPart part = null;
    if (condition instanceof FilterParams.Compound) {
      part = buildCompound(dataset, (FilterParams.Compound) condition, ogcFunctions, queryServiceProvider, resultReceiver, cancellationService);
    } else if (condition instanceof FilterParams.Attribute) {
      part = buildAttribute(dataset, (FilterParams.Attribute) condition, cancellationService);
    } else if (condition instanceof FilterParams.ExpressionFilter) {
      part = buildExpression(dataset, (FilterParams.ExpressionFilter) condition, cancellationService);
    } else {
      part = buildSpatial(dataset, (FilterParams.Spatial) condition, ogcFunctions);
    }
    return part;
  }

  /**
   * Splits the children into dataset spatial conditions, compound spatial SQL from nested
   * compounds and attribute or expression queries, and joins the attribute queries with the
   * compound's operator. Without spatial children the result is a plain attribute part. With
   * spatial children it is a compound spatial SQL: for AND, rows must pass every join, and for OR,
   * each spatial condition is built separately and combined with FULL JOINs or UNION ALL.
   */
  private FilterPart buildCompound(OracleDataset dataset, FilterParams.Compound condition, SpatialFunctions ogcFunctions,
                                   QueryServiceProvider queryServiceProvider, ResultReceiver resultReceiver,
                                   CancellationService cancellationService

  ) {
    // Only AND maps to AND; any other operator is joined with OR.
    String op = condition.getOperator().equals(FilterParams.Compound.Operator.AND) ? " AND " : " OR ";
    List<QuerySpecification> attributeFilters = new ArrayList<>();
    List<String> nestedColumns = new ArrayList<>();
    List<FilterParams.Spatial> spatialFilterConditions = new ArrayList<>();
    Deque<String> compoundSpatialFilterSpecs = new ArrayDeque<>();

    // Parameters of all children are kept in child order, whatever kind each child is.
    List<Object> parameters = new ArrayList<>();
    for (FilterParams.Condition child : condition.getFilters()) {
      FilterPart filterPart = buildCondition(dataset, child, ogcFunctions, queryServiceProvider,
          resultReceiver, cancellationService);
      // Every child contributes its parameters here.
      parameters.addAll(filterPart.getParameters());
      // A child fills at most one of spatialCondition or compoundSpatialSql, and attribute
      // children fall through to the last branch.
      if (filterPart.spatialCondition != null) {
        spatialFilterConditions.add(filterPart.spatialCondition);
      } else if (filterPart.compoundSpatialSql != null) {
        compoundSpatialFilterSpecs.add(filterPart.compoundSpatialSql);
      } else {
        attributeFilters.add(filterPart.query);
        nestedColumns.addAll(filterPart.nestedColumns);
      }
    }
    // Null when no child is an attribute or expression filter, which buildCompoundSpec treats as
    // no outer filter.
    QuerySpecification attributeFilterSpec = attributeFilters.isEmpty() ? null :
        QuerySpecification.concat(attributeFilters, op, "(", ")");
    FilterPart compound = null;
    // No spatial children: nestedColumns travel up so an enclosing compound or execute can compute
    // them.
    if (spatialFilterConditions.isEmpty() && compoundSpatialFilterSpecs.isEmpty()) {
      compound = new FilterPart(attributeFilterSpec, nestedColumns);
    } else {
      String spatialSql = "";
      // FULL JOIN template used by the OR forms, matching the branch rows to f by key fields.
      String joinTemplateStr = " FULL JOIN (${joinSql}) c ON ${joinExpr}";
      if (!spatialFilterConditions.isEmpty()) {
        // For AND every spatial condition becomes an INNER JOIN in one query, under the attribute
        // filter too.
        if (condition.getOperator().equals(FilterParams.Compound.Operator.AND)) {
          String joinPart = buildSpatialDatasets(dataset, spatialFilterConditions, ogcFunctions, queryServiceProvider,
              resultReceiver, cancellationService);
          spatialSql = buildCompoundSpec(dataset, nestedColumns, attributeFilterSpec, joinPart);
        } else {
          // Collectors.toMap throws if two conditions are equal, and the resulting map has no
          // defined order, so the joins need not follow the children's order.
          Map<FilterParams.Spatial, String> joins = spatialFilterConditions.stream()
              .collect(Collectors.toMap(c -> c, c -> {
                String joinPart = buildSpatialDatasets(dataset, ListUtils.newArrayList(c), ogcFunctions, queryServiceProvider,
                    resultReceiver, cancellationService);
                // Each OR branch is the attribute filter together with one spatial join.
                return buildCompoundSpec(dataset, nestedColumns, attributeFilterSpec, joinPart);
              }));

          String joinSql = joins.entrySet().stream()
              .map(entry -> new StringTemplate(joinTemplateStr).put("joinSql", entry.getValue())
                  .put("joinExpr", getJoinExpression(dataset, dataset.getField(entry.getKey().getField()))).build())
              .collect(Collectors.joining(" "));
          spatialSql = new StringTemplate("SELECT f.* FROM (${source}) f (${joinSql})")
              .put("source", dataset.getQuerySpec().getTableSource())
              .put("joinSql", joinSql).build();
        }
      }
      // For OR, the direct spatial query is FULL JOINed onto the first nested spec, and all specs
      // are then combined with UNION ALL. With specs [S1, S2] and direct SQL P, pop takes S1 and
      // the joined S1+P is appended, giving S2 UNION ALL (S1 joined with P); any duplicate rows
      // are collapsed by the GROUP BY in execute.
      if (!compoundSpatialFilterSpecs.isEmpty() && condition.getOperator().equals(FilterParams.Compound.Operator.OR)) {
        // Uses the first GEOMETRY field of the dataset to pick the entity type whose keys form the
        // join; a dataset without one throws.
        OracleField field = dataset.getFields().stream()
            .filter(f -> f.getType() == FieldType.GEOMETRY).findFirst()
            .orElseThrow(() -> new IllegalStateException("missing geometry field"));
        String joinExpr = getJoinExpression(dataset, field);
        if (!spatialSql.isEmpty()) {
          String compoundExpr = new StringTemplate("SELECT f.* FROM (${source}) f (${joinSql})")
              .put("source", compoundSpatialFilterSpecs.pop())
              .put("joinSql", new StringTemplate(joinTemplateStr)
                  .put("joinSql", spatialSql).put("joinExpr", joinExpr).build()).build();
          compoundSpatialFilterSpecs.add(compoundExpr);
        }
        String compoundSql = compoundSpatialFilterSpecs.stream().collect(Collectors.joining(" UNION ALL "));
        compound = new FilterPart(compoundSql, parameters);
      } else if (!compoundSpatialFilterSpecs.isEmpty()) {
        // For AND, each nested compound spatial SQL is added as an INNER JOIN on the key fields,
        // so a row must also be returned by each of them.
        OracleField field = dataset.getFields().stream()
            .filter(f -> f.getType() == FieldType.GEOMETRY).findFirst()
            .orElseThrow(() -> new IllegalStateException("missing geometry field"));
        // Key equality between the joined query (alias c) and f, shared by every nested join
        // below.
        String joinExpr = getJoinExpression(dataset, field);
        String nestedJoins = compoundSpatialFilterSpecs.stream()
            .map(s -> new StringTemplate("INNER JOIN (${joinSql}) c ON ${joinExpr}").put("joinSql", s)
                .put("joinExpr", joinExpr).build())
            .collect(Collectors.joining(" "));
        // With no direct spatial conditions the nested joins go through buildCompoundSpec so the
        // attribute filter is still applied; otherwise they are added onto spatialSql, which
        // already contains it.
        String andSql = spatialSql.isEmpty()
            ? buildCompoundSpec(dataset, nestedColumns, attributeFilterSpec, nestedJoins)
            : new StringTemplate("SELECT f.* FROM (${source}) f ${joins}")
                .put("source", spatialSql).put("joins", nestedJoins).build();
        compound = new FilterPart(andSql, parameters);
      } else {
        // Only direct spatial conditions: the query built above is the whole result.
        compound = new FilterPart(spatialSql, parameters);
      }
    }

    return compound;
  }

  private FilterPart buildAttribute(OracleDataset dataset, FilterParams.Attribute condition,
                                    CancellationService cancellationService) {

    FilterPart filterPart = buildFilterPart(dataset, condition, cancellationService);
    // Looked up by the condition's field name to check its type and to build the null test.
    OracleField conditionField = dataset.getField(condition.getField());
    // add handling for nulls
    if (condition.getOperator().equals(FilterParams.Attribute.Operator.NEQ)
        && conditionField.getType().isText() && !condition.getValues().contains(null)) {
      List<QuerySpecification> filters = new ArrayList<>();
      List<String> nestedColumns = new ArrayList<>();
      filters.add(filterPart.query);
      nestedColumns.addAll(filterPart.nestedColumns);
      FilterParams.Attribute nullCondition = new FilterParams.Attribute(conditionField.getName(),
          FilterParams.Attribute.Operator.EQ, Collections.singletonList(null));

      FilterPart nullFilterPart = buildFilterPart(dataset, nullCondition, cancellationService);
      filters.add(nullFilterPart.query);
      nestedColumns.addAll(nullFilterPart.nestedColumns);
      return new FilterPart(QuerySpecification.concat(filters, " OR ", "(", ")"), nestedColumns);
    } else {
      return filterPart;
    }
  }

  /**
   * Maps fields by name (Collectors.toMap throws on a duplicate name), turns the attribute
   * condition into a predicate and translates it with a new OracleVisitor.
   */
  private FilterPart buildFilterPart(OracleDataset dataset, FilterParams.Attribute condition,
                                     CancellationService cancellationService) {
    Map<String, OracleField> fieldMap = dataset.getFields().stream()
        .collect(Collectors.toMap(AbstractField::getName, fld -> fld));
    Expression.Predicate predicate = Conditions.asPredicate(condition, fieldMap);
    OracleVisitor visitor = new OracleVisitor(dataset, new OracleDateNumberFormatService(sqlRunner,
        version, cancellationService, fuzzyMatch), version, fuzzyMatch);
    predicate.accept(visitor);
    return new FilterPart(QuerySpecification.newInstance(visitor.toSql()));
  }

  /**
   * A condition without a target dataset becomes an operator predicate against a geometry literal;
   * a condition with one is returned unresolved so callers can build the join.
   */
  private FilterPart buildSpatial(OracleDataset dataset, FilterParams.Spatial condition, SpatialFunctions ogcFunctions) {
    OracleField field = dataset.getField(condition.getField());

    String opTemplate = FilterUtils.getSpatialOperator(condition.getOperator(), ogcFunctions);
    if (condition.getTargetDataset() == null) {
      List<Object> parameters = new ArrayList<>();
      String literalDeclaration;
      final boolean oracleSpatialType = field.getSpatialType() == SpatialType.SDO_GEOMETRY;
      // On a legacy database with an SDO field an envelope form is tried first; when it yields
      // null, the geometry literal is bound as a single ? parameter instead.
      if (Version.isLegacyDB(version) && oracleSpatialType) {
        literalDeclaration = FilterUtils.fromEnvelope(condition.getGeometry(), field, sqlRunner);
        if (literalDeclaration == null) {
          String geomLiteral = "?";
          parameters.add(FilterUtils.fromGeometryLiteral(condition.getGeometry(), field, sqlRunner));
          literalDeclaration = geomLiteral;
        }
      } else {
        // Otherwise the literal is written into the SQL itself, and no parameter is added.
        literalDeclaration = FilterUtils.fromGeometryLiteral(condition.getGeometry(), ogcFunctions, field, sqlRunner);
      }
      StringTemplate template;
      // SDO operators are compared with 'TRUE' as text, with negation as != 'TRUE'; other types
      // compare with 1, or with 0 when negated.
      if (oracleSpatialType) {
        template = new StringTemplate(opTemplate + " ${condition}")
            .put("condition", condition.getOperator().isNegated() ? "!= 'TRUE'" : "= 'TRUE'")
            .put("g1", IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()))
            .put("g2", literalDeclaration);
      } else {
        template = new StringTemplate(opTemplate + " ${condition}")
            .put("condition", condition.getOperator().isNegated() ? "= 0" : "= 1")
            .put("g1", IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()))
            .put("g2", literalDeclaration);
      }
      // No WITH clauses; the parameter list is empty or holds the single bound geometry.
      return new FilterPart(new QuerySpecification(
          template.build(), Collections.emptyList(), parameters, hasSpatialLiteral() || dataset.getQuerySpec().isAdHoc()));
    } else {
      // The target dataset is not loaded here, so no query or table is created yet.
      return new FilterPart(condition);
    }
  }

  /*
   * This method will build a statement for DB filtering, join will be used
   */
  private String buildSpatialDatasets(OracleDataset dataset, List<FilterParams.Spatial> conditions,
                                      SpatialFunctions ogcFunctions, QueryServiceProvider queryServiceProvider,
                                      ResultReceiver resultReceiver, CancellationService cancellationService) {
    // Joining against another dataset is refused in QUERY execution.
    if (executionType == ExecutionType.QUERY) {
      throw new IllegalArgumentException("dataset filtering not supported in cross filter");
    }
    // Each condition becomes an INNER JOIN of its join SQL on the key fields of its field's entity
    // type, and the joins are separated by spaces.
    return conditions.stream().map(condition -> {
      OracleField field = dataset.getField(condition.getField());
      String joinSql = buildSpatialJoinSql(dataset, condition, ogcFunctions, queryServiceProvider,
          resultReceiver, Version.hasSupportedSpatial(version, field.getSpatialType()), cancellationService);
      return new StringTemplate("INNER JOIN (${joinSql}) c ON ${joinExpression}")
          .put("joinSql", joinSql)
          .put("joinExpression", getJoinExpression(dataset, field))
          .build();
    }).collect(Collectors.joining(" "));
  }


  /**
   * This method will build a statement for DB filtering, join will be used
   */
  private String buildSpatialJoinSql(OracleDataset dataset, FilterParams.Spatial condition,
                                     SpatialFunctions ogcFunctions, QueryServiceProvider queryServiceProvider,
                                     ResultReceiver resultReceiver, boolean hasSupportedSpatial,
                                     CancellationService cancellationService) {
    // The target is loaded and imported, then reprojected into a new table if its spatial
    // reference differs.
    OracleDataset target = getDataset(condition, resultReceiver, queryServiceProvider, cancellationService);
    OracleDataset projectedTarget = projectIfNecessary(dataset, target, condition, ogcFunctions, resultReceiver, cancellationService);

    OracleField field = dataset.getField(condition.getField());

    // The operator template keeps its placeholders; getSqlWithTargetDataset fills them or replaces
    // it when native operators are not supported.
    String opTemplate = FilterUtils.getSpatialOperator(condition.getOperator(), ogcFunctions);
    return getSqlWithTargetDataset(dataset, condition, field, opTemplate, projectedTarget, hasSupportedSpatial);
  }

  /**
   * Creates dataset given stored filter reference
   *
   * @return target dataset
   */
  private OracleDataset getDataset(FilterParams.Spatial condition, ResultReceiver resultReceiver,
                                   QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
    FilterParams.TargetDataset targetDataset = condition.getTargetDataset();
    // The stored reference is resolved through the result provider and then imported if this
    // connector does not own it.
    Dataset<? extends Field> targetRaw = resultProvider.get(targetDataset.getDataset(), Dataset.class);

    return datasetImporter.importIfNotOwned(targetRaw, resultReceiver, queryServiceProvider, cancellationService);

  }

  /**
   * Compares the core spatial references of the filtered field and of the target geometry field.
   * When they differ, the target is projected into a new table named PROJ_ with the current
   * milliseconds, registered as a reference, using the filtered field's reference; otherwise the
   * target is returned unchanged.
   */
  private OracleDataset projectIfNecessary(OracleDataset dataset, OracleDataset target,
                                           FilterParams.Spatial condition, SpatialFunctions ogcFunctions, ResultReceiver resultReceiver,
                                           CancellationService cancellationService) {
    SpatialReference leftSrid = dataset.getField(condition.getField())
        .getExtent().getSpatialReference();

    SpatialReference rightSrid = target
        .getField(condition.getTargetDataset().getGeometryField()).getExtent()
        .getSpatialReference();

    if (!leftSrid.toCoreSpatialReference().equals(rightSrid.toCoreSpatialReference())) {
      String geometryField = condition.getTargetDataset().getGeometryField();
      CatalogTable catalogTable = OracleUtils.generateRandomTable(sqlRunner,
          "PROJ_" + System.currentTimeMillis());

      resultReceiver.addReference(new Reference(Reference.Type.TABLE, catalogTable.getName()));
      return projectService
          .project(target, geometryField, leftSrid, catalogTable, ogcFunctions, resultReceiver, cancellationService);
    }
    return target;
  }

  /**
   * Walks the condition tree breadth first (pop takes the head, children go to the tail) and
   * returns the dataset field of the first spatial condition that names a target dataset, or null
   * if there is none.
   */
  private OracleField getGeometryField(OracleDataset dataset) {
    Deque<FilterParams.Condition> conditions = new ArrayDeque<>();
    conditions.add(params.getParams().getCondition());
    OracleField geometryField = null;
    while (!conditions.isEmpty() && geometryField == null) {
      FilterParams.Condition current = conditions.pop();
      if (current instanceof FilterParams.Compound) {
        conditions.addAll(((FilterParams.Compound) current).getFilters());
      } else if (current instanceof FilterParams.Spatial && ((FilterParams.Spatial) current).getTargetDataset() != null) {
        geometryField = dataset.getField(((FilterParams.Spatial) current).getField());
      }
    }
    return geometryField;
  }

  /**
   * Returns true as soon as any spatial condition without a target dataset is found anywhere in
   * the tree, and false otherwise.
   */
  private boolean hasSpatialLiteral() {
    Deque<FilterParams.Condition> conditions = new ArrayDeque<>();
    conditions.add(params.getParams().getCondition());
    while (!conditions.isEmpty()) {
      FilterParams.Condition current = conditions.pop();
      if (current instanceof FilterParams.Compound) {
        conditions.addAll(((FilterParams.Compound) current).getFilters());
      } else if (current instanceof FilterParams.Spatial && ((FilterParams.Spatial) current).getTargetDataset() == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Result of translating one condition. A part holds a WHERE-style query with its nested columns,
   * a complete compound spatial SQL, or an unresolved dataset spatial condition, plus the
   * parameters to bind. Callers test spatialCondition and compoundSpatialSql before reading query
   * or nestedColumns, which are null in those cases.
   */
  private static final class FilterPart {

    private final QuerySpecification query;

    /**
     * Extra select expressions the query refers to, computed in an inner select by
     * buildCompoundSpec.
     */
    private final List<String> nestedColumns;

    /**
     * A complete SELECT over the source, used as is or joined by enclosing compounds.
     */
    private final String compoundSpatialSql;

    /**
     * A spatial condition against another dataset whose join SQL is built later.
     */
    private final FilterParams.Spatial spatialCondition;

    private final List<Object> parameters;

    private FilterPart(QuerySpecification query) {
      this.query = query;
      this.nestedColumns = Collections.emptyList();
      this.compoundSpatialSql = null;
      this.spatialCondition = null;
      // The parameters come straight from the query specification.
      this.parameters = query.getParams();
    }

    private FilterPart(QuerySpecification query, List<String> nestedColumns) {
      this.query = query;
      // Copies the column list so later additions by the caller do not affect this part.
      this.nestedColumns = ListUtils.newList(nestedColumns);
      this.compoundSpatialSql = null;
      this.spatialCondition = null;
      this.parameters = query.getParams();
    }

    private FilterPart(String compoundSpatialSql, List<Object> parameters) {
      this.query = null;
      this.nestedColumns = null;
      this.compoundSpatialSql = compoundSpatialSql;
      this.spatialCondition = null;
      this.parameters = ListUtils.newList(parameters);
    }

    /**
     * No parameters, as the join SQL for this condition is built later.
     */
    private FilterPart(FilterParams.Spatial spatialCondition) {
      this.query = null;
      this.nestedColumns = null;
      this.compoundSpatialSql = null;
      this.spatialCondition = spatialCondition;
      this.parameters = Collections.emptyList();
    }

    public List<Object> getParameters() {
      // Returns a copy, so callers can append to it without changing this part.
      return new ArrayList<>(parameters);
    }

  }
}

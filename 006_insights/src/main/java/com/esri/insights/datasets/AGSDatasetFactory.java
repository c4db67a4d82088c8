/*
 * Static factory for hosted, BDS, joined BDS, BDFS and SQL-backed feature-set datasets, and for
 * deep copies of hosted datasets. Building or cloning a hosted dataset registers its table with
 * the workspace through addTableReference; only the addTableRef overload can skip this.
 * createFeatureSetDatasetFromSql runs the caller's query on a connection from the relational data
 * store service and caps the rows at the MAX_SDS_RECORD_COUNT setting. The clone overloads
 * dispatch on Simple versus Multi, copy fields and entities, and take a new id, table, state and
 * timestamp from the caller.
 */
package com.esri.insights.datasets;

import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.CreateFeatureSet;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AGSDatasetFactory extends DatasetFactory {

  /**
   * Private so the class is never instantiated; every member is static.
   */
  private AGSDatasetFactory() {
  }

  /**
   * Convenience overload that always registers the table reference.
   */
  public static HostedDataset.Simple createHostedDataset(
      String id,
      String name,
      String table,
      List<RequiredItem> requiredItems,
      Dataset.State state,
      Long inheritedTimestamp,
      Workspace workspace,
      RelationalDataStoreService relationalDataStoreService) {
    return createHostedDataset(id, name, table, requiredItems, true, state, inheritedTimestamp,
        workspace, relationalDataStoreService);
  }

  public static HostedDataset.Simple createHostedDataset(
      String id,
      String name,
      String table,
      List<RequiredItem> requiredItems,
      boolean addTableRef,
      Dataset.State state,
      Long inheritedTimestamp,
      Workspace workspace,
      RelationalDataStoreService relationalDataStoreService) {
    // The slots that the clone methods fill with copied fields and entities are null here, so the
    // new dataset starts without them; the table is also its only entry in the table set.
    HostedDatasetImpl.Simple dataset = new HostedDatasetImpl.Simple(
        id,
        name,
        null,
        null,
        null,
        inheritedTimestamp,
        -1,
        null,
        null,
        state,
        requiredItems,
        table,
        Sets.newHashSet(table),
        workspace,
        relationalDataStoreService);
    // When false, the workspace is not told that this dataset uses the table, and the caller must
    // register it if needed.
    if (addTableRef) {
      workspace.addTableReference(dataset, table);
    }
    return dataset;
  }

  /**
   * Unlike the hosted builders, this touches no table references; the service URL provider is
   * handed to the dataset itself.
   */
  public static BDSDataset.Simple createBDSDataset(
      String id,
      String name,
      ServiceUrlProvider serviceUrlProvider,
      Workspace workspace,
      Dataset.State state) {
    return new BDSDatasetImpl(
        id,
        name,
        null,
        null,
        null,
        -1,
        null,
        null,
        state,
        workspace,
        serviceUrlProvider);
  }

  /**
   * Keeps the left and right datasets and the right join field as given, without copying them.
   */
  public static BDSDataset.Joined createBDSJoinedDataset(
      String id,
      String name,
      JoinParameters parameters,
      SimpleDataset rightDataset,
      Dataset.Field rightField,
      SimpleDataset leftDataset,
      JoinParameters.Join join,
      Workspace workspace) {
    return new BDSJoinedDatasetImpl(
        id,
        name,
        null,
        null,
        parameters,
        rightDataset,
        rightField,
        leftDataset,
        join,
        null,
        null,
        null,
        null,
        workspace);
  }

  /**
   * Only id, name and url are set; progress is -1, and where and time start null.
   */
  public static BDFS createBDFS(String id, String name, String url, Workspace workspace) {
    return new BDFSImpl(id, name, null, null, null, -1, null, null, null, url, null, null, workspace);
  }

  public static FeatureSetDataset createFeatureSetDatasetFromSql(String sql, String outDataset, String datasetName,
      Collection<Dataset.Field.Simple> fields, Workspace workspace,
      RelationalDataStoreService relationalDataStoreService) {
    // Geometry fields are rejected before any connection is opened.
    if (fields.stream()
        .anyMatch(f -> f.getType() == esriFieldType.esriFieldTypeGeometry)) {
      throw new InsightsException(LogCode.PERSIST_FALSE_GEOMETRY_UNSUPPORTED);
    }

    FeatureSet featureSet;
    boolean exceededTransferLimit = false;
    try (AGSConnection connection = relationalDataStoreService.getConnection();
        Statement stmt = connection.createStatement()) {
      // count the rows to check them against the record limit
      String countSql = String.format("SELECT count(*) FROM (%s) t", sql);
      try (ResultSet rsCount = stmt.executeQuery(countSql)) {
        // Example: with the setting at 1000, a count of 1500 sets the flag and appends LIMIT 1000.
        // A count of exactly 1000, or an empty count result, leaves the query unchanged.
        if (rsCount.next() && rsCount.getInt(1) > (int) ConfigManager.getSetting(Settings.MAX_SDS_RECORD_COUNT)) {
          // apply limit
          exceededTransferLimit = true;
          sql = sql + " LIMIT " + ConfigManager.getSetting(Settings.MAX_SDS_RECORD_COUNT);
        }
      }
      // Runs the original or limited query and turns every returned row into a feature using the
      // caller's field list.
      ResultSet rs = stmt.executeQuery(sql);
      featureSet = CreateFeatureSet.create(rs, fields);
    } catch (SQLException e) {
      // SQL failures are rethrown unchecked, so callers see a RuntimeException wrapping the
      // SQLException.
      throw new RuntimeException(e);
    }

    // The caller's fields are added in their iteration order after the features, and the flag
    // records whether the row cap was hit.
    FeatureSetDataset featureSetDataset =
        createFeatureSetDataset(outDataset, datasetName, featureSet.features, workspace);
    fields.forEach(featureSetDataset::addField);
    featureSetDataset.setExceededTransferLimit(exceededTransferLimit);
    return featureSetDataset;
  }

  /**
   * Requires the HostedDatasetImpl.Multi implementation, or the cast throws ClassCastException.
   * Name and required items come from the source; id, table, state and timestamp come from the
   * caller.
   */
  public static HostedDataset.Multi clone(
      HostedDataset.Multi dataset,
      String id,
      String table,
      Dataset.State state,
      Long inheritedTimestamp,
      Workspace workspace,
      RelationalDataStoreService relationalDataStoreService) {
    HostedDatasetImpl.Multi from = (HostedDatasetImpl.Multi) dataset;
    // Each entity is rebuilt through clone(Entity), so the copy shares no entity objects with the
    // source.
    Map<String, Entity> entities =
        from.entities.entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> clone(e.getValue())));
    List<Dataset.Field.Multi> fields =
        from.getFields()
            .stream()
            .map(DatasetFactory::clone)
            .collect(Collectors.toList());

    HostedDatasetImpl.Multi copy = new HostedDatasetImpl.Multi(
        id,
        from.getName(),
        fields,
        null,
        entities,
        inheritedTimestamp,
        -1,
        null,
        null,
        state,
        from.getRequiredItems(),
        table,
        Sets.newHashSet(table),
        workspace,
        relationalDataStoreService);
    // Cloning always registers the new table with the workspace; no overload skips this.
    workspace.addTableReference(copy, table);
    return copy;
  }

  /**
   * Same steps as the Multi overload, for a HostedDatasetImpl.Simple source.
   */
  public static HostedDataset.Simple clone(
      HostedDataset.Simple dataset,
      String id,
      String table,
      Dataset.State state,
      Long inheritedTimestamp,
      Workspace workspace,
      RelationalDataStoreService relationalDataStoreService) {
    HostedDatasetImpl.Simple from = (HostedDatasetImpl.Simple) dataset;
    Map<String, Entity> entities =
        from.entities.entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> clone(e.getValue())));
    List<Dataset.Field.Simple> fields =
        from.getFields()
            .stream()
            .map(DatasetFactory::clone)
            .collect(Collectors.toList());

    HostedDatasetImpl.Simple copy = new HostedDatasetImpl.Simple(
        id,
        from.getName(),
        fields,
        null,
        entities,
        inheritedTimestamp,
        -1,
        null,
        null,
        state,
        from.getRequiredItems(),
        table,
        Sets.newHashSet(table),
        workspace,
        relationalDataStoreService
    );
    workspace.addTableReference(copy, table);
    return copy;
  }

  /**
   * Turns a simple hosted dataset into a multi one.
   */
  private static HostedDataset.Multi cloneAsMulti(
      HostedDataset.Simple dataset,
      String id,
      String table,
      Dataset.State state,
      Long inheritedTimestamp,
      Workspace workspace,
      RelationalDataStoreService relationalDataStoreService) {
    HostedDatasetImpl.Simple from = (HostedDatasetImpl.Simple) dataset;
    Map<String, Entity> entities =
        from.entities.entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> clone(e.getValue())));
    // Each cloned simple field is cast to Dataset.Field.Multi, so this needs DatasetFactory.clone
    // to return an object that also implements that interface; otherwise a ClassCastException is
    // thrown here.
    List<Dataset.Field.Multi> fields =
        from.getFields()
            .stream()
            .map(DatasetFactory::clone)
            .map(f -> (Dataset.Field.Multi) f)
            .collect(Collectors.toList());

    HostedDatasetImpl.Multi copy = new HostedDatasetImpl.Multi(
        id,
        from.getName(),
        fields,
        null,
        entities,
        inheritedTimestamp,
        -1,
        null,
        null,
        state,
        from.getRequiredItems(),
        table,
        Sets.newHashSet(table),
        workspace,
        relationalDataStoreService);
    workspace.addTableReference(copy, table);
    return copy;
  }

  /**
   * Id and key field are passed through; a present feature layer is wrapped in a new
   * FeatureLayerQuery, and an absent one stays null.
   */
  public static Entity clone(Entity e) {
    return new EntityImpl(e.getId(), e.getKeyField(), e.getFeatureLayer() != null ? new FeatureLayerQuery(e.getFeatureLayer()) : null);
  }

  /**
   * Dispatches on the runtime type; anything that is not Multi is cast to Simple.
   */
  public static HostedDataset clone(
      HostedDataset dataset,
      String id,
      String table,
      Dataset.State state,
      Long inheritedTimestamp,
      Workspace workspace,
      RelationalDataStoreService relationalDataStoreService) {
    if (dataset instanceof HostedDataset.Multi) {
      return clone((HostedDataset.Multi) dataset, id, table, state, inheritedTimestamp, workspace, relationalDataStoreService);
    }
    return clone((HostedDataset.Simple) dataset, id, table, state, inheritedTimestamp, workspace, relationalDataStoreService);

  }

  /**
   * A Multi source is cloned unchanged in kind, and a Simple source is converted.
   */
  public static HostedDataset.Multi cloneAsMulti(
      HostedDataset dataset,
      String id,
      String table,
      Dataset.State state,
      Long inheritedTimestamp,
      Workspace workspace,
      RelationalDataStoreService relationalDataStoreService) {
    if (dataset instanceof HostedDataset.Multi) {
      return clone((HostedDataset.Multi) dataset, id, table, state, inheritedTimestamp, workspace, relationalDataStoreService);
    }
    return cloneAsMulti((HostedDataset.Simple) dataset, id, table, state, inheritedTimestamp, workspace, relationalDataStoreService);

  }

}

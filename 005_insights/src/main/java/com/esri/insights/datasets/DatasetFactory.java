/*
 * Static helpers that build remote, feature-set and placeholder datasets in their initial loading
 * state, and copy fields. Each creator passes Dataset.Progress.LOADING and nulls for the remaining
 * dataset data, plus whatever that kind of dataset needs, such as a service URL provider, features
 * or a workspace.
 */
package com.esri.insights.datasets;

import com.esri.insights.FeatureLayer;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.workspace.Workspace;

import java.util.ArrayList;
import java.util.List;

public class DatasetFactory {

  /**
   * Package-private and throwing, so callers use only the static methods.
   */
  DatasetFactory() {
    throw new IllegalAccessError("Utility class");
  }

  //Remote Dataset
  public static RemoteDataset createRemoteDataset(String id,
                                                  String name,
                                                  ServiceUrlProvider serviceUrlProvider,
                                                  Workspace workspace) {
    return new RemoteDatasetImpl(id, name, null, null, null,
                                 Dataset.Progress.LOADING, null, null, null,
                                 serviceUrlProvider, workspace);
  }

  //Remote Dataset
  public static RemoteDataset createRemoteDataset(String id,
                                                  String name,
                                                  String url,
                                                  ServiceUrlProvider serviceUrlProvider,
                                                  Workspace workspace) {
    // Builds the dataset through the overload above, then points it at the given URL with a
    // FeatureLayerQuery.
    RemoteDataset remoteDataset = createRemoteDataset(id, name, serviceUrlProvider, workspace);
    remoteDataset.setFeatureLayerQuery(new FeatureLayerQuery(url));
    return remoteDataset;
  }

  // FeatureSetDataset
  public static FeatureSetDataset createFeatureSetDataset(String id,
                                                          String name,
                                                          List<FeatureLayer.Feature> features,
                                                          Workspace workspace) {
    return new FeatureSetDatasetImpl(id, name, null, null, null, Dataset.Progress.LOADING, null, null, null,
                                     features, workspace);
  }

  public static PlaceholderDatasetImpl createPlaceholderDataset(String id) {
    return new PlaceholderDatasetImpl(id, null, null, null, null, null, Dataset.Progress.LOADING, null, null, null, null);
  }

  /**
   * Each overload picks clone(Field) by static type, then casts the copy back to the caller's
   * interface.
   */
  public static Dataset.Field.Simple clone(Dataset.Field.Simple f) {
    return (Dataset.Field.Simple) clone((Dataset.Field) f);
  }

  /**
   * Accepts only FieldImpl instances; any other Field implementation throws ClassCastException.
   * Entity and child-field lists are copied into new lists, while the other values, extent
   * included, are passed as the same references.
   */
  protected static Dataset.Field clone(Dataset.Field f) {

    FieldImpl of = (FieldImpl) f;

    return new FieldImpl(of.name,
                         of.internalName,
                         of.alias,
                         of.type,
                         of.role,
                         of.geometryType,
                         of.extent,
                         of.getEntities() != null ? new ArrayList(of.getEntities()) : null,
                         of.getChildFields() != null ? new ArrayList(of.getChildFields()) : null,
                         of.table,
                         of.expression
    );
  }

  protected static Dataset.Field.Multi clone(Dataset.Field.Multi f) {
    return (Dataset.Field.Multi) clone((Dataset.Field) f);
  }


}

package com.esri.insights;

import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Defines the operations supported by a workspace
 */
public interface Workspace {

  /**
   * Gets list of the result ids in this workspace
   *
   * @return result ids
   */
  List<String> getResultIds();

  /**
   * Gets the result with the given id.
   *
   * @param resultId the result id
   * @return the result
   */
  Result getResult(String resultId);

  /**
   * Adds a new result to the workspace
   *
   * @param parentResultIds the references in the new result
   * @return the id of the new result
   */
  String newResult(@Nullable List<String> parentResultIds);

  /**
   * Adds a new result to the workspace
   *
   * @param type The Result Type
   * @param json The Result JSON
   * @return the id of the new result
   */
  String newResult(String type, String json);

  /**
   * Adds a new result to the workspace
   *
   * @param newId  the id to use for the new result
   * @param result the result to add
   * @return the id of the new result
   */
  String insertResult(String newId, Result result);

  /**
   * Updates the existing result
   *
   * @param resultId the id of the result to update
   * @param result   the new contents of the result
   */
  void updateResult(String resultId, Result result);

  /**
   * Adds a new reference to the result
   *
   * @param resultId  the result id
   * @param reference the new reference
   */
  void addReference(String resultId, Reference reference);

  /**
   * Removes the reference to the result
   *
   * @param resultId  the result id
   * @param reference the existing reference
   */
  void removeReference(String resultId, Reference reference);

  /**
   * Deletes the datasets
   *
   * @param resultIds the dataset ids
   */
  void deleteDatasets(List<String> resultIds);

  /**
   * Deletes references to the datasets from other datasets
   *
   * @param resultIds the ids to delete
   */
  void deleteReferencesFor(List<String> resultIds);

  /**
   * Deletes the workspace
   */
  void delete();

  /**
   * Gets the workspace id
   *
   * @return the id
   */
  String getId();

  /**
   * Gets the id of the item
   *
   * @return the item id
   */
  String getItemId();

  /**
   * Gets the item packager
   *
   * @return the item packager
   */
  ItemPackager getItemPackager();

  /**
   * Clones all or a subset of the workspace.
   * @param newWorkspaceId the workspace id to use for the clone
   * @param datasetIds the datasets to include
   *
   * @return the cloned workspace
   */
  Workspace clone(String newWorkspaceId, List<String> datasetIds);
}

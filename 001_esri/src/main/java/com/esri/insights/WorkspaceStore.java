/*
 * Finds a workspace by its name.
 */
package com.esri.insights;

public interface WorkspaceStore {
  Workspace get(String name);
}

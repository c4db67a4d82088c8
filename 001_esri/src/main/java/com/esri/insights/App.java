/*
 * Assembles shared collaborators through a fluent Builder and hands out WorkspaceService instances
 * bound to one named workspace and one user. build() copies the store, executor and item factory
 * into the App. workspaceService then resolves the workspace from the store and wires it with
 * those same collaborators.
 */
package com.esri.insights;

import com.esri.insights.portal.ServiceItemFactory;

public final class App {

  private final WorkspaceStore workspaceStore;
  private final ToolChainExecutor toolChainExecutor;
  private final ServiceItemFactory serviceItemFactory;

  public App(Builder builder) {
    workspaceStore = builder.workspaceStore;
    toolChainExecutor = builder.toolChainExecutor;
    serviceItemFactory = builder.serviceItemFactory;
  }

  public WorkspaceService workspaceService(String workspaceName, String username) {
    Workspace workspace = getWorkspaceByName(workspaceName);
    // The username is passed as a lambda, so the service always reads the value that was fixed
    // when the service was created.
    return new WorkspaceService(getToolChainExecutor(), workspace, getServiceItemFactory(), workspaceStore, () -> username);
  }

  public Workspace getWorkspaceByName(String workspaceName) {
    return workspaceStore.get(workspaceName);
  }

  public ToolChainExecutor getToolChainExecutor() {
    return toolChainExecutor;
  }

  public ServiceItemFactory getServiceItemFactory() {
    return serviceItemFactory;
  }

  public static class Builder {

    /**
     * build() checks nothing, so any collaborator left unset reaches App as null.
     */
    private WorkspaceStore workspaceStore = null;
    private ToolChainExecutor toolChainExecutor = null;
    private ServiceItemFactory serviceItemFactory = null;

    public Builder withWorkspaceStore(WorkspaceStore workspaceStore) {
      this.workspaceStore = workspaceStore;
      return this;
    }

    public Builder withToolChainExecutor(ToolChainExecutor toolChainExecutor) {
      this.toolChainExecutor = toolChainExecutor;
      return this;
    }

    public Builder withItemFactory(ServiceItemFactory serviceItemFactory) {
      this.serviceItemFactory = serviceItemFactory;
      return this;
    }

    public App build() {
      return new App(this);
    }
  }
}

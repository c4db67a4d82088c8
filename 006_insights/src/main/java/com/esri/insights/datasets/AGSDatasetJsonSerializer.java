/*
 * Serializes and deserializes datasets with Jackson, adding a mixin that maps the "@type" property
 * to the ArcGIS Server dataset classes. Each public method builds the module list fresh and passes
 * it to the inherited DatasetJsonSerializer routines. fromJson also supplies the workspace,
 * relational data store service and service URL provider as injectable values for @JacksonInject
 * constructor parameters.
 */
package com.esri.insights.datasets;

import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AGSDatasetJsonSerializer extends DatasetJsonSerializer {

  private AGSDatasetJsonSerializer() {
  }

  @SuppressWarnings("unchecked")
  public static Dataset fromJson(
      String json,
      boolean excludeFlatViewEntity,
      Workspace workspace,
      RelationalDataStoreService relationalDataStoreService,
      ServiceUrlProvider serviceUrlProvider) {
    // Keyed by class, so a @JacksonInject parameter of type Workspace, such as the one in the
    // BDFSImpl constructor, receives the workspace passed here.
    Map<Class<?>, Object> injectables = new HashMap<>();
    injectables.put(Workspace.class, workspace);
    injectables.put(RelationalDataStoreService.class, relationalDataStoreService);
    injectables.put(ServiceUrlProvider.class, serviceUrlProvider);
    return fromJson(json, excludeFlatViewEntity, injectables, getJacksonModules());
  }

  public static String toPublicJson(Dataset dataset) {
    return toPublicJson(dataset, getJacksonModules());
  }

  public static String toInternalJson(Dataset dataset) {
    return toInternalJson(dataset, getJacksonModules());
  }

  /**
   * A new module is built on each call, so no Jackson module state is shared between calls.
   */
  private static List<SimpleModule> getJacksonModules() {
    return ImmutableList.of(new JacksonDatasetMixinModule());
  }

  public static class JacksonDatasetMixinModule extends SimpleModule {

    @Override
    public void setupModule(Module.SetupContext context) {
      // Attaches the subtype annotations below to Dataset, so reading a dataset picks its class
      // from "@type": "bdfs", for example, yields BDFSImpl.
      context.setMixInAnnotations(Dataset.class, DatasetMixin.class);
    }

    // add the ArcGIS Server specific subdatasets
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
    @JsonSubTypes({
        // The names here are the values written to and read from the "@type" property; changing
        // one breaks stored JSON that uses the old name.
        @JsonSubTypes.Type(value = PlaceholderDatasetImpl.class, name = "empty"),
        @JsonSubTypes.Type(value = HostedDatasetImpl.Multi.class, name = "hosted-multi"),
        @JsonSubTypes.Type(value = HostedDatasetImpl.Simple.class, name = "hosted-single"),
        @JsonSubTypes.Type(value = RemoteDatasetImpl.class, name = "remote"),
        @JsonSubTypes.Type(value = ADSDatasetImpl.class, name = "ads"),
        @JsonSubTypes.Type(value = ADSHostedMulti.class, name = "ads-hosted-multi"),
        @JsonSubTypes.Type(value = ADSJoinDatasetImpl.class, name = "join-ads"),
        @JsonSubTypes.Type(value = BDSDatasetImpl.class, name = "bds"),
        @JsonSubTypes.Type(value = BDSJoinedDatasetImpl.class, name = "bds-joined"),
        @JsonSubTypes.Type(value = BDFSImpl.class, name = "bdfs")
    })
    public abstract static class DatasetMixin {

    }

  }

}

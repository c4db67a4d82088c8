/*
 * Wraps a feature service's admin API. The constructor rejects anything that isn't a FeatureServer
 * URL, sends one request to the private URL, and derives the admin URL that getUrl then returns to
 * inherited requests. getServiceDefinitionOpt reads the admin definition and turns every failure
 * into an empty result. Definition answers whether the datasource is a relational or NoSQL store
 * and finds a layer or table by id. getLayerId still reads the layer number from the endpoint URL.
 */
package com.esri.insights.client;

import com.esri.insights.LayerDefinition;
import com.esri.insights.Server;
import com.esri.insights.ServiceUrl;
import com.esri.insights.utils.Request;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The FS admin services online/server.
 */
public class FeatureServiceAdmin extends Client {

    private final String requestUrl;

    public FeatureServiceAdmin(ServiceEndPoint url) {
        super(url);
        final ServiceUrl serviceUrl = new ServiceUrl(url.getPrivateUrl());
        // Fails construction for any non-FeatureServer URL, so callers must pass a feature service
        // or layer URL.
        if (serviceUrl.getType() != ServiceUrl.Type.FeatureServer) {
            throw new RuntimeException("not a FeatureServer");
        }
        //check the private URL for token validity
        Request.get(url.getPrivateUrl(), ImmutableMap.of("token", url.getToken()), ImmutableMap.of("referer", url.getReferer()), url.isIgnoreSSL());
        // The folder is appended directly after "services" with no separator of its own, so with
        // base B, folder "/F" and name N the result is "B/admin/services/F/N.FeatureServer".
        requestUrl = String.format("%s/admin/services%s/%s.FeatureServer", serviceUrl.getBase(), serviceUrl.getFolder(), serviceUrl.getName());
    }

    /**
     * Both always return empty and never consult the endpoint's token or referrer.
     */
    protected Optional<String> getToken() {
        return Optional.empty();
    }

    protected Optional<String> getReferrer() {
        return Optional.empty();
    }

    @Override
    protected String getUrl() {
        // Replaces the endpoint URL, so requests made through the base class go to the admin path
        // built in the constructor.
        return requestUrl;
    }

    public Optional<ServiceDefinition> getServiceDefinitionOpt(boolean checkFromRDS) {
        try {
            // Any exception from the request or parsing yields empty rather than propagating.
            final ServiceDefinition def = get("", ServiceDefinition.class);
            // The && binds tighter than ||: a null result is always empty, and with checkFromRDS a
            // non-relational datasource is empty too. A null jsonProperties then throws, and the
            // catch below turns that into empty as well.
            if (def == null || checkFromRDS && !def.jsonProperties.isFromRelationalDataStore()) {
                return Optional.empty();
            }
            return Optional.of(def);
        } catch (Exception error) {
            return Optional.empty();
        }
    }

    protected Optional<Integer> getLayerId() {
        // super.getUrl skips the override above; the admin URL ends in ".FeatureServer" and has no
        // layer number.
        final String url = super.getUrl();
        final ServiceUrl serviceUrl = new ServiceUrl(url);
        // The service root, with no layer segment, gives empty, while a layer URL gives its
        // number.
        if (serviceUrl.getType() != ServiceUrl.Type.FeatureServer || serviceUrl.getLayer() == null) {
            return Optional.empty();
        }
        return Optional.of(serviceUrl.getLayer());
    }

    public static class ServiceDefinition extends Request.BaseResponse {
        public Definition jsonProperties;
        public Definition.PortalProperties portalProperties;
        public String status;

        @Override
        public Optional<Request.Error> getError() {
            final Optional<Request.Error> error = super.getError();
            // An error found by the base response wins. Otherwise only a status of exactly
            // "error", compared case-sensitively, becomes an error, with the status text as its
            // message.
            if (!error.isPresent() && "error".equals(status)) {
                return Optional.of(new Request.Error(status));
            }
            return error;
        }
    }

    public static class Definition {
        public AdminServiceInfo adminServiceInfo;
        public Map<String, LayerDefinition> tables;
        public Map<String, LayerDefinition> layers;
        public String serviceItemId;

        @JsonIgnore
        public boolean isFromRelationalDataStore() {
            final AdminServiceInfo.Database.Datasource datasource = getAdminServiceDatasource();
            if (datasource != null) {
                return Server.INSTANCE.isRelationalDatastore(datasource.name);
            }
            return false;
        }

        @JsonIgnore
        public boolean isFromNoSqlDatabase() {
            final AdminServiceInfo.Database.Datasource datasource = getAdminServiceDatasource();
            if (datasource != null) {
                return Server.INSTANCE.isNoSqlDatastore(datasource.name);
            }
            return false;
        }

        /**
         * Null when any level of the chain is missing, which makes both store checks above return
         * false.
         */
        private AdminServiceInfo.Database.Datasource getAdminServiceDatasource() {
            if (adminServiceInfo != null) {
                final AdminServiceInfo.Database database = adminServiceInfo.database;
                if (database != null) {
                    final AdminServiceInfo.Database.Datasource datasource = database.datasource;
                    if (datasource != null) {
                        return datasource;
                    }
                }
            }
            return null;
        }

        /**
         * Layers are searched before tables, so if both hold the same id the layer is returned.
         * Empty when both maps are null or nothing matches.
         */
        public Optional<LayerDefinition> getLayerOrTable(int id) {
            final Stream<LayerDefinition> s;
            if (layers != null) {
                if (tables != null) {
                    s = Stream.concat(layers.values().stream(), tables.values().stream());
                } else {
                    s = layers.values().stream();
                }
            } else if (tables != null) {
                s = tables.values().stream();
            } else {
                s = Stream.empty();
            }
            return s.filter(lyr -> id == lyr.id).findFirst();
        }

        public static class AdminServiceInfo {

            public Database database;

            public static class Database {

                public Datasource datasource;

                public static class Datasource {
                    public String name;
                }
            }
        }

        public static class PortalProperties {
            public List<PortalItem> portalItems;
        }

        public static class PortalItem {
            public String itemID;
            public String type;
            public boolean serviceItem;
            public boolean requiredItem;
        }
    }
}

package com.esri.ads2.factory;

import com.esri.ads.dialect.IADSService;
import com.esri.ads.dialect.IDialect;
import com.esri.ads.dialect.IDialectFactory;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IRelationalDatastoreType;
import com.esri.ads.dialect.IUserDefinedParameter;
import com.esri.ads2.PropertySet;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.rest.RelationalCatalogCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The relational datastore types known to the service, and the dialects made for the catalogs of
 * those types. A type names either a dialect factory, or a dialect class built on a data source
 * from the catalog's "driverClassName", "url", "user" and "password" properties; one data source
 * is kept for each type and catalog properties. Each dialect is
 * initialized with the type's admin properties and the catalog's user properties.
 */
public final class DialectRegistry {

    private static final DialectRegistry INSTANCE = new DialectRegistry();

    private final Map<String, IRelationalDatastoreType> types = new ConcurrentHashMap<>();
    private final Map<RelationalCatalogInfo, RelationalCatalogCache> caches = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<List<Object>, DataSource> dataSources = new ConcurrentHashMap<>();

    private DialectRegistry() {
    }

    public static DialectRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the datastore type given as JSON, or each of those in its "relationalDatastoreTypes"
     * array. A type registered again replaces the earlier one.
     */
    public static void ensureDialectsRegistered(JSONObject relationalTypeJson) {
        JSONArray list = relationalTypeJson.optJSONArray("relationalDatastoreTypes");
        if (list == null) {
            INSTANCE.register(relationalTypeJson);
        } else {
            for (int i = 0; i < list.length(); i++) {
                INSTANCE.register(list.getJSONObject(i));
            }
        }
    }

    private void register(JSONObject typeJson) {
        RelationalDatastoreType type = new RelationalDatastoreType(typeJson);
        IRelationalDatastoreType old = types.put(type.getId(), type);
        // Data sources are built with the admin properties, so those of a type registered again
        // with other admin properties are built anew.
        if (old != null && !new JSONObject(toMap(old.getAdminProperties())).similar(new JSONObject(toMap(type.getAdminProperties())))) {
            dataSources.keySet().removeIf(key -> key.get(0).equals(type.getId()));
        }
    }

    public IRelationalDatastoreType getRelationalDatastoreType(String id) {
        return types.get(id);
    }

    /**
     * The catalog support of a catalog, behind the cache kept for that catalog.
     */
    public IRelationalCatalogSupport getIRelationalCatalogSupport(RelationalCatalogInfo relationalCatalogInfo) {
        return getIRelationalCatalogSupport(relationalCatalogInfo, true);
    }

    /**
     * The catalog's support: its cache, or a new dialect that the caller closes.
     */
    public IRelationalCatalogSupport getIRelationalCatalogSupport(RelationalCatalogInfo relationalCatalogInfo, boolean cached) {
        if (cached) {
            return caches.computeIfAbsent(relationalCatalogInfo, RelationalCatalogCache::new);
        }
        return createDialect(relationalCatalogInfo);
    }

    /**
     * A new dialect for the catalog the layer reads from; the caller closes it.
     */
    public IFeatureLayerSupport getIFeatureLayerSupport(FeatureLayerInfo featureLayerInfo) {
        return createDialect(featureLayerInfo.getRelationalCatalogInfo());
    }

    private IDialect createDialect(IADSService service) {
        IRelationalDatastoreType type = service.getRelationalDatastoreType();
        if (type == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Unknown relational datastore type");
        }
        try {
            IDialect dialect;
            if (type.getDialectFactoryClassName() != null) {
                IDialectFactory factory = (IDialectFactory) Class.forName(type.getDialectFactoryClassName()).getDeclaredConstructor().newInstance();
                dialect = factory.createDialect(service);
            } else {
                dialect = (IDialect) Class.forName(type.getDialectClassName()).getConstructor(DataSource.class)
                        .newInstance(dataSources.computeIfAbsent(List.of(type.getId(), service.getUserProperties()),
                                key -> dataSource(type, service.getUserProperties())));
            }
            dialect.initialize(toMap(type.getAdminProperties()), service.getUserProperties());
            return dialect;
        } catch (ADSInternalException e) {
            throw e;
        } catch (Exception e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e, type.getId());
        }
    }

    private static DataSource dataSource(IRelationalDatastoreType type, Map<String, Object> userProperties) {
        Map<String, Object> properties = toMap(type.getAdminProperties());
        properties.putAll(userProperties);
        org.apache.tomcat.jdbc.pool.DataSource dataSource = new org.apache.tomcat.jdbc.pool.DataSource();
        dataSource.setDriverClassName(String.valueOf(properties.get("driverClassName")));
        dataSource.setUrl(String.valueOf(properties.get("url")));
        if (properties.get("user") != null) {
            dataSource.setUsername(String.valueOf(properties.get("user")));
        }
        if (properties.get("password") != null) {
            dataSource.setPassword(String.valueOf(properties.get("password")));
        }
        return dataSource;
    }

    private static Map<String, Object> toMap(IPropertySet propertySet) {
        Map<String, Object> map = new HashMap<>();
        if (propertySet != null) {
            propertySet.keySet().forEach(key -> map.put(key, propertySet.get(key)));
        }
        return map;
    }

    /**
     * A datastore type read from its JSON: id, name, dialectClassName, dialectFactoryClassName,
     * adminProperties and userParameters.
     */
    private static final class RelationalDatastoreType implements IRelationalDatastoreType {

        private final JSONObject json;
        private final List<IUserDefinedParameter> userParameters = new ArrayList<>();

        RelationalDatastoreType(JSONObject json) {
            this.json = json;
            JSONArray parameters = json.optJSONArray("userParameters");
            if (parameters != null) {
                for (int i = 0; i < parameters.length(); i++) {
                    JSONObject parameter = parameters.getJSONObject(i);
                    userParameters.add(new IUserDefinedParameter() {
                        @Override
                        public String getName() {
                            return parameter.optString("name", null);
                        }

                        @Override
                        public String getLabel() {
                            return parameter.optString("label", null);
                        }

                        @Override
                        public Object getDefaultValue() {
                            return parameter.opt("defaultValue");
                        }

                        @Override
                        public String getType() {
                            return parameter.optString("type", null);
                        }

                        @Override
                        public boolean isRequired() {
                            return parameter.optBoolean("required");
                        }
                    });
                }
            }
        }

        @Override
        public String getDialectClassName() {
            return json.optString("dialectClassName", null);
        }

        @Override
        public String getName() {
            return json.optString("name", null);
        }

        @Override
        public String getId() {
            return json.optString("id", null);
        }

        @Override
        public IPropertySet getAdminProperties() {
            return new PropertySet(json.optJSONObject("adminProperties"));
        }

        @Override
        public List<IUserDefinedParameter> getUserParameters() {
            return userParameters;
        }

        @Override
        public String getDialectFactoryClassName() {
            return json.optString("dialectFactoryClassName", null);
        }
    }
}

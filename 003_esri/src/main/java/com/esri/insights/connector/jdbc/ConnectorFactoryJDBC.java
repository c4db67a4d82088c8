/*
 * Turns a settings map into a ConnectorJDBC. The value under the relational datastore type key
 * picks, through the service the subclass supplies, the connection property definitions, the SQL
 * dialect and the DataSource. Each declared property takes its value from the settings or falls
 * back to its default. Connection details come from a static cache that every factory instance
 * shares, keyed by default schema, data source and dialect, and each entry expires sixty minutes
 * after it is written.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.api.ConnectorFactory;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.connection.UserDefinedProperty;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.rdt.GenericRelationalDatastoreTypeService;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * Builds a JDBC based connector
 */

public abstract class ConnectorFactoryJDBC implements ConnectorFactory {

   private static final String ID = "esri.generic";
   
   public static final String RELATIONAL_DATASTORE_TYPE = "relationalDatastoreType";

   /**
    * Static, so all factory instances and connectors share loaded details. On a miss,
    * ConnectionDetailsLoader computes the entry, and a hit depends on how its Key defines
    * equality.
    */
   private static final LoadingCache<ConnectionDetailsLoader.Key, ConnectionDetails> details =
         CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.MINUTES).build(new ConnectionDetailsLoader());

   @Override
   public String getFactoryId() {
      return ID;
   }

   @Override
   public ConnectorJDBC create(String id, Map<String, String> settings,
         @Nullable ServiceBundle services) {
      // A missing key yields null, and that null is passed as-is to each lookup on the datastore
      // type service.
      String rdt = settings.get(RELATIONAL_DATASTORE_TYPE);
      ConnectionProperties connectionProperties = getConnectionProperties(rdt);

      SQLDialect sqlDialect = getDialect(rdt);
      
      Map<String, String> userDefinedProperties = new HashMap<>();
      // Only declared properties are copied, so unknown settings are dropped. For example, a
      // property absent from the settings with default 5432 is stored as "5432", while one with
      // neither a value nor a default is left out of the map entirely rather than stored as null.
      for (UserDefinedProperty<?> p : connectionProperties.getProperties()) {
         String value = settings.get(p.getName());
         if(value == null) {
           Object defaultValue = p.getDefaultValue();
           if(defaultValue != null) {
             value = String.valueOf(defaultValue);
           }
         }
         if (value != null) {
            userDefinedProperties.put(p.getName(), value);
         }
      }

      DataSource dataSource = createDataSource(id, rdt, connectionProperties, userDefinedProperties, sqlDialect);
      // With a null default this behaves like get, so an absent schema puts null into the cache
      // key.
      String defaultSchema = settings.getOrDefault("schema", null);
      try {
         return new ConnectorJDBC(id, dataSource, connectionProperties, sqlDialect, details.get(new ConnectionDetailsLoader.Key(defaultSchema,
               dataSource, sqlDialect)));
      } catch (ExecutionException e) {
         // Failures inside the loader arrive wrapped in ExecutionException and are rethrown as an
         // InsightsException.
         throw InsightsException.propagate(e);
      }
   }

   private DataSource createDataSource(String id, String relationalDatastoreType, ConnectionProperties connectionProperties,
         Map<String, String> userDefinedProperties, SQLDialect dialect) {
      return getRelationalDatastoreTypeService().createDataSource(id, relationalDatastoreType, connectionProperties, userDefinedProperties, dialect);
   }

   private ConnectionProperties getConnectionProperties(String id) {
      return getRelationalDatastoreTypeService().getConnectionProperties(id);
   }

   private SQLDialect getDialect(String id) {
      return getRelationalDatastoreTypeService().getDialect(id);
   }

   /**
    * Subclasses supply the service that resolves properties, dialect and data source for a
    * datastore type. The three private helpers above all delegate to it.
    */
   protected abstract GenericRelationalDatastoreTypeService getRelationalDatastoreTypeService();
}

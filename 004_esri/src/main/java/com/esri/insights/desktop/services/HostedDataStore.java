/*
 * Lazily builds the single pooled connection source to the local Postgres hosted data store. The
 * enum constructor resolves the database password once. init builds the Hikari pool, and the
 * readiness endpoint calls it with fail-fast. getDataSource blocks on a latch until init has run,
 * so early callers wait instead of receiving null.
 */
package com.esri.insights.desktop.services;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.desktop.EnvVariables;
import com.esri.insights.desktop.SecretKeyStore;
import com.esri.insights.jdbc.loader.HikariDataSourceWrapperWithTimeout;
import com.google.common.io.Resources;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.sql.DataSource;

public enum HostedDataStore {
  INSTANCE;

  public static final String SCHEMA = "insights";
  private static final int DESKTOP_DATABASE_TIMEOUT =
      SettingsProvider.get(SettingsProvider.Setting.DESKTOP_DATABASE_TIMEOUT).intValue();
  private static final Logger LOG = LoggerFactory.getLogger(HostedDataStore.class);
  /**
   * Counted down once, when the pool is created; getDataSource waits on it.
   */
  private final CountDownLatch latch = new CountDownLatch(1);
  private DataSource dataSource;
  private final String password;

  private HostedDataStore() {
    // A local logger is used because enum constants are constructed before the class's other
    // static fields, so LOG is still null here.
    Logger log = LoggerFactory.getLogger(HostedDataStore.class);
    Path path = Paths.get(EnvVariables.USERDATA.get(), ".pg");
    // With the external-service flag "1" the password comes from the environment; otherwise it
    // comes from the .pg file under the user-data directory.
    if ("1".equals(EnvVariables.SERVICE_EXTERNAL.get())) {
      password = EnvVariables.PGPASSWORD.get();
    }
    else {
      try {
        String content = Files.readString(path, StandardCharsets.UTF_8);

        // A value with the encrypted-format prefix is decrypted; a plain value is used as is, and
        // the file is overwritten with its encrypted form so later starts take the decrypt branch.
        if (content.startsWith("sym-gcm|")) {
          password = SecretKeyStore.decrypt(content);
        } else {
          password = content;
          String encrypted = SecretKeyStore.encrypt(password);
          Files.write(path, encrypted.getBytes(StandardCharsets.UTF_8), StandardOpenOption.SYNC);
        }
      } catch (IOException e) {
        log.error("failed to read/write file", e);
        throw InsightsException.propagate(e);
      }
    }
  }

  public synchronized void init(boolean failFast) {
    // Synchronized and guarded by this null check, so repeated calls build the pool at most once
    // and count the latch down once.
    if (dataSource == null) {
      if (password == null) {
        throw new IllegalStateException("Password not set");
      }
      Properties props = new Properties();
      props.setProperty("dataSourceClassName", "org.postgresql.ds.PGSimpleDataSource");
      props.setProperty("dataSource.user", "insights");
      props.setProperty("dataSource.password", password);
      props.setProperty("dataSource.portNumber", EnvVariables.PGPORT.get());
      props.setProperty("dataSource.databaseName", "insights");
      props.setProperty("dataSource.serverName", "localhost");
      HikariConfig config = new HikariConfig(props);
      // Each new connection creates the store's schema and tables where they are missing.
      config.setConnectionInitSql(readResource("hosted_store.sql"));

      // Without fail-fast, a negative timeout lets Hikari create the pool without an initial
      // connection attempt, so startup does not fail while the database is unreachable.
      if (!failFast) {
        config.setInitializationFailTimeout(-1);
      }
      dataSource = new HikariDataSourceWrapperWithTimeout(new HikariDataSource(config), DESKTOP_DATABASE_TIMEOUT);

      latch.countDown();
    }
  }

  public DataSource getDataSource() {
    try {
      latch.await();
    } catch (InterruptedException e) {
      LOG.error("Interrupted", e);
      // The interrupt flag is restored and the field is returned as it stands, which is null if
      // init has not run.
      Thread.currentThread().interrupt();
    }

    return dataSource;
  }

  private static String readResource(String name) {
    try {
      return Resources.toString(Resources.getResource(HostedDataStore.class, name), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public void create() {}
}

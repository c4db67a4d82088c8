/*
 * Checks the uploaded driver's version by loading and initializing the type's main driver class
 * from the jars, creating it through its no-argument constructor, and reading its major and minor
 * versions. An unsupported version gets its own error. Any other failure, such as a missing class,
 * a class that is not a Driver or a constructor failure, is reported as a missing driver.
 */
package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;

import java.io.File;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.List;

public class IsDriverVersionSupportedRule implements RelationalDatastoreTypeValidationRule {

  private static final Logger LOG = LoggerFactory.getLogger(IsDriverVersionSupportedRule.class);

  @Override
  public void validate(RelationalDatastoreTypes type, List<File> jarFiles) {
    var jarFileUrls = RelationalDatastoreTypeValidator.getFileUrls(jarFiles);
    var driverClassName = type.getDriverMainClass();
    try (URLClassLoader classLoader = URLClassLoader.newInstance(jarFileUrls)) {
      Class<?> driverClazz = Class.forName(driverClassName, true, classLoader);
      Driver driver = (Driver) driverClazz.getDeclaredConstructor().newInstance();
      int majorVersion = driver.getMajorVersion();
      int minorVersion = driver.getMinorVersion();
      if (!isSupportedVersion(majorVersion, minorVersion, type)) {
        throw Errors.UPLOAD_UNSUPPORTED_DRIVER_VERSION.exception();
      }
    } catch (InsightsException e) {
      // keep the unsupported-version error instead of reporting a missing driver
      throw e;
    } catch (Exception e) {
      LOG.info("failed to read the uploaded driver", e);
      throw Errors.UPLOAD_MISSING_DRIVER.exception();
    }
  }

  /**
   * Only SQL Server is limited: 8.2 passes, 8.1 fails, and 9.0 passes because the major version
   * alone exceeds 8. All other types accept any version.
   */
  private static boolean isSupportedVersion(int major, int minor, RelationalDatastoreTypes type) {
    if (type == RelationalDatastoreTypes.SQLSERVER) {
      return (major >= 8 && minor >= 2) || major > 8;
    }
    return true;
  }

}

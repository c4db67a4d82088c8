/*
 * Checks that the uploaded jars contain every class the type lists as known driver classes.
 * Classes are only looked up, not initialized, and the class loader is closed afterwards.
 */
package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.Errors;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.List;

public class IsDriverUploadedRule implements RelationalDatastoreTypeValidationRule {
  private static final Logger LOG = LoggerFactory.getLogger(IsDriverUploadedRule.class);

  @Override
  public void validate(RelationalDatastoreTypes type, List<File> jarFiles) {
    var jarFileUrls = RelationalDatastoreTypeValidator.getFileUrls(jarFiles);
    try (URLClassLoader classLoader = URLClassLoader.newInstance(jarFileUrls)) {
      List<String> driverClasses = type.getDriverKnownClasses();
      if (!isDriverLoaded(driverClasses, classLoader)) {
        throw Errors.UPLOAD_MISSING_DRIVER.exception();
      }
    } catch (IOException e) {
      // A failure closing the class loader is also reported as a missing driver.
      LOG.info("failed to read the uploaded driver", e);
      throw Errors.UPLOAD_MISSING_DRIVER.exception();
    }
  }

  /**
   * Stops at the first class not found and returns false. With an empty list it returns true.
   */
  private static boolean isDriverLoaded(List<String> driverClasses, ClassLoader classLoader) {
    try {
      for (String clazz : driverClasses) {
        Class.forName(clazz, false, classLoader);
      }
      return true;
    } catch (ClassNotFoundException e) {
      LOG.info("the specified driver classes is not found in the uploaded driver", e);
      return false;
    }
  }

}

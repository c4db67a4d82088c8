/*
 * Checks how many jars were uploaded for a type: SQL Server and HANA need exactly one, and Oracle
 * needs exactly three. Any other type accepts any count, zero included, and a wrong count is
 * reported as a missing driver.
 */
package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.Errors;

import java.io.File;
import java.util.List;

public class IsUploadFileValidRule implements RelationalDatastoreTypeValidationRule {
  @Override
  public void validate(RelationalDatastoreTypes typeId, List<File> jarFiles) {
    validateInsightsOwnedConnector(typeId, jarFiles);
  }

  private static void validateInsightsOwnedConnector(RelationalDatastoreTypes type, List<File> jars) {
    final boolean isValid;

    if (type == RelationalDatastoreTypes.SQLSERVER || type == RelationalDatastoreTypes.HANA) {
      isValid = jars.size() == 1;
    } else if (type == RelationalDatastoreTypes.ORACLE) {
      isValid = jars.size() == 3;
    } else {
      isValid = true;
    }

    if (!isValid) {
      throw Errors.UPLOAD_MISSING_DRIVER.exception();
    }
  }
}

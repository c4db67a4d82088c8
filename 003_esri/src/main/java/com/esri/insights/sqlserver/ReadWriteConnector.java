/*
 * SQL Server connector variant with write permission that acts as its own reference cleaner,
 * deleting the tables named by table references through the connector's SQL runner.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.Reference;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.sqlserver.db.DBUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class ReadWriteConnector extends SqlServerConnectorUserManaged {

  public ReadWriteConnector(String id, DataSource dataSource, ServiceBundle services) {
    super(id, dataSource, services);
  }

  @Override
  public boolean hasWritePermission() {
    return true;
  }

  @Override
  public ReferenceCleaner getReferenceCleaner() {
    return this;
  }

  @Override
  public void deleteReferences(List<Reference> references) {
    // Only the TABLE group is used, and references of other types are ignored; get returns null
    // when no TABLE references were passed.
    Map<Reference.Type, List<Reference>> referenceByType = references.stream().collect(Collectors.groupingBy(Reference::getType));
    deleteTables(referenceByType.get(Reference.Type.TABLE));
  }

  private void deleteTables(List<Reference> tables) {
    if (ListUtils.isNotEmpty(tables)) {
      // Each table is deleted separately by its name, with the connector's current SQL runner.
      tables.forEach(t -> DBUtils.safeDeleteTable(t.getName(), getSqlRunner()));
    }
  }
}

/*
 * Supplies the generic internal-field-name service with SQL Server fields and
 * SqlServer::getValidFieldName as the rule for valid names.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.Collection;

public class SqlServerInternalFieldNameService extends InternalFieldNameService<SqlServerField> {

    public SqlServerInternalFieldNameService(Collection<SqlServerField> seed) {
        super(seed,
              SqlServer::getValidFieldName);
    }
}

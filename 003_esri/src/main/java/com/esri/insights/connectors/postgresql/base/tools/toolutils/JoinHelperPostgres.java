/*
 * Adapts the generic JoinHelper to Postgres fields and datasets by supplying its internal field
 * name service.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.JoinHelper;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.Collection;

public class JoinHelperPostgres
        extends JoinHelper<PostgresField, PostgresDataset> {

    @Override
    protected InternalFieldNameService<PostgresField> createInternalFieldNameService(Collection<PostgresField> fields) {
        // Fully qualified because the imported InternalFieldNameService names the generic type.
        return new com.esri.insights.connectors.postgresql.InternalFieldNameService(fields);
    }
}

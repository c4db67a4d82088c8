/*
 * Adapts the shared internal field name service to PostgreSQL fields. It seeds the service with
 * existing fields and passes PGUtils::getValidFieldName as the function applied to field names.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.Collection;

public class InternalFieldNameService
    extends com.esri.insights.connectors.InternalFieldNameService<PostgresField> {

  public InternalFieldNameService(Collection<PostgresField> seed) {
    super(seed, PGUtils::getValidFieldName);
  }
}

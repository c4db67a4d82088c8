/*
 * Builds the shared internal field name service for Oracle fields, seeded with existing fields and
 * using OracleUtils.getValidInternalFieldName to make each new name valid and unique.
 */
package com.esri.insights.oracle.utils;

import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.oracle.dataset.OracleField;

import java.util.Collection;

public class OracleInternalFieldNameService extends InternalFieldNameService<OracleField> {
    public OracleInternalFieldNameService(Collection<OracleField> seed) {
        super(seed, OracleUtils::getValidInternalFieldName);
    }
}

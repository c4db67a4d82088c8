/*
 * Plugs Oracle field naming into the shared join helper: whenever the base class needs internal
 * names for a set of fields, it gets an Oracle-specific naming service built over those fields.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.JoinHelper;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.utils.OracleInternalFieldNameService;

import java.util.Collection;

public class JoinHelperOracle extends JoinHelper<OracleField, OracleDataset> {

    @Override
    protected InternalFieldNameService<OracleField> createInternalFieldNameService(Collection<OracleField> fields) {
        return new OracleInternalFieldNameService(fields);
    }
}

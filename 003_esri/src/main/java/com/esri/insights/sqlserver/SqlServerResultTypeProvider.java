/*
 * Registers the result types this module contributes. SqlServerDataset is the only one, and it is
 * held in an immutable set that is returned on each call.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;

import java.util.Collection;
import java.util.Set;

public class SqlServerResultTypeProvider implements ResultTypeProvider {

    private static final Set<Class<? extends Result>> RESULTS = Set.of(
            SqlServerDataset.class
    );

    @Override
    public Collection<Class<? extends Result>> registerResultClasses() {
        return RESULTS;
    }
}

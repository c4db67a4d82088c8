/*
 * Registers the source types this connector understands with the framework. Each call returns a
 * new list that holds the table, SQL and join source classes, in that order.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceTypeProvider;
import com.esri.insights.saphana.dataset.source.HanaSourceJoin;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HanaSourceTypeProvider implements SourceTypeProvider {

    @Override
    public Collection<Class<? extends Source>> registerSourceClasses() {

        // A new list is built on every call, so callers can change it without touching later
        // results.
        final List<Class<? extends Source>> sourceClasses = new ArrayList<>();

        sourceClasses.add(HanaSourceTable.class);
        sourceClasses.add(HanaSourceSql.class);
        sourceClasses.add(HanaSourceJoin.class);

        return sourceClasses;
    }

}

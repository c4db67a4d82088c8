/*
 * Registers the result types this connector can produce: each call returns a new mutable list that
 * holds only the HANA dataset class.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.saphana.dataset.HanaDataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HanaResultTypeProvider implements ResultTypeProvider {

    @Override
    public Collection<Class<? extends Result>> registerResultClasses() {
        final List<Class<? extends Result>> resultClasses = new ArrayList<>();
        resultClasses.add(HanaDataset.class);
        return resultClasses;
    }
}

/*
 * Supplies this package's result classes, AdsDataset and AdsJoinDataset, to the result type
 * registry, in a new list on each call.
 */
package com.esri.insights.ads;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdsResultTypeProvider implements ResultTypeProvider {
    public Collection<Class<? extends Result>> registerResultClasses() {
        List<Class<? extends Result>> resultClasses = new ArrayList<>();
        resultClasses.add(AdsDataset.class);
        resultClasses.add(AdsJoinDataset.class);
        return resultClasses;
    }
}

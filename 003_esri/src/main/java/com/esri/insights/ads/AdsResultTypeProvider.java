/*
 * Registers the result classes this module supports, AdsDataset and AdsJoinDataset, building a new
 * mutable list on every call to registerResultClasses.
 */
package com.esri.insights.ads;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class provides result types supported for this module.
 */
public class AdsResultTypeProvider implements ResultTypeProvider {

    @Override
    public Collection<Class<? extends Result>> registerResultClasses() {
        final List<Class<? extends Result>> resultClasses = new ArrayList<>();
        resultClasses.add(AdsDataset.class);
        resultClasses.add(AdsJoinDataset.class);
        return resultClasses;
    }
}

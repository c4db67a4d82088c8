/*
 * Supplies one lazily created factory, guarded by the synchronized getInstance, whose create
 * method builds an AGSLogger carrying the requested name.
 */
package com.esri.insights.log;

import com.esri.insights.utils.InsightsLoggerFactory;

public final class AGSLoggerFactory extends InsightsLoggerFactory.ILoggerFactory<AGSLogger> {
    private static AGSLoggerFactory instance;

    private AGSLoggerFactory() {
    }

    public static synchronized AGSLoggerFactory getInstance() {
        if(instance == null) {
            instance = new AGSLoggerFactory();
        }
        return instance;
    }

    @Override
    protected AGSLogger create(String name) {
        return new AGSLogger(name);
    }
}

package com.esri.ads.dialect.logging;

/**
 * Creates a wrapper to a legacy instance of ILogger
 */
@Deprecated
public class TenFiveOneLoggerFactory implements ILoggerFactory {

    private final ILogger iLogger;

    public TenFiveOneLoggerFactory(ILogger logger){
        this.iLogger = logger;
    }

    @Override
    public ADSLogger getLogger(String name) {
        // Each new logger gets the requested name and shares the one wrapped legacy ILogger.
        return new TenFiveOneLogger(name, iLogger);
    }

}

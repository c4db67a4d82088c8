package com.esri.ads.dialect.logging;

public interface ILoggerFactory {

    /**
     * Returns the ADSLogger to use for the given logger name.
     */
    ADSLogger getLogger(String name);

}

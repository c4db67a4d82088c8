/*
 * Creates a new Slf4jLogger for each name it is asked for.
 */
package com.esri.ads.dialect.logging;

public class DefaultLoggerFactory implements ILoggerFactory {

    @Override
    public ADSLogger getLogger(String name) {
        return new Slf4jLogger(name);
    }

}

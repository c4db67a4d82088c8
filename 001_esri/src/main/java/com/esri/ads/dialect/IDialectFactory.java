/*
 * Builds an IDialect from an IADSService; construction may throw any Exception.
 */
package com.esri.ads.dialect;

public interface IDialectFactory {
    IDialect createDialect(final IADSService adsService) throws Exception;
}

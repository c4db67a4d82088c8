/*
 * Hands out a new AGSLogger for each requested name, with no caching between calls.
 */
package com.esri.ads.router.logging;

import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ILoggerFactory;

public class AGSLoggerFactory implements ILoggerFactory
{
  @Override
  public ADSLogger getLogger(String name)
  {
    return new AGSLogger(name);
  }
}

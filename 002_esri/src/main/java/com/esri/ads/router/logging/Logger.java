/*
 * Provides a lazily created ILogger that writes ILogCode messages and throwables to one "Rest"
 * discovery logger. Both the ILogger and the discovery logger are held in static fields created on
 * first call. log(ILogCode, ...) sets details on the code and logs at that code's
 * java.util.logging level converted by toDiscoveryLevel. log(Throwable) writes two entries: a
 * summary at the code's level, then the root cause's full stack trace at DEBUG.
 */
package com.esri.ads.router.logging;

import com.esri.ads.dialect.logging.ILogCode;
import com.esri.ads.dialect.logging.ILogger;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import org.apache.commons.lang.exception.ExceptionUtils;

public class Logger implements ILogger
{
  private static ILogger _instance;

  private static com.esri.arcgis.discovery.logging.Logger serverLogger;

  public static com.esri.arcgis.discovery.logging.Logger getLogger()
  {
    if (null == serverLogger)
    {
      // Created on the first call and returned unchanged by later calls.
      serverLogger = LoggerFactory.getLogger("Rest", PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    }
    return serverLogger;
  }

  public static ILogger instance()
  {
    if (null == _instance)
    {
      _instance = new Logger();
    }
    return _instance;
  }

  public void log(ILogCode logCode, String... details)
  {
    if (null != details)
    {
      logCode.setDetails(details);
    }
    // The entry's text is the code's toString(), and its one argument is message() as it stands
    // after setting details.
    final LogCode lc = new DiscoveryLogCode(logCode.toString(), logCode.value());
    getLogger().log(toDiscoveryLevel(logCode.level()), lc, new String[]{logCode.message()});
  }

  public void log(Throwable t)
  {
    final String debugTrace = getStackTrace(getRootCause(t));
    // GENERAL_ERROR is used unless t is an ADSInternalException carrying a code. That code then
    // sets the message, the number and the level.
    ILogCode logCode = MessageCodes.GENERAL_ERROR;

    if (t instanceof ADSInternalException)
    {
      final ADSInternalException aie = (ADSInternalException) t;
      if(null != aie.getErrorCode())
      {
        logCode = aie.getErrorCode();
      }
    }
    getLogger().log(toDiscoveryLevel(logCode.level()), new DiscoveryLogCode(logCode.message(), logCode.value()), new String[0]);
    // This second entry is always at DEBUG, whatever the level of the first.
    getLogger().log(Level.DEBUG, new DiscoveryLogCode(logCode.debugMessage(), logCode.value()), new String[]{debugTrace});
  }

  /**
   * Unlisted levels such as FINER, CONFIG or ALL map to INFO, so CONFIG logs as INFO. A null level
   * throws NullPointerException.
   */
  private Level toDiscoveryLevel(java.util.logging.Level level)
  {
    if (level.equals(java.util.logging.Level.INFO))
    {
      return Level.INFO;
    }
    else if (level.equals(java.util.logging.Level.FINE))
    {
      return Level.FINE;
    }
    else if (level.equals(java.util.logging.Level.SEVERE))
    {
      return Level.SEVERE;
    }
    else if (level.equals(java.util.logging.Level.WARNING))
    {
      return Level.WARNING;
    }
    else if (level.equals(java.util.logging.Level.FINEST))
    {
      return Level.VERBOSE;
    }
    else if (level.equals(java.util.logging.Level.OFF))
    {
      return Level.OFF;
    }
    
    return Level.INFO;
  }
  
  static Throwable getRootCause(Throwable t)
  {
    // ExceptionUtils returns null when t has no cause, and t itself is then used as the root.
    Throwable rootCause = ExceptionUtils.getRootCause(t);
    if (null == rootCause)
    {
      rootCause = t;
    }
    return rootCause;
  }

  static String getStackTrace(Throwable t)
  {
    // The full stack trace includes the nested causes as well as the top exception.
    return ExceptionUtils.getFullStackTrace(t);
  }
  
  @Override
  public boolean isLoggable(java.util.logging.Level level)
  {
    // The level is converted first, so checking FINER reports whether INFO is loggable.
    return getLogger().isLoggable(toDiscoveryLevel(level));
  }
}

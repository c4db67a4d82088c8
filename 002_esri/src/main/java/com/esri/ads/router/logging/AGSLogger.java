/*
 * Adapts the ADSLogger calls onto the server's "Rest" discovery logger. trace and debug map to
 * DEBUG, warn to WARNING and error to SEVERE, using either a general MessageCodes code or the
 * caller's code. Formatted calls pass through formatAndLog, which fills "{}" placeholders, stores
 * the text as the code's details and hands any trailing Throwable to log. log can swap in an
 * exception's error number and attaches a stack trace at DEBUG. Details are written onto the
 * passed code object itself, so a shared constant such as MessageCodes.GENERAL_INFO keeps the last
 * details set on it.
 */
package com.esri.ads.router.logging;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads2.logging.MessageCodes;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class AGSLogger implements ADSLogger
{
  private final String name;
  private com.esri.arcgis.discovery.logging.Logger agsLogger;

  public AGSLogger(String name)
  {
    this.name = name;
    // Each instance asks LoggerFactory for the "Rest" logger with the default log home, etc and
    // stats directories.
    agsLogger = LoggerFactory
        .getLogger("Rest", PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  }

  private void formatAndLog(Level level, ADSLogCode code, String msg, Object... arguments)
  {
    // SLF4J's arrayFormat fills placeholders in order and returns an unconsumed trailing Throwable
    // separately, so ("failed {}", "x", ex) gives message "failed x" and throwable ex.
    FormattingTuple f = MessageFormatter.arrayFormat(msg, arguments);

    // The text travels only as details on the code, which log later reads back through message()
    // or debugMessage().
    code.setDetails(new String[]{f.getMessage()});
    log(level, code, f.getThrowable());
  }

  /**
   * Used by the (String, Throwable) overloads: msg is stored as is without placeholder
   * substitution.
   */
  private void log(Level level, ADSLogCode code, String msg, Throwable t)
  {
    code.setDetails(new String[]{msg});
    log(level, code, t);
  }
  
  
  private void log(Level level, ADSLogCode logCode, Throwable t)
  {
    // The number comes from logCode unless the throwable is an ADSException with a non-null error
    // code. In that case only the number is replaced and the text still comes from logCode.
    int code = logCode.value();
    
    if ( t != null && t instanceof ADSException )
    {
      ADSException adsException = (ADSException)t;
      
      if ( adsException.getErrorCode() != null )
      {
        code = ((ADSException)t).getErrorCode().value();
      }
    }
    
    // Only a DEBUG call with a throwable logs debugMessage() with the full stack trace as its
    // argument. Every other case logs message() with no arguments and drops the trace.
    if ( t != null && level == Level.DEBUG )
    {
      String trace = ExceptionUtils.getStackTrace(t);
      log(level, new DiscoveryLogCode(logCode.debugMessage(), code), trace);
    }
    else
    {
      log(level, new DiscoveryLogCode(logCode.message(), code));
    }
  }
  
  private void log(Level level, LogCode agsLogCode, String msg)
  {
    // A null message falls back to logging the code with an empty argument array.
    if ( msg == null )
    {
      log(level, agsLogCode);
    }
    else
    {
      agsLogger.log(level, agsLogCode, new String[] { msg });
    }
  }

  private void log(Level level, LogCode agsLogCode)
  {
    agsLogger.log(level, agsLogCode, new String[] {});
  }
  
  /**
   * With null details, the code keeps whatever details were set on it earlier. The entry's message
   * text is logCode.toString() and its single argument is logCode.message().
   */
  private void logDetails(Level level, ADSLogCode logCode, String... details)
  {
    if ( details != null )
    {
      logCode.setDetails(details);
    }
    
    final LogCode discoveryCode = new DiscoveryLogCode(logCode.toString(), logCode.value());
    
    agsLogger.log(level, discoveryCode, new String[] { logCode.message() });
  }
  
  /**
   * trace and debug share Level.DEBUG, so this always agrees with isDebugEnabled.
   */
  public boolean isTraceEnabled()
  {
    return agsLogger.isLoggable(Level.DEBUG);
  }

  public void trace(String msg)
  {
    // With no arguments the formatter leaves any "{}" in msg unfilled.
    formatAndLog(Level.DEBUG, MessageCodes.GENERAL_TRACE, msg);
  }

  public void trace(String format, Object arg1)
  {
    formatAndLog(Level.DEBUG, MessageCodes.GENERAL_TRACE, format, arg1);
  }

  public void trace(String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.DEBUG, MessageCodes.GENERAL_TRACE, format, arg1, arg2);
  }

  public void trace(String format, Object... arguments)
  {
    formatAndLog(Level.DEBUG, MessageCodes.GENERAL_TRACE, format, arguments);
  }

  /**
   * msg is logged verbatim, and t only adds a stack trace because the level is DEBUG.
   */
  public void trace(String msg, Throwable t)
  {
    log(Level.DEBUG, MessageCodes.GENERAL_TRACE, msg, t);
  }
  
  public void trace(ADSLogCode logCode, String... details)
  {
    logDetails(Level.DEBUG, logCode, details);
  }
  
  public void trace(ADSLogCode logCode, String format, Object arg1)
  {
    formatAndLog(Level.DEBUG, logCode, format, arg1);
  }

  public void trace(ADSLogCode logCode, String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.DEBUG, logCode, format, arg1, arg2);
  }

  public void trace(ADSLogCode logCode, String format, Object... arguments)
  {
    formatAndLog(Level.DEBUG, logCode, format, arguments);
  }

  /**
   * No text is supplied, so the entry shows only the code's own message plus a trace from t.
   */
  public void trace(ADSLogCode logCode, Throwable t)
  {
    log(Level.DEBUG, logCode, t);
  }

  public boolean isDebugEnabled()
  {
    return agsLogger.isLoggable(Level.DEBUG);
  }

  public void debug(String msg)
  {
    formatAndLog(Level.DEBUG, MessageCodes.GENERAL_DEBUG, msg);
  }

  public void debug(String format, Object arg1)
  {
    formatAndLog(Level.DEBUG, MessageCodes.GENERAL_DEBUG, format, arg1);
  }

  public void debug(String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.DEBUG, MessageCodes.GENERAL_DEBUG, format, arg1, arg2);
  }

  public void debug(String format, Object... arguments)
  {
    formatAndLog(Level.DEBUG, MessageCodes.GENERAL_DEBUG, format, arguments);
  }

  public void debug(String msg, Throwable t)
  {
    log(Level.DEBUG, MessageCodes.GENERAL_DEBUG, msg, t);
  }
  
  public void debug(ADSLogCode logCode, String... details)
  {
    logDetails(Level.DEBUG, logCode, details);
  }
  
  public void debug(ADSLogCode logCode, String format, Object arg1)
  {
    formatAndLog(Level.DEBUG, logCode, format, arg1);
  }

  public void debug(ADSLogCode logCode, String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.DEBUG, logCode, format, arg1, arg2);
  }

  public void debug(ADSLogCode logCode, String format, Object... arguments)
  {
    formatAndLog(Level.DEBUG, logCode, format, arguments);
  }

  /**
   * Same DEBUG path as trace(ADSLogCode, Throwable), including the stack trace.
   */
  @Override
  public void debug(ADSLogCode logCode, Throwable t)
  {
    log(Level.DEBUG, logCode, t);
  }

  public boolean isInfoEnabled()
  {
    return agsLogger.isLoggable(Level.INFO);
  }

  public void info(String msg)
  {
    formatAndLog(Level.INFO, MessageCodes.GENERAL_INFO, msg);
  }

  public void info(String format, Object arg1)
  {
    formatAndLog(Level.INFO, MessageCodes.GENERAL_INFO, format, arg1);
  }

  public void info(String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.INFO, MessageCodes.GENERAL_INFO, format, arg1, arg2);
  }

  public void info(String format, Object... arguments)
  {
    formatAndLog(Level.INFO, MessageCodes.GENERAL_INFO, format, arguments);
  }

  public void info(String msg, Throwable t)
  {
    // At INFO the throwable affects only the error number and its stack trace is not logged.
    log(Level.INFO, MessageCodes.GENERAL_INFO, msg, t);
  }
  
  @Override
  public void info(ADSLogCode logCode, String... details)
  {
    logDetails(Level.INFO, logCode, details);
  }
  
  @Override
  public void info(ADSLogCode logCode, String format, Object arg1)
  {
    formatAndLog(Level.INFO, logCode, format, arg1);
  }

  public void info(ADSLogCode logCode, String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.INFO, logCode, format, arg1, arg2);
  }

  public void info(ADSLogCode logCode, String format, Object... arguments)
  {
    formatAndLog(Level.INFO, logCode, format, arguments);
  }

  public void info(ADSLogCode logCode, Throwable t)
  {
    log(Level.INFO, logCode, t);
  }
  
  public boolean isWarnEnabled()
  {
    // warn methods all report at Level.WARNING.
    return agsLogger.isLoggable(Level.WARNING);
  }

  public void warn(String msg)
  {
    formatAndLog(Level.WARNING, MessageCodes.GENERAL_WARN, msg);
  }

  public void warn(String format, Object arg1)
  {
    formatAndLog(Level.WARNING, MessageCodes.GENERAL_WARN, format, arg1);
  }

  public void warn(String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.WARNING, MessageCodes.GENERAL_WARN, format, arg1, arg2);
  }

  public void warn(String format, Object... arguments)
  {
    formatAndLog(Level.WARNING, MessageCodes.GENERAL_WARN, format, arguments);
  }

  public void warn(String msg, Throwable t)
  {
    // As with info, the throwable here contributes an error number but no trace.
    log(Level.WARNING, MessageCodes.GENERAL_WARN, msg, t);
  }
  
  public void warn(ADSLogCode logCode, String... details)
  {
    logDetails(Level.WARNING, logCode, details);
  }
  
  public void warn(ADSLogCode logCode, String format, Object arg1)
  {
    formatAndLog(Level.WARNING, logCode, format, arg1);
  }

  public void warn(ADSLogCode logCode, String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.WARNING, logCode, format, arg1, arg2);
  }

  public void warn(ADSLogCode logCode, String format, Object... arguments)
  {
    formatAndLog(Level.WARNING, logCode, format, arguments);
  }

  public void warn(ADSLogCode logCode, Throwable t)
  {
    log(Level.WARNING, logCode, t);
  }

  public boolean isErrorEnabled()
  {
    // error methods all report at Level.SEVERE.
    return agsLogger.isLoggable(Level.SEVERE);
  }

  public void error(String msg)
  {
    formatAndLog(Level.SEVERE, MessageCodes.GENERAL_ERROR, msg);
  }

  public void error(String format, Object arg1)
  {
    formatAndLog(Level.SEVERE, MessageCodes.GENERAL_ERROR, format, arg1);
  }

  public void error(String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.SEVERE, MessageCodes.GENERAL_ERROR, format, arg1, arg2);
  }

  public void error(String format, Object... arguments)
  {
    formatAndLog(Level.SEVERE, MessageCodes.GENERAL_ERROR, format, arguments);
  }

  public void error(String msg, Throwable t)
  {
    // msg becomes the GENERAL_ERROR details, and t can only replace the numeric code.
    log(Level.SEVERE, MessageCodes.GENERAL_ERROR, msg, t);
  }
  
  public void error(ADSLogCode logCode, String... details)
  {
    logDetails(Level.SEVERE, logCode, details);
  }
  
  public void error(ADSLogCode logCode, String format, Object arg1)
  {
    formatAndLog(Level.SEVERE, logCode, format, arg1);
  }

  public void error(ADSLogCode logCode, String format, Object arg1, Object arg2)
  {
    formatAndLog(Level.SEVERE, logCode, format, arg1, arg2);
  }

  public void error(ADSLogCode logCode, String format, Object... arguments)
  {
    formatAndLog(Level.SEVERE, logCode, format, arguments);
  }

  @Override
  public void error(ADSLogCode logCode, Throwable t)
  {
    // At SEVERE the throwable's stack trace is not written, only the code's message.
    log(Level.SEVERE, logCode, t);
  }
}

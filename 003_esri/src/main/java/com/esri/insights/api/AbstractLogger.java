/*
 * Maps the Logger API's five level-named families (trace, debug, info, warn, error) onto two
 * abstract writeLog hooks, with each family offering plain, one-argument, two-argument, varargs
 * and throwable forms. Every public method passes a fixed LogLevel to a private log overload. That
 * overload first asks isLevelEnabled, so a disabled level skips formatting. Templates are expanded
 * by SLF4J's MessageFormatter, and the resulting FormattingTuple decides which writeLog hook runs.
 * Subclasses supply both writeLog methods; this class does not define isErrorEnabled and the other
 * level checks it calls.
 */
package com.esri.insights.api;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public abstract class AbstractLogger implements Logger {

  /**
   * Varargs path: arrayFormat fills the {} placeholders in order, and it may pull a trailing
   * Throwable out of the array into the tuple instead of printing it.
   */
  private void log(LogLevel level, String message, Object[] arguments) {
    if (isLevelEnabled(level)) {
      log(level, MessageFormatter.arrayFormat(message, arguments));
    }
  }

  private void log(LogLevel level, String message, Object arg1, Object arg2) {
    if (isLevelEnabled(level)) {
      log(level, MessageFormatter.format(message, arg1, arg2));
    }
  }

  /**
   * The (String, Throwable) public methods also land here, because Throwable matches the Object
   * parameter. With no {} in the message, MessageFormatter reports the throwable through the
   * tuple, so it reaches the three-argument writeLog.
   */
  private void log(LogLevel level, String message, Object arg) {
    if (isLevelEnabled(level)) {
      log(level, MessageFormatter.format(message, arg));
    }
  }

  /**
   * Plain messages bypass MessageFormatter, so any {} in msg is written literally.
   */
  private void log(LogLevel level, String msg) {
    if (isLevelEnabled(level)) {
      writeLog(level, msg);
    }
  }

  /**
   * This overload does no level check of its own; every caller has already passed isLevelEnabled.
   */
  private void log(LogLevel level, FormattingTuple formattingTuple) {
    final Throwable throwable = formattingTuple.getThrowable();
    if (throwable == null)
      writeLog(level, formattingTuple.getMessage());
    else
      writeLog(level, formattingTuple.getMessage(), throwable);
  }

  protected abstract void writeLog(LogLevel level, String msg, Throwable throwable);

  protected abstract void writeLog(LogLevel level, String msg);

  /**
   * A null level fails in the switch itself, and any LogLevel constant not listed here ends in the
   * IllegalArgumentException below.
   */
  private boolean isLevelEnabled(LogLevel level) {
    switch (level) {
      case ERROR:
        return isErrorEnabled();
      case WARN:
        return isWarnEnabled();
      case INFO:
        return isInfoEnabled();
      case DEBUG:
        return isDebugEnabled();
      case TRACE:
        return isTraceEnabled();
    }
    throw new IllegalArgumentException("Unsupported level: " + level);
  }

  @Override
  public void trace(String msg) {
    log(LogLevel.TRACE, msg);
  }

  @Override
  public void trace(String format, Object arg) {
    log(LogLevel.TRACE, format, arg);
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    log(LogLevel.TRACE, format, arg1, arg2);
  }

  @Override
  public void trace(String format, Object... arguments) {
    log(LogLevel.TRACE, format, arguments);
  }

  @Override
  public void trace(String msg, Throwable t) {
    log(LogLevel.TRACE, msg, t);
  }

  @Override
  public void debug(String msg) {
    log(LogLevel.DEBUG, msg);
  }

  @Override
  public void debug(String format, Object arg) {
    log(LogLevel.DEBUG, format, arg);
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    log(LogLevel.DEBUG, format, arg1, arg2);
  }

  @Override
  public void debug(String format, Object... arguments) {
    log(LogLevel.DEBUG, format, arguments);
  }

  @Override
  public void debug(String msg, Throwable t) {
    log(LogLevel.DEBUG, msg, t);
  }

  @Override
  public void info(String msg) {
    log(LogLevel.INFO, msg);
  }

  @Override
  public void info(String format, Object arg) {
    log(LogLevel.INFO, format, arg);
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    log(LogLevel.INFO, format, arg1, arg2);
  }

  @Override
  public void info(String format, Object... arguments) {
    log(LogLevel.INFO, format, arguments);
  }

  @Override
  public void info(String msg, Throwable t) {
    log(LogLevel.INFO, msg, t);
  }

  @Override
  public void warn(String msg) {
    log(LogLevel.WARN, msg);
  }

  @Override
  public void warn(String format, Object arg) {
    log(LogLevel.WARN, format, arg);
  }

  @Override
  public void warn(String format, Object... arguments) {
    log(LogLevel.WARN, format, arguments);
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    log(LogLevel.WARN, format, arg1, arg2);
  }

  @Override
  public void warn(String msg, Throwable t) {
    log(LogLevel.WARN, msg, t);
  }

  @Override
  public void error(String msg) {
    log(LogLevel.ERROR, msg);
  }

  @Override
  public void error(String format, Object arg) {
    log(LogLevel.ERROR, format, arg);
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    log(LogLevel.ERROR, format, arg1, arg2);
  }

  @Override
  public void error(String format, Object... arguments) {
    log(LogLevel.ERROR, format, arguments);
  }

  @Override
  public void error(String msg, Throwable t) {
    log(LogLevel.ERROR, msg, t);
  }
}

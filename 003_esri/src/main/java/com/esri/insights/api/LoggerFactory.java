package com.esri.insights.api;

import java.util.function.Function;

/**
 * Enum singleton that creates the project's loggers. The host program calls init once at start,
 * before the classes that hold loggers are loaded; getLogger asks the installed function at the
 * time of the call. Until init has run, every logger it returns discards its messages.
 */
public enum LoggerFactory {

  INSTANCE;

  private static final Logger NO_OP_LOGGER = new AbstractLogger() {
    @Override
    protected void writeLog(LogLevel level, String msg, Throwable throwable) {
      // never called: no level is enabled
    }

    @Override
    protected void writeLog(LogLevel level, String msg) {
      // never called: no level is enabled
    }

    @Override
    public boolean isTraceEnabled() {
      return false;
    }

    @Override
    public boolean isDebugEnabled() {
      return false;
    }

    @Override
    public boolean isInfoEnabled() {
      return false;
    }

    @Override
    public boolean isWarnEnabled() {
      return false;
    }

    @Override
    public boolean isErrorEnabled() {
      return false;
    }
  };

  private volatile Function<Class<?>, ? extends Logger> loggerCreator;

  /**
   * Installs the function that creates a logger for a class. A later call replaces the earlier
   * function for loggers obtained from then on.
   */
  public void init(Function<Class<?>, ? extends Logger> loggerCreator) {
    this.loggerCreator = loggerCreator;
  }

  public static Logger getLogger(Class<?> clazz) {
    final Function<Class<?>, ? extends Logger> creator = INSTANCE.loggerCreator;
    return creator == null ? NO_OP_LOGGER : creator.apply(clazz);
  }
}

package com.esri.ads.dialect.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class LoggerFactory {

	private static ILogger logger;

	/**
	 * Code prefixed to every message written by the default logger.
	 */
	private static final int DEFAULT_CODE = 112008;

	/* A default logger which wraps our old logging: simply Java logging */
	private class DefaultLogger implements ILogger {

		private java.util.logging.Logger defaultLogger = Logger.getLogger("com.esri.ads.dialect.Logger");

		@Override
		public void log(ILogCode logCode, String... details) {

			StringBuilder message = new StringBuilder(DEFAULT_CODE + ":" + logCode.message());
			if (details != null) {
				for (String detail : details) {
					message.append(' ').append(detail);
				}
			}
			defaultLogger.log(logCode.level(), message.toString());
		}

		@Override
		public boolean isLoggable(Level level) {

			// Always true; the Java logger's own level still filters what gets written.
			return true;
		}

		@Override
		public void log(Throwable t) {

			defaultLogger.log(Level.SEVERE, t.getMessage(), t);
		}
	}

	public static ILogger getLogger() {

		if (logger == null) {
			// DefaultLogger is an inner class, so a throwaway LoggerFactory instance supplies its
			// enclosing instance.
			logger = new LoggerFactory().new DefaultLogger();
			logger.log(Level.WARNING, "No specific ADS logger is found. Using Default.");
		}

		return logger;
	}

	public static void setLogger(ILogger logger) {

		// If getLogger already installed the default, the bridge init still runs for the first
		// user-supplied logger.
		if (LoggerFactory.logger == null || LoggerFactory.logger instanceof DefaultLogger) {
			/*
			 * ADSLoggerFactory.init(...) is only called the first time
			 * a user sets an ILogger. This is where we bridge the compat
			 * layer.
			 */
			ADSLoggerFactory.init(new TenFiveOneLoggerFactory(logger));
		}
		LoggerFactory.logger = logger;
	}
}

package com.esri.insights.api.resources;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;

import java.util.Arrays;

import javax.annotation.Nullable;

public interface Resource extends AutoCloseable {

  boolean isOpen();

  void open() throws Exception;

  @Override
  void close() throws Exception;

  /**
   * Utility method to close resources in order, while capturing any exceptions.
   *
   * @param resources Resources that are to be closed.
   */
  static void closeAll(java.lang.Iterable<AutoCloseable> resources) throws Exception {
    // Only the first failure is thrown. Later failures are attached to it as suppressed
    // exceptions, so none is lost.
    Exception thrown = null;
    // Every resource gets a close attempt in iteration order, even after an earlier one fails.
    // Null entries are skipped.
    for (AutoCloseable resource : resources) {
      if (resource != null) {
        try {
          resource.close();
        } catch (Exception e) {
          if (thrown == null) {
            thrown = e;
          } else {
            thrown.addSuppressed(e);
          }
        }
      }
    }
    if (thrown != null) {
      throw thrown;
    }
  }

  /**
   * Utility method to close resources in order, while capturing any exceptions.
   *
   * @param resources Resources that are to be closed.
   */
  static void closeAll(AutoCloseable... resources) throws Exception {
    closeAll(Arrays.asList(resources));
  }

  /**
   * Utility method to close a resource while in a catch or finally block.
   *
   * <p>If an exception is thrown while cleaning up the resource, it is added as a suppressed
   * throwable in the caughtException.
   *
   * @param resource Resource to be closed.
   * @param caughtException The current exception being thrown, used to track the success/failure of
   *     cleanup.
   */
  static void exceptionallyCleanup(@Nullable AutoCloseable resource, Throwable caughtException) {
    if (resource != null) {
      try {
        resource.close();
      } catch (Exception e) {
        if (caughtException != null) {
          caughtException.addSuppressed(e);
        }
      }
    }
  }

  /**
   * Close a resource, logging and swallowing any Exception. Useful for cleanup that can't
   * reasonably be handled by the caller.
   *
   * @param resource Resource that is to be closed.
   * @param resourceName Name of the resource used for logging.
   * @param logger Logger used for logging. Must be non-null and configured.
   */
  static void closeQuietly(
      @Nullable AutoCloseable resource, String resourceName, Logger logger) {
    if (resource != null) {
      try {
        resource.close();
      } catch (Exception e) {
        logger.error(String.format("Error cleaning up %s.", resourceName), e);
      }
    }
  }

  /**
   * Lets callers close from code that cannot declare a checked Exception. Failures are rethrown
   * through InsightsException.propagate.
   */
  static void closeUnchecked(AutoCloseable r) {
    try {
      r.close();
    } catch (Exception t) {
      throw InsightsException.propagate(t);
    }
  }
}

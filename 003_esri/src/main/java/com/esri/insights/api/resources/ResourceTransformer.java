package com.esri.insights.api.resources;

/**
 * A Function-like interface for internal use.
 *
 * <p>Biggest difference between Function and ResourceTransformer is the ability for
 * ResourceTransformer to throw an {@link Exception} when transforming the parameter value.
 *
 * @param <T> The type of parameter being used.
 * @param <R> The type that should be returned after the transformation takes place.
 * @see java.util.function.Function
 */
@FunctionalInterface
public interface ResourceTransformer<T, R> {
  /**
   * Any checked exception may escape, so callers must catch or declare Exception, unlike
   * Function.apply.
   */
  R apply(T t) throws Exception;
}

package com.esri.insights.api.utils;

import com.google.common.collect.MoreCollectors;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class StreamUtils {

  private StreamUtils() {
    throw new IllegalAccessError("utility class");
  }

  /**
   * Collects the single element of the stream. An empty stream throws NoSuchElementException and
   * a stream with more than one element throws IllegalArgumentException.
   */
  public static <T> Collector<T, ?, T> exactlyOne() {
    return MoreCollectors.onlyElement();
  }

  /**
   * For reduce: a stream of at most one element reduces to it, a second element throws
   * IllegalStateException.
   */
  public static <T> BinaryOperator<T> onlyOne() {
    return onlyOne(() -> new IllegalStateException("More than one element"));
  }

  /**
   * For reduce: a second element throws the exception the supplier gives.
   */
  public static <T> BinaryOperator<T> onlyOne(Supplier<? extends RuntimeException> exceptionSupplier) {
    return (first, second) -> {
      throw exceptionSupplier.get();
    };
  }

  /**
   * The one element that matches, or empty when none does. More than one match throws
   * IllegalStateException.
   */
  public static <T> Optional<T> getOnlyOne(Collection<T> collection, Predicate<? super T> predicate) {
    return collection.stream().filter(predicate).reduce(onlyOne());
  }

  /**
   * A stateful filter that passes the first element for each key and drops the later ones.
   */
  public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
    final Set<Object> seen = ConcurrentHashMap.newKeySet();
    return t -> seen.add(keyExtractor.apply(t));
  }

  /**
   * Collects into a set that keeps the encounter order.
   */
  public static <T> Collector<T, ?, Set<T>> toLinkedHashSet() {
    return Collectors.toCollection(LinkedHashSet::new);
  }

  /**
   * Collects into a map that keeps the encounter order. A repeated key throws
   * IllegalStateException.
   */
  public static <T, K, U> Collector<T, ?, Map<K, U>> toLinkedMap(Function<? super T, ? extends K> keyMapper,
                                                              Function<? super T, ? extends U> valueMapper) {
    return Collectors.toMap(keyMapper, valueMapper, (first, second) -> {
      throw new IllegalStateException(String.format("Duplicate key for values %s and %s", first, second));
    }, LinkedHashMap::new);
  }

  /**
   * A sequential, ordered stream over the remaining elements of the iterator.
   */
  public static <T> Stream<T> fromIterator(Iterator<T> iterator) {
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
  }
}

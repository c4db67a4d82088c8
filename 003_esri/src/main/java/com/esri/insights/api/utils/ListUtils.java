/*
 * Static helpers that turn possibly-null collections and maps into fresh mutable copies, test for
 * null-or-empty, and merge streams or collections into one list without duplicates. Every merge
 * overload ends in the two-stream version, which concatenates, drops repeats by equals and keeps
 * first-seen order.
 */
package com.esri.insights.api.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface ListUtils {

  static <T> List<T> newList(@Nullable Collection<T> list) {
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  @SafeVarargs
  static <T> List<T> newList(T... list) {
    // Unlike the collection overload, a non-null array is wrapped by Arrays.asList, so the list
    // has a fixed size and writes go through to the caller's array.
    return list == null ? new ArrayList<>() : Arrays.asList(list);
  }

  static <T> Deque<T> newDeque(@Nullable Collection<T> list) {
    return list == null ? new LinkedList<>() : new LinkedList<>(list);
  }

  static <T> Set<T> newSet(@Nullable Collection<T> c) {
    return c == null ? new LinkedHashSet<>() : new LinkedHashSet<>(c);
  }

  static <S, T> Map<S, T> newMap(@Nullable Map<S, T> map) {
    return map == null ? new HashMap<>() : new HashMap<>(map);
  }

  static <S extends Enum<S>, T> Map<S, T> newEnumMap(@Nullable Map<S, T> map, Class<S> keyClass) {
    // An empty map goes to the keyClass constructor because EnumMap's map-copy constructor throws
    // on an empty source that is not an EnumMap, since it has no key type to infer.
    return map == null || map.isEmpty() ? new EnumMap<>(keyClass) : new EnumMap<>(map);
  }

  static boolean isEmpty(Collection collection) {
    return collection == null || collection.isEmpty();
  }

  static boolean isNotEmpty(Collection collection) {
    return !isEmpty(collection);
  }

  static <T> List<T> merge(Collection<T> coll1, Collection<T> coll2) {
    return merge(coll1.stream(), coll2.stream());
  }

  static <T> List<T> merge(Stream<T> stream1, Stream<T> stream2) {
    // Example: merging [a, b] with [b, c] gives [a, b, c].
    return Stream.concat(stream1, stream2)
                 .distinct()
                 .collect(Collectors.toList());
  }

  static <T> List<T> merge(Stream<T> stream, Collection<T> coll) {
    return merge(stream, coll.stream());
  }

  static <T> List<T> merge(Collection<T> coll, Stream<T> stream) {
    return merge(coll.stream(), stream);
  }

  static <T> List<T> merge(Collection<T> coll, T e) {
    return merge(coll.stream(), Stream.of(e));
  }



  @SafeVarargs
  static <E> List<E> newArrayList(E... elements) {
    return Lists.newArrayList(elements);
  }
}

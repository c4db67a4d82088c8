package com.esri.insights.api;

/**
 * The five levels a {@link Logger} writes at, from the most to the least severe.
 */
public enum LogLevel {
  ERROR,
  WARN,
  INFO,
  DEBUG,
  TRACE
}

/*
 * Names a source type, kept at runtime so reflection can read it from the annotated class.
 */
package com.esri.insights.api.analysis.source;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SourceType {
  String name();
}

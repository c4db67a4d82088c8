/*
 * Declares a marker annotation that is kept at runtime and allowed only on methods.
 */
package com.esri.insights.api.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonExcludeFromLog {
}

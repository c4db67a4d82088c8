/*
 * Names a result class, and RUNTIME retention lets reflection read it; by default the type stays
 * hidden from the REST API.
 */
package com.esri.insights.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResultType {

    String name();

    boolean typeVisibleInRestAPI() default false;
}

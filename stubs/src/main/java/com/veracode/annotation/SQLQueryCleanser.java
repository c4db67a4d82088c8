// Stand-in for the SQLQueryCleanser annotation of the Veracode annotations library (not served by
// any registry): marks a method that cleanses text before it goes into SQL, for static analysis.
package com.veracode.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface SQLQueryCleanser {
    String value() default "";
}

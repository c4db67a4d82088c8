package com.esri.core.geometry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks classes that are left out of builds for the Hadoop SDK.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@interface HadoopSDKExcluded {
}

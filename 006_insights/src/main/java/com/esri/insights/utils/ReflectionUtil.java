/*
 * Creates an object from a class name through the public constructor matching the given parameter
 * types, wrapping any reflective failure in a RuntimeException.
 */
package com.esri.insights.utils;

import java.lang.reflect.Constructor;

public class ReflectionUtil {
    public static Object getClassInstance(String classImport, Class[] type , Object... initargs ) {
        try {
            Class<?> cl = Class.forName(classImport);
            Constructor<?> cons = cl.getConstructor(type);
            return cons.newInstance(initargs);
        }catch(Exception e) {
          throw new RuntimeException(e);
        }
    }
}

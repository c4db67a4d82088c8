package com.esri.insights.jdbc.loader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Looks for a class in its own jars before asking the parent, so a driver bundle's classes win
 * over same-named classes on the application's class path.
 */
public class ChildFirstClassLoader extends URLClassLoader {

    public ChildFirstClassLoader(URL[] urls) {
        super(urls);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException | SecurityException e) {
                    // Not in the bundle (or a platform class): the parent loads it.
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}

/*
 * Loads JDBC drivers from connector bundle ZIP files holding driver JARs, giving each bundle its
 * own class loader and caching one driver per bundle file. getDriver loads on first use and reuses
 * the cached driver afterwards. unloadDriver drops the entry and closes its class loader, so the
 * next getDriver loads the bundle afresh.
 */
package com.esri.insights.jdbc.loader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

public final class JDBCDriverManager {

    private static final Map<File, DriverWrapper> registeredDrivers = new ConcurrentHashMap<>();

    private JDBCDriverManager() {
    }

    public static Driver getDriver(File driverBundle, String driverClassName) {

        // The cache is keyed by bundle file only, so a second call for the same file with another
        // class name gets the first driver and fails the check below. If loadDriver throws,
        // ConcurrentHashMap records no entry, so a later call tries again.
        DriverWrapper driverWrapper = registeredDrivers.computeIfAbsent(driverBundle,
                bundlePath -> loadDriver(driverBundle, driverClassName));
        if (!driverWrapper.driver.getClass().getName().equals(driverClassName)) {
            throw new IllegalStateException("actual driver class-name doesn't match");
        }
        return driverWrapper.driver;
    }

    public static void unloadDriver(File driverBundle) throws IOException {
        DriverWrapper driverWrapper = registeredDrivers.remove(driverBundle);
        if (null != driverWrapper) {
            driverWrapper.classLoader.close();
        }
    }

    static DriverWrapper loadDriver(File driverBundlePath,
                                    String driverClassName) {
        try {
            try (ZipFile zipFile = new ZipFile(driverBundlePath)) {
                // Each entry ending in .jar, in any letter case, becomes a URL such as
                // insightszippedjars:bundle.zip::::lib/driver.jar, which is read later through
                // ZippedJarsProtocolHandler. The ZipFile opened here only lists entries and is
                // closed once the URLs are built.
                URL[] urLs = zipFile.stream()
                        .filter(zipEntry -> zipEntry.getName().toLowerCase().endsWith(".jar"))
                        .map(zipEntry -> ZippedJarsProtocolHandler.PROTOCOL + ":" + driverBundlePath.toString() +
                                ZippedJarsProtocolHandler.SEPARATOR + zipEntry.getName())
                        .map(url -> {
                            try {
                                return new URL(url);
                            } catch (MalformedURLException e) {
                                throw new RuntimeException(e);
                            }
                        })
                        .toArray(URL[]::new);

                URLClassLoader classLoader = new ChildFirstClassLoader(urLs);
                // try to load the class, if fails - we have an issue
                try {
                    return new DriverWrapper(
                            (Driver) Class
                                    .forName(driverClassName, true, classLoader)
                                    .getDeclaredConstructor().newInstance(), classLoader);
                } catch (Exception | Error e) {
                    // On failure the new loader is closed before rethrowing; a close failure is
                    // attached as a suppressed exception on the original.
                    try {
                        classLoader.close();
                    } catch (IOException closeFailure) {
                        e.addSuppressed(closeFailure);
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static class DriverWrapper {
        private final Driver driver;
        private final URLClassLoader classLoader;

        public DriverWrapper(Driver driver, URLClassLoader classLoader) {
            this.driver = driver;
            this.classLoader = classLoader;
        }

    }
}

/*
 * Supplies a java.net URL handler for the insightszippedjars scheme, so a class loader can read a
 * JAR stored as an entry inside a ZIP bundle without unpacking it. Each URL names the ZIP path and
 * the entry name, separated by four colons. Opening a stream parses out both parts, opens the ZIP
 * and returns the entry's bytes through a stream that also closes the ZIP when it is closed.
 */
package com.esri.insights.jdbc.loader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZippedJarsProtocolHandler extends URLStreamHandlerProvider {
    /**
     * URL scheme addressing a JAR entry inside a connector bundle ZIP,
     * of the form insightszippedjars:&lt;zip&gt;::::&lt;jar&gt;
     */
    public static final String PROTOCOL = "insightszippedjars";
    public static final String SEPARATOR = "::::";
    /**
     * The zip group is greedy, so with several separators the split falls at the last one:
     * a::::b::::c gives zip a::::b and jar c.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("(?<zip>.+)" + SEPARATOR + "(?<jar>.+)");

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (PROTOCOL.equals(protocol)) {
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws MalformedURLException {
                    Matcher m = URL_PATTERN.matcher(u.getPath());

                    if (!m.matches()) {
                        throw new MalformedURLException("Unexpected URL format: " + u);
                    }

                    String zipFile = m.group("zip");
                    String jarFile = m.group("jar");

                    return new URLConnection(u) {
                        @Override
                        public void connect() {
                            throw new UnsupportedOperationException("connect");
                        }

                        @Override
                        public InputStream getInputStream() throws IOException {
                            // A new ZipFile is opened on every call and stays open until the
                            // returned stream is closed, so readers must close the stream.
                            ZipFile zip = new ZipFile(zipFile);
                            try {
                                ZipEntry zipEntry = zip.getEntry(jarFile);
                                if (zipEntry == null) {
                                    throw new IOException("JAR does not exist in connection type bundle: " + u);
                                }
                                InputStream inputStream = zip.getInputStream(zipEntry);
                                return new FilterInputStream(inputStream) {
                                    @Override
                                    public void close() throws IOException {
                                        try (ZipFile toClose = zip) {
                                            super.close();
                                        }
                                    }
                                };
                            } catch (IOException e) {
                                // If the entry is missing or cannot be opened, the ZIP is closed
                                // here because no stream exists yet to close it.
                                zip.close();
                                throw e;
                            }
                        }
                    };
                }
            };
        }
        // Returning null for other schemes leaves them to other providers and the built-in
        // handlers.
        return null;
    }
}

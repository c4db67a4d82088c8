/*
 * Serves files from the gray canvas basemap zip archive, treating GET and POST alike and using the
 * request path info as the entry name. The archive directory comes from the "resourceBase" init
 * parameter of the "basemaps-home" servlet registration. Both that directory and the opened
 * ZipFile live in static fields shared by all requests.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.api.InsightsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "BasemapsServlet")
public class BasemapsServlet extends HttpServlet {

    /**
     * Drops at most one leading slash and captures the rest; since ".*" accepts anything, every
     * non-null path matches. For example, "/esriinfo/thumbnail/light_gray.jpg" yields entry
     * "esriinfo/thumbnail/light_gray.jpg".
     */
    private static final Pattern PATH = Pattern.compile("/?(?<resource>.*)$");
    private static final String GRAY_CANVAS_ZIP= "gray_canvas.zip";

    private static String basemapsRoot;
    private static ZipFile zipFile;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        handle(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        handle(req, resp);
    }

    private static void handle(HttpServletRequest req, HttpServletResponse resp) {
        // Set before anything is written, so every served entry goes out as generic binary data
        // whatever its extension.
        resp.setContentType("application/octet-stream");
        final String pathInfo = req.getPathInfo();
        // The root is looked up on the first request and cached for later ones.
        if (basemapsRoot == null) {
            final ServletContext servletContext = req.getServletContext();
            final ServletRegistration basemap = servletContext.getServletRegistration("basemaps-home");
            basemapsRoot = basemap.getInitParameter("resourceBase");
        }
        try (OutputStream outputStream = resp.getOutputStream()) {
            final Matcher matcher = PATH.matcher(pathInfo);
            // the basemap archive is opened on first use and kept open
            synchronized (BasemapsServlet.class) {
                if (zipFile == null) {
                    zipFile = openZipFile(basemapsRoot + "/" + GRAY_CANVAS_ZIP);
                }
            }
            if (matcher.matches()) {
                final String entryName = matcher.group("resource");
                final ZipEntry entry = zipFile.getEntry(entryName);
                if (entry == null) {
                    // A path with no matching entry gets a 404 instead of an empty body.
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        inputStream.transferTo(outputStream);
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures while opening the archive, sending the error or copying the entry are
            // rethrown through InsightsException.propagate, since handle declares no checked
            // exceptions.
            throw InsightsException.propagate(e);
        }
    }

    private static ZipFile openZipFile(String filePath) throws IOException {
        return new ZipFile(filePath);
    }
}

/*
 * Parses a REST services URL into its base, optional folder, service name, server type and
 * optional layer number, all inside the constructor; the getters only return what was parsed. If
 * the URL does not match the pattern, every field stays null, though getFolder then returns an
 * empty string. Subclasses can pass their own pattern through the protected constructor and read
 * the retained matcher.
 */
package com.esri.insights;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A GIS services URL, supports layers.
 * It is tightly coupled to the REST API
 */
public class ServiceUrl {
    private final static Pattern SERVICE_LAYER = Pattern
            .compile("^(?<base>https?://.*)/rest(/admin)?/services(?<folder>/.*)?/(?<name>[^/]+)/(?<type>.*Server)(/(?<layer>\\d+))?$");
    private final static String GROUP_BASE = "base";
    private final static String GROUP_FOLDER = "folder";
    private final static String GROUP_NAME = "name";
    private final static String GROUP_LAYER = "layer";
    private final static String GROUP_TYPE = "type";
    private final String url;
    /**
     * A pattern passed by a subclass must define all five named groups, because group(name) throws
     * IllegalArgumentException for a group the pattern lacks.
     */
    protected final Matcher matcher;
    private String base;
    private String folder;
    private String name;
    protected Integer layer;
    protected Type type;

    public enum Type {
        FeatureServer,
        GPServer,
        GeocodeServer,
        GeoenrichmentServer,
        MapServer,
        WorkspaceServer,
        Unknown
    }

    public ServiceUrl(final String url) {
        this(url, SERVICE_LAYER);
    }

    protected ServiceUrl(final String url, Pattern pattern) {
        this.url = url;
        this.matcher = pattern.matcher(url);

        if (matcher.matches()) {
            String base = matcher.group(GROUP_BASE);
            String folder = matcher.group(GROUP_FOLDER);
            String name = matcher.group(GROUP_NAME);
            String layer = matcher.group(GROUP_LAYER);
            String type = matcher.group(GROUP_TYPE);

            // With the default pattern these three groups are always set on a match; the check
            // matters for subclass patterns where they may not take part.
            if (base != null && name != null && type != null) {
                this.base = base;
                this.name = name;
                Type serviceType;
                try {
                    // valueOf is case sensitive, so any name that is not spelled exactly like a
                    // constant, such as ImageServer, becomes Unknown.
                    serviceType = Type.valueOf(type);
                } catch (IllegalArgumentException ex) {
                    serviceType = Type.Unknown;
                }
                this.type = serviceType;
                this.folder = folder;
                // Layer digits too large for an int make parseInt throw NumberFormatException out
                // of the constructor.
                this.layer = layer != null ? Integer.parseInt(layer) : null;
            }
        }
    }

    public String getBase() {
        return base;
    }

    /**
     * @return folder with leading slash. Returns an empty string if there is no folder
     */
    public String getFolder() {
        return folder != null ? folder : "";
    }

    public String getName() {
        return name;
    }

    public Integer getLayer() {
        return layer;
    }

    public Type getType() {
        return type;
    }
}

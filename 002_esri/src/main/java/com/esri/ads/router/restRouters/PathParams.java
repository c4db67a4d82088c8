package com.esri.ads.router.restRouters;

import com.esri.client.AGSRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class PathParams {
    public Map<String, String> params = null;

    /**
     * Parses the resource path and builds a map with path parameters.
     * <p>
     * The path "something/ABC/somethingelse/123" would generate the map {"something":"ABC","somethingelse":"123"}.
     *
     * @param request The request.
     */
    public PathParams(AGSRequest request) {
        if (params == null) {
            params = new HashMap<String, String>();
        }

        // An empty resource name leaves the map empty.
        if (!request.getResourceName().isEmpty()) {

            String[] parts = pathParts(request.getResourceName());
            // An odd segment count means the last name has no value, and that segment is dropped,
            // e.g. "layers/0/query" gives {"layers":"0"}.
            if ((parts.length & 1) != 0) {
                parts = (String[]) ArrayUtils.remove(parts, parts.length - 1);// drop incomplete part if present
            }
            if (parts.length != 0) {
                Iterator<String> iter = Arrays.asList(parts).iterator();
                while (iter.hasNext()) {
                    // Segments are taken two at a time as name and value. A repeated name keeps
                    // the later value.
                    params.put(iter.next(), iter.next());
                }
            }
        }
    }

    /**
     * Returns a value from the map at the key position.
     *
     * @param key The key.
     * @return The value from the requested key position or <code>null</code> if no value could be found.
     */
    public String getValue(final String key) {
        return params.get(key);
    }

    private static String[] pathParts(final String path) {
        String[] parts;
        // One leading slash is stripped so that split does not produce an empty first segment that
        // would shift every pair.
        if (path.startsWith("/")) {
            parts = path.substring(1).split("/");
        } else {
            parts = path.split("/");
        }
        return parts;
    }
}

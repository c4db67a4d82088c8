package com.esri.ads.router.restRouters;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Class that is a representation of a supported path in the REST endpoints
 */
public class RouteEntry {

    private final ADSAction action;
    private final String operation;
    private final String path;
    private final String extension;

    /**
     * Class Constructor
     * @param operation - name of an operation (ex., query, map, mapimage, legend)
     * @param path - path pattern of the REST call after the name of the service.
     *            Use "*" as a wildcard to match anything.
     * @param extension - name of the extension (ex., FeatureServer, MapServer, SearchServer)
     * @param action - method callback that gets called if this route is found
     */
    public RouteEntry(String operation, String path, String extension, ADSAction action) {
        this.operation = operation;
        this.path = path;
        this.action = action;
        this.extension = extension;
    }

    /**
     * This method is used to check if the current route is for the path that is passed in to the method.
     *  Case is ignored in the operation and extension checks
     * If the route has "*" supplied for the 'path' field, then we match anything
     * @param operation - name of an operation (ex., query, map, mapimage, legend)
     * @param path - path of the REST call after the name of the service.
     * @param extension - name of the extension (ex., FeatureServer, MapServer, SearchServer)
     * @return true if this route matches the given operation, path and extension
     */
    public boolean matches(String operation, String path, String extension) {
         boolean match = false;
        // Operation and extension ignore case, but path segments below are compared
        // case-sensitively. A null operation or extension argument gives false.
        if (this.operation.equalsIgnoreCase(operation) && this.extension.equalsIgnoreCase(extension)) {
            // A route path of exactly "*" matches a path of any depth. Inside a longer pattern,
            // "*" matches one segment only.
            if(this.path.equals("*")){
                match = true;
            } else {
                match = matchPath(path);
            }
        }
        return match;
    }


    /** Checks to see if the current route matches the passed in 'path'. */
    private boolean matchPath(String pathToCheck) {
        String[] expectedPathParts = pathParts(this.path);
        String[] actualPathParts = pathParts(pathToCheck);
        if (expectedPathParts.length != actualPathParts.length) {
            return false;
        }

        for (int i = 0; i < expectedPathParts.length; i++) {
            String token_expected = expectedPathParts[i];
            String token_actual = actualPathParts[i];

            // Segments starting with ":" also act as wildcards, and their names are not checked.
            if (token_expected.equals("*") || token_expected.equals(token_actual) || token_expected.startsWith(":")) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /** Separates out all of the elements in the 'path' into an array of Strings. */
    private String[] pathParts(String path) {
        // removes leading slash to avoid empty string > [ *, searchUrl ]
        if (path.startsWith("/")) {
            // split drops trailing empty strings, so "/layers/0/" gives [layers, 0]. Both "" and
            // "/" give a single empty part, which is what a route path of "" matches.
            return path.substring(1).split("/");
        }
        return path.split("/");
    }

    /** Gets the ADSAction method callback that this route has associated with it. */
    public ADSAction getAction() {
        return action;
    }

    public static abstract class ADSAction {

        /**
         * Callback that is invoked when a route matches.
         * Each sub class needs to provide an implementation of the handleRequest()
         */
        public abstract String handleRequest(String serviceName, PathParams pathParams, JSONObject params, org.json.JSONObject service);

    }

}

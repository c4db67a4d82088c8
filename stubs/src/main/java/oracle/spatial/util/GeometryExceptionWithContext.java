// Stand-in for GeometryExceptionWithContext of Oracle's spatial Java API (oracle.spatial.util, not
// served by any registry): a geometry that cannot be converted.
package oracle.spatial.util;

public class GeometryExceptionWithContext extends Exception {

    public GeometryExceptionWithContext(String message) {
        super(message);
    }

    public GeometryExceptionWithContext(String message, Throwable cause) {
        super(message, cause);
    }
}

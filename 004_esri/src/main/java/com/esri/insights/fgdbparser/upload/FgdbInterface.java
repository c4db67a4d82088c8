package com.esri.insights.fgdbparser.upload;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.fgdbparser.model.FgdbTable;

import java.io.IOException;
import java.util.List;

/**
 * Uses JNI to read file geodatabases
 */
public final class FgdbInterface {
    /**
     * Holds the link error from the static initializer, or null when both native libraries loaded.
     * The try* methods check it before every native entry point.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FgdbInterface.class);
    private static Throwable libraryLoadError;

    static {
        // Any os.name that contains neither "win" nor "mac" is treated as Linux.
        String os = System.getProperty("os.name").toLowerCase();
        String osName;
        if (os.contains("win")) {
            osName = "windows";
        } else if (os.contains("mac")) {
            osName = "macos";
        } else {
            osName = "linux";
        }

        try {
            // This property must name the directory that holds the native libraries, because
            // System.load needs a full path. If it is unset, the path starts with "null" and
            // loading fails.
            String libraryDirectory = System.getProperty("fgdb.library.path");
            if ("windows".equalsIgnoreCase(osName)) {
                // On Windows the FileGDBAPI dependency is loaded before fgdb, so it is already
                // present when fgdb is loaded.
                String dependencyLibraryName = System.mapLibraryName("FileGDBAPI");
                System.load(libraryDirectory + '/' + dependencyLibraryName);
            }
            String libraryName = System.mapLibraryName("fgdb");
            System.load(libraryDirectory + '/' + libraryName);
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Error occurred while loading library", e);
            libraryLoadError = e;
        }
        // Native cleanup runs at JVM exit. A shutdown hook cannot propagate exceptions, so they
        // are only logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Clean up all tables of the parent
            try {
                cleanup();
            } catch (Exception e1) {
                LOG.error("Exception while cleaning up", e1);
            }
        }));

    }

    /**
     * Static access only.
     */
    private FgdbInterface() {
    }


    /**
     * Calls the native method to prepare the FgdbTable for reading records
     *
     * @param parentName The database name that owns the FgdbTable
     * @param fgdbTable  The external table object to be prepared for reading
     * @return Whether the prepare was successful
     */
    public static boolean tryOpenTableForReading(String parentName, FgdbTable fgdbTable) throws IOException, OutOfMemoryError {
        // Stops a native call being made when the library never loaded.
        if (libraryLoadError != null) {
            throw InsightsException.unknown("Exception occurred while loading FGDB library", libraryLoadError);
        }
        return openTableForReading(parentName, fgdbTable);
    }

    /**
     * Calls the native method to prepare the FgdbTable for reading records
     *
     * @param parentName The database name that owns the FgdbTable
     * @param fgdbTable  The external table object to be prepared for reading
     * @return Whether the prepare was successful
     */
    private static native boolean openTableForReading(String parentName, FgdbTable fgdbTable) throws IOException, OutOfMemoryError;

    /**
     * Calls the native method to determine whether the FgdbTable has more records to be read
     *
     * @param fgdbTable The external table object queried for having another record to be read
     * @return Whether the FgdbTable has more records to be read
     */
    public static native boolean hasNextRecord(FgdbTable fgdbTable) throws IOException, OutOfMemoryError;

    /**
     * Calls the native method to get the next record in the FgdbTable
     *
     * @param fgdbTable The external table object queried for another record
     * @return The next record in the table
     */
    public static native List<Object> nextRecord(FgdbTable fgdbTable) throws IOException, OutOfMemoryError;

    /**
     * Calls the native method to cleanup the FgdbTable, usually this means closing and freeing resources necessary for reading records
     *
     * @param fgdbTable The external table object to cleanup
     * @return Whether then cleanup was successful
     */
    public static native boolean closeTableForReading(FgdbTable fgdbTable) throws IOException, OutOfMemoryError;


    /**
     * Tries to calls the native method that gets the table metadata from a fgdb
     *
     * @param parentPath The absolute path of the database
     * @return A list of {@link FgdbTable}. Returns an empty list if no tables were found.
     * @throws IOException
     * @throws OutOfMemoryError
     */
    public static List<FgdbTable> tryGetTables(String parentPath) throws IOException, OutOfMemoryError {
        // Same guard as tryOpenTableForReading: no native call without a loaded library.
        if (libraryLoadError != null) {
            throw InsightsException.unknown("Exception occurred while loading FGDB library", libraryLoadError);
        }
        return getTables(parentPath);
    }

    /**
     * Calls the native method that gets the table metadata from a fgdb
     *
     * @param parentPath The absolute path of the database
     * @return A list of {@link FgdbTable}. Returns an empty list if no tables were found.
     * @throws IOException
     * @throws OutOfMemoryError
     */
    private static native List<FgdbTable> getTables(String parentPath) throws IOException, OutOfMemoryError;

    /**
     * Calls the native method to free resources used for reading file geodatabase
     *
     * @throws IOException
     */
    public static native void cleanup() throws IOException;
}

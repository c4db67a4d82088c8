/*
 * Wraps an uploaded Insights package held by ArcGIS Server's uploads manager. The manager is
 * fetched once in a static initializer, and a failure there stops the class from loading. The
 * constructor loads the item by id. A failed lookup still yields an object, with a null item and
 * format. Only an item whose description differs is rejected. saveFileToServerId goes the other
 * way: it uploads a local file and returns the new item id. close deletes the item from the
 * server.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;

import java.io.FileInputStream;
import java.time.Instant;

import org.apache.commons.io.FilenameUtils;

// An Insights package file kept as an item of the ArcGIS Server uploads manager.
public class UploadedPackageServerManaged implements UploadedFile {
    private static final Logger LOG = LoggerFactory.getLogger(UploadedPackageServerManaged.class);
    private static final UploadsManager uploadsManager;
    public static final String ITEM_DESCRIPTION = "Insights Package File";

    static {
        try {
            uploadsManager = SiteManager.getInstance().getUploadsManager();
        } catch (Exception e) {
            throw InsightsException.unknown("can't get ArcGIS UploadsManager", e);
        }
    }

    private final String itemId;
    private final Item item;
    /**
     * Stays null when the item could not be loaded.
     */
    private ImportFileFormat fileFormat;

    public UploadedPackageServerManaged(String itemId) {
        this.itemId = itemId;
        item = loadItemFromServer(itemId);
        // The description is the marker that tells Insights packages apart from other uploads.
        if (item != null && !ITEM_DESCRIPTION.equals(item.getDescription()))
            throw new IllegalArgumentException("This is not an Insights package item");
        if (item != null) {
            // The format comes from the item name's last extension; for example, "data.csv.zip"
            // gives "zip".
            fileFormat = ImportFileFormat.fromExtension(FilenameUtils.getExtension(item.getItemName()));
        }
    }

    private static Item loadItemFromServer(String itemId) {
        try {
            return uploadsManager.getItem(itemId);
        } catch (AdminException e) {
            // Lookup failures are logged and turned into a null item rather than an exception.
            LOG.info("enterprise upload manager loadItemFromServer failed", e);
            return null;
        }
    }

    @Override
    public String getFilePath() {
        return item.getPathOnServer() + "/" + item.getItemName();
    }

    @Override
    public String getFileName() {
        return item.getItemName();
    }

    public ImportFileFormat getFileFormat() {
        return fileFormat;
    }

    @Override
    public void close() {
        try {
            // Errors are only logged, so close never throws and may leave the item on the server.
            uploadsManager.deleteItem(itemId, null, null, null);
        } catch (Exception e) {
            LOG.info("enterprise upload manager deleteItem failed", e);
        }
    }

    public static String saveFileToServerId(UploadedFile file) {
        try {
            if (file == null) {
                return null;
            }
            Item newItem = new Item();
            // Appends ".zip" to the source name; for example, "data.csv" becomes "data.csv.zip".
            newItem.setItemName(file.getFileName() + ".zip");
            // Sets the description the constructor checks, so the saved item can be loaded again
            // as a package.
            newItem.setDescription(ITEM_DESCRIPTION);
            newItem.setDate(Instant.now().toEpochMilli());
            newItem.setCommitted(true);
            // Try-with-resources closes the stream after the upload. A null input or any failure
            // gives a null id.
            try (FileInputStream in = new FileInputStream(file.getFilePath())) {
                return uploadsManager.uploadItem(newItem, in);
            }
        } catch (Exception e) {
            LOG.info("enterprise upload manager saveFileToServerId failed", e);
            return null;
        }
    }
}

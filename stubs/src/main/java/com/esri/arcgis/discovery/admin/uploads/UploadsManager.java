// Stand-in for the application-server host's UploadsManager, written for this project: each
// uploaded item is a folder named by its id, holding the file and item.json with its description.
package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class UploadsManager {

    private static final String ITEM_FILE = "item.json";

    private final Path uploadsDir;

    public UploadsManager(Path uploadsDir) {
        this.uploadsDir = uploadsDir;
    }

    /**
     * Stores the content under a new id, which is returned.
     */
    public String uploadItem(Item item, InputStream content) throws AdminException {
        String id = "i" + UUID.randomUUID().toString().replace("-", "");
        Path dir = uploadsDir.resolve(id);
        try (InputStream in = content) {
            Files.createDirectories(dir);
            Files.copy(in, dir.resolve(item.getItemName()));
        } catch (IOException e) {
            throw new AdminException(500, "cannot store uploaded item " + item.getItemName(), e);
        }
        item.setPathOnServer(dir.toString());
        ConfigStore.writeJSON(dir.resolve(ITEM_FILE), new JSONObject()
                .put("itemName", item.getItemName())
                .put("description", item.getDescription())
                .put("date", item.getDate())
                .put("committed", item.isCommitted()));
        return id;
    }

    public Item getItem(String itemId) throws AdminException {
        Path dir = uploadsDir.resolve(itemId);
        if (!Files.exists(dir.resolve(ITEM_FILE))) {
            throw new AdminException(404, "no uploaded item " + itemId);
        }
        JSONObject json = ConfigStore.readJSON(dir.resolve(ITEM_FILE));
        Item item = new Item();
        item.setItemName(json.getString("itemName"));
        item.setDescription(json.optString("description", null));
        item.setDate(json.optLong("date"));
        item.setCommitted(json.optBoolean("committed"));
        item.setPathOnServer(dir.toString());
        return item;
    }

    /**
     * Removes the item and its file; the three further arguments are not used by this store.
     */
    public void deleteItem(String itemId, String arg1, String arg2, String arg3) throws AdminException {
        try {
            FileUtils.deleteDirectory(uploadsDir.resolve(itemId).toFile());
        } catch (IOException e) {
            throw new AdminException(500, "cannot delete uploaded item " + itemId, e);
        }
    }
}
